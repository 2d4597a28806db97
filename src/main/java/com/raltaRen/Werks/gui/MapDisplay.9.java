package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Mouse and key handling for the map view: brush, pointer, cone, measuring, banding, lasso,
 * polygon and drag or key scrolling. Event coordinates are in map space and are clamped to the
 * map's width and height before use.
 */
public class MapDisplay implements Externalizable {

  private IComponent icomp;
  protected MapBackground map;
  public JPopupMenu menu;
  public JPopupMenu bandingMenu;
  public boolean banding;
  public int mouseX = -1;
  public int mouseY = -1;
  int iconMouseX = -1;
  int iconMouseY = -1;
  Rectangle2D.Double brect;
  private final List<BaseIcon> targeters = Collections.synchronizedList(new ArrayList<BaseIcon>());
  public boolean settingLeader;
  Point bpoint;
  boolean done_deselecting;
  Point measurePoint2;
  private boolean scrolling;
  ArrayList<Point> measureList;
  Rectangle measureRect;
  long lastDrag = 0;
  GeneralPath selPath;
  GeneralPath polyPath;
  GeneralPath lastPolyPath;
  Point2D firstPolyPoint;
  public int scrollDirection = 0;
  private boolean doingFreehand;
  private boolean doingPolygon;
  private JScrollBar hsb;
  private JScrollBar vsb;
  private int scrollX;
  private int scrollY;
  public int tmX = -1;
  public int tmY = -1;
  private boolean centeringEffect;
  private boolean settingScale;
  private String scaleDistance;
  private boolean zoom_from_band;
  private boolean select_from_band;
  private Timer scrollTimer;
  private DragTimer dragTimer;
  private double settingScaleKeyPixels;

  /**
   * Repaints the union of the old and new 40x40 boxes around the cursor, plus every targeter's
   * bounds, so the previous crosshair is erased. The distance is measured once, and only when at
   * least one targeter exists.
   */
  private void paintTargetArea(MouseEvent e) {
    Rectangle r = new Rectangle(e.getX() - 20, e.getY() - 20, 40, 40);
    boolean first_one = true;
    if (tmX != -1)
      r = r.union(new Rectangle(tmX - 20, tmY - 20, 40, 40));
    tmX = e.getX();
    tmY = e.getY();
    synchronized (targeters) {
      for (BaseIcon bi : targeters) {
        if (first_one) {
          first_one = false;
          measureDistance(e.getPoint(), map.getScale());
        }
        r = r.union(bi.getBorderedImageBounds());
      }
    }
    map.repaint(r);
  }

