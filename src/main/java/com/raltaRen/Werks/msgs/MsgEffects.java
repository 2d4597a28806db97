/*
 * Hands a player the list of effects, which is stored with Mapper.csp.setEffects; other sides
 * ignore it. The list is serialized as one object, so each element it holds must itself be
 * serializable.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class MsgEffects extends MsgBase{
	
	/**
	 * A raw list; element types are not checked when it is written or read.
	 */
	ArrayList effects;
	
	@SuppressWarnings("unused")
	protected void finalize() throws Throwable {
		effects = null;
		super.finalize();
	}

	public MsgEffects(){}
	
	public MsgEffects(ArrayList effects){
		this.effects = effects;
	}
	
	public String toString(){
		return "Effects";
	}
	
	public void process(){
		if(isPlayer()){ 
			Mapper.csp.setEffects(effects);
		}
	}
	
	// ******************************************************************************************
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		// Cast straight to ArrayList, so a stream holding some other type fails here with
		// ClassCastException.
		effects = (ArrayList) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(effects);
	}
}
