/*
 * Delivers the campaign definition parser to players. On a player, process installs it as the
 * shared Mapper.csp, which the armed and available messages use for field lookups. It then reports
 * receipt and puts the session name and definition id into the ClientTop title. suspendTimer
 * returns true, and on the master process does nothing.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgCSDef extends MsgBase {

	CSParser csp;

	@Override
	protected void finalize() throws Throwable {
		csp = null;
		super.finalize();
	}

	public MsgCSDef() {
	}

	public MsgCSDef(CSParser csp) {
		this.csp = csp;
	}

	public String toString() {
		return ("CSDef: " + csp.getID());
	}

	@Override
	public boolean suspendTimer() {
		return true;
	}

	@Override
	public void process() {
		if (isPlayer()) {
			Mapper.csp = csp;
			Mapper.getInstance().setStatusText("Campaign definition received.");
			// The title reads Mapper.csp after the assignment above, so it shows the new
			// definition's id.
			ClientTop.getInstance().setTitle(
					ClientTop.ClientTitle + " [" + Mapper.config.getSessionName()
							+ "] - " + Mapper.csp.getID());
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		csp = (CSParser) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(csp);
	}
}
