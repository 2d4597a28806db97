/*
 * Tells a player to call setMasterMode with true and the carried flag. It relies on default
 * serialization with a fixed serialVersionUID instead of custom readObject and writeObject.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;

public class MsgMasterMode extends MsgBase {
    private static final long serialVersionUID = 348885443111L;

    private Boolean enable;

    public MsgMasterMode() {
    }

    public MsgMasterMode(boolean b) {
        enable = b;
    }

    public String toString() {
        return "MasterMode: " + enable;
    }

    public void process() {
        if (isPlayer()) {
            ClientTop.getInstance().setMasterMode(true, enable);
        }
    }
    
}
