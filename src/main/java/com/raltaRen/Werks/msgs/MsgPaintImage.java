/*
 * Transports a whole paint layer as a Swing ImageIcon. When isPlayer() is true and a map is open,
 * it installs the image on that map, repaints, and fires a "Paint" property change.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.ImageIcon;

public class MsgPaintImage extends MsgBase {
	ImageIcon image;

	protected void finalize() throws Throwable {
		image = null;
		super.finalize();
	}

	public MsgPaintImage() {}

	public MsgPaintImage(ImageIcon image) {
		this.image = image;
	}

	public String toString() {
		return "PaintImage";
	}

	/**
	 * Always returns true for this message. What that changes is decided by the code that calls
	 * suspendTimer.
	 */
	public boolean suspendTimer() {
		return true;
	}

	public void process() {
		if (isPlayer()) {
			MapDisplay map = Mapper.getCurrentMap();
			if (map == null)
				return;
			// The image is installed before repaint so that the repaint draws it.
			map.getMap().setPaintImage(image);
			map.getMap().repaint();
			Mapper.getInstance().firePropertyChange("Paint");
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		// The status text is set before the image is read from the stream, so it shows while the
		// image data arrives.
		Mapper.getInstance().setStatusText("Receiving:  Paint image");
		image = (ImageIcon)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(image);
	}
}
