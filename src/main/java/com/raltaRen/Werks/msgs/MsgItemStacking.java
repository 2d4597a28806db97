/*
 * Moves a map item to the front or back of the current map's stacking order on the player side.
 * The id is looked up among icons when is_icon is true, and otherwise among the map's drawn items.
 * The message is dropped when there is no current map or nothing matches.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.util.Mapper;

public class MsgItemStacking extends MsgBase {

    Long id;
    Boolean is_icon;
    Boolean to_back;

    public MsgItemStacking() {
        
    }
    
    public MsgItemStacking(long id, boolean is_icon, boolean to_back) {
        this.id = id;
        this.is_icon = is_icon;
        this.to_back = to_back;
    }

    public String toString() {
        return "ItemStacking: id=" + id + " icon=" + is_icon
            + " back=" + to_back;
    }

    public void process() {
        if (isPlayer()) {
            MapDisplay map = Mapper.getCurrentMap();
            if (map == null) return;
            if (is_icon) {
                BaseIcon bi = map.findIcon(id);
                if (bi != null) {
                    // Sending to the back happens whatever the visibility, but bringing to the
                    // front is skipped for an item that is not visible.
                    if (to_back) map.sendToBack(bi.getComp());
                    else if (bi.isVisible()) map.bringToFront(bi.getComp());
                }
            } else {
                // Drawn items are found through the map's underlying map object, not through
                // MapDisplay.findIcon as icons are.
                DrawnItem di = map.getMap().findDrawnItem(id);
                if (di != null) {
                    if (to_back) map.sendToBack(di.getComp());
                    else if (di.isVisible()) map.bringToFront(di.getComp());
                }
            }
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        // The read order id, is_icon, to_back mirrors writeObject.
        id = (Long)ois.readObject();
        is_icon = (Boolean)ois.readObject();
        to_back = (Boolean)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(id);
        oos.writeObject(is_icon);
        oos.writeObject(to_back);
    }
    
}
