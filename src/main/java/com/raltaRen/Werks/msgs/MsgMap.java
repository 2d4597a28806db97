/*
 * Sends a whole map display to players and makes it their current map. The sender captures the map
 * icon's id and name, then serializes name, id and the map itself. On receipt the player disables
 * input and hands the rest of the work to the dispatch thread.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

public class MsgMap extends MsgBase {

    Long id;
    String name;
    public MapDisplay map;

    protected void finalize() throws Throwable {
        map = null;
        name = null;
        super.finalize();
    }
    
    public MsgMap() {
                
        
    }
    
    public MsgMap(MapDisplay map) {
        this.map = map;
        // The map must be non-null and have a map icon, since id and name are read from it here.
        id = map.getMapIcon().getId();
        name = map.getMapIcon().getName(false);
    }

    public String toString() {
        return "Map";
    }

    public void process() {
        if (isPlayer()) {
            Mapper.getInstance().disableInput();
            Runnable r = new Runnable() {
                public void run() {
                    Util.cancelMenu();
                    ClientTop.getInstance().addMapIcon(id, name);
                    // Name and id are copied onto the received display before setMap. A null map
                    // still gets its icon added and is passed to setMap as null.
                    if (map != null) {
                        map.setName(name);
                        map.setId(id);
                    }
                    ClientTop.getInstance().setMap(map, true);
                }};
            Util.runOnDispatchThread(r);
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        name = (String)ois.readObject();
        id = (Long)ois.readObject();
        map = (MapDisplay)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(name);
        oos.writeObject(id);
        oos.writeObject(map);
    }
    
}
