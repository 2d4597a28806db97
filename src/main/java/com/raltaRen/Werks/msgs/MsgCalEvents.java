/*
 * Sends a list of calendar events to players, who pass it to the calendar icon held by Mapper. If
 * no calendar icon exists yet, the events are dropped, and the master ignores the message.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class MsgCalEvents extends MsgBase {

	/**
	 * Raw ArrayList; the element types are not checked anywhere in this class.
	 */
	ArrayList events;

	@Override
	protected void finalize() throws Throwable {
		events = null;
		super.finalize();
	}

	public MsgCalEvents() {
	}

	public MsgCalEvents(ArrayList events) {
		this.events = events;
	}

	public String toString() {
		return ("CalEvents");
	}

	@Override
	public void process() {
		if (isPlayer() && Mapper.getInstance().calIcon != null) {
			Mapper.getInstance().calIcon.setEvents(events);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		printClassName();
		events = (ArrayList) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(events);
	}
}
