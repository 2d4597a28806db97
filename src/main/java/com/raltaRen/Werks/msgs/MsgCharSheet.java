/*
 * Transfers an icon's character sheet data. The constructor turns the list into an array through
 * CharSheet.cloneData. On receipt, process goes to the dispatch thread, finds the icon by id,
 * replaces its sheet data and fires a property change. The master also sends the icon's sheet
 * onward with SendMsg.charSheet. Unknown ids are ignored.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CharSheetData;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgCharSheet extends MsgBase {

	Long id;

	CharSheetData[] list;

	@Override
	protected void finalize() throws Throwable {
		list = null;
		super.finalize();
	}

	public MsgCharSheet() {
	}

	public MsgCharSheet(long id, CharSheetDataList list) {
		this.id = id;
		this.list = CharSheet.cloneData(list);
	}

	public String toString() {
		return ("CharSheet: id=" + this.id);
	}

	@Override
	public void process() {
		Runnable r = new Runnable() {
			// Runs on event-dispatching thread.
			public void run() {
				BaseIcon bi = Mapper.findIcon(id);
				if (bi != null) {
					bi.setCharSheetData(list);
					if (isMaster()) {
						// The relay is built from bi, which now holds the received data, rather
						// than from this message.
						SendMsg.charSheet(client, bi);
					}
					Mapper.getInstance().firePropertyChange(bi, "PropChanged");
				}
			}
		};

		Util.runOnDispatchThread(r);
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		this.id = (Long) ois.readObject();
		// Read order matches writeObject: the id, then the data array.
		this.list = (CharSheetData[]) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.id);
		oos.writeObject(list);
	}

}
