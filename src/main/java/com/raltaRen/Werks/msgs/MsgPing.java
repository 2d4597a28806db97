/*
 * Answers each ping by sending a pong back on the same connection, client, without asking for a
 * receipt.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;

public class MsgPing extends MsgBase {
	public MsgPing() {}

	public String toString() {
		return "Ping";
	}

	public boolean needReceipt() {
		return false;
	}

	public void process() {
		SendMsg.pong(client);
	}
}
