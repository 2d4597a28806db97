/*
 * Describes one rectangle paint (position, size, colour and reveal flag) and replays it through a
 * map's draw method. When isPlayer() is true it draws on the current map. Otherwise it draws on
 * the map held by the sending connection, client. In either case a missing map makes processing a
 * no-op. The six fields are serialized in a fixed order that readObject and writeObject share.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgPaint extends MsgBase {
	Integer x;
	Integer y;
	Integer w;
	Integer h;
	Color colour;
	Boolean reveal;

	protected void finalize() throws Throwable {
		colour = null;
		super.finalize();
	}

	public MsgPaint() {}

	/**
	 * The values are boxed so each field can be written and read as an object. For example,
	 * MsgPaint(10, 20, 5, 5, c, true) serializes 10, 20, 5, 5, c and true in that order.
	 */
	public MsgPaint(int x, int y, int w, int h, Color c, boolean reveal) {
		this.x = new Integer(x);
		this.y = new Integer(y);
		this.w = new Integer(w);
		this.h = new Integer(h);
		colour = c;
		this.reveal = new Boolean(reveal);
	}

	public String toString() {
		return "Paint: x="+x+" y="+y+" w="+w+" h="+h+" color="+colour+" reveal="+reveal;
	}

	public void process() {
		if (isPlayer()) {
			MapDisplay map = Mapper.getCurrentMap();
			if (map == null)
				return;
			// The arguments are unboxed here, so all four coordinates and the reveal flag must
			// have been set by the constructor or by readObject.
			map.getMap().draw(x.intValue(), y.intValue(), w.intValue(), h.intValue(), colour, reveal.booleanValue());
		}
		else if (client.getMap() != null) {
			client.getMap().getMap().draw(x.intValue(), y.intValue(), w.intValue(), h.intValue(), colour, reveal.booleanValue());
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		x = (Integer)ois.readObject();
		y = (Integer)ois.readObject();
		w = (Integer)ois.readObject();
		h = (Integer)ois.readObject();
		colour = (Color)ois.readObject();
		reveal = (Boolean)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(x);
		oos.writeObject(y);
		oos.writeObject(w);
		oos.writeObject(h);
		oos.writeObject(colour);
		oos.writeObject(reveal);
	}
}
