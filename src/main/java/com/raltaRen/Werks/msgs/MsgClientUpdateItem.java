package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

  /**
    *  For identified icons representing ClientIcon's/PlayerIcon's, the only thing
    *  we allow players to update is their name, and which graphic is displayed
    *  for the icon.  This message supports that function.
    */
public class MsgClientUpdateItem extends MsgBase
{  Long id;
   String name;
   Integer cur_image;

    protected void finalize() throws Throwable
    { name = null;
      super.finalize();
    }

    public MsgClientUpdateItem()
    { super();
    }

    public MsgClientUpdateItem(long id, String name, int cur_image)
    { super();
      this.id = Long.valueOf(id);
      this.name = name;
      this.cur_image = cur_image;
    }

    public String toString() { return "ClientUpdateItem: id=" + id + " name=" + name +
			" cur_image=" + cur_image; }

    public void process()
    { //This is sent FROM player TO GM, so ignore unless we are the GM.
      if (isMaster())
      { BaseIcon bi = Mapper.findIcon(id);
	if (bi != null)
	{ bi.setName(name);
	  bi.setCurrentImage(cur_image, false);
	  //Update the marching order
	  if (Mapper.roundPanel != null) Mapper.roundPanel.setRound(true);
	  //Inform the other players
	  SendMsg.updatedItem(client, bi);
	}
      }
    }
	
    /**
      *  Do custom serialization.
      */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  id = (Long)ois.readObject();
	  name = (String)ois.readObject();
	  cur_image = (Integer)ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(id);
       oos.writeObject(name);
       oos.writeObject(cur_image);
    }
}
