package com.raltaRen.Werks.msgs;

public class MsgClientReconnect extends MsgBase
{
    private static final long serialVersionUID = 291847300;
    private Boolean enabled;

    /**
      *  Null constructor
      */
    public MsgClientReconnect()
    { super();
    }
    
    /**
      *  Constructor
      */
    public MsgClientReconnect(boolean enabled)
    { super();
      this.enabled = enabled;
    }
    
    /**
      *  Describe it. 
      */
    public String toString()
    { return "Player Reconnect: " + enabled;
    }

    /**
      *  Process it.
      */
    public void process()
    { //This is a player setting the reconnect.  Ignore unless we are the master.
      if (isMaster()) client.setReconnectEnabled(enabled);
    }
	
}
