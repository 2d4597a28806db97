/*
 * Carries a MapArea and a reveal flag and applies them to a player's current map. It then fires
 * MapObscure and PropChanged so that listeners refresh. When no map is current, the message
 * changes nothing. The area and the flag are serialized in that order.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapArea;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRevealArea extends MsgBase {
    MapArea area;
    /**
     * Must be non-null when processed, because process unboxes it.
     */
    Boolean reveal;

    @Override
    protected void finalize() throws Throwable {
        area = null;
        super.finalize();
    }

    public MsgRevealArea() {
        super();
    }

    public MsgRevealArea(MapArea area, boolean reveal) {
        super();
        this.area = area;
        this.reveal = reveal;
    }

    public String toString() {
        return "RevealArea: reveal=" + reveal;
    }

    public void process() {
        MapDisplay map;

        if (isPlayer()) {
            map = Mapper.getCurrentMap();
            if (map != null) {
                map.getMap().revealArea(area, reveal.booleanValue());
                // Both events fire only after the area has actually been changed on the map.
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

        // Read order must mirror writeObject: area first, then reveal.
        area = (MapArea) ois.readObject();
        reveal = (Boolean) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(area);
        oos.writeObject(reveal);
    }
}
