package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Msg for communicating the "Fog Of War" setting from GM to clients.
 * 
 */
public class MsgFogOfWar extends MsgBase
{
	Boolean enabled;

	public MsgFogOfWar()
	{
	}

	public MsgFogOfWar(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public String toString()
	{
		return "FogOfWar: enabled=" + enabled;
	}

	@Override
	public void process()
	{
		if (isPlayer())
		{
			MapDisplay map = Mapper.getCurrentMap();
			if (map != null)
				map.getMap().setFogOfWar(enabled);
		}
	}

	/**
	 * Read this object - automatically called during object reading.
	 * 
	 * @param ois the source to read from
	 * @exception IOException
	 * @exception ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		enabled = (Boolean)ois.readObject();
	}

	/**
	 * Write this object - automatically called during object writing.
	 * 
	 * @param oos the destination to write to
	 * @exception IOException for I/O problems
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(enabled);
	}
}
