/*
 * Ends a client's control of an icon on the master. When isMaster() is true and the icon is found,
 * controlIcon(null) is called. Only if that returns true is an emote chat message built and sent
 * to both master and players, in the sending client's chat colour.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgReleaseIcon extends MsgBase {
	Long id;

	public MsgReleaseIcon() {}

	public MsgReleaseIcon(long id) {
		this.id = new Long(id);
	}

	public String toString() {
		return "ReleaseIcon: id="+id;
	}

	public void process() {
		if (isMaster()) {
			BaseIcon bi = Mapper.findIcon(id.longValue());
			if (bi != null) {
				// If controlIcon returns false, no announcement is made.
				if (bi.controlIcon(null)) {
					// announce to master and players that the player has
					// released the icon
					ChatMsg msg = new ChatMsg();
					msg.setIgnoreChatter(true);
					msg.setCw(client);
					msg.setIcon(bi);
					msg.setSpecial(true);
					msg.setColor(client.getChatColour());
					// The text is "/em ", then the localized "controlNo" resource, then the icon's
					// current name.
					msg.setMasterMsg("/em "+Mapper.res.getString("controlNo")+bi.currentName());
					msg.setToMaster(true);
					msg.setToPlayers(true);
					msg.send();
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
