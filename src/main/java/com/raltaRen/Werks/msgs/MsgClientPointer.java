/*
 * Relays a shared map pointer as a pair of raw map coordinates, where (-1, -1) means the pointer
 * is cleared. On a player, process converts the point to screen pixels on the current map, stores
 * both forms in Mapper's static pointer fields, and repaints only the area around the old and new
 * marker. On the GM it does the same against the sending client's map, then passes the raw point
 * on through SendMsg.clientPointer.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgClientPointer extends MsgBase
{
    /**
     * Coordinates stay in raw map units; each receiver converts them to its own screen position.
     */
    Double x;
    Double y;
    
    public MsgClientPointer()
    {  super();
    }
    
    public MsgClientPointer(double x, double y)
    { super();
      this.x = x;
      this.y = y;
    }
    
    public String toString()
    { return "ClientPointer: x=" + x + " y=" + y;
    }
    
    /**
     * Pointer updates are sent without asking for a receipt.
     */
    public boolean needReceipt()
    { return false;
    }

    public void process()
    { //A player got a pointer message
      if (isPlayer())
      { MapDisplay map = Mapper.getCurrentMap();
	if (map == null) return;
	Rectangle r;
	Point p = Mapper.clientPoint;
	r = new Rectangle();
	// The dirty area starts as a 14-by-14 box around the previous marker; an old point at (100,
	// 50) gives x 93 to 107 and y 43 to 57.
	if (p != null) r.setRect(p.x - 7, p.y - 7, 14.0, 14.0);
	// Only both coordinates equal to -1 clears the pointer; a pair with just one -1 is treated as
	// a real position.
	if ((x.doubleValue() == -1) && (y.doubleValue() == -1))
	{ Mapper.clientPoint = null;
	  Mapper.rawClientPoint = null;
	}
	else
	{ Mapper.rawClientPoint = new Point2D.Double(x.doubleValue(), y.doubleValue());
	  // The screen position is derived from the stored raw point and truncated to whole pixels by
	  // the int casts.
	  Point2D pp = map.computeScreenLocation(Mapper.rawClientPoint);
	  Mapper.clientPoint = new Point((int)pp.getX(), (int)pp.getY());
	}
	if (Mapper.clientPoint != null)
	  r = r.union(new Rectangle(Mapper.clientPoint.x - 7, Mapper.clientPoint.y - 7, 14, 14));
	// Repainting the union of the old and new marker boxes erases the previous marker and draws
	// the new one without refreshing the whole map.
	map.getMap().repaint(r);
      }
      
      //The GM got a pointer message from a player
      else
      { Point p = Mapper.clientPoint;
	Rectangle r = new Rectangle();
	if (p != null) r.setRect(p.x - 7, p.y - 7, 14.0, 14.0);
	if ((x.doubleValue() == -1) && (y.doubleValue() == -1))
	{ Mapper.clientPoint = null;
	  Mapper.rawClientPoint = null;
	  // Only the GM side also drops clientPointHolder on a clear.
	  Mapper.clientPointHolder = null;
	}
	else
	{ Mapper.rawClientPoint = new Point2D.Double(x.doubleValue(), y.doubleValue());
	  // The conversion here uses the map of the client the message came from rather than the
	  // current map.
	  Point2D pp = client.getMap().computeScreenLocation(Mapper.rawClientPoint);
	  Mapper.clientPoint = new Point((int)pp.getX(), (int)pp.getY());
	}
	if (Mapper.clientPoint != null)
	  r = r.union(new Rectangle(Mapper.clientPoint.x - 7, Mapper.clientPoint.y - 7, 14, 14));
	client.getMap().getMap().repaint(r);
	// The raw point is passed on, and it is null after a clear.
	SendMsg.clientPointer(client, Mapper.rawClientPoint);
      }
    }
    
    /**
      *  Do custom serialization.
      */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  // Reads x then y, matching the order writeObject uses.
	  x = (Double)ois.readObject();
	  y = (Double)ois.readObject();
	}

    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(x);
       oos.writeObject(y);
    }
}