  public void mouseDragged(MouseEvent e) {
    if (menu != null && menu.isVisible())
      return;
    if (map.drawnItemMouseDragged(e))
      return;
    // Grab scrolling keeps the anchor fixed in map space. With scrollX 100 and the event at 90, dx
    // is 10, the bar moves 10, and scrollX becomes 90 + 10 = 100 again.
    if (Mapper.getInstance().isScrolling()) {
      int dx = scrollX - e.getX();
      int dy = scrollY - e.getY();
      hsb.setValue(hsb.getValue() + dx);
      vsb.setValue(vsb.getValue() + dy);
      scrollX = e.getX() + dx;
      scrollY = e.getY() + dy;
      return;
    }
    setScrollDirection(e);
    if (scrollDirection != 0 && scrollTimer == null)
      scrollMap();
    if (Mapper.getInstance().measuring) {
      if (measureRect != null) {
        Point pp = measureList.get(measureList.size() - 1);
        Point tp = measurePoint2;
        // 6x6 boxes around the last fixed point and the old end point, so the previous segment end
        // is erased.
        Rectangle r1 = new Rectangle(pp.x - 2, pp.y - 2, 6, 6);
        Rectangle r2 = new Rectangle(tp.x - 2, tp.y - 2, 6, 6);
        int mpX = e.getX() < getMapWidth() ? e.getX() : getMapWidth();
        int mpY = e.getY() < getMapHeight() ? e.getY() : getMapHeight();
        // snap to the previous point's axis when close to it
        if (settingScale || e.isShiftDown()) {
          // Within 10 pixels of the previous point's x or y, the end point snaps onto that axis,
          // giving straight lines.
          if (Math.abs(pp.getX() - mpX) < 10)
            mpX = pp.x;
          if (Math.abs(pp.getY() - mpY) < 10)
            mpY = pp.y;
        }
        map.repaint(r1.union(r2));
        measureDistance(new Point(mpX, mpY), map.getScale());
        lastDrag = System.currentTimeMillis();
      }
      else {
        startMeasuring(e.getPoint());
      }
    }
    else if (isTargeting()) {
      paintTargetArea(e);
    }
    else if (!Mapper.gmPointer && !Mapper.clientPointer) {
      if ((Mapper.revealBrush && map.getObscurementOn() || Mapper.whiteboard) && SwingUtilities.isLeftMouseButton(e)) {
        // Bounds are taken before the mouse moves, so the repaint also covers where the brush was.
        Rectangle r1 = getRevealBrushBounds();
        mouseX = (e.getX() < getMapWidth()) ? e.getX() : getMapWidth();
        mouseY = (e.getY() < getMapHeight()) ? e.getY() : getMapHeight();
        if (Mapper.revealBrush) {
          map.revealArea(getRevealBrush(), Mapper.reveal, true);
        }
        else {
          map.draw(getRevealBrush(), Mapper.reveal, true);
        }
        updateFloatingLabelForSize();
        Rectangle r = r1.union(getRevealBrushBounds());
        map.repaint(r);
      }
      else if (Mapper.cone) {
        Rectangle r = map.getConeBounds();
        int cpX = (e.getX() < getMapWidth()) ? e.getX() : getMapWidth();
        int cpY = (e.getY() < getMapHeight()) ? e.getY() : getMapHeight();
        map.cp2 = new Point(cpX, cpY);
        r = r.union(map.getConeBounds());
        map.repaint(r);
        Point p = e.getPoint();
        mouseX = p.x;
        mouseY = p.y;
        measureDistance(p, map.getScale());
      }
      else if ((SwingUtilities.isLeftMouseButton(e) || Mapper.isMac && SwingUtilities.isRightMouseButton(e)) && selPath != null) {
        float ex = e.getX();
        float ey = e.getY();
        // Clamped to the range 0 through the map size, so the lasso never leaves the map.
        if (ex < 0)
          ex = 0;
        else if (ex > getMapWidth())
          ex = getMapWidth();
        if (ey < 0)
          ey = 0;
        else if (ey > getMapHeight())
          ey = getMapHeight();
        selPath.lineTo(ex, ey);
        Rectangle r = new Rectangle(selPath.getBounds());
        // Extra 2 pixels so the stroke on the right and bottom edges is repainted.
        r.width += 2;
        r.height += 2;
        map.repaint(r);
      }
      else if (banding && brect != null) {
        // Clears the selection only once per drag. Holding Shift keeps the existing selection.
        if (!done_deselecting && !e.isShiftDown()) {
          deselectAllBut(null);
          done_deselecting = true;
        }
        // The old rectangle, padded by 2 on each side, so its outline is erased.
        Rectangle2D r = new Rectangle2D.Double(brect.getX() - 2, brect.getY() - 2, brect.getWidth() + 4, brect.getHeight() + 4);
        int ex = (e.getX() < getMapWidth()) ? e.getX() : getMapWidth();
        int ey = (e.getY() < getMapHeight()) ? e.getY() : getMapHeight();
        brect.setFrameFromDiagonal(bpoint.getX(), bpoint.getY(), ex, ey);
        if (e.isShiftDown() && !select_from_band) {
          // Shift squares the band on its longer side, growing toward the drag. From (100,100) to
          // (40,130), m is 60, giving (40,100,60,60). No squaring while selecting from the band.
          double m = Math.max(brect.getWidth(), brect.getHeight());
          double x1 = (ex < bpoint.getX()) ? bpoint.getX() - m : bpoint.getX();
          double y1 = (ey < bpoint.getY()) ? bpoint.getY() - m : bpoint.getY();
          brect.setFrame(x1, y1, m, m);
        }
        if (!Mapper.isMac && e.isControlDown() || Mapper.isMac && e.isMetaDown())
          constrainToWholeUnits(brect);
        Rectangle2D r2 = new Rectangle2D.Double(brect.getX() - 2, brect.getY() - 2, brect.getWidth() + 4, brect.getHeight() + 4);
        r = r.createUnion(r2);
        if (select_from_band)
          selectBandedRealtime(e);
        map.repaint(r.getBounds());
        updateFloatingLabelForRect(e.getPoint());
      }
      else if (brect != null && scrollDirection == 0) {
        banding = true;
      }
    }
  }

