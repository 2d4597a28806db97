/*
 * Moves note text between master and players. A player appends the text or replaces the whole note
 * area depending on append, then sets a status line. The master hands the note to
 * TopLevel.forwardNote along with the sending client.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;

public class MsgNote extends MsgBase {

    String note;
    Boolean append;

    protected void finalize() throws Throwable {
        note = null;
        super.finalize();
    }

    public MsgNote() {
        
    }

    public MsgNote(String note, boolean append) {
        this.note = note;
        this.append = append;
    }

    public String toString() {
        return "Note: " + note;
    }

    public void process() {
        if (isPlayer()) {
            if (append) ClientTop.getInstance().noteText.append(note);
            else ClientTop.getInstance().noteText.setText(note);
            Mapper.getInstance().setStatusText("New note has arrived!");
        } else {
            // The append flag is not passed on here, only the client and the text.
            TopLevel.getInstance().forwardNote(client, note);
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        // The status text is set during deserialization, before the note is read, so it is already
        // showing while the note itself is still being read.
        Mapper.getInstance().setStatusText("Receiving:  Notes");
        note = (String)ois.readObject();
        append = (Boolean)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(note);
        oos.writeObject(append);
    }
    
}
