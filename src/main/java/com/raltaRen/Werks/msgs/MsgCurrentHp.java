/*
 * Sends a hit-point adjustment array for one icon. With no player or master check, every receiver
 * looks the icon up by id, hands the array to setCurHP and repaints it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgCurrentHp extends MsgBase
{  Long id;
   /**
    * The constructor keeps the caller's array reference without copying it.
    */
   Integer[] adj;

    protected void finalize() throws Throwable
    { adj = null;
      super.finalize();
    }

    public MsgCurrentHp()
    { super();
    }
    
    public MsgCurrentHp(long id, Integer[] adj)
    { super();
      this.id = id;
      this.adj = adj;
    }

    public String toString() { return "CurrentHp: id=" + id; }
    
    public void process()
    { BaseIcon bi = Mapper.findIcon(id);
      // Unknown ids are ignored, so a message for an icon that no longer exists does nothing.
      if (bi != null)
      { bi.setCurHP(adj);
	bi.repaint();
      }
    }
    
	/**
	  *  Do custom serialization.
	  */
	private void readObject(ObjectInputStream ois) throws IOException,
	ClassNotFoundException
	{ printClassName();
	  id = (Long)ois.readObject();
	  // The array is read back as a single Integer[] object; any other stored type fails the cast
	  // with ClassCastException.
	  adj = (Integer[])ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(id);
       oos.writeObject(adj);
    }
}
