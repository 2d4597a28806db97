/*
 * Delivers the list of character icons to a player. process starts a SwingWorker whose background
 * loop flags icons the local config marks as removed and publishes the rest. Published batches are
 * added to ClientTop's list and Mapper's icon overlay. When all are done, the tree model is
 * reloaded once.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.jdesktop.swingworker.SwingWorker;

public class MsgCharList extends MsgBase {

	Object[] chars;

	@Override
	protected void finalize() throws Throwable {
		chars = null;
		super.finalize();
	}

	public MsgCharList() {
	}

	public MsgCharList(Object[] chars) {
		this.chars = chars;
	}

	public String toString() {
		return ("CharList");
	}

	@Override
	public boolean suspendTimer() {
		return true;
	}

	@Override
	public void process() {
		if (isPlayer()) {
			SwingWorker<Void, CharacterIcon> worker = new SwingWorker<Void, CharacterIcon>() {
				@Override
				protected Void doInBackground() throws Exception {
					for (int i = 0; i < chars.length; i++) {
						// The array is typed Object[], so each element is cast here and must be a
						// CharacterIcon.
						CharacterIcon ci = (CharacterIcon) chars[i];
						// Removed icons are flagged with setRemovedFromIT but never published, so
						// they stay out of the list and the overlay.
						if (Mapper.config.iconRemoved(ci.getId())) {
							ci.setRemovedFromIT();
						} else {
							publish(ci);
						}
					}
					return (null);
				}

				protected void done() {
					ClientTop.getInstance().getTreeModel().reload();
				}

				protected void process(List<CharacterIcon> chunks) {
					for (CharacterIcon ci : chunks) {
						// Each add passes false, and the tree model is reloaded once in done
						// rather than per icon.
						ClientTop.getInstance().addCharToList(ci, false);
						Mapper.iconOverlay.addIcon(ci, false);
					}
				}
			};
			worker.execute();
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		Mapper.getInstance().setStatusText("Receiving:  Icon list");
		chars = (Object[]) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(chars);
	}
}
