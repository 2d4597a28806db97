/*
 * Tells a player that the requested character cannot be centered. It shows a warning dialog and
 * re-enables input, and it carries no fields of its own.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import javax.swing.JOptionPane;

public class MsgReqMapNak extends MsgBase {

    public MsgReqMapNak() {
        super();
    }

    public String toString() {
        return "ReqMapNak";
    }

    public void process() {
        if (isPlayer()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(),
                                          "Character is not available for centering.");
            // Input is re-enabled here, just as every path in MsgReqMap's centering step does.
            Mapper.getInstance().enableInput();
        }
    }
}
