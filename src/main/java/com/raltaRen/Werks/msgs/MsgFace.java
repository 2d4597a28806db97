/*
 * Changes which face an icon shows. The icon found by id gets the new face index, and the master
 * then relays the icon's face through SendMsg.iconFace. An id with no matching icon is ignored on
 * every side.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgFace extends MsgBase{

	Long id;
	Integer face;
	
	public MsgFace(){}
	
	public MsgFace(long id, int face){
		this.id = id;
		this.face = face;
	}
	
	public String toString(){
		return "Face: id=" + id + " face=" + face;
	}
	
	public void process(){
		BaseIcon bi = Mapper.findIcon(id.longValue());
		if(bi != null){
			bi.setFace(face.intValue(),false);
			
			if(isMaster()){
				// The relay sends the icon rather than this message, so what goes out reflects the
				// icon's state after setFace.
				SendMsg.iconFace(client, bi);
			}
		}
	}
	
	// ********************************************************
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		// Read in writeObject's order: id first, then face.
		id = (Long) ois.readObject();
		face = (Integer) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(face);
	}
	
}
