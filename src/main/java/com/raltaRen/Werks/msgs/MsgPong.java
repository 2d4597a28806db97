/*
 * Records when a pong arrives. When isPlayer() is true it updates the master ping in ClientTop.
 * Otherwise it stamps the sending connection through setPingTime. No receipt is requested.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;

public class MsgPong extends MsgBase {
	public MsgPong() {}

	public String toString() {
		return "Pong";
	}

	public boolean needReceipt() {
		return false;
	}

	public void process() {
		if (isPlayer()) {
			// The time is taken when the pong is processed, not when it was sent.
			ClientTop.getInstance().updateMasterPing(System.currentTimeMillis());
		}
		else {
			client.setPingTime(System.currentTimeMillis());
		}
	}
}
