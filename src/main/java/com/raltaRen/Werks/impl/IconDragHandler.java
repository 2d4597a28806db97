/*
 * Tracks icon drags on the map and shows distance labels for them. Mapper property events arrive
 * in propertyChange, which keeps one DragInfo per dragged icon id holding a waypoint trail, a
 * label with the travelled distance and one label per related icon with its direct distance. Drag
 * start creates or reuses the entry, registers for the map's "Zoom" events and arms a timer that
 * posts AddDragPoint events while the icon rests. Drag steps rewrite the label texts and
 * positions, and drag end, RemoveIcon or IconDragClear mark the entry and arm a one-shot timer
 * that removes it. Map registration is reference-counted per MapDisplay so the Zoom listener is
 * added once and removed with its last user.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.gui.DragInfo;
import com.raltaRen.Werks.gui.DragPointProperty;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.components.FadingLabel;
import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Class to manage drag events on the map
 */
public class IconDragHandler implements PropertyChangeListener
{
  private static boolean isMaster() {
    // Boolean.getBoolean is true only when the system property raltaRen.isMaster is set to "true"
    // in any case; if it is absent the session counts as a player.
    return Boolean.getBoolean("raltaRen.isMaster");
  }

  private static boolean isPlayer() {
    return !isMaster();  
  }

  /**
   * Entries are keyed by icon id and outlive the drag until their removal timer fires, so a new
   * drag start of the same icon can pick its entry up again.
   */
  private HashMap<Long,DragInfo> iconList;
  /**
   * One counter record per map display, used to add and remove this handler's Zoom listener only
   * once however many drags use that map.
   */
  private HashMap<MapDisplay,MapEventListener> knownMaps;
  /**
   * True from the start of a non-external drag until the next end, remove or clear event.
   */
  private boolean dragInProgress;

  /**
   * dragEvent injects a font size by replacing the exact text "font-family: Arial", so that
   * substring must stay as written for the replace to match.
   */
  private static final String mHead = 
                                    "<html><body topmargin=\"0\" marginheight=\"0\" " +
                                    "style=\"font-family: Arial;\">";
  private static final String mFoot = "</body></html>";

  @Override
  protected void finalize() throws Throwable {
    iconList = null;
    knownMaps = null;
    super.finalize();
  }

  public IconDragHandler()
  {
    super();
    iconList = new HashMap<Long,DragInfo>();
    knownMaps = new HashMap<MapDisplay,MapEventListener>();

    // All seven subscriptions land in propertyChange.
    Mapper.getInstance().addPropertyChangeListener("IconDragStart",this);
    Mapper.getInstance().addPropertyChangeListener("IconDragged",this);
    Mapper.getInstance().addPropertyChangeListener("IconDragEnd",this);
    Mapper.getInstance().addPropertyChangeListener("IconDragClear",this);

    Mapper.getInstance().addPropertyChangeListener("RemoveIcon",this);

    Mapper.getInstance().addPropertyChangeListener("AddDragPoint",this);
    Mapper.getInstance().addPropertyChangeListener("RemDragPoint",this);
  }


  public void propertyChange(PropertyChangeEvent evt) {
    String prop = evt.getPropertyName();
    // The source is checked first, so every event coming from a MapDisplay, which here means the
    // registered "Zoom" events, goes to mapEvent whatever its name.
    if (evt.getSource() instanceof MapDisplay) {
      mapEvent(evt);
    }
    else if ("IconDragged".equals(prop)) {
      dragEvent(evt);
    }
    else if ("IconDragStart".equals(prop)) {
      dragStartEvent(evt);
    }
    else if ("IconDragEnd".equals(prop)) {
      dragEndEvent(evt);
    }
    else if ("RemoveIcon".equals(prop)) {
      // RemoveIcon and IconDragClear share the end path; dragEndEvent tells IconDragClear apart by
      // its property name.
      dragEndEvent(evt);
    }
    else if ("IconDragClear".equals(prop)) {
      dragEndEvent(evt);
    }
    else if ("AddDragPoint".equals(prop)) {
      addDragPointEvent(evt);
    }
    else if ("RemDragPoint".equals(prop)) {
      removeDragPointEvent(evt);
    }
  }

