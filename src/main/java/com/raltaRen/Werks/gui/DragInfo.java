/*
 * A mutable holder for one icon drag on a map: the icon, its label, the map, two Swing timers, the
 * recorded drag points, a list of target drags, and a pending-delete flag. Apart from the helpers
 * for the point list, it only gets and sets fields; finalize stops any timers still held.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.icons.BaseIcon;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.Timer;

public class DragInfo
{
	private BaseIcon bi;
	private JLabel label;
	private MapDisplay map;
	private Timer dragPointTimer;
	private Timer removeTimer;
	private ArrayList<Point2D> dragPoints;
	private ArrayList<DragInfo> targetList;
	private boolean pendingDelete;
	
	protected void finalize()
	throws Throwable
	{
		bi = null;
		map = null;
		label = null;
		
		if(dragPointTimer != null)
		{
			dragPointTimer.stop();
			dragPointTimer = null;
		}
		
		if(removeTimer != null)
		{
			removeTimer.stop();
			removeTimer = null;
		}
		
		dragPoints = null;
		targetList = null;
		
		super.finalize();
	}
	
	public BaseIcon getIcon()
	{
		return bi;
	}
	
	public void setIcon(BaseIcon bi)
	{
		this.bi = bi;
	}
	
	public MapDisplay getMap()
	{
		return map;
	}
	
	public void setMap(MapDisplay map)
	{
		this.map = map;
	}
	
	public JLabel getLabel()
	{
		return label;
	}
	
	public void setLabel(JLabel label)
	{
		this.label = label;
	}
	
	public Timer getDragPointTimer()
	{
		return dragPointTimer;
	}
	
	public void setDragPointTimer(Timer dragPointTimer)
	{
		this.dragPointTimer = dragPointTimer;
	}
	
	public ArrayList<Point2D> getDragPoints()
	{
		// Returns a new list, so callers cannot change the stored sequence, though the Point2D
		// objects themselves are shared.
		ArrayList<Point2D> al = new ArrayList<Point2D>();
		al.addAll(dragPoints);
		return al;
	}
	
	public void addDragPoint(Point2D p)
	{
		if(dragPoints != null)
			dragPoints.add(p);
	}
	
	public void removeLastDragPoint()
	{
		// Always leaves at least the first point in the list.
		if(dragPoints != null && dragPoints.size() > 1)
			dragPoints.remove(dragPoints.size() - 1);
	}
	
	public Point2D getLastDragPoint()
	{
		// Returns null when no points are set or recorded.
		if(dragPoints != null && dragPoints.size() > 0)
			return dragPoints.get(dragPoints.size() - 1);
		return null;
	}
	
	public void setDragPoints(ArrayList<Point2D> dragPoints)
	{
		this.dragPoints = dragPoints;
	}
	
	public ArrayList<DragInfo> getTargetList()
	{
		return targetList;
	}
	
	public void setTargetList(ArrayList<DragInfo> targetList)
	{
		this.targetList = targetList;
	}
	
	public boolean isPendingDelete()
	{
		return pendingDelete;
	}
	
	public void setPendingDelete(boolean pendingDelete)
	{
		this.pendingDelete = pendingDelete;
	}
	
	public Timer getRemoveTimer()
	{
		return removeTimer;
	}
	
	public void setRemoveTimer(Timer removeTimer)
	{
		this.removeTimer = removeTimer;
	}
}
