/*
 * Closes a connection: the master disconnects the client that sent it, while a player closes its
 * master connection if one exists.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;

public class MsgDisconnect extends MsgBase {

	public String toString() {
		return "Disconnect";
	}

	public boolean needReceipt() {
		return false;
	}
	
	public void process(){
		if(isMaster()){
			client.disconnect();
		}else{
			if(SendMsg.getMasterConnection() != null)
				SendMsg.getMasterConnection().disconnect();
		}
	}
}
