package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by the DM to set or remove the "AWAY" status
 * of a player.
 */
public class MsgClientAway extends MsgBase
{
	String id;	// id of client/player
	Boolean away;	// Is this player away?
	Boolean annc;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		id = null;
		super.finalize();
	}
	
	/**
	 * Default constructor
	 
	 */
	public MsgClientAway()	{ }
	
	/**
	 * Alternate constructor.
	 *
	 
	 */
	public MsgClientAway(String name, boolean away, boolean annc)
	{
		id = name;
		this.away = (away)? Boolean.TRUE:Boolean.FALSE;
		this.annc = (annc)? Boolean.TRUE:Boolean.FALSE;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString()
	{
		return "ClientAway: name="+id + " away="+away + " annc="+annc;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process()
	{
		if (isPlayer())
		{
			ClientTop.getInstance().clientAway(id, away.booleanValue(),
										annc.booleanValue());
		}
		else	// Server
		{
			TopLevel.getInstance().setClientAway(client, away.booleanValue(),
											annc.booleanValue());
		}
	}

	/**
	 * Deserialization method for this object
	 *
	 * @param		ois		Stream to read from.
	 *
	 
	 * @exception	IOException
	 * @exception	ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		printClassName();
		id = (String) ois.readObject();
		away = (Boolean) ois.readObject();
		annc = (Boolean) ois.readObject();
	}

	/**
	 * Serialization method for this object
	 *
	 * @param		oos		The stream to use.
	 *
	 
	 * @exception	IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
		oos.writeObject(away);
		oos.writeObject(annc);
	}

} // eof MsgClientAway.java
