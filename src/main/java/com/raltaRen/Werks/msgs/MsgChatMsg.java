package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.HPanim;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by the DM to send a chat message to the player
 * windows.
 */
public class MsgChatMsg extends MsgBase
{
	Long id;
	String fromId;
	Boolean anim;
	Color colour;
	String msg;

	Boolean byIcon;

	transient String avatar;
	transient BaseIcon bi;

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		colour = null;
		msg = null;
		fromId = null;

		avatar = null;
		bi = null;
		byIcon = null;
		super.finalize();
	}

	/**
	 * Default constructor
	 
	 */
	public MsgChatMsg()	{ }

	/**
	 * Alternate constructor for a special custom msg from player.
	 *
	 
	 */
	public MsgChatMsg(String fromId, long id, Color colour, String msg)
	{
		this.fromId = fromId;
		this.id = new Long(id);
		this.colour = colour;
		this.msg = msg;
		anim = Boolean.FALSE;
		byIcon = Boolean.FALSE;
	}

	/**
	 * Alternate constructor for a DM message.
	 *
	 
	 */
	public MsgChatMsg(long id, Color colour, String msg)
	{
		this(id, colour, msg, false);
	}

	public MsgChatMsg(long id, Color colour, String msg, boolean byIcon)
	{
		this.id = new Long(id);
		anim = Boolean.TRUE;
		this.colour = colour;
		this.msg = msg;
		this.byIcon = byIcon;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString()
	{
		return "ChatMsg: from=" + fromId + " id=" + id + " color=" + colour
			+ " byIcon=" + byIcon + " msg=" + msg;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process()
	{
		if (isPlayer())
		{
			bi = ClientTop.getInstance().findIcon(id.longValue());
		// Get avatar for fromId
			if (fromId != null)
			{
				try
				{
					avatar = ClientTop.getInstance().findClientByID(fromId)
								.getAvatar();
				} catch (NullPointerException npe) {}
				if (avatar == null)
				{
					if (ClientTop.getInstance().getID().equals(fromId))
					{
						avatar = Mapper.config.getAvatar();
					}
				}
			}
			if (anim.booleanValue())	// Anim
			{
				if (Mapper.config.showRollsByIcons())
				{
				// Don't want invisible players animating
					if (bi == null || (bi != null && bi.isVisible()))
					{
						new HPanim(bi, colour, msg,
								Mapper.config.getChatRemovalDelay() * 1000);
					}
				}
				if (!byIcon) Mapper.chatPanel.append(avatar, bi, colour, msg);
			}
			else						// Block
			{
				Mapper.chatPanel.append(avatar, bi, colour, msg);
			}
			avatar = null;
			bi = null;
		
		// beep if this window is not focused
			if (!ClientTop.getInstance().isFocused()
				&& Mapper.config.beepForChat())
				Toolkit.getDefaultToolkit().beep();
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
		fromId = (String) ois.readObject();
		id = (Long) ois.readObject();
		anim = (Boolean) ois.readObject();
		byIcon = (Boolean) ois.readObject();
		colour = (Color) ois.readObject();
		msg = (String) ois.readObject();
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
		oos.writeObject(fromId);
		oos.writeObject(id);
		oos.writeObject(anim);
		oos.writeObject(byIcon);
		oos.writeObject(colour);
		oos.writeObject(msg);
	}

} // eof MsgChatMsg.java
