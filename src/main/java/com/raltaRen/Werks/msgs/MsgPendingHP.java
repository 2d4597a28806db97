/*
 * Delivers a PendingDamage record for one icon id. The icon is looked up straight away, but the
 * damage is added later on the Swing event thread. The id is serialized before pd, and readObject
 * reads them in the same order.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.SwingUtilities;

public class MsgPendingHP extends MsgBase {
	Long id;
	PendingDamage pd;

	protected void finalize() throws Throwable {
		pd = null;
		super.finalize();
	}

	public MsgPendingHP() {}

	public MsgPendingHP(long id, PendingDamage pd) {
		this.id = new Long(id);
		this.pd = pd;
	}

	public String toString() {
		return "PendingHP: id="+id;
	}

	public void process() {
		// bi is final so the anonymous Runnable can capture it. The lookup runs on the calling
		// thread, while addPendingHP is queued with invokeLater and so runs after process()
		// returns.
		final BaseIcon bi = Mapper.findIcon(id.longValue());
		if (bi != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					bi.addPendingHP(pd);
				}
			});
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long)ois.readObject();
		pd = (PendingDamage)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(pd);
	}
}
