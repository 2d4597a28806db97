package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.DragPointProperty;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents when to add a point to be dragged to another icon (both master and player)
 */
public class MsgAddDragPoint extends MsgBase
{
	Long id;
	Double x, y;

	/**
	 * Simple constructor
	 */
	public MsgAddDragPoint()
	{
		super();
	}

	/**
	 * Constructor setting the icon to drag, and the point to use for the drag
	 * @param id icon id
	 * @param x x coordinte
	 * @param y y coordinate
	 */
	public MsgAddDragPoint(long id, double x, double y)
	{
		super();
		this.id = id;
		this.x = x;
		this.y = y;
	}

	/**
	 * toString()
	 */
	@Override
	public String toString()
	{
		return "AddDragPoint: id=" + id + " x=" + x + " y=" + y;
	}

	/**
	 * Fire the drag point event for the icon
	 */
	@Override
	public void process()
	{
		BaseIcon bi = Mapper.findIcon(id);
		if (bi != null)
			{
				Point2D.Double p = new Point2D.Double(x.doubleValue(), y.doubleValue());
				DragPointProperty dpp = new DragPointProperty();
				dpp.setIcon(bi);
				dpp.setPoint(p);
				dpp.setWorker(client);
				dpp.setExternal(true);
				Mapper.getInstance().firePropertyChange("AddDragPoint", null, dpp);
			}
	}

	/**
	 * Read in the icon id and the point
	 * @param ois stream to read in from
	 * @throws IOException on stream error
	 */
	private void readObject (ObjectInputStream ois) throws IOException
	{
		printClassName();
		try
			{
				id = (Long) ois.readObject();
				x = (Double) ois.readObject();
				y = (Double) ois.readObject();
			}
		catch (ClassNotFoundException ex)
			{
				// never happen
			}
	}

	/**
	 * Write out the icon id and the point
	 * @param oos stream to write out to
	 * @throws IOException on stream error
	 */
	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
		oos.writeObject(x);
		oos.writeObject(y);
	}
}
