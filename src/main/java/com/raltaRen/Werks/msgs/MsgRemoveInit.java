/*
 * Removes an icon from the round panel when isPlayer() is true and Mapper.roundPanel exists. The
 * icon is looked up through ClientTop.findIcon rather than Mapper.findIcon. An unknown id is
 * ignored. The id is serialized as one Long.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRemoveInit extends MsgBase {
	Long id;

	public MsgRemoveInit() {}

	public MsgRemoveInit(long id) {
		this.id = new Long(id);
	}

	public String toString() {
		return "RemoveInit: id="+id;
	}

	public void process() {
		if (isPlayer() && Mapper.roundPanel != null) {
			ClientTop ct = ClientTop.getInstance();
			BaseIcon bi = ct.findIcon(id.longValue());
			if (bi != null)
				Mapper.roundPanel.removeIcon(bi);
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
