package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;

/**
 * This message is used by the DM to tell the players to
 * remove all icons from the map.
 */
public class MsgClearAll extends MsgBase
{
	private static final long serialVersionUID = 29058711;

	/**
	 * Default constructor
	 
	 */
	public MsgClearAll() { }

	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString() {
		return "ClearAll";
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#needReceipt()
	 */
	public boolean needReceipt() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process()
	{
		if (isPlayer()) {
			ClientTop.getInstance().clearAll(false, null);
		}
	}
	
} // eof MsgClearAll.java
