/*
 * Sends a list of custom dice strings to players, where process replaces the dice held in
 * Mapper.config. On other sides it is ignored.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgCustomDice extends MsgBase
{  String[] dice;

    protected void finalize() throws Throwable
    { dice = null;
      super.finalize();
    }

    public MsgCustomDice()
    { super();
    }
    
    public MsgCustomDice(String[] dice)
    { super();
      // The caller's array itself is kept, so changes made to it before serialization are sent
      // too.
      this.dice = dice;
    }

    public String toString() { return "CustomDice"; }

    public void process()
    { if (isPlayer())
      { Mapper.config.setDice(dice);
      }
    }
	
    /**
      *  Do custom serialization.
      */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  // The list is read back as one String[] object, matching writeObject.
	  dice = (String[])ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(dice);
    }
}
