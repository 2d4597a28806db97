/*
 * Message with no fields that names itself "SuspendTimer" and reports that it needs no receipt. It
 * adds no process or serialization of its own.
 */
package com.raltaRen.Werks.msgs;

public class MsgSuspendTimer extends MsgBase
{
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("SuspendTimer");
	}  // toString

	
	@Override
	public boolean			needReceipt() { return(false); } 
	
	
}  // MsgSuspendTimer
