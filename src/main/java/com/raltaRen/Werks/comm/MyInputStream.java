/*
 * An ObjectInputStream that carries a reference to the peer it reads from, so getName can report
 * that peer: the client's name, else the master's host, else an empty string.
 */
package com.raltaRen.Werks.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class MyInputStream extends ObjectInputStream {
	private ClientWorker client;
	private MasterConnection master;
	
	@Override
	protected void finalize() throws Throwable {
		client = null;
		master = null;
		super.finalize();
	}


	public MyInputStream(InputStream in) throws IOException {
		super(in);
	}

	public String getName() {
		if (client != null) {
			return client.getName();
		} else if (master != null) {
			return master.getHost();
		}
		return "";
	}

	public void setClient(ClientWorker client) {
		this.client = client;
	}
	public void setMaster(MasterConnection master) {
		this.master = master;
	}
}
