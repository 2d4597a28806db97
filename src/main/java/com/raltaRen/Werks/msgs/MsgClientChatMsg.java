package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.impl.ChatMsg;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by the Player to send a chat message to the DM.
 * It is then re-broadcast by the DM to the players.
 */
public class MsgClientChatMsg extends MsgBase
{
	Long id;	// Id of the icon that this msg will come from
	Boolean chat_as;		// Is this chat "speaking" for a creature icon?
	Boolean special;
	Boolean anim;

	Color colour;
	String dmMsg;
	String clientMsg;

	Boolean toAll;

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		colour = null;
		dmMsg = null;
		clientMsg = null;
		super.finalize();
	}

	/**
	 * Default constructor
	 
	 */
	public MsgClientChatMsg()	{ }

	/**
	 * Alternate constructor used for blocking special msgs.
	 
	 */
	public MsgClientChatMsg(long id, boolean chat_as, boolean special,
					Color colour, String dmMsg, String clientMsg, boolean toAll)
	{
		this.id = new Long(id);
		this.chat_as = (chat_as)? Boolean.TRUE:Boolean.FALSE;
		this.special = (special)? Boolean.TRUE:Boolean.FALSE;
		this.colour = colour;
		this.dmMsg = dmMsg;
		this.clientMsg = clientMsg;
		this.toAll = (toAll)? Boolean.TRUE:Boolean.FALSE;
		anim = Boolean.FALSE;
	}

	/**
	 * Alternate constructor for animated (non-blocking) msg.
	 
	 */
	public MsgClientChatMsg(long id, Color colour, String msg, boolean toAll)
	{
		this.id = new Long(id);
		chat_as = Boolean.FALSE;
		special = Boolean.FALSE;
		this.colour = colour;
		dmMsg = msg;
		this.toAll = (toAll)? Boolean.TRUE:Boolean.FALSE;
		anim = Boolean.TRUE;
	}

	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString()
	{
		return "ClientChatMsg: id=" + id
				+ " chat_as=" + chat_as
				+ " special=" + special
				+ " anim=" + anim
				+ " colour=" + colour
				+ " dmMsg=" + dmMsg
				+ " clientMsg=" + clientMsg
				+ " toAll=" + toAll;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process()
	{
		if (isMaster())
		{
			ChatMsg msg = new ChatMsg();
			msg.setCw(client);
			msg.setIconId(id.longValue());
			msg.setChatAs(chat_as.booleanValue());
			msg.setSpecial(special.booleanValue());
			msg.setColor(colour);
			if (anim.booleanValue())
				msg.setAnimMsg(dmMsg);
			else
				msg.setMasterMsg(dmMsg);
			msg.setPlayerMsg(clientMsg);
			msg.setToMaster(true);
			msg.setToPlayers(toAll.booleanValue());
			msg.send();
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
		id = (Long) ois.readObject();
		chat_as = (Boolean) ois.readObject();
		special = (Boolean) ois.readObject();
		colour = (Color) ois.readObject();
		dmMsg = (String) ois.readObject();
		clientMsg = (String) ois.readObject();
		toAll = (Boolean) ois.readObject();
		anim = (Boolean) ois.readObject();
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
		oos.writeObject(chat_as);
		oos.writeObject(special);
		oos.writeObject(colour);
		oos.writeObject(dmMsg);
		oos.writeObject(clientMsg);
		oos.writeObject(toAll);
		oos.writeObject(anim);
	}

} // eof MsgClientChatMsg.java
