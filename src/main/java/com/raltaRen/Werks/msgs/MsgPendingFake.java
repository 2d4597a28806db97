/*
 * Passes a pending fake result string for one icon, identified by its numeric id. Processing looks
 * the icon up and hands it the string together with isMaster(), so the same message serves both
 * ends. The id and the string are serialized in that order.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgPendingFake extends MsgBase {
	Long id;
	String fakeResult;

	protected void finalize() throws Throwable {
		fakeResult = null;
		super.finalize();
	}

	public MsgPendingFake() {}

	public MsgPendingFake(long id, String fakeResult) {
		this.id = new Long(id);
		this.fakeResult = fakeResult;
	}

	public String toString() {
		return "PendingFake: id="+id+" result="+fakeResult;
	}

	public void process() {
		// An id that findIcon cannot resolve returns null, and the message is then dropped without
		// effect.
		BaseIcon bi = Mapper.findIcon(id.longValue());
		if (bi != null)
			bi.setPendingFake(fakeResult, isMaster());
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long)ois.readObject();
		fakeResult = (String)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(fakeResult);
	}
}
