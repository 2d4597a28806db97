package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents whene to add a client to the player list
 */
public class MsgAddClient extends MsgBase
{
	BaseIcon ci;

	@Override
	protected void finalize () throws Throwable
	{
		ci = null;
		super.finalize();
	}

	/**
	 * Simple constructor
	 */
	public MsgAddClient()
	{
		super();
	}

	/**
	 * Constructor setting the client to add
	 * @param ci client to add
	 */
	public MsgAddClient(BaseIcon ci)
	{
		super();
		this.ci = ci;
	}

	/**
	 * toString()
	 */
	@Override
	public String toString()
	{
		return "AddClient: " + ci.currentName();
	}

	/**
	 * Add the new player to the list
	 */
	@Override
	public void process()
	{
		if (isPlayer())
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						ClientTop.getInstance().addClient((ClientIcon) ci);
					}
				};
				Util.runOnDispatchThread(r);
			}
	}

	/**
	 * Read in the new client
	 * @param ois stream to read from
	 * @throws IOException on stream error
	 */
	private void readObject (ObjectInputStream ois) throws IOException
	{
		printClassName();
		Mapper.getInstance().setStatusText("Receiving:  Player info");
		try
			{
				ci = (BaseIcon) ois.readObject();
			}
		catch (ClassNotFoundException ex)
			{
				// never happens
			}
	}

	/**
	 * Write out the new player
	 * @param oos stream to write to
	 * @throws IOException on stream error
	 */
	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(ci);
	}
}
