package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents whene to add an icon to the player's map
 */
public class MsgAddItem extends MsgBase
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
	public MsgAddItem()
	{
		super();
	}

	/**
	 * Constructor setting the icon to add
	 * @param bi icon to add
	 */
	public MsgAddItem(BaseIcon bi)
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
		return "AddItem: " + bi.currentName() + " (" + bi.getId() + ")";
	}

	/**
	 * Add the new icon to the map
	 */
	@Override
	public void process()
	{
		if (isPlayer())
			{
				ClientTop ct = ClientTop.getInstance();
				MapDisplay map = Mapper.getCurrentMap();

				if (bi != null)
					{
						BaseIcon ttbi;
						BaseIcon tbi = ct.findIcon(bi.getId());
						if (tbi != null) // check to see if is already in
							{
								tbi.setMapLocation(bi.getMapLocation());
								if (tbi.getParentMap() == null)
									{
										ct.replaceIconInList(bi);
										Mapper.iconOverlay.addIcon(bi); // add item to hot overlay as well.
										ttbi = bi;
									}
								else
									{
										ttbi = tbi;
									}
							}
						else
							{
								ttbi = bi;
							}

						if (map != null)
							{
								map.AddIcon(ttbi, false);

								// reveal the area lit by the icon
								if (map.getMap().getClientObscurementOn() && ttbi.getLightRadius() > 0)
									{
										RectangularShape e = ttbi.getLightBrush();
										map.getMap().revealClientArea(e, true, false);
										map.repaint(e.getBounds());
									}
							}
					}
			}
	}

	/**
	 * Read in the icon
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
	 * Write out the icon
	 * @param oos stream to write to
	 * @throws IOException on stream error
	 */
	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(bi);
	}
}
