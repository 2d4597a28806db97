/*
 * Carries a client's old and new name. On a player, process passes both to ClientTop.renameClient;
 * on any other side it does nothing. The names are serialized old first, then new.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRenameClient extends MsgBase {
    String old_name;
    String new_name;

    @Override
    protected void finalize() throws Throwable {
        old_name = null;
        new_name = null;
        super.finalize();
    }

    public MsgRenameClient() {
        super();
    }

    public MsgRenameClient(String old_name, String new_name) {
        super();
        this.old_name = old_name;
        this.new_name = new_name;
    }

    public String toString() {
        return "RenameClient: old=" + old_name + " new=" + new_name;
    }

    public void process() {
        // Only players act on this message, so a copy that reaches the master is ignored.
        if (isPlayer())
            ClientTop.getInstance().renameClient(old_name, new_name);
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();
        // The order must mirror writeObject: old name first, then new name.
        old_name = (String) ois.readObject();
        new_name = (String) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(old_name);
        oos.writeObject(new_name);
    }
}
