/*
 * Tells a player to remove one drawn item, identified by id, from the current map. It then fires
 * the DrawnItem and PropChanged property changes for listeners. With no current map the request is
 * dropped.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

  /**
    *  Delete it.
    */
public class MsgDeleteDrawnItem extends MsgBase
{  Long id;
    
    public MsgDeleteDrawnItem()
    { super();
    }
    
    public MsgDeleteDrawnItem(long id)
    { super(); this.id=Long.valueOf(id); }

    public String toString() { return "DeleteDrawnItem: id=" + id; }

    public void process()
    { if (isPlayer())
      { MapDisplay map = Mapper.getCurrentMap();
	if (map != null) 
	{ map.getMap().removeDrawnItem(id.longValue());
	  // Both events fire after the removal, so listeners run once the item is already gone.
	  Mapper.getInstance().firePropertyChange("DrawnItem");
	  Mapper.getInstance().firePropertyChange("PropChanged");
	}
      }
    }

	/**
	  *  Do custom serialization.
	  */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  id = (Long)ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(id);
    }
}
