package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapArea;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents when an area is drawn on a map (both master and player)
 */
public class MsgArea extends MsgBase
{
	MapArea ma;
	Boolean client_area;

	@Override
	protected void finalize () throws Throwable
	{
		ma = null;
		super.finalize();
	}

	/**
	 * Simple constructor
	 */
	public MsgArea()
	{
		super();
	}

	/**
	 * Constructor to set up the area
	 * @param ma area to add
	 * @param client_area yes/no player area
	 */
	public MsgArea(MapArea ma, boolean client_area)
	{
		super();
		this.ma = ma;
		this.client_area = client_area;
	}

	/**
	 * toString()
	 */
	@Override
	public String toString()
	{
		return "Area: player=" + client_area;
	}

	/**
	 * Add the area on player/master side
	 */
	@Override
	public void process()
	{
		if (isPlayer())
			{
				MapDisplay map = Mapper.getCurrentMap();
				if (map == null) return;
				if (client_area)
					{
						map.getMap().setClientHiddenArea(ma);
					}
				else
					{
						map.getMap().setHiddenArea(ma);
					}
				Mapper.getInstance().firePropertyChange("MapPlayerObscure");
			}
		else
			{
				if (client.getMap() == null) return;
				Mapper.undo.purge(); // clear the undo buffer
				client.getMap().getMap().setClientHiddenArea(ma);
				SendMsg.clientArea(client, ma);
			}
	}

	/**
	 * Read in the area
	 * @param ois stream to read from
	 * @throws IOException on stream error
	 * @throws ClassNotFoundException no such class
	 */
	private void readObject (ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		ma = (MapArea) ois.readObject();
		client_area = (Boolean) ois.readObject();
	}

	/**
	 * Write out the area
	 * @param oos stream to write to
	 * @throws IOException on stream error
	 */
	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(ma);
		oos.writeObject(client_area);
	}
}
