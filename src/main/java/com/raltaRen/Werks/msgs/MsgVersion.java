/*
 * Delivers the campaign definition to a player. On processing, it replaces Mapper.csp, re-links
 * scripts to it, posts a status message, and sets the window title from the client title, session
 * name and definition id. It then requests startup information, passing whether ct.last_char_id is
 * still -1L.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.Mapper;

public class MsgVersion extends MsgBase
{
    CSParser csp;

    protected void finalize() throws Throwable
    {
        csp=null;
        super.finalize();
    }

    public MsgVersion() {
	}

	public MsgVersion(CSParser csp) {
		this.csp = csp;
	}

	public String toString()
	{
		return "Version:  def="+csp.getID();
	}

    public boolean suspendTimer()
    {
        return true;
    }

	public void process()
	{
        if (this.isPlayer())
		{
            ClientTop ct = ClientTop.getInstance();
            Mapper.csp = csp;
			// This runs only after Mapper.csp has been replaced, so the scripts are linked to the
			// newly received definition.
			Mapper.fixScriptsCSP();
            Mapper.getInstance().setStatusText("Campaign definition received.");
            ct.setTitle(ClientTop.ClientTitle+" ["+Mapper.config.getSessionName()+"] - "+Mapper.csp.getID());
			SendMsg.requestStartupInfo(ct.last_char_id==-1L);
		}
	}

	private void readObject(java.io.ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException
	{
		printClassName();
		csp = (CSParser)ois.readObject();
	}

	private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException
	{
		oos.writeObject(csp);
	}
}
