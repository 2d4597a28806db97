/*
 * Turns player painting on or off. On a player it sets the flag on the current map and fires a
 * "PlayerPaint" change; other sides ignore it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgEnablePaint extends MsgBase{

	Boolean enabled;
	
	public MsgEnablePaint(){}
	
	public MsgEnablePaint(boolean enabled){
		this.enabled = enabled;
	}
	
	public String toString(){
		return "EnablePaint: enabled=" + enabled;
	}
	
	public void process(){
		if(isPlayer()){ 
			MapDisplay map = Mapper.getCurrentMap();
			// With no current map the setting is not applied and no change is fired.
			if(map == null)
				return;

			// enabled is unboxed here, so a message read with a null flag would fail at this
			// point.
			map.getMap().enablePaint(enabled.booleanValue());
			Mapper.getInstance().firePropertyChange("PlayerPaint");
		}
	}
	
	// *******************************************************************************************
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		
		enabled = (Boolean) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(enabled);
	}
}
