/*
 * Tells a player that a client's status text has changed. The player finds the client icon by id
 * in ClientTop, stores the new status, rebuilds its tooltip and refreshes that entry through
 * updateNode. Other sides ignore the message.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.ClientIcon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgClientStatus extends MsgBase
{  String id;
   String status;

    protected void finalize() throws Throwable
    { id = null;
      super.finalize();
    }

    public MsgClientStatus()
    { super();
    }
    
    public MsgClientStatus(String id, String status)
    { super();
      this.id = id;
      this.status = status;
    }

    public String toString() { return "ClientStatus: name=" + id + " status=" + status; }

    public void process()
    { if (isPlayer())
      { ClientIcon ci = ClientTop.getInstance().findClientByID(id);
	// An id with no matching client icon is ignored.
	if (ci != null)
	{ ci.client.setStatus(status);
	  ci.client.setTipText();
	  ClientTop.getInstance().updateNode(ci);
	}
      }
    }
	
    /**
      *  Do custom serialization.
      */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  // The read order, id then status, must match writeObject.
	  id = (String)ois.readObject();
	  status = (String)ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(id);
       oos.writeObject(status);
    }
}
