/*
 * Asks the master for the map holding a given icon id. The master always answers through
 * SendMsg.reqMap. The reply carries the icon's parent map, or null when the icon is not found, has
 * no parent map, or is neither a map nor visible.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRequestChar extends MsgBase {
    Long id;

    public MsgRequestChar() {
        super();
    }

    public MsgRequestChar(long id) {
        super();
        this.id = id;
    }

    public String toString() {
        return "RequestChar: id=" + id;
    }

    public void process() {
        if (isMaster()) {
            MapDisplay md = null;
            BaseIcon bi = Mapper.findIcon(id);
            // A map icon passes even when it is hidden, while any other icon must be visible. For
            // example, a hidden character yields a null reply.
            if (bi != null && bi.getParentMap() != null &&
                (bi.isMap() || bi.isVisible())) {
                md = bi.getParentMap();
            }
            SendMsg.reqMap(client, md);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();

        // A single boxed Long, matching writeObject.
        id = (Long) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(id);
    }
}
