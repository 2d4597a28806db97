/*
 * Announces a client's avatar name. On the master, process reloads the sending client's node
 * image, records the new avatar on the ClientWorker and rebroadcasts it with SendMsg.setAvatar. On
 * a player it passes the id and avatar to ClientTop. Only the id and avatar strings cross the
 * wire.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.ClientIcon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgAvatar extends MsgBase {

	private String id;

	private String avatar;

	@Override
	protected void finalize() throws Throwable {
		id = null;
		avatar = null;
		super.finalize();
	}

	public MsgAvatar() {
	}

	public MsgAvatar(String id, String avatar) {
		this.id = id;
		this.avatar = avatar;
	}

	/**
	 * With a null worker on the master, TopLevel's masterClient supplies the id and avatar; on a
	 * player with a null worker, both fields stay null.
	 */
	public MsgAvatar(ClientWorker cw) {
		if (cw != null) {
			this.id = cw.getID();
			this.avatar = cw.getAvatar();
		} else if (isMaster()) {
			this.id = TopLevel.getInstance().masterClient.getID();
			this.avatar = TopLevel.getInstance().masterClient.getAvatar();
		}
	}

	public String toString() {
		return ("Avatar: id=" + this.id + "  avatar=" + this.avatar);
	}

	@Override
	public void process() {
		if (isMaster()) {
			// client is the transient worker set through setClient, so this branch needs it set
			// before process runs.
			ClientIcon ci = (ClientIcon) TopLevel.getInstance().findClientNode(client);
			if (ci != null) {
				ci.reloadImage();
			}
			client.setAvatar(avatar);
			// ci is null here if no node matched the client, and it is passed on unchanged.
			TopLevel.getInstance().updateClientNode(ci);
			SendMsg.setAvatar(client);
		} else {
			ClientTop.getInstance().setAvatar(id, avatar);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		this.id = (String) ois.readObject();
		this.avatar = (String) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.id);
		oos.writeObject(this.avatar);
	}

}
