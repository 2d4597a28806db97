/*
 * Relays an icon's locked flag: on the player side, process finds the icon by id through Mapper
 * and assigns the flag to its locked field. Nothing happens when no icon has that id.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

public class MsgItemLocked extends MsgBase {

    Long id;
    Boolean locked;

    public MsgItemLocked() {
        
    }
    
    public MsgItemLocked(long id, boolean locked) {
        this.id = id;
        this.locked = locked;
    }

    public String toString() {
        return "ItemLocked: id=" + id + " locked=" + locked;
    }

    public void process() {
        if (isPlayer()) {
            BaseIcon bi = Mapper.findIcon(id);
            if (bi != null) bi.locked = locked;
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        // readObject reads id then locked, the same order writeObject uses, so changing one side
        // without the other breaks the stream.
        id = (Long)ois.readObject();
        locked = (Boolean)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(id);
        oos.writeObject(locked);
    }
    
}
