package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by the player to poll the DM to see if a character
 * sheet is locked.
 */
public class MsgCharSheetLocker extends MsgBase
{
	Long id;									// Icon id
	public String locker;

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		locker = null;
		super.finalize();
	}

	/**
	 * Default constructor
	 */
	public MsgCharSheetLocker()	{ }
	
	public MsgCharSheetLocker(long id) { this.id = new Long(id); }
	public MsgCharSheetLocker(long id, String locker)
	{
		this.id = new Long(id);
		this.locker = locker;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString()
	{
		return "CharSheetLocker: " + locker;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#needReceipt()
	 */
	public boolean needReceipt()
	{
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#isSyncMsg()
	 */
	public boolean isSyncMsg()
	{
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process()
	{
		if (isMaster())
		{
			String msg;
			BaseIcon bi = Mapper.findIcon(id);
			if (bi != null) msg = bi.getCharacterSheetLocker();
			else msg = Mapper.res.getString("noIcon");
			client.addToQueue(new MsgCharSheetLocker(id.longValue(), msg));
		}
	}
	
	/**
	 * Deserialization method for this object
	 *
	 * @param		ois		Stream to read from.
	 
	 * @exception	IOException
	 * @exception	ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		id = (Long) ois.readObject();
		locker = (String) ois.readObject();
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
		oos.writeObject(locker);
	}

} // eof MsgCharSheetLocker.java
