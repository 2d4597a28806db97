package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.text.NumberFormat;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class MapDisplay
    implements Externalizable
{
/////////////////////////////////////////////////////////////////////////////
   public void finishMeasuring()
   {
      // Nothing is done until both ends of a measurement exist.
      if(measurePoint1 == null || measurePoint2 == null)
         return;

      if(isPlayer())
         ClientTop.getInstance().measureAction();
      else 
         TopLevel.getInstance().measureAction();

      // Listeners hear of the end of the measurement before any scale dialog opens.
      Mapper.getInstance().firePropertyChange("EndMeasure", null, this);

      // If we were setting a new scale, get the number and adjust the map
      if(settingScale)
      {
         settingScale = false;
         // An empty distance is shown to the user as zero in the current unit system.
         if(scaleDistance == null || scaleDistance.length() == 0)
         {
            if(Mapper.config.siUnits())
               scaleDistance = "0m";
            else
               scaleDistance = "0'0\"";
         }
         String units;
         if(!Mapper.csp.useSquares())
            units = Mapper.config.siUnits() ? "meters" : "feet";
         else
            units = "squares";
         String result = (String)JOptionPane.showInputDialog
            (Mapper.getFrame(),
             "<html>The distance measured was:<p>" +
             scaleDistance + "<p>" +
             "Enter the distance (in whole " + units + ") that this measurement should represent:</html>",
             "Set Scale", JOptionPane.PLAIN_MESSAGE, null, null, null);
         if(result != null)
         {
            double su = map.getScreenUnits();
            double r;
            try
            {
               r = Double.parseDouble(result);
            }
            catch(NumberFormatException nfe)
            {
               JOptionPane.showMessageDialog(Mapper.getFrame(),
                                             "Invalid number!  Scale unchanged.");
               scaleDistance = null;
               return;
            }
            // A count of squares is turned into a distance by multiplying by the scaled grid size.
            if(Mapper.csp.useSquares())
               r *= map.getScaledGridSize();

            // l is the measured diagonal in unzoomed pixels. The zoom is divided out only when the
            // scale is not 100.
            double l;
            if(map.getScale() != 100)
               l = Math.sqrt(Math.pow(measureRect.height, 2.0) +
                             Math.pow(measureRect.width, 2.0)) / map.getRawScale();
            else
               l = Math.sqrt(Math.pow(measureRect.height, 2.0) +
                             Math.pow(measureRect.width, 2.0));
            double oldMU = map.getMapUnits();
            // The old screen and map units are stored for undo before they are overwritten.
            Mapper.undo.push(37,
                             new Object[] { this, new Double(map.getScreenUnits()), new Double(map.getMapUnits()) } );
            // Example: entering 30 over a 300-pixel line with su 1 and DPI 100 gives (30 / 300) *
            // (1 * 100) = 10.
            double newMU = (r / l) * (su * getDPI());
            // The grid size is turned into map units under the old scale, then back into pixels
            // under the new one. Example: a grid of 100 at dpi 100 with oldMU 5 is 5 units, and
            // with newMU 10 it becomes 50 pixels.
            double oldGridSize = (((double)map.getGridSize()) / (double)Mapper.dpi) * oldMU;
            double newGridSize = (oldGridSize / newMU) * (double)Mapper.dpi;
            map.setGridSize(newGridSize);
            map.setMapUnits(su, newMU);
            map.BuildHexMap(true);
            // Icons need the old and new units to keep their places on the rescaled map.
            resetIconLocations(oldMU, newMU);
            SendMsg.gridType(this);
         }
         scaleDistance = null;
      }

      measurePoint1 = measurePoint2 = null;
      measureRect = null;
      measureList = null;
   }

/////////////////////////////////////////////////////////////////////////////
   public String measureSize(double w, double h)
   {
      String s;
      // The master adopts a changed screen resolution and broadcasts it, so every view measures
      // with the same dpi.
      if(isMaster())
         if(Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
         {
            Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
            SendMsg.dpi();
         }
      int mi1 = 0, mi2 = 0, ft1 = 0, ft2 = 0, in1 = 0, in2 = 0;
      double d_in1, d_in2;
      double km1 = 0.0, m1 = 0.0, km2 = 0.0, m2 = 0.0;
      double l1, l2;

      // Adjust for scale.
      if(map.getScale() != 100)
      {
         l1 = w / map.getRawScale();
         l2 = h / map.getRawScale();
      }
      else
      {
         l1 = w;
         l2 = h;
      }

      // Scale to map units.
      double r1 = (l1 / (map.getScreenUnits() * getDPI())) * map.getMapUnits();
      if(Mapper.config.siUnits())
      {
         if(r1 > 1000.0)
            km1 = r1/1000.0;
         else
            km1 = 0.0;
         m1 = r1 - (km1 * 1000.0);
      }
      else
      {
         // The limit is strict, so exactly 5280 feet is shown as feet, not as 1 mile.
         if(r1 > 5280.0)
            mi1 = (int)Math.floor(r1 / 5280.0);
         else
            mi1 = 0;
         // Feet are floored and the remainder is rounded to inches.
         ft1 = (int)Math.floor(r1 - (mi1 * 5280));
         d_in1 = r1 - (mi1 * 5280) - ft1;
         in1 = (int)Math.round(d_in1 * 12.0);
         // Rounding can reach 12 inches, which is carried into the feet. Example: 5.99 ft gives 5
         // ft and round(11.88) = 12 in, shown as 6'0".
         if(in1 == 12)
         {
            in1 = 0;
            ft1++;
         }
      }

      double r2 = (l2 / (map.getScreenUnits() * getDPI())) * map.getMapUnits();
      if(Mapper.config.siUnits())
      {
         if(r2 > 1000.0)
            km2 = r2/1000.0;
         else
            km2 = 0.0;
         m2 = r2 - (km2 * 1000.0);
      }
      else
      {
         if(r2 > 5280.0)
            mi2 = (int)Math.floor(r2 / 5280.0);
         else
            mi2 = 0;
         ft2 = (int)Math.floor(r2 - (mi2 * 5280));
         d_in2 = r2 - (mi2 * 5280) - ft2;
         in2 = (int)Math.round(d_in2 * 12.0);
         if(in2 == 12)
         {
            in2 = 0;
            ft2++;
         }
      }

      if(Mapper.config.siUnits())
      {
         NumberFormat nf = NumberFormat.getInstance();
         nf.setMaximumFractionDigits(2);
         // The width alone picks the format, so the height uses that format too.
         if(km1 > 0.0)
            s = new String("W: " + nf.format(km1) + " km, " + nf.format(m1) + " m  H: " +
                           nf.format(km2) + " km, " + nf.format(m2) + " m");
         else
            s = new String("W: " + nf.format(m1) + " m  H: " + nf.format(m2) + " m");
      }
      else
      {
         if(mi1 > 0)
            s = new String("W: " + mi1 + " mi., " + ft1 + "'  " +
                           "H: " + mi2 + " mi., " + ft2 + "'");
         else
            s = new String("W: " + ft1 + "'" + in1 + "\"  " + "H: " + ft2 + "'" + in2 + "\"");
      }
      return(s);
   }

/////////////////////////////////////////////////////////////////////////////
   public void setPotentialTarget(BaseIcon bi)
   {
      potentialTarget = bi;
      // Setting a target also records that the pointer is over an icon, which the deferred exit
      // handler checks.
      enteredIcon = (bi != null);
   }

/////////////////////////////////////////////////////////////////////////////
   public BaseIcon getPotentialTarget()
   {
      return(potentialTarget);
   }

/////////////////////////////////////////////////////////////////////////////
   public void setEnteredIcon(boolean b)
   {
      enteredIcon = b;
   }

/////////////////////////////////////////////////////////////////////////////
   public void resetIconLocations(double oldMU, double newMU)
   {
      // Each position is multiplied by the ratio of new to old map units.
      double factor = newMU / oldMU;
      for(BaseIcon bi : getIcons())
      {
         Point2D pp = bi.getMapLocation();
         double size = bi.getIconSize() / 2.0;
         // The shift to the icon's center and back makes the center scale, not the corner.
         // Example: size 20 at (90,90) with factor 2 gives center (100,100), then (200,200), then
         // (190,190).
         pp.setLocation(pp.getX() + size, pp.getY() + size);
         pp.setLocation(pp.getX() * factor, pp.getY() * factor);
         pp.setLocation(pp.getX() - size, pp.getY() - size);
         // Size, screen location, bounds and cache are refreshed in this order after the map
         // location changes.
         bi.computeScaledSize();
         bi.setLocation(bi.getScreenLocation());
         bi.setBounds();
         bi.invalidateTScache();
      }
   }

/////////////////////////////////////////////////////////////////////////////
   public void invalidateIconCaches()
   {
      for(BaseIcon bi : getIcons())
         bi.invalidateTScache();
   }

/////////////////////////////////////////////////////////////////////////////
   public boolean mouseInUse()
   {
      // True while any mode owns the mouse, so ordinary clicks should not act.
      return(isTargeting() ||
             banding || polyPath != null ||
             isPickup() || Mapper.getInstance().measuring ||
             Mapper.getInstance().isScrolling() || Mapper.revealBrush ||
             Mapper.gmPointer || Mapper.clientPointer || Mapper.whiteboard ||
             Mapper.cone);
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseEntered(MouseEvent e)
   {
      if(Mapper.chatPanel.isVisible())
         return;

      if(Mapper.getInstance().isScrolling() && scrolling)
         setCursor(Mapper.getInstance().cursor_grab);
      else
      {
         if(e.getModifiersEx() == 0)
            setScrollDirection(e);
      }

      revealSuspended = false;

      if(Mapper.revealBrush || Mapper.whiteboard)
      {
         map.repaint(getRevealBrushBounds());
         updateFloatingLabelForSize();
      }
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseExited(MouseEvent e)
   {
      // Deferred so that enteredIcon reflects an icon entered meanwhile
      Runnable r = new Runnable()
         {
            public void run()
            {
               if(enteredIcon)
                  return;

               // -1 in mouseX and mouseY below marks the pointer as outside the map.
               setScrollDirection(null);

               revealSuspended = true;

               if(Mapper.revealBrush || Mapper.whiteboard)
               {
                  map.repaint(getRevealBrushBounds());
                  removeFloatingLabel();
               }

               mouseX = -1;
               mouseY = -1;
            }
         };
      SwingUtilities.invokeLater(r);
   }

/////////////////////////////////////////////////////////////////////////////
   public void mousePressed(MouseEvent e)
   {
      Mapper.setCurrentMap(this);

      // While the mouse is acquired, presses do nothing here. mouseClicked reports the map
      // location instead.
      if(Mapper.mouseAcquired)
         return;

      iconMouseX = mouseX = e.getX();
      iconMouseY = mouseY = e.getY();

      // Drawn items get the press first and can consume it.
      if(map.drawnItemMousePressed(e))
         return;

      if(isTargeting())
      {
         if(potentialTarget != null)
         {
            // Only the master, or a run with the raltaRen.masterMode property, can target icons that
            // are not visible.
            if(isMaster() || Boolean.getBoolean("raltaRen.masterMode") || potentialTarget.isVisible())
               addTarget(potentialTarget);
         }
         else
         {
            // In targeting mode a press on empty map with the popup trigger cancels targeting.
            requestFocus();
            if(e.isPopupTrigger())
               abortTargeting();
         }
         return;
      }

      requestFocus();

      if(e.isPopupTrigger())
      {
         if(Mapper.whiteboard || Mapper.revealBrush || doingPolygon)
            return;

         deselectAllBut(null);
         if(isMaster())
            TopLevel.getInstance().enableEditMenuItems();
         BaseIcon val = null;
         Util.showMenu(e, createPopupMenu(val, null));
         return;
      }

      if(Mapper.getInstance().isScrolling())
      {
         scrollX = mouseX;
         scrollY = mouseY;
         return;
      }

      if(Mapper.getInstance().measuring)  // Check for measuring now
      {
         startMeasuring(e.getPoint());
         return;
      }

      setScrollDirection(e);

      if(scrollDirection != 0)
      {
         // This ticks every 100 ms and keeps scrolling while the button is held. It clears itself
         // once stopped, and mouseReleased stops it.
         scrollTimer = new Timer(100, new ActionListener()
            {
               public void actionPerformed(ActionEvent evt)
               {
                  if(scrollTimer == null)
                     return;
                  if(scrollDirection != 0 && scrollTimer.isRunning())
                     scrollMap();
                  else if(!scrollTimer.isRunning())
                     scrollTimer = null;
               }
            });
         scrollTimer.start();
      }

      if(Mapper.gmPointer || Mapper.clientPointer)
      {
         return;
      }

      else if(SwingUtilities.isMiddleMouseButton(e))
      {
         if(!Mapper.getInstance().isScrolling())
         {
            scrollX = mouseX;
            scrollY = mouseY;
            setCursor(Mapper.getInstance().cursor_grab);
            Mapper.getInstance().setScrolling(true);
            scrolling = true;
         }
         return;
      }

      else if((Mapper.revealBrush || Mapper.whiteboard) && SwingUtilities.isLeftMouseButton(e))
      {
         // The whiteboard draws on press. The reveal brush only goes on when it is centering an
         // effect or obscurement is on.
         if(Mapper.whiteboard)
            map.draw(getRevealBrush(), Mapper.reveal, false);
         // Mapper.revealBrush
         else if(centeringEffect() || !map.getObscurementOn())
         {
            if(centeringEffect())
            {
               return;
            }
         }
         else
            return;
      }

      if(Mapper.cone)
      {
         startCone();
         return;
      }

      if(selPath != null)  // If a selection path's in progress...
      {
         if(SwingUtilities.isLeftMouseButton(e))
         {
            selPath.moveTo(mouseX, mouseY);
            // Freehand selection is a form of banding, so release handling treats it the same way.
            doingFreehand = true;
            banding = true;
            return;
         }
         else
         {
            cleanupAfterBanding();
            return;
         }
      }

      if(polyPath != null)  // If a polygon is in progress...
      {
         if(SwingUtilities.isLeftMouseButton(e))
         {
            if(!doingPolygon)
            {
               // The first point is kept so later points can snap to its axes as well.
               firstPolyPoint = new Point2D.Float(mouseX, mouseY);
               polyPath.moveTo(mouseX, mouseY);
               doingPolygon = true;
               banding = true;
            }
            else  // doingPolygon already
            {
               float mx;
               float my;

               // snap to horizontal or vertical unless a modifier key is down
               Point2D lp = polyPath.getCurrentPoint();
               mx = mouseX;
               my = mouseY;
               // Snapping applies only when no modifier other than the left button is held. A
               // coordinate within 10 pixels of the last point, or failing that the first point,
               // is aligned to it.
               if((e.getModifiersEx() & ~MouseEvent.BUTTON1_DOWN_MASK) == 0)
               {
                  if(Math.abs(lp.getX() - mx) < 10)
                     mx = (float)lp.getX();
                  else if(Math.abs(firstPolyPoint.getX() - mx) < 10)
                     mx = (float)firstPolyPoint.getX();
                  if(Math.abs(lp.getY() - my) < 10)
                     my = (float)lp.getY();
                  else if(Math.abs(firstPolyPoint.getY() - my) < 10)
                     my = (float)firstPolyPoint.getY();
               }

               polyPath.lineTo(mx, my);

               // A double-click ends the polygon and offers the banding menu.
               if(e.getClickCount() > 1)  // Done!
               {
                  Util.showMenu(e, createBandingMenu());
               }
            }
            return;
         }
         else  // not SwingUtilities.isLeftMouseButton(e)
         {
            cleanupAfterBanding();
            return;
         }
      }

      // If user has double-clicked on the map.
      if(e.getClickCount() > 1 && map.getObscurementOn())
      {
         cleanupAfterBanding();
         setCursor(Cursor.getDefaultCursor());
      }
      else
      {
         // The shift state is handed to the map for this gesture.
         if((e.getModifiers() & MouseEvent.SHIFT_MASK) != 0)
            map.bshift = true;
         else
            map.bshift = false;

         if(scrollDirection == 0)
         {
            // A new band starts only if none is in progress and the press is inside the map area.
            if(brect == null && (mouseX < getMapWidth()) && (mouseY < getMapHeight()))  // start banding
            {
               brect = new Rectangle2D.Double(mouseX, mouseY, 1, 1);
               bpoint = new Point(mouseX, mouseY);
            }
         }
         else
            cleanupAfterBanding();
      }
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseReleased(MouseEvent e)
   {
      if(Mapper.mouseAcquired)
         return;

      if(map.drawnItemMouseReleased(e))
         return;

      if(Mapper.getInstance().measuring)
      {
         if(isPlayer())
            ClientTop.getInstance().toggleMeasurement();
         else 
            TopLevel.getInstance().toggleMeasurement();
         // The repaint grows by 2 pixels on each side so the edges of the measurement outline are
         // cleared. Example: 10x10 at (5,5) becomes 14x14 at (3,3).
         if(measureRect != null)
         {
            Rectangle mr = new Rectangle(measureRect);
            mr.x -= 2;
            mr.y -= 2;
            mr.width += 4;
            mr.height += 4;
            repaint(mr);
         }
         // finishMeasuring clears the measure points and may open the scale dialog.
         finishMeasuring();
         if (dragTimer != null) {
            dragTimer.stop();
            dragTimer = null;
         }
         return;
      }

      if(scrollTimer != null)
      {
         scrollTimer.stop();
         scrollTimer = null;
      }

      if(Mapper.gmPointer || Mapper.clientPointer)
      {
         return;
      }

      else if(SwingUtilities.isMiddleMouseButton(e))
      {
         setCursor(Cursor.getDefaultCursor());
         Mapper.getInstance().setScrolling(false);
         scrolling = false;
         map.repaint();
         if(e.getClickCount() == 2)
            Mapper.getInstance().createFloatingToolbar("icon");
         return;
      }
      else if((Mapper.revealBrush || Mapper.whiteboard) && SwingUtilities.isLeftMouseButton(e))
      {
         // The reveal brush reveals on release. The whiteboard draws. A centered effect is
         // finished unless the view is re-centering.
         if(!centeringEffect() && Mapper.revealBrush && map.getObscurementOn())
         {
            map.revealArea(getRevealBrush(), Mapper.reveal, false);
            return;
         }
         else if(Mapper.whiteboard && !centeringEffect())
         {
            map.draw(getRevealBrush(), Mapper.reveal, false);
            return;
         }
         else if(centeringEffect())
         {
            if(scrollDirection == 0)  // don't finish circular effect if re-centering
               finishCircularEffect();

            return;
         }
      }
      if(enIcon != null && SwingUtilities.isLeftMouseButton(e))
      { // start encounter
         // The encounter uses the area of the banded rectangle.
         enIcon.launchEncounter(brect.getBounds());
         cleanupAfterBanding();
         enIcon = null;
         TopLevel.getInstance().enableEditMenuItems();
         return;
      }

      if(Mapper.cone)
      {
         DrawnItem di = new DrawnItem(map, map.buildCone());
         SendMsg.drawnItem(this, null, di);
         // Every client sends the cone. Only the master records undo and adds it to its own map.
         if(isMaster())
         {
            Mapper.undo.push(28, new Object[] { this, di });
            map.addDrawnItem(di);
            sendToBack(di.getComp());
         }
         abortCone();
         return;
      }
      if(isTargeting() && e.isPopupTrigger())
      {
         abortTargeting();
         return;
      }

      if(e.isPopupTrigger() && !banding)
      {
         if(Mapper.whiteboard || Mapper.revealBrush)  // paint/unpaint
            return;

         deselectAllBut(null);

         BaseIcon val = null;
         cleanupAfterBanding();
         Util.showMenu(e, createPopupMenu(val, null));
         return;
      }

      if(isTargeting())  // Shouldn't really get here since we should trap MousePressed
         return;

      if(banding)  // If we were banding...
      {
         // On anything but a left release, a non-player selects the icons inside the band.
         if(!SwingUtilities.isLeftMouseButton(e) && !isPlayer())
         { // right-mouse-up, finish dragging-box and select the icons
            selectBanded(true, 0);
            if(isMaster())
               TopLevel.getInstance().enableEditMenuItems();
         }
         else if(zoom_from_band)
         {
            zoom_from_band = false;
            select_from_band = false;
            menu_selPath = selPath;
            menu_polyPath = polyPath;
            menu_brect = brect;
            zoomTo();
         }
         else if(select_from_band)
         {
            zoom_from_band = false;
            select_from_band = false;
            selectBanded(true, 0);
            if(isMaster())
               TopLevel.getInstance().enableEditMenuItems();
         }
         else if((brect != null && (brect.getWidth() > 3 || brect.getHeight() > 3)) ||
                 (selPath != null && (selPath.getBounds().width > 3 || selPath.getBounds().height > 3)))
         {
            Util.showMenu(e, createBandingMenu());
         }
         else
         {
            if(polyPath == null)
               cleanupAfterBanding();  // ...and we only banded a little bit...don't pop a menu.
         }
         // The next band starts again with deselection pending.
         done_deselecting = false;
      }
      else
         cleanupAfterBanding();
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseClicked(MouseEvent e)
   {
      // In acquired mode a click reports its position in map coordinates to listeners.
      if(Mapper.mouseAcquired)
      {
	 Point p = e.getPoint();
	 Mapper.getInstance().firePropertyChange("MapClickUpdate", null,
						 computeMapLocation(new Point2D.Double(p.getX(), p.getY())));
         return;
      }

      // A click inside a scroll zone scrolls one step and does nothing else.
      if(scrollDirection != 0)
      {
         scrollMap();
         return;
      }

      if(isTargeting())
         return;

      // An open polygon survives the click so that more points can be added.
      if(polyPath == null)
         cleanupAfterBanding();

      if(!SwingUtilities.isLeftMouseButton(e))
         return;

      if(polyPath != null && bandingMenu == null)
      {
         if(e.getClickCount() > 1)
         {
            Util.showMenu(e, createBandingMenu());
         }
         return;
      }

      // A click without shift clears the selection. On the master it also clears other selections
      // and updates the edit menu.
      if((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0)
      {
         deselectAllBut(null);
         if(isMaster())
         {
            TopLevel.getInstance().clearOtherSelections(null, false, false);
            TopLevel.getInstance().enableEditMenuItems();
         }
      }
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseWheelMoved(MouseWheelEvent e)
   {
      // Each wheel notch changes zoom by 10. The default sign makes rotation away from the user
      // zoom in, for example rotation -1 gives +10, and the config can invert it.
      int r = e.getWheelRotation();
      int amt;
      if(Mapper.config.invertMouseWheel())
         amt = r * 10;
      else
         amt = -r * 10;

      Mapper.getInstance().zoom(amt, e.isShiftDown());
   }

/////////////////////////////////////////////////////////////////////////////
   ArrayList<Point> measureList;
   Rectangle measureRect;
   GeneralPath selPath;
   GeneralPath polyPath;
   Point2D firstPolyPoint;
   GeneralPath menu_selPath;
   GeneralPath menu_polyPath;
   Rectangle2D.Double brect;
   Rectangle2D.Double menu_brect;
   Point bpoint;
   boolean done_deselecting;
   public boolean banding;
   public JPopupMenu bandingMenu;
   Point measurePoint1;  // measuring beginning point
   Point measurePoint2;  // measuring end point
   private boolean scrolling;
   public int mouseX = -1, mouseY = -1;
   int iconMouseX = -1, iconMouseY = -1;
   public int scrollDirection = 0;
   private boolean doingFreehand;
   private boolean doingPolygon;
   private int scrollX;
   private int scrollY;
   private boolean centeringEffect;
   private boolean settingScale;
   private String scaleDistance;
   private EncounterIcon enIcon;
   private boolean zoom_from_band;
   private boolean select_from_band;
   private BaseIcon potentialTarget;
   private Timer scrollTimer;
   public boolean revealSuspended;
   private boolean enteredIcon;
   private DragTimer dragTimer;
   protected MapBackground map;

}
