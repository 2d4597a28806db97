/*
 * Updates one field of an icon's data, chosen by icon id, field id and row, with any serializable
 * value. The value is stored at once through Mapper.csp.setFieldData. For an update outside a
 * batch, the icon's dice list, tip text and painting are refreshed later on the Swing event
 * thread, and an "IconChange" change is fired there. The master relays every update, batch flag
 * included, through SendMsg.fieldUpdate.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.SwingUtilities;

public class MsgFieldUpdate extends MsgBase{
	
	Long id;
	String fid;
	Integer row;
	Object value;
	Boolean batch;
	
	@SuppressWarnings("unused")
	protected void finalize() throws Throwable {
		fid = null;
		value = null;
		super.finalize();
	}

	public MsgFieldUpdate(){}
	
	/**
	 * Only the icon's id is kept, so the icon object itself never goes into the stream.
	 */
	public MsgFieldUpdate(BaseIcon bi, String fid, int row, Object value, boolean batch){
		this.id = bi.getId();
		this.row = row;
		this.value = value;
		this.fid = fid;
		this.batch = batch;
	}
	
	public String toString(){
		return "FieldUpdate: id=" + id + "  fid=" + fid + "  row=" + row + "  v=" + value;
	}
	
	public void process() {
		// Declared final so the Runnable below can capture it.
		final BaseIcon bi = Mapper.findIcon(id.longValue());
		if(bi == null)
			return;
		
		Mapper.csp.setFieldData(bi, row.intValue(), fid, value);
		
		// Batched updates skip the refresh. Example: ten updates sent with batch true queue no
		// refresh tasks here, while the field data is still stored for each.
		if(batch == false){
		
			// refresh the icon's display on the event thread
			
			SwingUtilities.invokeLater(
					new Runnable(){
						public void run(){
							bi.rebuildDiceList();
							bi.setTipText();
							bi.repaint();						
							Mapper.getInstance().firePropertyChange(bi, "IconChange");
						}
					});
		}
		
		if(isMaster())
			SendMsg.fieldUpdate(client, bi, row.intValue(), fid, value, batch.booleanValue());
		
	}
	
	// ********************************************************
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		id = (Long) ois.readObject();
		fid = (String) ois.readObject();
		row = (Integer) ois.readObject();
		// Read without a cast, so any serializable value survives the round trip unchanged in
		// type.
		value = ois.readObject();
		batch = (Boolean) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(fid);
		oos.writeObject(row);
		oos.writeObject(value);
		oos.writeObject(batch);
	}
}
