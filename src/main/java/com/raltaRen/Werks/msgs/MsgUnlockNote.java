/*
 * When the message is handled on the player side, it shows a connection message saying the note
 * could not be locked; otherwise it clears the sending client's note lock if one is held.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

public class MsgUnlockNote extends MsgBase
{
	public MsgUnlockNote()
	{
		super();
	}

	public String toString()
	{
		return "UnlockNote";
	}

	public void process()
	{
		if (this.isPlayer())
		{
			Mapper.getInstance().showConnectionMessage("Could not lock note for editing",false);
		}
		else if (client.hasNoteLock())
		{
	        client.setNoteLock(false);
		}
	}
}
