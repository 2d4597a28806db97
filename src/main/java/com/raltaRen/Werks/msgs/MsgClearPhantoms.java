package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by the DM to remove all phantom icons that
 * belong to the specified creature icon.
 */
public class MsgClearPhantoms extends MsgBase
{
	Long id;


	/**
	 * Default constructor
	 
	 */
	public MsgClearPhantoms()	{ }

	/**
	 * Alternate constructor.
	 
	 */
	public MsgClearPhantoms(long id) {
		this.id = new Long(id);
	}

	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString() {
		return "ClearPhantoms: id=" + id;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process() {
		BaseIcon bi = Mapper.findIcon(id);
		if (bi != null) bi.clearPhantoms();
	}
	
	/**
	 * Deserialization method for this object
	 *
	 * @param		ois		Stream to read from.
	 *
	 
	 * @exception	IOException
	 * @exception	ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException	{
		printClassName();
		id = (Long) ois.readObject();
	}
	
	/**
	 * Serialization method for this object
	 *
	 * @param		oos		The stream to use.
	 *
	 
	 * @exception	IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException	{
		oos.writeObject(id);
	}

} // eof MsgClearPhantoms.java
