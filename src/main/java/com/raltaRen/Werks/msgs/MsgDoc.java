/*
 * Delivers a document icon to a player, where ClientTop receives it together with the auto_send
 * flag; on other sides processing does nothing. writeObject puts the icon's type code ahead of the
 * icon itself. This lets readObject post a status line naming the kind of document before the icon
 * object is read.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgDoc extends MsgBase{
	
	
	DocIcon doc;
	/**
	 * Boxed so it can be written and read as an object; processing unboxes it, so it must be set.
	 */
	Boolean auto_send;
	
	@SuppressWarnings("unused")
	protected void finalize() throws Throwable {
		doc = null;
		super.finalize();
	}

	public MsgDoc(){}
	
	public MsgDoc(DocIcon doc, boolean auto_send){
		this.doc = doc;
		this.auto_send = auto_send;
	}
	
	public String toString(){
		return "Doc: doc=" + doc.currentName() + "  auto=" + auto_send;
	}
	
	public boolean suspendTimer(){
		return true;
	}
	
	public void process(){
		if(isPlayer()){
			ClientTop.getInstance().receiveDoc(doc, auto_send.booleanValue());
		}
	}

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		
		// The int has to be read first, matching writeObject; any code other than movie, image or
		// sound shows as "Doc".
		int type = ois.readInt();
		String smsg = "Receiving:  ";
		
		// icon type codes
		switch(type){
		
			case BaseIcon.T_Movie:
				smsg += "Movie";
				break;
				
			case BaseIcon.T_Image:
				smsg += "Image";
				break;
				
			case BaseIcon.T_Sound:
				smsg += "Sound";
				break;
				
			default:
				smsg += "Doc";
				break;
		}
		
		Mapper.getInstance().setStatusText(smsg);
		
		// Read after the status text is set, so the status line already names the document while
		// this object is read.
		doc = (DocIcon) ois.readObject();
		auto_send = (Boolean) ois.readObject();

	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(doc.getType()); // lets the receiver show what kind of doc is arriving
		oos.writeObject(doc);
		oos.writeObject(auto_send);
	}
}
