package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents when to add a character to the player's character list
 */
public class MsgAddChar extends MsgBase
{
	BaseIcon bi;

	@Override
	protected void finalize () throws Throwable
	{
		bi = null;
		super.finalize();
	}

	/**
	 * Simple constructor
	 */
	public MsgAddChar()
	{
		super();
	}

	/**
	 * Constructor to set the character to add
	 * @param bi character to add
	 */
	public MsgAddChar(BaseIcon bi)
	{
		super();
		this.bi = bi;
	}

	/**
	 * toString()
	 */
	@Override
	public String toString()
	{
		return "AddChar: " + bi.currentName();
	}

	/**
	 * Add the character on the player side
	 */
	@Override
	public void process()
	{
		if (isPlayer())
			{
				final ClientTop ct = ClientTop.getInstance();

				if (!bi.isPhantom())
					{
						Mapper.getInstance().setStatusText("Character added.");
						ct.addCharToList((CharacterIcon) bi);
					}
			}
	}

	/**
	 * Read in a new icon
	 * @param ois stream to read from
	 * @throws IOException on stream error
	 */
	private void readObject (ObjectInputStream ois) throws IOException
	{
		printClassName();
		try
			{
				bi = (BaseIcon) ois.readObject();
			}
		catch (ClassNotFoundException ex)
			{
				// never happen
			}
	}

	/**
	 * Write out the icon to the stream
	 * @param oos stream to write to
	 * @throws IOException on stream error
	 */
	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(bi);
	}
}