  public void mouseMoved(MouseEvent e) {
    Rectangle r1 = getRevealBrushBounds();
    int last_mouseX = mouseX;
    int last_mouseY = mouseY;
    // Clamped like the drag position, and copied for icon use.
    iconMouseX = mouseX = (e.getX() < getMapWidth()) ? e.getX() : getMapWidth();
    iconMouseY = mouseY = (e.getY() < getMapHeight()) ? e.getY() : getMapHeight();
    setScrollDirection(e);

    if (isTargeting()) {
      paintTargetArea(e);
    }
    else {
      if (Mapper.revealBrush || Mapper.whiteboard) {
        Rectangle r = r1.union(getRevealBrushBounds());
        map.repaint(r);
        updateFloatingLabelForSize();
      }
      else if (Mapper.gmPointer || Mapper.clientPointer) {
        SendMsg.pointer(this);
        Rectangle r = new Rectangle(mouseX - 6, mouseY - 6, 12, 12);
        r = r.union(new Rectangle(last_mouseX - 6, last_mouseY - 6, 12, 12));
        map.repaint(r);
      }
      else if (polyPath != null && polyPath.getCurrentPoint() != null && bandingMenu == null) {
        // Works on a copy, so polyPath keeps only the committed points. closePath previews the
        // closing edge.
        GeneralPath gp = new GeneralPath(polyPath);
        Point2D lp = polyPath.getCurrentPoint();
        float mx = mouseX;
        float my = mouseY;
        // Snapping applies only when no modifier other than button 1 is held. The last point is
        // tried before the first point on each axis.
        if ((e.getModifiersEx() & ~InputEvent.BUTTON1_DOWN_MASK) == 0) {
          if (Math.abs(lp.getX() - mx) < 10)
            mx = (float) lp.getX();
          else if (Math.abs(firstPolyPoint.getX() - mx) < 10)
            mx = (float) firstPolyPoint.getX();
          if (Math.abs(lp.getY() - my) < 10)
            my = (float) lp.getY();
          else if (Math.abs(firstPolyPoint.getY() - my) < 10)
            my = (float) firstPolyPoint.getY();
        }
        gp.lineTo(mx, my);
        gp.closePath();
        Rectangle r = gp.getBounds();
        if (lastPolyPath != null)
          r = r.union(lastPolyPath.getBounds());
        lastPolyPath = gp;
        //grow the region by a margin so it gets good coverage
        int nx = Math.max(0, r.x - 10);
        int ny = Math.max(0, r.y - 10);
        r.width += (r.x - nx) * 2;
        r.height += (r.y - ny) * 2;
        r.x = nx;
        r.y = ny;
        map.repaint(r);
      }
    }
    // Moving with the scroll key held scrolls only when the configuration asks for key scrolling.
    // Otherwise scrolling happens on drag.
    if (Mapper.getInstance().isScrolling() && scrolling && Mapper.config.scrollWithKey()) {
      int dx = scrollX - e.getX();
      int dy = scrollY - e.getY();
      hsb.setValue(hsb.getValue() + dx);
      vsb.setValue(vsb.getValue() + dy);
      scrollX = e.getX() + dx;
      scrollY = e.getY() + dy;
    }
  }
  
