/*
 * Acknowledges a message by its id so the sender can drop it from its sent queue. It has no custom
 * readObject or writeObject, so id goes through default serialization. Receipts ask for no receipt
 * themselves, so acknowledgements are not acknowledged in turn.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;

public class MsgReceipt extends MsgBase {
	Long id;

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public MsgReceipt() {}

	public MsgReceipt(long id) {
		this.id = new Long(id);
	}

	public long getReceiptId() {
		return id.longValue();
	}

	public String toString() {
		return "Receipt: "+id;
	}

	public boolean needReceipt() {
		return false;
	}

	/**
	 * On the master the id is removed from the sending client's queue. On any other end it is
	 * removed from the master connection's queue.
	 */
	public void process() {
		if (isMaster()) {
			client.removeFromSentQueue(id.longValue());
		}
		else {
			SendMsg.getMasterConnection().removeFromSentQueue(id.longValue());
		}
	}
}
