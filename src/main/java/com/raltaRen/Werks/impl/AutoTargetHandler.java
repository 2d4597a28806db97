package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * While enabled, watches icon drags and removals through Mapper and adds targets for the dragged
 * icon from threats measured at drag start and at drop.
 */
public class AutoTargetHandler implements PropertyChangeListener
{
	class ThreatInfo
	{
		BaseIcon bi;								// the potential threat
		double distance;							// distance from source in squares
		boolean threatened;							// does the source threaten threat
	}
	
	/**
	 * Keyed by the dragged icon's id. Each entry is built at drag start and removed at drag end or
	 * clear.
	 */
	private HashMap<Long, ArrayList<ThreatInfo>> list = new HashMap<Long, ArrayList<ThreatInfo>>();
	
    private boolean enabled;
    
    protected void finalize() throws Throwable {
        if (list != null) list.clear();
        list = null;
        super.finalize();
    }

    public void setEnabled(boolean enable)
    {
    	// Returning early keeps this handler from being registered twice for the same events.
    	if (enable == enabled) return;								// no need to apply for same state
    	enabled = enable;

    	if (enabled)
    	{
    		Mapper.getInstance().addPropertyChangeListener("IconDragStart", this);	// when drag starts
    		Mapper.getInstance().addPropertyChangeListener("IconDragEnd", this);	// when dropped
    		Mapper.getInstance().addPropertyChangeListener("IconDragClear", this);	// when dropped off board
    		Mapper.getInstance().addPropertyChangeListener("RemoveIcon", this);		// when removed
    	}
    	else
    	{
    		Mapper.getInstance().removePropertyChangeListener("IconDragStart", this);
    		Mapper.getInstance().removePropertyChangeListener("IconDragEnd", this);
    		Mapper.getInstance().removePropertyChangeListener("IconDragClear", this);
    		Mapper.getInstance().removePropertyChangeListener("RemoveIcon", this);
    		// Stored lists are dropped on disable, since no drag-end event will arrive to remove
    		// them.
    		list.clear();
    	}
    }

    public void propertyChange(PropertyChangeEvent evt) {
  	
    	String prop = evt.getPropertyName();

    	if ("IconDragStart".equals(prop))
    		dragStartEvent(evt);
    	else if ("IconDragEnd".equals(prop))
    		dragEndEvent(evt);
    	else if ("RemoveIcon".equals(prop))
    		iconRemovedEvent(evt);
    	else if ("IconDragClear".equals(prop))
    		dragEndEvent(evt);						// if icon dropped off screen
    }
    
    /**
     * Takes a list of potential threats and targets/untargets them as necessary. Also will
     * make the closest target the current one.
     * @param bi icon that is moved
     * @param al list of potential threats
     */
    private void handleTargeting(BaseIcon bi, ArrayList<ThreatInfo> al)
    {
    	if (al == null) return;
    	
    	BaseIcon closestIcon = null;
    	// An icon farther than 1000 squares never becomes closestIcon.
    	double closest = 1000;								// set it really high
    	
    	for (ThreatInfo ti : al)
    	{
    		double distance = bi.getDistanceTo(ti.bi);
        	
    		if (distance < closest)
    		{
    			closestIcon = ti.bi;
    			closest = distance;
    		}
    		
    		// The icon moved closer than last measured, so a new threat is possible. Moving away
    		// only re-checks icons already threatened.
    		if (distance < ti.distance)
    		{
    			// Non-master users only act on visible icons.
    			if (!ti.threatened && (Boolean.getBoolean("raltaRen.isMaster") || ti.bi.isVisible()))
    			{
    				ti.threatened = bi.checkMapThreat(ti.bi, true);

   					if (ti.threatened && !bi.targets(ti.bi))
    					bi.getParentMap().addTarget(bi, ti.bi, true);
    			}
    			else if (ti.threatened && (Boolean.getBoolean("raltaRen.isMaster") || ti.bi.isVisible()))
    			{
    				if (!bi.targets(ti.bi)) bi.getParentMap().addTarget(bi, ti.bi, true);
    			}
    		}
    		else if (ti.threatened)			// check before threat de-registers
    		{
				ti.threatened = bi.checkMapThreat(ti.bi, true);

				if (!ti.threatened && bi.targets(ti.bi))
					bi.getParentMap().addTarget(bi, ti.bi, true);
    		}
    		
    		ti.distance = distance;			// store the last distance 
    	}
    	
    	// The current target only switches when the closest icon is already a target and there is
    	// more than one target.
    	if (closestIcon != null && bi.targets(closestIcon) && bi.getNumTargets() > 1)
    		bi.autoSetCurrentTarget(closestIcon);
    }
    
