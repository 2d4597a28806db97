/*
 * Finishes an icon drag by placing the icon at its final map coordinates, refreshing fog-of-war
 * vision and the screen, and clearing its drag state. On the master, vision is updated with
 * revealClientArea and the message is relayed through SendMsg.endDrag. On other sides revealArea
 * is used and nothing is sent. The repaint rectangle starts as the icon's old area and grows to
 * take in its new area and every light brush that touches it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgDragEnd extends MsgBase {

	Long id;
	Double x;
	Double y;
	
	public MsgDragEnd(){}
	
	public MsgDragEnd(long id, double x, double y){
		this.id = id;
		this.x = x;
		this.y = y;
	}
	
	public String toString(){
		return "DragEnd:  id=" + id + " x=" + x + " y=" + y;
	}
	
	public void process(){
		BaseIcon bi = Mapper.findIcon(id.longValue());
		// An id that matches no icon ends processing with nothing changed.
		if(bi == null)
			return;

		MapDisplay map = bi.getParentMap();
		
		// update vision at the old location before the icon moves
		
		if(map != null && map.getMap().getClientObscurementOn() && map.getMap().fogOfWar()){
			if(isMaster())
				map.getMap().revealClientArea(bi.getLightBrush(),false,true);					
			else 
				map.getMap().revealArea(bi.getLightBrush(),false,true);								
		}
		
		// Taken before the move so the vacated area is repainted too.
		Rectangle	r = BaseIcon.computeRepaintArea(bi);   

		bi.setMapLocation(new Point2D.Double(x.doubleValue(), y.doubleValue()));
		// The screen location is derived from the map location, so the map location must be set
		// first.
		bi.setLocation(bi.getScreenLocation());
		
		if(map != null) {
			
			if(bi.getLightRadius() > 0){
				if(isMaster())
					map.getMap().revealClientArea(bi.getLightBrush(),true,true);
				else
					map.getMap().revealArea(bi.getLightBrush(),true,true);
			}
			
			// Example: an old area at (0,0,20,20) and a new one at (50,0,20,20) union to
			// (0,0,70,20).
			r = r.union(BaseIcon.computeRepaintArea(bi));
			if(map.getMap().fogOfWar()){
				// Each lit icon whose brush meets the dirty rectangle is re-revealed and its
				// bounds are added. Because r grows inside the loop, icons checked later are
				// tested against the enlarged area.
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
			
			map.getMap().repaint(r);
			
			Mapper.getInstance().firePropertyChange(bi,"IconDragged");	
		}
		
		// Clearing the delay, the dragged flag and the start point ends the drag state set up by
		// the drag-start message.
		bi.setDragDelay(0);
		bi.setDragged(false,true);
		bi.setDragStartPoint(null);
		
		// A tracked icon recentres the view on its new position.
		if(bi.tracking)
			Util.centerOn(bi,true);

		// Only the master forwards the end of the drag; a player's copy stops here.
		if(isMaster()){
			SendMsg.endDrag(client, bi, this);
		}
	}
	
	// ********************************************************
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		printClassName();
		// Read in writeObject's order: id, x, y.
		id = (Long) ois.readObject();
		x = (Double) ois.readObject();
		y = (Double) ois.readObject();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(x);
		oos.writeObject(y);
	}
		
}
