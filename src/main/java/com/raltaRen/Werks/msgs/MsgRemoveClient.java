/*
 * Removes a connected client from the player's list by a string id, through
 * ClientTop.removeClient. This happens only when isPlayer() is true. The id is serialized as a
 * single String.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRemoveClient extends MsgBase {
	String id;

	protected void finalize() throws Throwable {
		id = null;
		super.finalize();
	}

	public MsgRemoveClient() {}

	public MsgRemoveClient(String id) {
		this.id = id;
	}

	public String toString() {
		return "RemoveClient: "+id;
	}

	public void process() {
		if (isPlayer()) {
			ClientTop.getInstance().removeClient(id);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (String)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
	}
}
