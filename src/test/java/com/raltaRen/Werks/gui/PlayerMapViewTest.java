package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.item;
import static com.raltaRen.Werks.ProgramRun.tooltip;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.gui.dialogs.PlayerMapDialog;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tests run in name order: the last one unloads the map.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerMapViewTest {

  private static MapDisplay md;
  private static JComponent view;

  // File > Open Demo Campaign..., map menu Options > Reveal All (GM), View > Player Map View...
  // (opened at the screen's corner, 1000 x 780; the map with its border is 1100 x 825).
  @BeforeClass
  public static void openDemoAndPlayerMapView() throws Exception {
    TopLevel top = ProgramRun.master();
    md = DemoCampaignTest.openDemo(top);
    MyDialog.putPrivateClientProperty("PMDbounds", new Rectangle(0, 0, 1000, 780));
    ProgramRun.onEdt(() -> {
      mapMenu("Options", "Reveal All (GM)").doClick(0);
      ProgramRun.menuItem(top.getJMenuBar(), Mapper.res.getString("opmvMenu")).doClick(0);
      return null;
    });
    view = ProgramRun.waitFor("the Player Map View", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof PlayerMapDialog && w.isShowing()) return (JComponent) ((JFrame) w).getContentPane().getComponent(0);
      return null;
    });
  }

  private static JMenuItem mapMenu(String... path) {
    return item(md.createPopupMenu(null, null).getComponents(), path);
  }

  /** Waits until the Player Map View shows colour c at its point (x, y) on the screen. */
  private static void seen(int x, int y, Color c) throws Exception {
    Robot robot = new Robot();
    Point p = ProgramRun.onEdt(() -> view.getLocationOnScreen());
    ProgramRun.waitFor("the view shows " + c + " at " + x + "," + y, () -> c.equals(robot.getPixelColor(p.x + x, p.y + y)) ? c : null);
  }

  // The Master scrolls the map to its right and bottom edges and paints a stroke there (Options >
  // Paint Tools, enable, brush, press): the Player Map View shows it at the same map spot, also
  // once the Master scrolls back up and the spot lies below the Master's view but in the player's.
  @Test
  public void aStrokePaintedAfterScrollingRightShows() throws Exception {
    Point p = ProgramRun.onEdt(() -> {
      md.setViewPosition(new Point(md.getMap().getMapWidth(), md.getMap().getMapHeight()));
      mapMenu("Options", "Paint Tools").doClick(0);
      return md.getViewPosition();
    });
    MapDisplayTest.waitFor(() -> Mapper.paintDialog != null && Mapper.paintDialog.isShowing());
    int x = p.x + 800, y = p.y + 450;
    ProgramRun.onEdt(() -> {
      tooltip(Mapper.paintDialog, "Click to enable paint layer").doClick(0);
      tooltip(Mapper.paintDialog, "Paint mode (B)").doClick(0);
      Component c = md.getComp();
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
      return null;
    });
    seen(x - p.x, y - p.y, Color.black);
    ProgramRun.onEdt(() -> { md.setViewPosition(new Point(p.x, 0)); return null; });
    seen(x - p.x, y, Color.black);
  }

  // Map menu Options > Unload map: the Player Map View shows no map, only its own background.
  @Test
  public void unloadMapEmptiesTheView() throws Exception {
    ProgramRun.onEdt(() -> { mapMenu("Options", "Unload map").doClick(0); return null; });
    seen(view.getWidth() / 2, view.getHeight() / 2, view.getBackground());
  }
}
