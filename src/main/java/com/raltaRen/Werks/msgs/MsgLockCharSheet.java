/*
 * Requests a character sheet lock and carries the answer back. The master looks the icon up, tries
 * lockCharacterSheet for the sending client, and queues this same message back to that client with
 * locked holding the result. Player instances do nothing in process.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

public class MsgLockCharSheet extends MsgBase {

    Long id;
    public Boolean locked;

    public MsgLockCharSheet() {
        
    }
    
    /**
     * Leaves locked null, and the master fills it in before replying.
     */
    public MsgLockCharSheet(long id) {
        this.id = id;
    }
    
    public MsgLockCharSheet(long id, boolean locked) {
        this.id = id;
        this.locked = locked;
    }

    public String toString() {
        return "LockCharSheet: id=" + id + " locked=" + locked;
    }

    public boolean needReceipt() { return false; }

    public boolean isSyncMsg() { return true; }
    
    public void process() {
        if (isMaster()) {
            BaseIcon bi = Mapper.findIcon(id);
            // Defaults to false so that an unknown id still yields a definite reply.
            locked = false;
            if (bi != null) {
                locked = bi.lockCharacterSheet(client);
            }
            client.addToQueue(this);
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        id = (Long)ois.readObject();
        locked = (Boolean)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(id);
        oos.writeObject(locked);
    }
    
}
