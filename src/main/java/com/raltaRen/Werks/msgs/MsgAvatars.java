/*
 * Ships a set of avatar files. writeObject sends the name array and then each named file's
 * contents inline on the same stream. readObject reads the names and receives each file in that
 * same order. Players hand the names to ClientTop; on the master, process does nothing.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgAvatars extends MsgBase {

	private String[] names;

	@Override
	protected void finalize() throws Throwable {
		names = null;
		super.finalize();
	}

	public MsgAvatars() {
	}

	public MsgAvatars(String[] names) {
		this.names = names;
	}

	public String toString() {
		return ("Avatars");
	}

	/**
	 * Returns true, overriding the MsgBase default of false, for a message that carries whole
	 * files.
	 */
	@Override
	public boolean suspendTimer() {
		return true;
	}

	@Override
	public void process() {
		if (isPlayer()) {
			ClientTop.getInstance().setAvatarNames(names);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		Mapper.getInstance().setStatusText("Receiving:  Avatars");
		names = (String[]) ois.readObject();
		// File data follows the array one entry per name, so a null or empty array means no file
		// data follows, matching the check in writeObject.
		if (names != null && names.length > 0) {
			for (String n : names) {
				FileUtil.receiveFile(ois, n);
			}
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(names);
		if (names != null && names.length > 0) {
			for (String n : names) {
				FileUtil.sendFile(FileUtil.addContent(n), false, oos);
			}
		}
	}

}
