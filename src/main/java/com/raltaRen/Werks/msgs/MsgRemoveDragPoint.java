/*
 * Turns a received drag-point removal into a local property-change event. For a found icon it
 * builds a DragPointProperty holding that icon, the sending client as worker, and external set to
 * true. It then fires "RemDragPoint" with that object as the new value. Neither isPlayer() nor
 * isMaster() is checked, so any receiving end handles it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.DragPointProperty;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRemoveDragPoint extends MsgBase {
	Long id;

	public MsgRemoveDragPoint() {}

	public MsgRemoveDragPoint(long id) {
		this.id = new Long(id);
	}

	public String toString() {
		return "RemoveDragPoint: id="+id;
	}

	public void process() {
		BaseIcon bi = Mapper.findIcon(id.longValue());
		if (bi != null) {
			DragPointProperty dpp = new DragPointProperty();
			dpp.setIcon(bi);
			dpp.setWorker(client);
			dpp.setExternal(true);
			// The old value is null; listeners get everything they need from the DragPointProperty
			// passed as the new value.
			Mapper.getInstance().firePropertyChange("RemDragPoint", null, dpp);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
	}
}