  public boolean isDragInProgress() {
    return dragInProgress;
  }

  public Collection<DragInfo> getDragInfo() {
    // A copy of the values, so callers can iterate while removal timers change the table.
    return new ArrayList<DragInfo>(iconList.values());
  }


  public void clear()
  {
    // Only the table is emptied; timers, labels and map registrations held by the entries are not
    // touched here.
    iconList.clear();
  }


  public double getDragDistance(BaseIcon bi)
  {
    DragInfo di = iconList.get(bi.getId());
    if (di != null)
    {
      // The result comes from the icon's current parent map, measured over the recorded waypoints.
      return bi.getParentMap().measureTotalDistance(bi,di.getDragPoints());
    }
    return 0.0;
  }



  public Rectangle getDragBounds(BaseIcon bi)
  {
    DragInfo di = iconList.get(bi.getId());
    if (di != null)
    {
      // Uses the map stored in the entry, which can differ from the icon's current parent map.
      return getDragBounds(bi,di.getMap());
    }
    else
    {
      return null;
    }
  }


  /**
   * Bounds of the trail: a path through the screen positions of the waypoints, ending at the icon
   * centre as given, padded by 2 pixels on each side. Example: points (10,10) and (30,20) with
   * centre (50,40) give (10,10,40,30), returned as (8,8,44,34). Null when the map is absent or
   * unloaded or the icon has no entry.
   */
  public Rectangle getDragBounds(BaseIcon bi,MapDisplay md)
  {
    DragInfo di = iconList.get(bi.getId());
    if ((md == null) || (!md.isLoaded()) || (di == null))
    {
      return null;
    }

    GeneralPath gp = new GeneralPath();
    if (di.getDragPoints() != null)
    {
      boolean first = true;
      for(Point2D p : di.getDragPoints())
      {
        Point2D sp = md.computeScreenLocation(p);
        if (first)
        {
          gp.moveTo((float)sp.getX(),(float)sp.getY());
          first = false;
        }
        else
        {
          gp.lineTo((float)sp.getX(),(float)sp.getY());
        }
      }
      // The closing segment is drawn only after a moveTo, because GeneralPath.lineTo on an empty
      // path throws IllegalPathStateException.
      if (!first)
      {
        gp.lineTo((float)bi.getCentre().getX(),(float)bi.getCentre().getY());
      }
    }

    Rectangle r = gp.getBounds();
    r.x -= 2;
    r.y -= 2;
    r.width += 4;
    r.height += 4;

    return r;
  }


