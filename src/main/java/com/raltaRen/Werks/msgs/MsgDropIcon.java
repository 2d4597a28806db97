/*
 * Asks the master to drop one icon onto another, naming both by id. The master looks up both icons
 * and passes them to TopLevel.dropIcon; other sides ignore the message. If either id no longer
 * matches an icon, nothing happens.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgDropIcon extends MsgBase{

	Long dropper_id;
	Long dropped_id;
	
	public MsgDropIcon(){}
	
	public MsgDropIcon(long dropper_id, long dropped_id){
		this.dropper_id = dropper_id;
		this.dropped_id = dropped_id;
	}
	
	public String toString(){
		return "DropIcon: dropper=" + dropper_id + " dropped=" + dropped_id;
	}
	
	public void process(){
		if(isMaster()){ 
			BaseIcon dropper = Mapper.findIcon(dropper_id.longValue());
			BaseIcon dropped = Mapper.findIcon(dropped_id.longValue());
			if(dropper != null && dropped != null){
				TopLevel.getInstance().dropIcon(dropper, dropped);
			}
		}
	}
	
	// ********************************************************
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		
		// Read in the written order, dropper first and dropped second; swapping them would reverse
		// the roles.
		dropper_id = (Long) ois.readObject();
		dropped_id = (Long) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(dropper_id);
		oos.writeObject(dropped_id);
	}
}
