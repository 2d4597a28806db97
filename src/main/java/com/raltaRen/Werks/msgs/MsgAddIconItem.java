package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents when to add an item to an icon on the player side
 */
public class MsgAddIconItem extends MsgBase
{
	Long id;
	BaseIcon ibi;

	@Override
	protected void finalize () throws Throwable
	{
		ibi = null;
		super.finalize();
	}

	/**
	 * Simple  constructor
	 */
	public MsgAddIconItem()
	{
		super();
	}

	/**
	 * Constructor setting the item to add to the icon
	 * @param id icon id
	 * @param ibi item to add
	 */
	public MsgAddIconItem(long id, BaseIcon ibi)
	{
		super();
		this.id = id;
		this.ibi = ibi;
	}

	/**
	 * toString()
	 */
	@Override
	public String toString()
	{
		return "AddIconItem: id=" + id + " item=" + ibi.currentName();
	}

	/**
	 * Add the item to the icon
	 */
	@Override
	public void process()
	{
		if (isPlayer())
			{
				BaseIcon bi = Mapper.findIcon(id);
				if (bi != null)
					{
						bi.addItem(ibi);
					}
			}
	}

	/**
	 * Read in the item and the id
	 * @param ois stream to read in from
	 * @throws IOException on stream error
	 */
	private void readObject (ObjectInputStream ois) throws IOException
	{
		printClassName();
		try
			{
				id = (Long) ois.readObject();
				ibi = (BaseIcon) ois.readObject();
			}
		catch (ClassNotFoundException ex)
			{
				// never happen
			}
	}

	/**
	 * Write out the icon id and item
	 * @param oos stream to write to
	 * @throws IOException on stream error
	 */
	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
		oos.writeObject(ibi);
	}
}
