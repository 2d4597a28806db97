/*
 * Relays an opacity value for one icon: on the player side, process finds the icon by id through
 * Mapper and calls setOpacity with the value and false. Ids that match no icon are ignored.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

public class MsgItemOpacity extends MsgBase {

    Long id;
    Integer opc;

    public MsgItemOpacity() {
        
    }
    
    public MsgItemOpacity(long id, int opc) {
        this.id = id;
        this.opc = opc;
    }

    public String toString() {
        return "ItemOpacity: id=" + id + " opacity=" + opc;
    }

    public void process() {
        if (isPlayer()) {
            BaseIcon bi = Mapper.findIcon(id);
            if (bi != null) bi.setOpacity(opc, false);
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        // Field order here must match writeObject: id first, then opc.
        id = (Long)ois.readObject();
        opc = (Integer)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(id);
        oos.writeObject(opc);
    }
    
}
