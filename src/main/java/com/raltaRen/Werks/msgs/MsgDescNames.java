/*
 * Delivers a list of description names to a player, who shows a status line and hands the array to
 * ClientTop.setDescNames. Other sides ignore it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgDescNames extends MsgBase
{  String[] names;

    protected void finalize() throws Throwable
    { names = null;
      super.finalize();
    }

    public MsgDescNames()
    { super();
    }
    
    public MsgDescNames(String[] names)
    { super();
      // The caller's array is kept as-is and written whole during serialization.
      this.names = names;
    }

    public String toString() { return "DescNames"; }

    public void process()
    { if (isPlayer())
      { Mapper.getInstance().setStatusText("Received description list.");
	ClientTop.getInstance().setDescNames(names);
      }
    }
    
    /**
      *  Do custom serialization.
      */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  // The list is read back as one String[] object, matching writeObject.
	  names = (String[])ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(names);
    }
}
