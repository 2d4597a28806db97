/*
 * Sets whether one icon's sheet is public. The message carries the icon id and a flag, written and
 * read in that order. It is applied only when isPlayer() is true and the icon is found; otherwise
 * it is ignored.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgPublicSheet extends MsgBase {
	Long id;
	Boolean pub;

	public MsgPublicSheet() {}

	/**
	 * Both values are boxed so they can be serialized as objects, the id first and then the flag.
	 */
	public MsgPublicSheet(long id, boolean pub) {
		this.id = new Long(id);
		this.pub = new Boolean(pub);
	}

	public String toString() {
		return "PublicSheet: id="+id+" public="+pub;
	}

	public void process() {
		if (isPlayer()) {
			BaseIcon bi = Mapper.findIcon(id.longValue());
			if (bi != null) {
				bi.setPublicSheet(pub.booleanValue());
			}
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long)ois.readObject();
		pub = (Boolean)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(pub);
	}
}
