package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Msg for communicating a pointer, by the GM, over a point on the map.
 * A location of (-1, -1) removes the pointer.
 * 
 */
public class MsgGmPointer extends MsgBase
{
	Double x;
	Double y;
	
	public MsgGmPointer()
	{
	}

	public MsgGmPointer(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
    public String toString()
	{
		return "GmPointer: x=" + x + " y=" + y;
	}

	@Override
	public boolean needReceipt()
	{
		return false;
	}

	@Override
	public void process()
	{
		if (isPlayer())
		{
			MapDisplay map = Mapper.getCurrentMap();
			if (map == null)
				return;
			
			Point p = Mapper.gmPoint;
			Rectangle r = new Rectangle();
			if (p != null)
				r.setRect(p.x-7, p.y-7, 14.0, 14.0);
			
			if (x == -1.0 && y == -1.0)
			{
				Mapper.gmPoint = null;
				Mapper.rawGmPoint = null;
			}
			else
			{
				Mapper.rawGmPoint = new Point2D.Double(x, y);
				Point2D pp = map.computeScreenLocation(Mapper.rawGmPoint);
				Mapper.gmPoint = new Point((int)pp.getX(), (int)pp.getY());
			}
			
			if (Mapper.gmPoint != null)
				r = r.union(new Rectangle(Mapper.gmPoint.x-7, Mapper.gmPoint.y-7, 14, 14));

			map.getMap().repaint(r);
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
		
		x = (Double)ois.readObject();
		y = (Double)ois.readObject();
	}
	
	/**
	 * Write this object - automatically called during object writing.
	 * 
	 * @param oos the destination to write to
	 * @exception IOException for I/O problems
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(x);
		oos.writeObject(y);
	}
}
