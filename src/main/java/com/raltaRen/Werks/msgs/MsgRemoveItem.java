/*
 * Carries one icon id so that a player can remove that icon from its display. Only the id crosses
 * the stream, as one boxed Long. process looks up the icon and the current map and stores them in
 * transient fields. It then hands the actual removal to a Runnable run through
 * Util.runOnDispatchThread, and that Runnable reads those fields later.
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

public class MsgRemoveItem extends MsgBase {
    /**
     * Boxed so it can go through writeObject. It stays null on an instance made with the
     * no-argument constructor until readObject fills it.
     */
    Long id;
    /**
     * Transient, so it is never sent. It is set only in process and read later by the deferred
     * Runnable.
     */
    transient BaseIcon bi;
    transient MapDisplay map;

    @Override
    protected void finalize() throws Throwable {
        bi = null;
        map = null;
        super.finalize();
    }

    public MsgRemoveItem() {
        super();
    }

    public MsgRemoveItem(long id) {
        super();
        this.id = id;
    }

    public String toString() {
        return "RemoveItem: id=" + id;
    }

    public void process() {
        if (isPlayer()) {
            // if the requested item does not exist, just exit silently
            bi = Mapper.findIcon(id);
            if (bi == null)
                return;
            // Captured before deferring, so the Runnable compares the icon against the map that
            // was current when the message was processed.
            map = Mapper.getCurrentMap();
            Runnable r = new Runnable() {
                public void run() {
                    ClientTop ct = ClientTop.getInstance();
                    Util.cancelMenu(bi.getComp());
                    // If the icon belongs to the captured map, it is untracked and removed from
                    // that map. Otherwise, including when no map is current, it is taken out of
                    // the client's list instead.
                    if (map != null && bi.getParentMap() == map) {
                        map.trackIcon(bi, false);
                        map.removeIcon(bi, false, false);
                    } else {
                        ct.removeIconFromList(bi);
                    }
                    // After the icon leaves its map or list, its extra windows and overlay entry
                    // are torn down. The tree is then reloaded and IconChange fires so that
                    // listeners see the removal.
                    bi.removeQDD();
                    bi.removeSheetPanel();
                    bi.removeIconRename();
                    Mapper.iconOverlay.removeIcon(bi);
                    ct.getTreeModel().reload();
                    Mapper.getInstance().firePropertyChange(bi,
                                                                                       "IconChange");
                }
            };
            Util.runOnDispatchThread(r);
        }
    }


    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();
        // Must match the single write of id in writeObject.
        id = (Long) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(id);
    }
}
