package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgControlIcon extends MsgBase
{   Long id;
    String client_name;
    public Boolean controlled = Boolean.valueOf(false);

    protected void finalize() throws Throwable
    { client_name = null;
      super.finalize();
    }

    public MsgControlIcon()
    { super();
    }
    
    public MsgControlIcon(boolean controlled)
    { super();
      this.controlled = controlled;
    }
    
    public MsgControlIcon(long id)
    { super();
      this.id = Long.valueOf(id);
    }
    
    public MsgControlIcon(long id, String client_name)
    { super(); this.id=Long.valueOf(id); this.client_name = client_name; }
    
    public String toString() { return "ControlIcon: id=" + id + " client=" +
				client_name + "  control=" + controlled; }

    public boolean needReceipt() { return false; }
    
    public boolean isSyncMsg() { return true; }

    public void process()
    { BaseIcon bi = Mapper.findIcon(id);
      if (bi != null)
      { //A player has asked to control the icon referred by id
        if (!isMaster()) ClientTop.getInstance().controlIcon(bi, client_name);
        //the GM is responding to a player control message
        else
        { controlled = bi.controlIcon(client);
	  if (controlled.booleanValue())
	  { ChatMsg msg = new ChatMsg();
	    msg.setIgnoreChatter(true);
	    msg.setCw(client);
	    msg.setIcon(bi);
	    msg.setSpecial(true);
	    msg.setColor(client.getChatColour());
	    msg.setMasterMsg("/em " + Mapper.res.getString("controlNow") + bi.currentName());
	    msg.setToMaster(true);
	    msg.setToPlayers(true);
	    msg.send();
	  }
	  client.addToQueue(this);
	}
      }
      //The ID put in the msg did not figure out to a real icon.
      //But to prevent a player from being stuck waiting for a reply,
      //Send the message back anyway, possibly as a NAK.
      else if (isMaster())
      { controlled = Boolean.valueOf(false);
	client.addToQueue(this);
      }
    }
    
	/**
	  *  Do custom serialization.
	  */
	private void readObject(ObjectInputStream ois) throws IOException,
	ClassNotFoundException
	{ printClassName();
	  id = (Long)ois.readObject();
      client_name = (String)ois.readObject();
      controlled = (Boolean)ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(id);
       oos.writeObject(client_name);
       oos.writeObject(controlled);
    }
}
