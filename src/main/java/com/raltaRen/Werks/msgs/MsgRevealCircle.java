/*
 * Carries a square bound with corner (x, y) and side w, and reveals or hides on a player's current
 * map either that square or the circle inscribed in it. The rect flag chooses which. After the
 * change it fires MapObscure and PropChanged, and with no current map nothing happens. The five
 * values are serialized as x, y, w, reveal, rect.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRevealCircle extends MsgBase {
    /**
     * x and y are the top-left corner of the bounds, and w serves as both width and height. For
     * example, x=10, y=20, w=30 gives a circle centered at (25, 35) with radius 15, or a 30 by 30
     * square.
     */
    Double x, y, w;
    Boolean reveal;
    Boolean rect;

    public MsgRevealCircle() {
        super();
    }

    public MsgRevealCircle(double x, double y, double w,
                                  boolean reveal, boolean rect) {
        super();
        this.x = x;
        this.y = y;
        this.w = w;
        this.reveal = reveal;
        this.rect = rect;
    }

    public String toString() {
        return "RevealCircle: x=" + x + " y=" + y + " w=" + w + " reveal=" +
                reveal;
    }

    public void process() {
        MapDisplay map;

        if (isPlayer()) {
            map = Mapper.getCurrentMap();
            if (map != null) {
                // rect is auto-unboxed here, so it must be non-null. True picks the square; false
                // picks the ellipse, which is a circle because width and height are both w.
                if (rect)
                    map.getMap().revealArea(new Rectangle2D.Double(x.
                            doubleValue(), y.doubleValue(),
                                                                   w.doubleValue(),
                                    w.
                            doubleValue()), reveal.booleanValue());
                else
                    map.getMap().revealArea(new Ellipse2D.Double(x.
                            doubleValue(), y.doubleValue(),
                                                                   w.doubleValue(),
                                    w.
                            doubleValue()), reveal.booleanValue());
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

        // Read order must mirror writeObject exactly: x, y, w, reveal, rect.
        x = (Double) ois.readObject();
        y = (Double) ois.readObject();
        w = (Double) ois.readObject();
        reveal = (Boolean) ois.readObject();
        rect = (Boolean) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(x);
        oos.writeObject(y);
        oos.writeObject(w);
        oos.writeObject(reveal);
        oos.writeObject(rect);
    }
}
