/*
 * Carries a round number to players, who pass it to ClientTop.setRound. The number is serialized
 * as one boxed Integer.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRound extends MsgBase {
    /**
     * Boxed so it can go through writeObject. It stays null on a no-argument instance until
     * readObject fills it.
     */
    Integer round;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public MsgRound() {
        super();
    }

    public MsgRound(int round) {
        super();
        this.round = round;
    }

    public String toString() {
        return "Round: " + round;
    }

    public void process() {
        if (isPlayer())
            ClientTop.getInstance().setRound(round);
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();
        // Matches the single write in writeObject.
        round = (Integer) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(round);
    }
}
