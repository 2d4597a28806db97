/*
 * Relays a marching order number for one icon. On the player side, process finds the icon by id
 * through Mapper and passes the number to setMarchingOrder, skipping ids with no icon. No range
 * check is made on the number here.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

public class MsgMarchingOrder extends MsgBase {

    Long id;
    Integer order;

    public MsgMarchingOrder() {
        
    }
    
    public MsgMarchingOrder(long id, int order) {
        this.id = id;
        this.order = order;
    }

    public String toString() {
        return "MarchingOrder: id=" + id + " order=" + order;
    }

    public void process() {
        if (isPlayer()) {
            BaseIcon bi = Mapper.findIcon(id);
            if (bi != null) bi.setMarchingOrder(order);
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        // Reads id then order, matching writeObject.
        id = (Long)ois.readObject();
        order = (Integer)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(id);
        oos.writeObject(order);
    }
    
}
