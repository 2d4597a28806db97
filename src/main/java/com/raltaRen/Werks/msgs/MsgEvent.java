/*
 * Passes an event string to a player, which hands it to ClientTop.setEvent; elsewhere it does
 * nothing.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgEvent extends MsgBase{
	
	String event;
	
	@SuppressWarnings("unused")
	protected void finalize() throws Throwable {
		event = null;
		super.finalize();
	}

	public MsgEvent(){}
	
	public MsgEvent(String event){
		this.event = event;
	}
	
	public String toString(){
		return "Event: " + event;
	}
	
	public void process(){
		if(isPlayer()){
			ClientTop.getInstance().setEvent(event);
		}
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		// The string is the only serialized field.
		event = (String) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(event);
	}
}
