/*
 * Carries a client's list of cached files to the master, which reports receipt in the status bar
 * and passes the array to the sending ClientWorker. Players do nothing with it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.TopLevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgCachedFiles extends MsgBase {

	public Object[] files;

	@Override
	protected void finalize() throws Throwable {
		files = null;
		super.finalize();
	}

	public MsgCachedFiles() {
	}

	public MsgCachedFiles(Object[] files) {
		this.files = files;
	}

	@Override
	public void process() {
		if (isMaster()) {
			// Uses the transient client set through setClient, tying the list to the worker it
			// arrived on.
			TopLevel.getInstance().setStatusText(
					"Received cached file list for " + client.getName());
			client.receiveCachedFiles(files);
		}
	}

	public String toString() {
		return ("CachedFiles");
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		// Elements are typed only as Object and are passed on without checks.
		files = (Object[]) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(files);
	}
}
