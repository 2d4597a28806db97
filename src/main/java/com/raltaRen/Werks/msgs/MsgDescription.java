/*
 * Carries a description lookup between master and player. A message built with only a key is
 * answered by the master, which fills in the text from Descriptions and sends the same object back
 * through SendMsg. On the receiving player the text is stored under its key and a "DescReceived"
 * change is fired.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgDescription extends MsgBase {

	String key;
	String desc;

	@Override
	@SuppressWarnings("unused")
	protected void finalize() throws Throwable {
		key = null;
		desc = null;
		super.finalize();
	}

	public MsgDescription() {
	}

	public MsgDescription(String key) {
		this.key = key;
	}

	public String toString() {
		return "Description: " + desc;
	}

	// ************************************************************************************

	public void process() {
		if (isMaster()) {
			desc = Descriptions.getDescription(key);
			SendMsg.description(client, this);
		} else {
			// Missing or empty text is dropped, so the store is left unchanged and no event fires.
			if (desc != null && desc.length() > 0) {
				Descriptions.addDescription(key, desc);
				Mapper.getInstance().firePropertyChange("DescReceived", null, key);
			}
		}
	}

	// ************************************************************************************

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		// Must read key then desc, the same order writeObject uses, or the two strings swap.
		key = (String) ois.readObject();
		desc = (String) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(key);
		oos.writeObject(desc);

	}
}
