/*
 * Negotiates an exclusive note lock between player and master. The master grants it only if
 * TopLevel reports the notes unlocked; it then marks the lock on the requesting client and replies
 * true, and otherwise replies false. The player then either calls noteActions(0) or shows a
 * failure message.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;

public class MsgLockNote extends MsgBase {

    Boolean locked;

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public MsgLockNote() {
        
    }

    public MsgLockNote(boolean locked) {
        this.locked = locked;
    }

    public String toString() {
        return "LockNote: locked=" + locked;
    }

    public void process() {
        if (isPlayer()) {
            if (locked) ClientTop.getInstance().noteActions(0);
            else Mapper.getInstance().showConnectionMessage("Could not lock notes for editing", false);
        } else {
            if (!TopLevel.getInstance().isNoteLocked()) {
                client.setNoteLock(true);
                // The reply is a new MsgLockNote rather than this instance, and it carries only
                // the grant flag.
                client.addToQueue(new MsgLockNote(true));
            } else client.addToQueue(new MsgLockNote(false));
        }
    }
        
    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        locked = (Boolean)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(locked);
    }
    
}
