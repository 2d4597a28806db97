/*
 * Shares a dots-per-inch value and the SI-units choice with players. process stores the DPI in
 * Mapper's static field and the unit choice in Mapper.config, then tells the current map, if one
 * is open, that its font size changed. Other sides ignore it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgDPI extends MsgBase
{  Integer dpi;
   Boolean si_units;
    
    public MsgDPI()
    { super();
    }

    public MsgDPI(int dpi, boolean si_units) { super();
		this.dpi = dpi;
		this.si_units = si_units; }
    
     public String toString() { return "DPI: dpi=" + dpi + " si=" + si_units; }

     /**
      * No receipt is requested for this message.
      */
     public boolean needReceipt() { return false; }

    public void process()
    { if (isPlayer())
      { Mapper.dpi = dpi;
	MapDisplay map = Mapper.getCurrentMap();
	// Both values are stored before fontSizeChanged is called. With no current map they are still
	// kept, and only the notification is skipped.
	Mapper.config.setSIUnits(si_units);
	if (map != null) map.fontSizeChanged();
      }
    }
	
    /**
      *  Do custom serialization.
      */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  dpi = (Integer)ois.readObject();
	  si_units = (Boolean)ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(dpi);
       oos.writeObject(si_units);
    }
}
