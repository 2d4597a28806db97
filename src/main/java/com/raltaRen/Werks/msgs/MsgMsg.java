/*
 * Delivers a chat message into the message button. Players receive it with sender_or_file as the
 * sender and null as the third argument. The master receives it with the sending client as the
 * sender and sender_or_file passed as the third argument of addMessage.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

public class MsgMsg extends MsgBase {

    String sender_or_file;
    String msg;

    protected void finalize() throws Throwable {
        sender_or_file = null;
        msg = null; 
        super.finalize();
    }

    public MsgMsg() {
        
        
    }

    public MsgMsg(String sender_or_file, String msg) {
        this.sender_or_file = sender_or_file;
        this.msg = msg;
    }

    public String toString() {
        return "Msg: sender=" + sender_or_file + "  msg=" + msg;
    }

    public void process() {
        if (isPlayer()) {
            Mapper.getInstance().msgButton.addMessage(sender_or_file, msg, null);
        } else {
            Mapper.getInstance().msgButton.addMessage(client, msg, sender_or_file);
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        // The order sender_or_file then msg must match writeObject.
        sender_or_file = (String)ois.readObject();
        msg = (String)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(sender_or_file);
        oos.writeObject(msg);
    }

    
}
