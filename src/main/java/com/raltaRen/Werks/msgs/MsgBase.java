/*
 * Serves as the base of the network messages here. It carries a per-message id, a transient link
 * to the ClientWorker it came from, and role checks read from a system property. Subclasses
 * override process for their effect, and processOnEventQueue runs process on the dispatch thread.
 * Java serialization calls this class's readObject and writeObject for _id before a subclass's own
 * pair, so each subclass handles only its own fields.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MsgBase implements Serializable {

	protected transient ClientWorker client;

	/**
	 * Assigned when a sender builds the message; deserialization skips field initializers of
	 * serializable classes, and readObject restores the sender's value, so equals matches copies
	 * across the link.
	 */
	protected Long _id = BaseIcon.getUniqueID();

	protected static boolean isMaster() {
		// Boolean.getBoolean is true only when the property exists and equals "true" ignoring
		// case; any other value, or no property, makes this a player.
		return (Boolean.getBoolean("raltaRen.isMaster"));
	}

	protected static boolean isPlayer() {
		return (!isMaster());
	}

	@Override
	protected void finalize() throws Throwable {
		client = null;
		super.finalize();
	}

	public long getMsgId() {
		return _id;
	}

	@Override
	public boolean equals(Object o) {
		// Two messages are equal when both ids are null or the ids are equal, whatever their
		// subclasses.
		if (o != null && o instanceof MsgBase) {
			MsgBase mb = (MsgBase) o;
			return (mb._id == null ? this._id == null : mb._id.equals(this._id));
		}
		return (false);
	}

	public String toString() {
		return ("None");
	}

	public String statusMessage() {
		return ("");
	}

	public void processOnEventQueue() {
		Runnable r = new Runnable() {
			public void run() {
				process();
			}
		};

		Util.runOnDispatchThread(r);
	}

	public void process() {
	}

	public void setClient(ClientWorker cw) {
		client = cw;
	}

	public boolean isSyncMsg() {
		return false;
	}

	public boolean suspendTimer() {
		return (false);
	}

	public boolean needReceipt() {
		return (true);
	}

	protected void printClassName() {
		if (Mapper.vdebug) {
			Mapper.vdebugLog("read: " + getClass().getName());
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		this._id = (Long) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this._id);
	}
}
