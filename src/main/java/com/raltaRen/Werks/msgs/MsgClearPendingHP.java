package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by both the DM and Players.<br>
 * The DM uses this message to tell a player window to clear its
 * pending hp indication on a particular icon.<br>
 * The Player can use this to get the client window to clear
 * its pending hp indication on the client (used in conjunction
 * with MsgIndicatePendingHP).
 */
public class MsgClearPendingHP extends MsgBase
{
	private static final long serialVersionUID = 98734510;

	Long id;	// icon id

	Boolean applied;	// true if client made changes to pending
						// hp mods

	// following only used by Players
	Integer[] adj;
					
	Integer[] dr;
					
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		adj = null;
		dr = null;
		super.finalize();
	}

	/**
	 * Default constructor
	 
	 */
	public MsgClearPendingHP()	{ }

	/**
	 * Alternate constructor.
	 
	 */
	public MsgClearPendingHP (long id, boolean applied)
	{
		this.id = new Long(id);
		this.applied = (applied)? Boolean.TRUE:Boolean.FALSE;
	}

	public MsgClearPendingHP (
				long id, boolean applied,
				Integer[] adj,
				Integer[] dr)
	{
		this.id = new Long(id);
		this.applied = (applied)? Boolean.TRUE:Boolean.FALSE;
		this.adj = adj;
		this.dr = dr;
	}

	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString()
	{
		return "ClearPendingHP: id=" + id;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				BaseIcon bi = Mapper.findIcon(id);
				if (bi != null)
				{
					bi.clearPendingHP(applied.booleanValue());

					if (isMaster())	// DM?
					{
						// Tell ALL players to clear pending
						SendMsg.clearPending(bi, applied.booleanValue(),
								null, null); // send to playerWindow

						boolean adj_made = false;
						int[] dr_i = null;
					// check adj & dr arrays
						for (int j=0; adj != null && j < adj.length; j++)
							if (adj[j].intValue() != 0)
							{
								adj_made = true;
								break;
							}
						if (dr != null)
						{
							dr_i = new int[dr.length];
							for (int j=0; j < dr.length; j++)
								dr_i[j] = dr[j].intValue();
						}
						if (adj_made)
						{
							// push to undo stack first
							Mapper.undo.push(Undo.UT_IconAdjustHP,
								new Object[] { bi });
							bi.adjustCurHP(client.getName(), adj, dr_i);
						}
						else	// inform app that pending was removed
						{
							ChatMsg msg = new ChatMsg();
							msg.setCw(client);
							msg.setIcon(bi);
							msg.setColor(Mapper.config.healColour());
							msg.setMasterMsg(bi.currentName()
											+ Mapper.res.getString("pdDisc"));
							msg.setToMaster(true);
							msg.setToPlayers(true);
							msg.send();
						}
					}
				}
			}
		};
		Util.runOnDispatchThread(r);
	}
	
	/**
	 * Deserialization method for this object
	 *
	 * @param		ois		Stream to read from.
	 *
	 
	 * @exception	IOException
	 * @exception	ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		id = (Long) ois.readObject();
		applied = (Boolean) ois.readObject();
		adj = (Integer[]) ois.readObject();
		dr = (Integer[]) ois.readObject();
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
		oos.writeObject(applied);
		oos.writeObject(adj);
		oos.writeObject(dr);
	}

} // eof MsgClearPendingHP.java
