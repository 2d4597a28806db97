/*
 * Shows a player an "Effect Expired" dialog whose body is the message text wrapped in an HTML
 * paragraph; other sides ignore it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.dialogs.MsgDialog;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgEffectMsg extends MsgBase {
	
	String msg;
	
	@SuppressWarnings("unused")
	protected void finalize() throws Throwable {
		msg = null;
		super.finalize();
	}

	public MsgEffectMsg(){}
	
	public MsgEffectMsg(String msg){
		this.msg = msg;
	}
	
	public String toString(){
		return "EffectMsg: " + msg;
	}
	
	public void process(){
		if(isPlayer()){ 
			// A null msg shows the word null, because string concatenation turns null into that
			// text.
			new MsgDialog(Mapper.getFrame(),"Effect Expired","<HTML><p>" + msg + "</p></HTML>");
		}
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		// msg is the only serialized field.
		msg = (String) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(msg);
	}

}
