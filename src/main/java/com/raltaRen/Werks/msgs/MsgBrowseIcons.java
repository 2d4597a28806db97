/*
 * Handles icon browsing as a round trip. A player sends the message, and the master fills icons
 * from TopLevel's browsable icons and sends the same object back with SendMsg.browsableIcons. The
 * player then shows the array through ClientTop. The request and the reply share this one class,
 * and only the icons array is serialized.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.MyInputStream;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgBrowseIcons extends MsgBase {

	public BaseIcon[] icons;

	@Override
	protected void finalize() throws Throwable {
		icons = null;
		super.finalize();
	}

	public MsgBrowseIcons() {
	}

	public MsgBrowseIcons(BaseIcon[] icons) {
		this.icons = icons;
	}

	public String toString() {
		return ("BrowseIcons");
	}

	@Override
	public void process() {
		if (isMaster()) {
			// Any icons the player sent are replaced before the reply goes out.
			icons = TopLevel.getInstance().getBrowsableIcons();
			SendMsg.browsableIcons(client, this);
		} else {
			ClientTop.getInstance().browseIcons(icons);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		if (isMaster()) {
			// Stays empty when the stream is not a MyInputStream, so the status text then ends
			// with "from ".
			String s = "";
			if (ois instanceof MyInputStream) {
				s = ((MyInputStream) ois).getName();
			}
			Mapper.getInstance().setStatusText(
					"Received Icon browse request from " + s);
		} else {
			Mapper.getInstance().setStatusText("Receiving:  Icons for browsing");
		}
		// Status text is set before the array is read.
		icons = (BaseIcon[]) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(icons);
	}
}
