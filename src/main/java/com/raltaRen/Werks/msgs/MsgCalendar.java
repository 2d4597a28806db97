/*
 * Turns the players' calendar icon on or off, or replaces its contents. The work runs on the
 * dispatch thread through Util.runOnDispatchThread, and only on players. The enabled flag and the
 * calendar object are serialized in that order.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.NewCalIcon2;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgCalendar extends MsgBase {

	Boolean enabled;

	NewCalIcon2 cal;

	@Override
	protected void finalize() throws Throwable {
		cal = null;
		super.finalize();
	}

	public MsgCalendar() {
	}

	public MsgCalendar(boolean enabled, NewCalIcon2 cal) {
		this.enabled = enabled;
		this.cal = cal;
	}

	public String toString() {
		return ("Calendar: enabled=" + this.enabled);
	}

	@Override
	public void process() {
		if (isPlayer()) {
			Runnable r = new Runnable() {
				public void run() {
					Mapper mapper = Mapper.getInstance();
					// Enabled with no icon installs cal. Enabled with an icon copies cal into it
					// via clone, or removes it when cal is null. Disabled removes any existing
					// icon. Example: enabled=true, calIcon present and cal=null lead to
					// removeCalIcon and calIcon set to null.
					if (enabled) {
						if (mapper.calIcon == null) {
							mapper.calIcon = cal;
							mapper.addCalIcon();
						} else {
							if (cal != null) {
								mapper.calIcon.clone(cal);
							} else {
								mapper.removeCalIcon();
								// Cleared only after removeCalIcon has run, so that call still
								// sees the old icon.
								mapper.calIcon = null;
							}
						}
					} else {
						if (mapper.calIcon != null) {
							mapper.removeCalIcon();
							mapper.calIcon = null;
						}
					}
				}
			};
			Util.runOnDispatchThread(r);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		Mapper.getInstance().setStatusText("Receiving:  Calendar");
		enabled = (Boolean) ois.readObject();
		cal = (NewCalIcon2) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(enabled);
		oos.writeObject(cal);
	}
}