  private void handleTargetingKey(boolean pressed, KeyEvent e) {
    if (e.isConsumed())
      return;
    if (pressed) {
      // Space does nothing in measuring, reveal brush or pointer modes, and is then left
      // unconsumed.
      if (!Mapper.getInstance().measuring && !Mapper.revealBrush && !Mapper.gmPointer && !Mapper.clientPointer) {
        if (!isTargeting() && iconsSelectedForTargeting()) {
          settingLeader = e.isShiftDown();
          startTargeting(null);
          // Events from other components get the cursor set on their own source.
          if (!(e.getSource() == icomp))
            ((Component)e.getSource()).setCursor(getCursor());
        }
        else if (!isTargeting() && isMaster() && e.getSource() == icomp) {
          if (!e.isShiftDown())
            startRevealPath();
          else
            startRevealPolygon();
        }
        e.consume();
      }
    }
    else if (isMaster()) {
      if (isTargeting()) {
        settingLeader = false;
        abortTargeting();
        if (!(e.getSource() == icomp))
          ((Component)e.getSource()).setCursor(getCursor());
      }
      else if (selPath != null && !doingFreehand || polyPath != null && !doingPolygon) {
        cleanupAfterBanding();
      }
      e.consume();
    }
    else {
      if (isTargeting()) {
        settingLeader = false;
        abortTargeting();
        if (!(e.getSource() == icomp))
          ((Component)e.getSource()).setCursor(getCursor());
      }
    }
  }
  
  private void handleScrollKey(boolean pressed, KeyEvent e) {
    if (pressed) {
      if (!Mapper.getInstance().measuring) {
        if (!Mapper.getInstance().isScrolling()) {
          Mapper.getInstance().setScrolling(true);
          scrolling = true;
          if (Mapper.config.scrollWithKey()) {
            setCursor(Mapper.getInstance().cursor_grab);
            // The current mouse position becomes the grab anchor for mouseMoved.
            scrollX = mouseX;
            scrollY = mouseY;
          }
          else {
            setCursor(Mapper.getInstance().cursor_open_hand);
          }
        }
        e.consume();
      }
    }
    else {
      // Only the display that started scrolling ends it, restoring the crosshair while targeting.
      if (scrolling) {
        if (isTargeting())
          setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        else
          setCursor(Cursor.getDefaultCursor());
        Mapper.getInstance().setScrolling(false);
        scrolling = false;
        e.consume();
        map.repaint();
      }
    }
  }
  
  public void keyPressed(KeyEvent e) {
    
    if (e.isConsumed())
      return;
    
    int key = e.getKeyCode();

    switch (key) {
      case KeyEvent.VK_TAB:
        // The flag stops auto-repeat from redoing this while it stays set. A single selected icon
        // wins over the round panel's current icon.
        if (!Mapper.mapTabPressed) {
          Mapper.mapTabPressed = true;
          ArrayList<BaseIcon> selIcons = getSelectedIconArray();
          if (selIcons.size() == 1)
            Mapper.dimNotTarget = selIcons.get(0);
          else if (Mapper.roundPanel != null)
            Mapper.dimNotTarget = Mapper.roundPanel.getCurrentIcon();
          if (Mapper.dimNotTarget != null)
            map.repaint(Mapper.getViewRect());
        }
        break;
      case KeyEvent.VK_SPACE:
        // Ignored while targeting or while a band rectangle exists.
        if (!isTargeting() && brect == null)
          handleTargetingKey(true, e);
        break;
      case KeyEvent.VK_SHIFT:
        if (isTargeting() && !settingLeader) {
          settingLeader = true;
          repaintTargetArea();
        }
        break;
      case KeyEvent.VK_ALT:
        if (!e.isMetaDown() && !e.isShiftDown() && !Mapper.getInstance().isScrolling() && brect == null)
          handleScrollKey(true, e);
        break;
      case KeyEvent.VK_ESCAPE:
        // Escape cancels one thing in priority order: targeting, a circular effect, a cone, then
        // master-only modes. The key is always consumed.
        if (isTargeting())
          abortTargeting();
        else if (centeringEffect())
          abortCircularEffect();
        else if (Mapper.cone)
          abortCone();
        else if (isMaster()) {
          if (Mapper.getInstance().measuring) {
            TopLevel.getInstance().toggleMeasurement();      
            if (measureRect != null) {
              Rectangle mr = new Rectangle(measureRect);
              mr.x -= 2;
              mr.y -= 2;
              mr.width += 4;
              mr.height += 4;
              repaint(mr);
            }
            settingScale = false;
            scaleDistance = null;
            finishMeasuring();
            removeFloatingLabel();
            if (dragTimer != null) {
              dragTimer.stop();
              dragTimer = null;
            }
          }
          else if (isSettingOrder())
            stopSettingOrder();
          else if (selPath != null || polyPath != null)
            cleanupAfterBanding();
          else if (Mapper.getCurrentDiceDialogIcon() != null)
            Mapper.getCurrentDiceDialogIcon().showQDD(false);
        }
        else {
          if (Mapper.getCurrentDiceDialogIcon() != null)
            Mapper.getCurrentDiceDialogIcon().showQDD(false);        
        }
        e.consume();
        break;
      case KeyEvent.VK_UP:
        // Consumed only when Control is held while setting the scale on a grid. Any other up-arrow
        // is left unconsumed.
        if (e.isControlDown() && settingScale) {
          if (map.getGridOn()) {
            e.consume();
          }
        }
        break;
      case KeyEvent.VK_Z:
      case 59: // ;
        // Only with no modifiers. The flag holds until cleared, so repeats are ignored.
        if (!zoom_from_band && e.getModifiers() == 0) {
          zoom_from_band = true;
          e.consume();
        }
        break;
      case KeyEvent.VK_S:
      case KeyEvent.VK_L:
        if (!select_from_band && (e.getModifiers() == 0 || e.isShiftDown())) {
          select_from_band = true;
          e.consume();
        }
        break;
      default:
        // Any other key goes to the map background.
        if (map != null) {
          map.keyPressed(e);
        }
        break;
    }
  }

