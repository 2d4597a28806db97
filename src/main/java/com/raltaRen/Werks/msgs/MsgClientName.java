package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.TopLevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by the players to send their Name to the DM.
 */
public class MsgClientName extends MsgBase
{
	String name;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		name = null;
		super.finalize();
	}
	
	/**
	 * Default constructor
	 
	 */
	public MsgClientName()	{ }
	
	/**
	 * Alternate constructor.
	 
	 */
	public MsgClientName(String name) {
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString() {
		return "ClientName: name="+name;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process() {
		if (isMaster()) {
			TopLevel.getInstance().setClientName(client, name);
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
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		name = (String) ois.readObject();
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
		oos.writeObject(name);
	}

} // eof MsgClientName.java
