/*
 * Carries whether the sending client needs a map. The master records that flag on the client and
 * then asks TopLevel to send the startup info to that client.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.TopLevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRequestStartupInfo extends MsgBase {
    /**
     * Boxed so it can go through writeObject. process unboxes it, so it must be non-null when
     * processed.
     */
    private Boolean needsMap;

    public MsgRequestStartupInfo(boolean needsMap) {
        super();
        this.needsMap = needsMap;
    }

    public String toString() {
        return "RequestStartupInfo: map=" + needsMap;
    }

    public void process() {
        if (isMaster()) {
            // Set first, so the flag is already on the client when sendStartupInfo runs.
            client.setNeedsMap(needsMap.booleanValue());
            TopLevel.getInstance().sendStartupInfo(client);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();

        needsMap = (Boolean) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(needsMap);
    }
}
