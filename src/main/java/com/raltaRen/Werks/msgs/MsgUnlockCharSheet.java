/*
 * Asks the master to unlock one icon's character sheet. process acts only on the master, and an id
 * that matches no icon is ignored. The single Long id is the whole stream content.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgUnlockCharSheet extends MsgBase
{
	/**
	 * Boxed so it goes through writeObject and readObject as one object; it stays null after the
	 * no-arg constructor until readObject sets it.
	 */
	Long id;
	
	public MsgUnlockCharSheet()
	{
		;  // empty
	}  // MsgUnlockCharSheet

	public MsgUnlockCharSheet(long id)
	{
		this.id = id;
	}  // MsgUnlockCharSheet

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("UnlockCharSheet: id=" + id);
	}  // toString

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isMaster())
		{
			BaseIcon bi = Mapper.findIcon(id);
		
			// An unknown id is ignored without any message.
			if (bi != null)  bi.unlockCharacterSheet();
		}  // if
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		
		id = (Long) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
	}  // writeObject
	
}  // MsgUnlockCharSheet
