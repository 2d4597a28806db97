/*
 * Moves an icon to a new map position and refreshes the map around it. Unless the move is
 * throttled or the id is unknown, both sides apply it locally. They reveal light around the old
 * and new positions and repaint the union of the affected areas, and the master then relays the
 * move onward through SendMsg. Moves for an icon being dragged are throttled by elapsed time.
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

public class MsgMoveItem extends MsgBase {

    Long id;
    Double x;
    Double y;

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public MsgMoveItem() {
        
    }

    public MsgMoveItem(long id, Point2D.Double p) {
        this.id = id;
        this.x = p.getX();
        this.y = p.getY();
    }

    public String toString() {
        return "MoveItem:  id=" + id + "  p=" + x + "x" + y;
    }

    public boolean needReceipt() {
        return false;
    }
    
    public void process() {
        BaseIcon bi = Mapper.findIcon(id);
        if (bi == null) return;
        
        // check against "trickle" of incoming changes
        long curTime = System.currentTimeMillis();
        // With a throttle of 50 ms and the last applied drag at 1000, a move at 1030 is within the
        // limit and is skipped locally, though the master still relays it. A move at 1060 is
        // applied.
        if (bi.isDragged() && ((curTime - bi.getLastDrag())
                <= Mapper.config.getIconDragThrottle())) {
            if (isMaster()) SendMsg.moveItem(client, bi, this);
            return;
        }
        // Only applied drag moves advance the timestamp, so skipped moves never push the window
        // forward.
        if (bi.isDragged()) bi.setLastDrag(curTime);
        
        // reveal area for moving icon
        MapDisplay map = bi.getParentMap();        
        if ((map != null) && map.getMap().getClientObscurementOn()
            && map.getMap().fogOfWar()) {
            if (bi.getLightRadius() > 0.0) {
                if (isMaster()) map.getMap().revealClientArea(bi.getLightBrush(), false, true);
                else map.getMap().revealArea(bi.getLightBrush(), false, true);
            }
        }
        // repaint area at old position
        Rectangle r = BaseIcon.computeRepaintArea(bi);
        // move icon to new position
        bi.setMapLocation(new Point2D.Double(x, y));
        // The component location is derived from the new map location, so this call must follow
        // setMapLocation.
        bi.setLocation(bi.getScreenLocation());
        // Reveal area at new position
        if (map != null) {
            // Unlike the reveal before the move, this reveal does not check fogOfWar.
            if ((map != null) && map.getMap().getClientObscurementOn() && (bi.getLightRadius() > 0.0)) {
                if (isMaster()) map.getMap().revealClientArea(bi.getLightBrush(), true, true);
                else map.getMap().revealArea(bi.getLightBrush(), true, true);
            }
            // update
            Rectangle nb = BaseIcon.computeRepaintArea(bi);
            r = r.union(nb);
            if (map.getMap().fogOfWar()) {
                // Other light sources whose brush touches the repaint region are revealed again
                // and widen the region, so their lit areas are redrawn too.
                for (BaseIcon tbi : map.getIcons()) {
                    if ((tbi.getLightRadius() > 0) && (tbi != bi)) {
                        RectangularShape lr = tbi.getLightBrush();
                        if (lr.intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight())) {
                            r = r.union(lr.getBounds());
                            if (isMaster()) map.getMap().revealClientArea(lr, true, true);
                            else map.getMap().revealArea(lr, true, true);
                        }
                    }
                } 
            }
            map.getMap().repaint(r);
        }
        
        // The drag event is fired on the dispatch thread, through a final copy of bi for the inner
        // class.
        if (bi.isDragged()) {
            final BaseIcon fbi = bi; 
            Runnable rr = new Runnable() {
                public void run() {
                    Mapper.getInstance().firePropertyChange(fbi, "IconDragged");
                }};
            Util.runOnDispatchThread(rr);
        }
        if (isMaster()) SendMsg.moveItem(client, bi, this);
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws java.io.IOException, ClassNotFoundException {
        printClassName();
        id = (Long)ois.readObject();
        x = (Double)ois.readObject();
        y = (Double)ois.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeObject(id);
        oos.writeObject(x);
        oos.writeObject(y);
    }

}
