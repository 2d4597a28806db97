/*
 * Carries an array of ping statistics and passes it unchanged to ClientTop.processPingStats when
 * isPlayer() is true. The array's layout is left to that method. No receipt is requested, and the
 * whole array is serialized as one object.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgPingStats extends MsgBase {
	Object[] stats;

	protected void finalize() throws Throwable {
		stats = null;
		super.finalize();
	}

	public MsgPingStats() {}

	public MsgPingStats(Object[] stats) {
		this.stats = stats;
	}

	public String toString() {
		return "PingStats";
	}

	public boolean needReceipt() {
		return false;
	}

	public void process() {
		if (isPlayer()) {
			ClientTop.getInstance().processPingStats(stats);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		stats = (Object[])ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(stats);
	}
}
