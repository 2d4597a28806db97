/*
 * Carries the complete replacement text for the shared notes. A player puts the text into its note
 * area and shows a status line. The other side puts it into its own note area and then calls
 * SendMsg.replaceNote with the same text, passing the edit on.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgReplaceNote extends MsgBase {
    String new_note;

    public MsgReplaceNote() {
        super();
    }

    public MsgReplaceNote(String new_note) {
        super();
        this.new_note = new_note;
    }

    public String toString() {
        return "ReplaceNote: new_note=" + new_note;
    }

    public void process() {
        if (isPlayer()) {
            // Replaces the whole text; nothing is merged with what was there before.
            ClientTop.getInstance().noteText.setText(new_note);
            Mapper.getInstance().setStatusText("Notes were edited.");
        } else {
            TopLevel.getInstance().noteText.setText(new_note);
            // Sent only after the local note area already shows the new text.
            SendMsg.replaceNote(new_note);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();
        new_note = (String) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(new_note);
    }
}