  private void mapEvent(PropertyChangeEvent evt)
  {
    // On a map event, every entry whose icon sits on that map gets its label and its related
    // icons' labels placed just above the icon's top-left and clamped into the visible view
    // rectangle.
    MapDisplay map = (MapDisplay)evt.getSource();
    Rectangle vr = map.getViewRect();

    Point pp;

    for(DragInfo dh : iconList.values())
    {
      BaseIcon tbi = dh.getIcon();
      if (tbi.getParentMap() == map)
      {
        JLabel label = dh.getLabel();
        Dimension mmd = label.getSize();
        Dimension mmpd = label.getPreferredSize();
        pp = new Point();
        pp.x = tbi.getX();
        // Subtracting the larger of the current and preferred heights keeps the label clear of the
        // icon even before it has been laid out.
        pp.y = tbi.getY() - Math.max(mmpd.height,mmd.height);

        // The view is cut to the map size so a label stays on the map when the viewport is larger;
        // repeating the min on the shared rectangle changes nothing.
        vr.width = Math.min(vr.width,map.getMap().getMapWidth());
        vr.height = Math.min(vr.height,map.getMap().getMapHeight());

        // Clamping applies for the master or for friendly visible icons; other labels keep the raw
        // position. Example: view (100,100,400,300), label 80 wide at x 450 ends at 530, past 500,
        // so x becomes 420.
        if (isMaster() || (tbi.isFriendly() && tbi.isVisible()))
        {
          if ((pp.x + mmd.width) > (vr.x + vr.width))
          {
            pp.x = (vr.x + vr.width - mmd.width);
          }
          else if (pp.x < vr.x)
          {
            pp.x = vr.x;
          }

          if ((pp.y + mmd.height) > (vr.y + vr.height))
          {
            pp.y = (vr.y + vr.height - mmd.height);
          }
          else if (pp.y < vr.y)
          {
            pp.y = vr.y;
          }
        }

        // Clamping used the current size, but the bounds take the preferred size.
        label.setBounds(pp.x,pp.y,mmpd.width,mmpd.height);

        for(DragInfo di : dh.getTargetList())
        {
          label = di.getLabel();
          mmd = label.getSize();
          mmpd = label.getPreferredSize();
          pp = new Point();
          pp.x = di.getIcon().getX();
          pp.y = di.getIcon().getY() - Math.max(mmpd.height,mmd.height);

          vr.width = Math.min(vr.width,map.getMap().getMapWidth());
          vr.height = Math.min(vr.height,map.getMap().getMapHeight());

          // This tests the dragged icon tbi, not the related icon, so related labels follow the
          // dragged icon's visibility.
          if (isMaster() || (tbi.isFriendly() && tbi.isVisible()))
          {
            if ((pp.x + mmd.width) > (vr.x + vr.width))
            {
              pp.x = (vr.x + vr.width - mmd.width);
            }
            else if (pp.x < vr.x)
            {
              pp.x = vr.x;
            }

            if ((pp.y + mmd.height) > (vr.y + vr.height))
            {
              pp.y = (vr.y + vr.height - mmd.height);
            }
            else if (pp.y < vr.y)
            {
              pp.y = vr.y;
            }
          }
          label.setBounds(pp.x,pp.y,mmpd.width,mmpd.height);
        }
      }
    }

  }

