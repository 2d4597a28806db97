/*
 * Asks the master for the single client pointer slot held in Mapper.clientPointHolder and returns
 * the answer in this same object. On the master, a free slot is given to the sending client and
 * owner is cleared. A taken slot stays as it is, and owner is set to the holder's name. The
 * message is then queued back to that client, so a null owner in the reply means the slot was
 * granted.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgReqClientPointer extends MsgBase {
    public String owner;

    @Override
    protected void finalize() throws Throwable {
        owner = null;
        super.finalize();
    }

    public MsgReqClientPointer() {
        super();
    }

    public MsgReqClientPointer(String owner) {
        super();
        this.owner = owner;
    }

    public String toString() {
        return "ReqClientPointer: owner=" + owner;
    }

    public boolean needReceipt() {
        return false;
    }

    public boolean isSyncMsg() {
        return true;
    }

    public void process() {
        if (isMaster()) {
            if (Mapper.clientPointHolder == null) {
                Mapper.clientPointHolder = client;
                owner = null;
            } else {
                // If the requester already holds the slot, owner comes back as its own name rather
                // than null.
                owner = Mapper.clientPointHolder.getName();
            }
            //Just spit it back out, filling in the owner, if any.
            client.addToQueue(this);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();
        owner = (String) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(owner);
    }
}
