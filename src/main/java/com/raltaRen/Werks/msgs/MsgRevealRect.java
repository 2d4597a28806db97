/*
 * Carries an integer Rectangle and a reveal flag and applies them to a player's current map. It
 * then fires MapObscure and PropChanged, and with no current map nothing changes. The rectangle
 * and the flag are serialized in that order.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRevealRect extends MsgBase {
    /**
     * A java.awt.Rectangle has int bounds, so this message covers whole-number areas only, unlike
     * the double-based shapes in the circle message.
     */
    Rectangle r;
    Boolean reveal;

    @Override
    protected void finalize() throws Throwable {
        r = null;
        super.finalize();
    }

    public MsgRevealRect() {
        super();
    }

    public MsgRevealRect(Rectangle r, boolean b) {
        super();
        this.r = r;
        reveal = b;
    }

    public String toString() {
        return "RevealRect: r=" + r + "  reveal=" + reveal;
    }

    public void process() {
        MapDisplay map;

        if (isPlayer()) {
            map = Mapper.getCurrentMap();
            if (map != null) {
                // Calls the three-argument revealArea with false as the last argument, unlike the
                // two-argument calls in the other reveal messages.
                map.getMap().revealArea(r, reveal.booleanValue(),
                                               false);
                Mapper.getInstance().firePropertyChange(
                        "MapObscure");
                Mapper.getInstance().firePropertyChange(
                        "PropChanged");
            }
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();

        // Read order must match writeObject: rectangle first, then reveal.
        r = (Rectangle) ois.readObject();
        reveal = (Boolean) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(r);
        oos.writeObject(reveal);
    }
}
