/*
 * Tells players to switch an icon's blurry state on or off. The master ignores it. A player looks
 * the icon up by id in ClientTop and, if it is found, applies the flag. The id and flag are
 * serialized in that order after the base message id.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgBlurryState extends MsgBase {

	Long id;

	Boolean active;

	public MsgBlurryState() {
	}

	/**
	 * Primitive arguments are boxed into the Long and Boolean fields that are written as objects.
	 */
	public MsgBlurryState(long id, boolean active) {
		this.id = id;
		this.active = active;
	}

	@Override
	public String toString() {
		return ("BlurryState: id=" + this.id + " active=" + this.active);
	}

	@Override
	public void process() {
		if (isPlayer()) {
			BaseIcon bi = ClientTop.getInstance().findIcon(id);
			if (bi != null) {
				bi.setBlurryState(active);
			}
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		this.id = (Long) ois.readObject();
		this.active = (Boolean) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(active);
	}
}
