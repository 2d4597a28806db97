/*
 * Sends the group-attacks setting to player clients. On a player, process stores it in
 * Mapper.config and, when a round panel exists, calls setupAttacks on it; on the master it does
 * nothing. The one Boolean is the whole stream content.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRoundPanelChanged extends MsgBase
{
	/**
	 * Boxed so it goes through writeObject and readObject as an object. It stays null after the
	 * no-arg constructor until readObject sets it.
	 */
	Boolean group_attacks;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void		finalize()
		throws Throwable
	{
		super.finalize();
	}  // finalize

	public MsgRoundPanelChanged()
	{
		;  // empty
	}  // MsgRoundPanelChanged

	public MsgRoundPanelChanged(boolean group_attacks)
	{
		this.group_attacks = group_attacks;
	}  // MsgRoundPanelChanged

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("RoundPanelChanged: group=" + group_attacks);
	}  // toString

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isPlayer())
		{
			Mapper.config.setGroupAttacks(group_attacks);
			
			// With no round panel, only the config value changes.
			if (Mapper.roundPanel != null)  
				Mapper.roundPanel.setupAttacks();
		}  // if
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		group_attacks = (Boolean) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(group_attacks);
	}  // writeObject
	
}  // MsgRoundPanelChanged
