/*
 * Carries a connection type code and an optional id string as a serializable message. The type is
 * one of the two constants below, and id stays null when only the type is given.
 */
package com.raltaRen.Werks.msgs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgConnect extends MsgBase
{  public static final int Client=1;
   public static final int File=2;
   private Integer type;
   private String id;

    protected void finalize() throws Throwable
    { id = null;
      super.finalize();
    }

    public MsgConnect()
    { super();
    }
    
    public MsgConnect(int type)
    { super();
      this.type = Integer.valueOf(type);
    }

    public MsgConnect(int type, String id)
    { super();
      this.type = Integer.valueOf(type);
      this.id = id;
    }

    /**
     * The stored type is unboxed here, so an instance from the no-argument constructor, with no
     * type set, throws NullPointerException.
     */
    public int getType()  { return type.intValue(); }

    public String getId()
    { return id;
    }

    /**
      *  Do custom serialization.
      */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  // Reads type then id in the order writeObject writes them; a null id round-trips as null.
	  type = (Integer)ois.readObject();
	  id = (String)ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(type);
       oos.writeObject(id);
    }
}
