/*
 * Removes one item, identified by itemID, from an icon identified by id. The message is processed
 * only when isPlayer() is true and the icon is found. Both ids are serialized as Long objects, the
 * icon id first.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRemoveIconItem extends MsgBase {
	Long id;
	Long itemID;

	public MsgRemoveIconItem() {}

	public MsgRemoveIconItem(long id, long itemID) {
		this.id = new Long(id);
		this.itemID = new Long(itemID);
	}

	public String toString() {
		return "RemoveIconItem: id="+id+" item="+itemID;
	}

	public void process() {
		if (isPlayer()) {
			BaseIcon bi = Mapper.findIcon(id.longValue());
			if (bi != null)
				bi.removeItem(itemID.longValue());
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long)ois.readObject();
		itemID = (Long)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(itemID);
	}
}