  /**
   * Method dragEvent.
   * @param evt PropertyChangeEvent
   */
  private void dragEvent(PropertyChangeEvent evt)
  {
    // Runs for each drag step: refreshes the distance text and position of the entry's labels and
    // adds them to the map the first time they are shown.
    BaseIcon bi = (BaseIcon)evt.getSource();
    DragInfo dh = iconList.get(bi.getId());

    if (dh == null) return;

    MapDisplay md = bi.getParentMap();

    if ((md == null) || (!md.isLoaded()))
    {
      return;
    }

    // Restarting on every step means the waypoint timer fires only after the icon has stayed still
    // for the whole delay; steady motion keeps pushing it back.
    if (dh.getDragPointTimer() != null)
    {
      dh.getDragPointTimer().restart();
    }

    JLabel l = dh.getLabel();
    // The total covers all waypoints plus the current position.
    String s = md.distanceToString(md.measureTotalDistance(bi,dh.getDragPoints()));

    if (Mapper.config.useChatFontSize())
    {
      // Example: with a chat font size of 14 the style becomes "font-family: Arial; font-size:
      // 14px".
      l.setText(mHead.replace("font-family: Arial","font-family: Arial; font-size: " +
                                                   Mapper.config.getChatFontSize() + "px")
                + bi.getName(false) + ": " + s + mFoot);
    }
    else
    {
      l.setText(mHead + bi.getName(false) + ": " + s + mFoot);
    }

    // This view rectangle comes from Mapper, whereas mapEvent uses the map display's own.
    Rectangle vr = Mapper.getViewRect();

    Rectangle bib = bi.getImageBounds();
    Dimension d = l.getSize();
    Dimension mpd = l.getPreferredSize();
    Point pp = new Point();
    // The main label sits at the icon's bottom-right: left edge at the image's right side, bottom
    // edge level with the image bottom.
    pp.x = bi.getX()+bib.width;
    pp.y = bi.getY()+bib.height-Math.max(d.height,mpd.height);

    vr.width = Math.min(vr.width,md.getMapWidth());
    vr.height = Math.min(vr.height,md.getMapHeight());

    if (isMaster() || (bi.isFriendly() && bi.isVisible()))
    {
      if ((pp.x + d.width) > (vr.x + vr.width))
      {
        pp.x = (vr.x + vr.width - d.width);
      }
      else if (pp.x < vr.x)
      {
        pp.x = vr.x;
      }

      if ((pp.y + d.height) > (vr.y + vr.height))
      {
        pp.y = (vr.y + vr.height - d.height);
      }
      else if (pp.y < vr.y)
      {
        pp.y = vr.y;
      }
    }

    l.setBounds(pp.x,pp.y,mpd.width,mpd.height);

    // Only a hidden label is added to the map component; later steps just move it.
    if (!l.isVisible())
    {
      md.getMap().add(l);
      l.setVisible(true);
    }

    for(DragInfo di : dh.getTargetList())
    {
      BaseIcon tbi = di.getIcon();
      // Players get no update for hidden related icons, so their labels are never shown.
      if (isPlayer() && !tbi.isVisible()) continue; 
      l = di.getLabel();
      // Related labels show the direct distance from the dragged icon, not the trail length.
      s = md.measureDistance(bi,tbi);

      if (Mapper.config.useChatFontSize())
      {
        l.setText(mHead.replace("font-family: Arial","font-family: Arial; font-size: " +
                                                     Mapper.config.getChatFontSize() + "px") +
                  s + mFoot);
      }
      else
      {
        l.setText(mHead + s + mFoot);
      }


      d = l.getSize();
      mpd = l.getPreferredSize();
      pp = new Point();
      pp.x = tbi.getX();
      pp.y = tbi.getY() - Math.max(d.height,mpd.height);

      vr.width = Math.min(vr.width,md.getMapWidth());
      vr.height = Math.min(vr.height,md.getMapHeight());

      if (isMaster() || (bi.isFriendly() && bi.isVisible()))
      {
        if ((pp.x + d.width) > (vr.x + vr.width))
        {
          pp.x = (vr.x + vr.width - d.width);
        }
        else if (pp.x < vr.x)
        {
          pp.x = vr.x;
        }

        if ((pp.y + d.height) > (vr.y + vr.height))
        {
          pp.y = (vr.y + vr.height - d.height);
        }
        else if (pp.y < vr.y)
        {
          pp.y = vr.y;
        }
      }

      l.setBounds(pp.x,pp.y,mpd.width,mpd.height);

      if (!l.isVisible())
      {
        md.getMap().add(l);
        l.setVisible(true);
      }
    }

  }