  private void adjustScaleByKey(boolean bigger) {
    // Map distance covered by one grid cell at the current scale. adj is one screen unit expressed
    // per map unit.
    double num_feet = map.getGridSize()/Mapper.dpi*map.getMapUnits();
    double su = map.getScreenUnits();
    double adj = su/map.getMapUnits();
    // The first key press starts from the current grid size in pixels.
    if (settingScaleKeyPixels == 0)
      settingScaleKeyPixels = map.getGridSize();
    if (bigger)
      settingScaleKeyPixels += adj;
    else
      settingScaleKeyPixels -= adj;
    double oldMU = map.getMapUnits();
    // Old screen and map units are pushed before any change, so undo can restore them.
    Mapper.undo.push(37, new Object[]{this, new Double(map.getScreenUnits()),
      new Double(map.getMapUnits())});
    // Example with gridSize 50, both dpi values 50, map units 5 and su 1: num_feet is 5, the
    // pixels become 50.2, newMU is about 4.98, and the new grid size is about 50.2. The grid
    // follows settingScaleKeyPixels.
    double newMU = (num_feet/settingScaleKeyPixels)*(su*getDPI());
    double oldGridSize = map.getGridSize()/Mapper.dpi*oldMU;
    double newGridSize = (oldGridSize/newMU)*Mapper.dpi;
    map.setGridSize(newGridSize);
    map.setMapUnits(su, newMU);
    map.BuildHexMap(true);
    map.rebuildDisplay();
    repaint(Mapper.getViewRect());
    Mapper.getInstance().firePropertyChange("PropChanged");
  }

  private void adjustKeyGridOffsetX(boolean left) {
    double x = map.getGridOffsetX();
    // Steps are a quarter unit. The rebuilt grid is then sent to other clients.
    if (left)
      x -= .25;
    else
      x += .25;
    map.setGridOffsetX(x);
    map.BuildHexMap(true);
    map.rebuildDisplay();
    repaint(Mapper.getViewRect());
    SendMsg.gridType(this);
    Mapper.getInstance().firePropertyChange("PropChanged");
  }
  

  private void adjustKeyGridOffsetY(boolean up) {
    double y = map.getGridOffsetY();
    if (up)
      y -= .25;
    else
      y += .25;
    map.setGridOffsetY(y);
    map.BuildHexMap(true);
    map.rebuildDisplay();
    repaint(Mapper.getViewRect());
    SendMsg.gridType(this);
    Mapper.getInstance().firePropertyChange("PropChanged");
  }

  public void keyTyped(KeyEvent e) {
  }

}
