/*
 * Applies a new scale and grid size to the player's current map. Grid size and map units are set
 * and the hex map is rebuilt. Icon positions are then rescaled from the units in force before the
 * change.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

public class MsgMapScale extends MsgBase {

    Double units_on_map;
    Double units_on_screen;
    Double gridSize;

    public MsgMapScale() {
        
    }
    
    /**
     * Arguments come in the order us, um, gridSize, but the stream stores units_on_map before
     * units_on_screen.
     */
    public MsgMapScale(double us, double um, double gridSize) {
        units_on_screen = us;
        units_on_map = um;
        this.gridSize = gridSize;
    }

    public String toString() {
        return "MapScale: us=" + units_on_screen + " um=" + units_on_map
            + "  gs=" + gridSize;
    }

    public void process() {
        if (isPlayer()) {
            MapDisplay map = Mapper.getCurrentMap();
            if (map != null) {
                // Captured before setMapUnits, so that resetIconLocations receives both the old
                // value and units_on_map.
                double oldMU = map.getMap().getMapUnits();
                map.getMap().setGridSize(gridSize);
                map.getMap().setMapUnits(units_on_screen, units_on_map);
                map.getMap().BuildHexMap(false);
                map.resetIconLocations(oldMU, units_on_map);
            }
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        units_on_map = (Double)ois.readObject();
        units_on_screen = (Double)ois.readObject();
        gridSize = (Double)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(units_on_map);
        oos.writeObject(units_on_screen);
        oos.writeObject(gridSize);
    }
    
}
