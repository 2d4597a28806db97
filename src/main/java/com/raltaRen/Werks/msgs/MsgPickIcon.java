/*
 * Asks the master to take up an icon by its id. Processing acts only when isMaster() is true and
 * the icon exists with neither a parent map nor a parent icon. It then notifies peers through
 * SendMsg.iconPicked and records the sending client's name as the player for the icon's sheet
 * data. Finally it schedules moving the icon onto the current map on the dispatch thread.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgPickIcon extends MsgBase {
	Long id;

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public MsgPickIcon() {}

	/**
	 * Only the icon's id is stored, so the receiver resolves the icon again through
	 * Mapper.findIcon.
	 */
	public MsgPickIcon(BaseIcon bi) {
		id = new Long(bi.getId());
	}

	public String toString() {
		return "PickIcon: "+id;
	}

	public void process() {
		if (isMaster()) {
			final BaseIcon bi = Mapper.findIcon(id.longValue());
			if (bi != null && bi.getParentMap() == null && bi.parentIcon == null) {
				// need null check for Mapper.getCurrentMap() because there might
				// be no map open to be able to move the icon to
				if (Mapper.getCurrentMap() != null) {
					// iconPicked and setPlayer run on the current thread before the move is
					// scheduled.
					SendMsg.iconPicked(bi);
					Mapper.csp.setPlayer(bi.charSheetData(), client.getName());
					Runnable r = new Runnable() {
						public void run() {
							// getCurrentMap() is read again when the Runnable runs rather than
							// captured at scheduling time.
							TopLevel.getInstance().moveCharacterAction(bi, Mapper.getCurrentMap().getMapIcon(), null);
						}
					};
					Util.runOnDispatchThread(r);
				}
			}
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
	}
}
