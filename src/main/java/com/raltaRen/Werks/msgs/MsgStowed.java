/*
 * Sets the stowed flag in one row of a character-sheet field for one icon, on both master and
 * players. process runs on the dispatch thread: it finds the field by tag, writes the flag into
 * the icon's sheet data and rebuilds its dice list. On the master it also forwards the message
 * through SendMsg.stowed, and it then fires a PropChanged property change. The stream holds id,
 * tag, row and stowed, in that order.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgStowed extends MsgBase
{
	private String tag;
	private Long id;
	private Integer row;
	private Boolean stowed;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void		finalize()
		throws Throwable
	{
		tag = null;
		
		super.finalize();
	}  // finalize

	public MsgStowed()
	{
		;  // empty
	}  // MsgStowed

	/**
	 * id is a boxed Long, so a caller can pass null; Mapper.findIcon then gets null.
	 */
	public MsgStowed(Long id, String tag, int row, boolean stowed)
	{
		this.id = id;
		this.tag = tag;
		this.row = row;
		this.stowed = stowed;
	}  // MsgStowed

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("Stowed: " + tag + "-" + row + "-" + stowed);
	}  // toString

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				// An unknown tag stops everything: no value is set, nothing is forwarded and no
				// event fires.
				Field f = Mapper.csp.findField(tag);
				
				if (f != null)
				{
					BaseIcon bi = Mapper.findIcon(id);
				
					if (bi != null)  
					{
						// row picks the row inside the field, and stowed is the value stored
						// there.
						Mapper.csp.setValue(bi.charSheetData(), f, row, stowed);
						bi.rebuildDiceList();
					}  // if
					
					// master passes the change on to the players
					
					if (isMaster())  SendMsg.stowed(client, MsgStowed.this);
					
					// This still runs when the icon is not found, with bi null as the event
					// source; the master also still forwards the message in that case.
					Mapper.getInstance().firePropertyChange(bi, "PropChanged");
				}  // if
			}  // run
		};  // "anonymous inner" definition of Runnable
		
		Util.runOnDispatchThread(r);
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		id = (Long) ois.readObject();
		tag = (String) ois.readObject();
		row = (Integer) ois.readObject();
		stowed = (Boolean) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
		oos.writeObject(tag);
		oos.writeObject(row);
		oos.writeObject(stowed);
	}  // writeObject
	
}  // MsgStowed
