/*
 * Begins an icon drag. It records the drag delay, the start time and the start point, marks the
 * icon as dragged, and moves it to the given map point. Vision and the screen are then refreshed
 * the same way the drag-end message does it. On the master the icon is pushed onto the undo stack
 * as a move and the message is relayed through SendMsg.startDrag.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgDragStart extends MsgBase{

	Long id;
	Double x;
	Double y;
	Integer drag_delay;
	/**
	 * Unboxed by the phantom check in process, so it must not be null.
	 */
	Boolean fromMaster;
	
	public MsgDragStart(){}
	
	public MsgDragStart(long id, double x, double y, int drag_delay, boolean fromMaster){
		this.id = id;
		this.x = x;
		this.y = y;
		this.drag_delay = drag_delay;
		this.fromMaster = fromMaster;
	}
	
	public String toString(){
		return "DragStart:  id=" + id + " x=" + x + " y=" + y + " master=" + fromMaster + " drag_delay=" + drag_delay;
	}
	

	// ********************************************************

	public void process() {
		BaseIcon bi = Mapper.findIcon(id.longValue());
		if(bi == null)
			return;
		
		bi.setDragDelay(drag_delay.intValue());
		bi.setLastDrag(System.currentTimeMillis());

		bi.setDragStartPoint(new Point2D.Double(x.doubleValue(), y.doubleValue()));
		bi.setDragged(true, true);
		// A phantom is added only for a drag not from the master when there is no client or the
		// client is not in master mode. Example: fromMaster false and client null adds one;
		// fromMaster true never does.
		if(fromMaster == false  && (client == null || client.masterMode() == false))
			bi.addPhantom();

		if(isMaster()){
			// Pushed before the location changes below, so the undo entry is made while the icon
			// still sits at its old position.
			Object undo_obj[] = {bi};
	   		Mapper.undo.push(Undo.UT_MoveIcons, undo_obj);
		}
				
		MapDisplay map = bi.getParentMap();

		// update vision at the old location before the icon moves

		if(map != null && map.getMap().getClientObscurementOn() && map.getMap().fogOfWar()){
			if(isMaster())
				map.getMap().revealClientArea(bi.getLightBrush(),false,true);					
			else 
				map.getMap().revealArea(bi.getLightBrush(),false,true);								
		}
		
		// The old area is captured before the move so that both the vacated and the new area are
		// repainted.
		Rectangle	r = BaseIcon.computeRepaintArea(bi);

		bi.setMapLocation(new Point2D.Double(x.doubleValue(), y.doubleValue()));
		bi.setLocation(bi.getScreenLocation());

		if(map != null) {
			
			if(bi.getLightRadius() > 0){
				if(isMaster())
					map.getMap().revealClientArea(bi.getLightBrush(),true,true);
				else
					map.getMap().revealArea(bi.getLightBrush(),true,true);
			}
									
			Rectangle nb = BaseIcon.computeRepaintArea(bi);
			r = r.union(nb);
			if(map.getMap().fogOfWar()){
					// Each lit icon whose brush meets r is re-revealed and its bounds are added.
					// Later icons are tested against the already enlarged r.
					for(BaseIcon tbi : map.getIcons()){
						
						if(tbi.getLightRadius() > 0){
						RectangularShape lr = tbi.getLightBrush();
						if(lr.intersects(r.getX(),r.getY(),r.getWidth(),r.getHeight())){
							r = r.union(lr.getBounds());
							if(isMaster())
								map.getMap().revealClientArea(lr,true,true);
							else
								map.getMap().revealArea(lr,true,true);
						}
						}
					}
			}
		}			

		// When the icon has no parent map, the catch makes the repaint a no-op.
		try{
			map.getMap().repaint(r);
		}catch(NullPointerException e){}

		if(isMaster()){
			SendMsg.startDrag(client, bi, this);
		}
	}

	// ********************************************************

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		// fromMaster is read before drag_delay, matching writeObject rather than the field or
		// constructor order.
		id = (Long) ois.readObject();
		x = (Double) ois.readObject();
		y = (Double) ois.readObject();
		fromMaster = (Boolean) ois.readObject();
		drag_delay = (Integer) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(x);
		oos.writeObject(y);
		oos.writeObject(fromMaster);
		oos.writeObject(drag_delay);
	}
	
}