  /**
   * Method dragStartEvent.
   * @param evt PropertyChangeEvent
   */
  private void dragStartEvent(PropertyChangeEvent evt)
  {
    // Starts a drag: reuses or builds the entry, then records the start point as a waypoint.
    BaseIcon bi = (BaseIcon)evt.getSource();
    MapDisplay md = bi.getParentMap();

    // Set before the map check, so it follows the drag even when no entry is made; external drags
    // do not count.
    dragInProgress = !bi.isDragExternal();

    if ((md == null) || (!md.isLoaded()))
    {
      return;
    }

    // Each start adds one map reference; a later restart of the drag or the removal timer takes it
    // back off.
    registerWithMap(md);

    DragInfo dh;
    // An entry waiting for removal is revived: trail, labels and related icons are kept, the
    // removal is cancelled and the entry moves to the icon's current map.
    if (iconList.get(bi.getId()) != null)
    {
      dh = iconList.get(bi.getId());
      dh.setPendingDelete(false);
      // The previous start registered the old map; this start has already registered the new one,
      // so one of the two references is released.
      deregisterWithMap(dh.getMap());
      dh.setMap(bi.getParentMap());
      if (dh.getDragPointTimer() != null)
      {
        dh.getDragPointTimer().restart();
      }
      if (dh.getRemoveTimer() != null)
      {
        dh.getRemoveTimer().stop();
      }
    }
    else
    {
      dh = new DragInfo();

      dh.setIcon(bi);
      dh.setMap(bi.getParentMap());
      dh.setDragPoints(new ArrayList<Point2D>());

      JLabel l = new MeasureLabel();
      dh.setLabel(l);
      Point pp = bi.getCentre();

      // Provisional bounds at the icon centre with 2 pixels of slack; dragEvent sets the real
      // position.
      l.setBounds(pp.x,pp.y,l.getPreferredSize().width+2,l.getPreferredSize().height);

      final DragInfo dhf = dh;
      // The waypoint delay is at least 500 ms: a drag delay of 200 gives 500, 1200 stays 1200.
      int dragDelay = Math.max(500,bi.getDragDelay());

      // External drags get no waypoint timer, so their trail grows only from the start point and
      // from AddDragPoint events sent elsewhere.
      if (!bi.isDragExternal())
      {
        dh.setDragPointTimer(new Timer(dragDelay,new ActionListener()
                                   {
                                     public void actionPerformed(ActionEvent e)
                                     {
                                       BaseIcon tbi = dhf.getIcon();
                                       // The timer stops itself once the icon is no longer dragged
                                       // or its map is gone.
                                       if (tbi.isDragged() && (dhf.getMap() != null) && (dhf.getMap().getMap() != null))
                                       {
                                         // Waypoints are map coordinates of the icon centre:
                                         // location (100,60) with icon size 40 gives (120,80).
                                         Point2D ml = tbi.getMapLocationCopy();
                                         double xyi = tbi.getIconSize()/2.0;
                                         ml.setLocation(ml.getX() + xyi,ml.getY() + xyi);
                                         Point2D lp = dhf.getLastDragPoint();
                                         // A resting icon would otherwise add the same point at
                                         // every tick.
                                         if ((lp != null) && lp.equals(ml))
                                         {
                                           return;
                                         }
                                         else
                                         {
                                           // Posting through Mapper routes the point into
                                           // addDragPointEvent, the same path external points
                                           // take, including the label flash.
                                           Mapper.getInstance().firePropertyChange("AddDragPoint",null,new DragPointProperty(tbi,ml));
                                         }
                                       }
                                       else
                                       {
                                         dhf.getDragPointTimer().stop();
                                       }
                                     }
                                   }
                        ));
      }



      ArrayList<DragInfo> targetList = new ArrayList<DragInfo>();
      dh.setTargetList(targetList);

      for(BaseIcon tbi : bi.getTargeters())
      {
        // Icons led by the dragged icon get no label.
        if (tbi.getLeader() == bi) continue;

        DragInfo di = new DragInfo();

        tbi.removeFromDistanceCache(bi);

        di.setIcon(tbi);
        di.setMap(tbi.getParentMap());

        l = new MeasureLabel();
        l.setForeground(Color.white);

        pp = tbi.getCentre();

        l.setBounds(pp.x,pp.y,l.getPreferredSize().width+2,l.getPreferredSize().height);
        di.setLabel(l);
        targetList.add(di);
      }

      // Unlike getTargeters, getTargets may return null.
      BaseIcon[] targets = bi.getTargets();

      if (targets != null)
      {
        for(BaseIcon tbi : targets)
        {
          if (tbi.getLeader() == bi) continue;

          DragInfo di = new DragInfo();

          tbi.removeFromDistanceCache(bi);

          di.setIcon(tbi);
          di.setMap(tbi.getParentMap());

          l = new MeasureLabel();
          l.setForeground(Color.white);
          pp = tbi.getCentre();

          l.setBounds(pp.x,pp.y,l.getPreferredSize().width+2,l.getPreferredSize().height);
          di.setLabel(l);
          targetList.add(di);
        }
      }

      // The entry is stored only once it is fully set up.
      iconList.put(bi.getId(),dh);
    }

    Point2D tpp = bi.getDragStartPoint();
    double xyi = bi.getIconSize()/2.0;
    // The start point goes onto the trail centred by half the icon size; a revived entry appends
    // it to its old trail.
    if (tpp != null)
    {
      dh.addDragPoint(new Point2D.Double(tpp.getX() + xyi,tpp.getY() + xyi));
    }
  }



