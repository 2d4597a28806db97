/*
 * Tells the player that the master declined a named file. The message is shown only when
 * isPlayer() is true, through showConnectionMessage, with the file name placed after a newline.
 * The name is serialized as a single String.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRejectFile extends MsgBase {
	String file;

	protected void finalize() throws Throwable {
		file = null;
		super.finalize();
	}

	public MsgRejectFile() {}

	public MsgRejectFile(String file) {
		this.file = file;
	}

	public String toString() {
		return "RejectFile: file="+file;
	}

	public void process() {
		if (isPlayer()) {
			Mapper.getInstance().showConnectionMessage("The Master has declined receiving the file:\n"+file, false);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		file = (String)ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(file);
	}
}
