/*
 * Carries a refusal text. On the player side, process shows it through showConnectionMessage with
 * false, and on the master side the message is ignored.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

public class MsgNakMsg extends MsgBase {

    String msg;

    protected void finalize() throws Throwable {
        msg = null; 
        super.finalize();
    }

    public MsgNakMsg() {
        
        
    }

    public MsgNakMsg(String msg) {
        this.msg = msg;
    }

    public String toString() {
        return "NakMsg: " + msg;
    }

    public void process() {
        if (isPlayer()) Mapper.getInstance().showConnectionMessage(msg, false);
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        // msg is the only serialized field, so both sides must agree on that single object.
        msg = (String)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(msg);
    }

}
