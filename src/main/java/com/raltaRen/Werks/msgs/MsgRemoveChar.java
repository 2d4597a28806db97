/*
 * Removes a character icon from the current map when isPlayer() is true, passing going_to_map and
 * same_map through to MapDisplay.removeIcon. Only the id and the two flags are serialized. The
 * icon and map are looked up in process() and read later by a Runnable on the dispatch thread.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRemoveChar extends MsgBase {
	Long id;
	Boolean going_to_map;
	Boolean same_map;
	/**
	 * Transient working fields that writeObject does not send. process() refills them each time it
	 * runs, and the Runnable reads them through MsgRemoveChar.this.
	 */
	transient BaseIcon bi;
	transient MapDisplay map;

	protected void finalize() throws Throwable {
		bi = null;
		map = null;
		super.finalize();
	}

	public MsgRemoveChar() {}

	public MsgRemoveChar(long id, boolean going_to_map, boolean same_map) {
		this.id = new Long(id);
		this.going_to_map = new Boolean(going_to_map);
		this.same_map = new Boolean(same_map);
	}

	public String toString() {
		return "RemoveChar: id="+id+" to_map="+going_to_map + " same_map="+same_map;
	}

	public void process() {
		if (isPlayer()) {
			bi = Mapper.findIcon(id.longValue());
			map = Mapper.getCurrentMap();
			// Processing stops unless the icon is found, a map is open, and the icon belongs to
			// that same map.
			if (bi == null || map == null || map != bi.getParentMap()) {
				return;
			}
			// Tracking of the icon stops on the current thread before its removal is scheduled.
			map.trackIcon(bi, false);
			Runnable r = new Runnable() {
				public void run() {
					// Inside the Runnable the steps run in a fixed order: cancel any menu on the
					// icon's component, remove the icon, then fire IconChange for it.
					Util.cancelMenu(MsgRemoveChar.this.bi.getComp());
					MsgRemoveChar.this.map.removeIcon(
						MsgRemoveChar.this.bi,
						MsgRemoveChar.this.going_to_map.booleanValue(),
						MsgRemoveChar.this.same_map.booleanValue()
					);
					Mapper.getInstance().firePropertyChange(MsgRemoveChar.this.bi, "IconChange");
				}
			};
			Util.runOnDispatchThread(r);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long)ois.readObject();
		going_to_map = (Boolean)ois.readObject();
		same_map = (Boolean)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(going_to_map);
		oos.writeObject(same_map);
	}
}