  /**
   * Method dragEndEvent.
   * @param evt PropertyChangeEvent
   */
  private void dragEndEvent(PropertyChangeEvent evt)
  {
    // Ends a drag: stops waypoint recording, marks the entry and, in most cases, arms its removal.
    BaseIcon bi = (BaseIcon)evt.getSource();
    DragInfo dh = iconList.get(bi.getId());

    MapDisplay md = bi.getParentMap();

    // Cleared before any check, so the flag resets even when the map is unloaded or no entry
    // exists.
    dragInProgress = false;

    if ((md == null) || (!md.isLoaded()))
    {
      return;
    }

    if (dh == null)
    {
      return;
    }

    if (dh.getDragPointTimer() != null)
    {
      dh.getDragPointTimer().stop();
    }

    dh.setPendingDelete(true);

    // Removal is armed right away unless phantoms are on and the icon has one; then the entry
    // waits, except on IconDragClear or for the master's own non-external drag.
    if (!Mapper.config.usePhantoms() ||
        (Mapper.config.usePhantoms() && (bi.getFirstPhantom() == null)) ||
         "IconDragClear".equals(evt.getPropertyName()) ||
         (isMaster() && !bi.isDragExternal()) // do not wait for phantom clear on master
       )
    {
      if (dh.getRemoveTimer() == null)
      {
        // One removal timer per entry, created on first need and reused on later ends.
        dh.setRemoveTimer(createRemoveTimer(dh));
      }

      dh.getRemoveTimer().start();
    }

    md.getMap().repaint(BaseIcon.computeRepaintArea(bi));
  }



  private void addDragPointEvent(PropertyChangeEvent evt)
  {
    // Points for icons without an entry are ignored; each accepted point flashes the distance
    // label.
    DragPointProperty dpp = (DragPointProperty)evt.getNewValue();
    BaseIcon bi = dpp.getIcon();
    DragInfo dh = iconList.get(bi.getId());
    if (dh == null)
    {
      return;
    }
    dh.addDragPoint(dpp.getPoint());

    flash(dh.getLabel());
  }



  private void removeDragPointEvent(PropertyChangeEvent evt)
  {
    DragPointProperty dpp = (DragPointProperty)evt.getNewValue();
    BaseIcon bi = dpp.getIcon();
    DragInfo dh = iconList.get(bi.getId());
    if (dh == null) return;

    // Bounds are taken before and after dropping the point and repainted as their union, so the
    // removed segment is cleared and the shorter trail drawn; null bounds mean an unloaded map and
    // no repaint.
    Rectangle r = getDragBounds(bi,dh.getMap());

    dh.removeLastDragPoint();

    if (r != null)
    {
      bi.getParentMap().repaint(r.union(getDragBounds(bi,dh.getMap())));
    }
  }


  private void flash(final JLabel l)
  {
    // Black on white for 50 ms, then a black background with the original foreground.
    final Color old_foreground = l.getForeground();
    l.setBackground(Color.white);
    l.setForeground(Color.black);
    l.repaint();
    Timer t = new Timer(50,new ActionListener()
                        {
                          public void actionPerformed(ActionEvent e)
                          {
                            l.setBackground(Color.black);
                            l.setForeground(old_foreground);
                            l.repaint();
                          }
                        });
    t.setRepeats(false);
    t.start();
  }


