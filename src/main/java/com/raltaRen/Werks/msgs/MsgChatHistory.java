package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by the DM to send the current chat history to
 * a specific player in the event that player has just logged in.
 */
public class MsgChatHistory extends MsgBase
{
	ChatText[] hist;

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		hist = null;
		super.finalize();
	}

	/**
	 * Default constructor
	 */
	public MsgChatHistory()	{ }

	/**
	 * Alternate constructor for a DM message.
	 */
	public MsgChatHistory(ChatText[] hist) {
		this.hist = hist;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString() {
		return "ChatHistory";
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#suspendTimer()
	 */
	public boolean suspendTimer() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process() {
		if (isPlayer()) {
			Mapper.getInstance().setStatusText("Received chat history.");
			Mapper.chatPanel.setChatHistory(hist);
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
		hist = (ChatText[]) ois.readObject();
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
		oos.writeObject(hist);
	}

} // eof MsgChatHistory.java
