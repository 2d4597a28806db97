/*
 * Shows or hides one icon. On the master side it only sets the icon's visibility. On the player
 * side it also keeps the icon overlay, the map's tracking and the ClientTop node in step with the
 * new state.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

public class MsgItemVisibility extends MsgBase {

    Long id;
    Boolean visible;

    public MsgItemVisibility() {
        
    }
    
    public MsgItemVisibility(long id, boolean visible) {
        this.id = id;
        this.visible = visible;
    }

    public String toString() {
        return "ItemVisibility: id=" + id + "  visible=" + visible;
    }

    public void process() {
        if (isMaster()) {
                    BaseIcon bi = Mapper.findIcon(id);
                    if (bi != null) bi.setVisible(visible);
        }
        else {
            ClientTop ct = ClientTop.getInstance();
            // The player side looks the icon up through ClientTop rather than Mapper, so an id
            // unknown to ClientTop is ignored.
            BaseIcon bi = ct.findIcon(id);
            MapDisplay map = Mapper.getCurrentMap();
            if (bi != null) {
                // The overlay is only changed for icons that are not PCs: a hidden one is removed,
                // while a shown one joins the overlay only if ClientTop includes it.
                if (!bi.isPC()) {
                    if (!visible) {
                        Mapper.iconOverlay.removeIcon(bi);
                    } else {
                        if (ct.iconIncluded(bi)) Mapper.iconOverlay.addIcon(bi);
                    }
                }
                bi.setVisible(visible);
                if ((visible) && (map != null)) map.trackIcon(bi, false);
                ct.updateNode(bi);
             }
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        id = (Long)ois.readObject();
        visible = (Boolean)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(id);
        oos.writeObject(visible);
    }
    
}