  private Timer createRemoveTimer(final DragInfo dh)
  {
    // The configured delay is in seconds: 3 gives 3000 ms, fired once.
    Timer t = new Timer(Mapper.config.getDragRemovalDelay()*1000,new ActionListener()
                           {
                             public void actionPerformed(ActionEvent e)
                             {
                               MapDisplay md = dh.getMap();
                               // The entry's registration from its drag start ends with the entry.
                               deregisterWithMap(md);
                               if ((md != null) && md.isLoaded())
                               {
                                 // Repaint before removing the entry, because getDragBounds looks
                                 // the entry up in iconList and returns null once it is gone.
                                 md.repaint(getDragBounds(dh.getIcon(),md));
                                 iconList.remove(dh.getIcon().getId());
                                 JLabel l = dh.getLabel();
                                 // Each label is handed to a FadingLabel, then hidden and taken
                                 // off the map display before the FadingLabel starts.
                                 FadingLabel fl = new FadingLabel(l,false,null);
                                 l.setVisible(false);
                                 md.remove(l);
                                 fl.start();

                                 for(DragInfo di : dh.getTargetList())
                                 {
                                   l = di.getLabel();
                                   fl = new FadingLabel(l,false,null);
                                   l.setVisible(false);
                                   md.remove(l);
                                   fl.start();
                                 }
                               }
                               else
                               {
                                 // With the map unloaded, only the entry is dropped.
                                 iconList.remove(dh.getIcon().getId());
                               }
                             }
                           });

    t.setRepeats(false);

    return t;
  }


  /**
   * The counter record is made on first use; the Zoom listener is added only when the count rises
   * from 0 to 1, so repeated starts add no duplicates.
   */
  private void registerWithMap(MapDisplay md)
  {
    if (md == null)
    {
      return;
    }

    int count;
    MapEventListener mel = knownMaps.get(md);

    if (mel == null)
    {
      mel = new MapEventListener(md);
      knownMaps.put(md,mel);
    }

    count = mel.upCount();

    if (count == 1)
    {
      md.addPropertyChangeListener("Zoom",this);
    }
  }


  /**
   * Null or unknown maps are ignored; at zero the listener is removed but the record stays in
   * knownMaps for reuse.
   */
  private void deregisterWithMap(MapDisplay md)
  {
    int count;
    MapEventListener mel = knownMaps.get(md);

    if (mel != null)
    {
      count = mel.downCount();

      if (count == 0)
      {
        md.removePropertyChangeListener("Zoom",this);
      }
    }
  }


  /**
   * Holds only a map reference and a usage count; the handler itself receives the events.
   */
  protected class MapEventListener
  {
    private MapDisplay map;
    private int count;

    protected void finalize() throws Throwable {
      map = null;
      super.finalize();
    }

    public MapEventListener(MapDisplay map)
    {
      super();
      this.map = map;
    }
    /**
     * @return MapDisplay
     */
    public MapDisplay getMap()
    {
      return map;
    }

    /**
     * Sets the map.
     * @param map The map to set
     */
    public void setMap(MapDisplay map)
    {
      this.map = map;
    }

    /**
     * Returns the count.
     * @return int
     */
    public int getCount()
    {
      return count;
    }
    
    /**
     * The new count decides registration: 1 adds the listener.
     */
    public int upCount() {
      this.count++;
      return this.count;
    }
    
    /**
     * The new count decides deregistration: 0 removes the listener.
     */
    public int downCount() {
      this.count--;
      return this.count;
    }

    /**
     * Sets the count.
     * @param count The count to set
     */
    public void setCount(int count)
    {
      this.count = count;
    }
  }

}
