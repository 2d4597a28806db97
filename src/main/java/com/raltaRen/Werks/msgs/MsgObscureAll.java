/*
 * Resets fog coverage on the player's current map. Type 1 calls obscureAll and type 2 calls
 * clientObscureAll. Any other value changes nothing but still fires the MapObscure and PropChanged
 * notifications.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

public class MsgObscureAll extends MsgBase {

    Integer obscure_type;

    public MsgObscureAll() {
        
    }
    
    public MsgObscureAll(int obscure_type) {
        this.obscure_type = obscure_type;
    }

    public String toString() {
        return "ObscureAll: type=" + obscure_type;
    }

    public void process() {
        if (isPlayer()) {
            MapDisplay map = Mapper.getCurrentMap();
            // The status text is set even when there is no current map, in which case nothing else
            // happens.
            Mapper.getInstance().setStatusText("Setting obscurment...");
            if (map != null) {
                if (obscure_type == 1) map.getMap().obscureAll();
                else if (obscure_type == 2) map.getMap().clientObscureAll();
                Mapper.getInstance().firePropertyChange("MapObscure");
                Mapper.getInstance().firePropertyChange("PropChanged");
            }
        }
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        // This is the single field, read back as the Integer that writeObject stored.
        obscure_type = (Integer)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(obscure_type);
    }
    
}