    /**
     * Auto target dragging. Listens for drag start, and makes a list of potential threats on the map. Sets
     * flag as to whether source icon threatens icon in list.
     * 
     * Source icon is the event source.
     * 
     * @param evt
     */
    private void dragStartEvent(PropertyChangeEvent evt)
    {
    	BaseIcon bi = (BaseIcon)evt.getSource();					// icon that is being dragged
    	MapDisplay md = bi.getParentMap();
    	
    	// No entry is stored here, so the later drag end finds null and does nothing.
    	if (bi.isDragExternal() || md == null || !md.isLoaded()) return;			// if dragging in, don't bother doing this
    	
    	BaseIcon[] icons = md.getIcons();
    	ArrayList<ThreatInfo> al = new ArrayList<ThreatInfo>();
    	
    	for (BaseIcon tbi : icons)
    	{
    		if (tbi == bi) continue;													// skip ourself
    		
    		// test if compatible
    		if (!tbi.isHidden() && !tbi.isDead() && tbi.isPlayableIcon())
    		{
    			ThreatInfo ti = new ThreatInfo();
    			ti.bi = tbi;
    			ti.distance = bi.getDistanceTo(tbi);									// measure distance to target in units
    			ti.threatened = bi.checkMapThreat(tbi, true);							// store current threat condition
    			al.add(ti);	    		
    		}
    	}
    	    	
    	// A second drag start for the same id replaces the earlier list.
    	list.put(bi.getId(), al);
    }
    
    /**
     * Auto target dragging. Listens for drag end, and updates targets from the stored threat
     * list. Also used for complete clear as well.
     * 
     * @param evt event whose source is the dragged icon
     * @see BaseIcon
     */
    private void dragEndEvent(PropertyChangeEvent evt)
    {
    	BaseIcon bi = (BaseIcon)evt.getSource();					// icon that triggered event
    	String prop = evt.getPropertyName();
    	
    	// Can't assume list will still contain item.
    	ArrayList<ThreatInfo> tiList = list.get(bi.getId());
    	
    	// Only a real drop runs targeting; a clear event just discards the list.
    	if ("IconDragEnd".equals(prop))
    		handleTargeting(bi, tiList);
    		
   		// always clear, no matter what. no need to use up memory.
    	if (tiList != null) {
    		tiList.clear();										// remove threat array
    		list.remove(bi.getId());							// remove id
    	}
    }
	
    /**
     * Auto target dragging. Remove icons when iconremove event runs.
     * 
     * @param evt
     */
    private void iconRemovedEvent(PropertyChangeEvent evt) {
    	BaseIcon bi = (BaseIcon)evt.getSource();					// icon that triggered event
    	
    	// loop through our list, and clear references
    	
    	for (ArrayList<ThreatInfo> al : list.values())
    	{
       		// duplicate array to avoid comodification exception
    		for (ThreatInfo ti : al.toArray(new ThreatInfo[]{}))
    		{
    			// Matched by identity. Only the first matching entry in each list is removed.
    			if (ti.bi == bi) {
    				al.remove(ti);
    				break;
    			}
    		}
    	}
    }
}
