/*
 * Ends startup on a player client. A SwingWorker's background thread calls SendMsg.setAvatar(null)
 * and, when Bonjour is enabled, asks BonjourUpdate to update the character sheets. Its done method
 * then sets the status text, clears ClientTop's waiting_for_startup flag and re-enables input. On
 * the master, process does nothing.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;

import org.jdesktop.swingworker.SwingWorker;

public class MsgStartupFinished extends MsgBase
{
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("StartupFinished");
	}  // toString

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isPlayer())
		{
			new SwingWorker<Void, CharacterIcon>()
			{
				@Override
				protected Void 	doInBackground()
					throws Exception
				{
					SendMsg.setAvatar(null);
					
					// The cast assumes Mapper.bonjourUpdate holds a BonjourUpdate whenever
					// useBonjour() is true.
					if (Mapper.config.useBonjour())
						((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
					
					return(null);
				}  // doInBackground
				
				// SwingWorker calls done on the event thread after doInBackground finishes,
				// whether or not it threw, so input is re-enabled in either case.
				protected void 	done()
				{
					Mapper.getInstance().setStatusText("Game On!");
					ClientTop.getInstance().waiting_for_startup = false;
					Mapper.getInstance().enableInput();
				}  // done
			}.execute();  // end inner class definition and new worker thread start
		}  // if
	}  // process
	
}  // MsgStartupFinished
