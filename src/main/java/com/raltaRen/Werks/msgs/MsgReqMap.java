/*
 * Carries a map together with its map icon's id and name, and on a player installs the map and
 * centers the view. All three fields are serialized in the order id, name, map, so the MapDisplay
 * itself travels through the stream. process runs a first Runnable through
 * Util.runOnDispatchThread to register and show the map. That Runnable then schedules a second one
 * with SwingUtilities.invokeLater, so centering comes after the map switch. Every branch of the
 * second step ends by calling iconOverlay.initIcons and enableInput, either at once or when the
 * centering animation ends.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.animation.timing.TimingTarget;

public class MsgReqMap extends MsgBase {
    Long id;
    String name;
    /**
     * Not transient, so it is serialized with the message. It can arrive as null, and process
     * checks for that before each use.
     */
    MapDisplay map;

    @Override
    protected void finalize() throws Throwable {
        map = null;
        name = null;
        super.finalize();
    }

    public MsgReqMap() {
        super();
    }

    public MsgReqMap(MapDisplay map) {
        super();
        this.map = map;
        // Needs a non-null map, because id and name are read from that map's icon.
        id = map.getMapIcon().getId();
        name = map.getMapIcon().getName(false);
    }

    public String toString() {
        return "ReqMap";
    }

    public boolean suspendTimer() {
        return true;
    }

    public void process() {
        if (isPlayer()) {
            Runnable r = new Runnable() {
                public void run() {
                    ClientTop ct = ClientTop.getInstance();
                    Util.cancelMenu();
                    // The map icon is added from id and name even when map is null.
                    ct.addMapIcon(id, name);
                    if (map != null) {
                        map.setName(name);
                        map.setId(id);
                    }
                    // Called even when map is null, after the received map has taken the message's
                    // name and id.
                    ct.setMap(map, false);
                    ct.setAway(false, false);
                    if (map != null)
                        map.requestFocus();
                    // Queued with invokeLater so that the lookup and centering run in a later
                    // event, after setMap and requestFocus.
                    Runnable rr = new Runnable() {
                        public void run() {
                            BaseIcon wbi = null;
                            // req_charID holds the character the client asked for. Finding it on
                            // this map stores it as last_char_id and resets the request to -1. The
                            // map-point branch later checks that -1 to decide whether to warn.
                            if (map != null && (wbi = map.findIcon(ct.req_charID)) !=
                                    null) { //May not find it if wrong map
                                ct.last_char_id = wbi.getId();
                                ct.req_charID = -1;
                                // Animated centering on the character, with a duration argument of
                                // 1000. Only when the animation ends are the overlay icons rebuilt
                                // and input turned back on.
                                Util.centerOn(null, wbi, wbi.getCentre(),
                                                                   true, 1000,
                                        new TimingTarget() {
                                    public void timingEvent(float p0) {
                                    }
                                    public void begin() {
                                    }
                                    public void end() {
                                        Mapper.iconOverlay.initIcons();
                                        Mapper.getInstance().enableInput();
                                    }
                                    public void repeat() {
                                    }
                                });
                            } else if (map != null) {
                                // The character is not on this map, so the view centers on the
                                // map's own point instead. At the end, the warning shows only if a
                                // request is still pending, that is, req_charID is not -1.
                                Util.centerOn(map, map.getMapPoint(),
                                                                   true,
                                        new TimingTarget() {
                                    public void timingEvent(float p0) {
                                    }
                                    public void begin() {
                                    }
                                    public void end() {
                                        Mapper.iconOverlay.initIcons();
                                        Mapper.getInstance().enableInput();
                                        if (ct.req_charID != -1)
                                            JOptionPane.showMessageDialog(
                                                    Mapper.getFrame(),
                                                    "Character is not available for centering.");
                                    }
                                    public void repeat() {
                                    }
                                });
                            } else {
                                // With no map there is nothing to animate, so the overlay and
                                // input are restored at once and the warning always shows.
                                Mapper.iconOverlay.initIcons();
                                Mapper.getInstance().enableInput();
                                JOptionPane.showMessageDialog(Mapper.getFrame(),
                                        "Character is not available for centering.");
                            }
                        }
                    };
                    SwingUtilities.invokeLater(rr);
                }
            };
            Util.runOnDispatchThread(r);
        }
    }


    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();
        // Read order must match writeObject: id, name, then map.
        id = (Long) ois.readObject();
        name = (String) ois.readObject();
        map = (MapDisplay) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(id);
        oos.writeObject(name);
        oos.writeObject(map);
    }
}
