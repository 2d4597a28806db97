/*
 * Shares a drawn map item between master and player. A player adds it to its current map under the
 * id supplied. The master takes a player's item onto that client's map, sends it to the back,
 * repaints its bounds and relays it with SendMsg.drawnItem. Both paths return early when no map is
 * loaded.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgDrawnItem extends MsgBase{
	
	Long id;
	DrawnItem di;
	
	@SuppressWarnings("unused")
	protected void finalize() throws Throwable {
		di = null;
		super.finalize();
	}

	public MsgDrawnItem(){}
	
	/**
	 * Leaves id null, and a null id is what gets written.
	 */
	public MsgDrawnItem(DrawnItem di){
		this.di = di;
	}
	
	public MsgDrawnItem(long id, DrawnItem di){
		this.id = id;
		this.di = di;
	}
	
	public String toString(){
		return "DrawnItem: id=" + id;
	}
	
	public void process(){
		if(isPlayer()){ // from master
			MapDisplay map = Mapper.getCurrentMap();
			if(map == null || map.getMap() == null)
				return;
			map.getMap().addDrawnItemFromClient(id,di);
		}else{ // from player
			
			MapDisplay map = client.getMap();
			if(map == null || map.getMap() == null)
				return;

			Mapper.undo.purge();
			map.getMap().addDrawnItem(di);
			// Sending the item to the back places it beneath the other components on the map.
			map.sendToBack(di.getComp());
			map.repaint(di.getBounds());
			SendMsg.drawnItem(map, di, di);
		}
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long) ois.readObject();
		di = (DrawnItem) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(di);
	}
}
