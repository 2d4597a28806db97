package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.item;
import static com.raltaRen.Werks.ProgramRun.tooltip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.dialogs.DrawnItemDialog;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

public class PaintTest {

  private static TopLevel top;
  private static MapDisplay md;

  // The map is 800 x 600 pixels, 20 pixels to a foot at 100%.
  @BeforeClass
  public static void startMasterWithMap() throws Exception {
    top = ProgramRun.master();
    md = MapDisplayTest.openMap("Court", 800, 600);
  }

  /** The map's own menu item at the path (a popup on empty map space). */
  private static JMenuItem mapMenu(String... path) {
    Component[] items = md.createPopupMenu(null, null).getComponents();
    return item(items, path);
  }

  private static void mouse(int id, int x, int y, int mods) throws Exception {
    Component c = md.getComp();
    ProgramRun.onEdt(() -> {
      c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
      return null;
    });
  }

  private static void press(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
    mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1_DOWN_MASK);
  }

  /** A key let go over the map (the map acts on some keys as they are released). */
  private static void keyReleased(int code) throws Exception {
    Component c = md.getComp();
    ProgramRun.onEdt(() -> {
      c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
  }

  /** Alpha of the paint layer where the map point (x, y) at 100% lies. */
  private static int paintAlpha(int x, int y) {
    BufferedImage img = md.getMap().paintImage;
    return img.getRGB(x, y) >>> 24;
  }

  // The Master opens Options > Paint Tools from the map menu, turns the paint layer on, picks the brush and
  // presses on the map: the layer is painted there; with the eraser the same press clears it.
  @Test
  public void masterPaintsAndErasesOnTheMap() throws Exception {
    ProgramRun.onEdt(() -> { mapMenu("Options", "Paint Tools").doClick(0); return null; });
    MapDisplayTest.waitFor(() -> Mapper.paintDialog != null && Mapper.paintDialog.isShowing());
    try {
      ProgramRun.onEdt(() -> {
        tooltip(Mapper.paintDialog, "Click to enable paint layer").doClick(0);
        assertTrue(md.getMap().paintEnabled());
        tooltip(Mapper.paintDialog, "Paint mode (B)").doClick(0);
        assertTrue(Mapper.whiteboard);
        return null;
      });
      press(200, 150);
      mouse(MouseEvent.MOUSE_RELEASED, 200, 150, 0);
      assertEquals(255, (int) ProgramRun.onEdt(() -> paintAlpha(200, 150)));
      assertEquals(0, (int) ProgramRun.onEdt(() -> paintAlpha(400, 150)));
      ProgramRun.onEdt(() -> { tooltip(Mapper.paintDialog, "Erase mode (E)").doClick(0); return null; });
      press(200, 150);
      mouse(MouseEvent.MOUSE_RELEASED, 200, 150, 0);
      assertEquals(0, (int) ProgramRun.onEdt(() -> paintAlpha(200, 150)));
    } finally {
      ProgramRun.onEdt(() -> { mapMenu("Options", "Paint Tools").doClick(0); return null; });
    }
    assertNull(Mapper.paintDialog);
    assertFalse(Mapper.whiteboard);
  }

  // A paint layer saved with the campaign is loaded with the map when it is opened again, and the
  // brush paints on it.
  @Test
  public void brushPaintsOnAPaintLayerLoadedWithTheMap() throws Exception {
    Mapper.config.setContentDir(Files.createTempDirectory("content").toString());
    ProgramRun.onEdt(() -> {
      md.getMap().enablePaint(true);
      XMLUtil saved = new XMLUtil();
      saved.startXML();
      md.getMap().writeXML(saved);
      md.undisplay();
      md.loadMapImage();
      assertTrue(md.getMap().paintEnabled());
      mapMenu("Options", "Paint Tools").doClick(0);
      return null;
    });
    MapDisplayTest.waitFor(() -> Mapper.paintDialog != null && Mapper.paintDialog.isShowing());
    try {
      ProgramRun.onEdt(() -> { tooltip(Mapper.paintDialog, "Paint mode (B)").doClick(0); return null; });
      press(300, 150);
      mouse(MouseEvent.MOUSE_RELEASED, 300, 150, 0);
      assertEquals(255, (int) ProgramRun.onEdt(() -> paintAlpha(300, 150)));
    } finally {
      ProgramRun.onEdt(() -> { mapMenu("Options", "Paint Tools").doClick(0); md.getMap().enablePaint(false); return null; });
    }
  }

  // The Master picks Create > Drawn Item..., chooses the rectangle, drags it out on the map, names
  // it and accepts: the map holds a rectangle item of that name where it was dragged.
  @Test
  public void masterDrawsARectangle() throws Exception {
    DrawnItem di = drawRect("Wall", 100, 100, 300, 200);
    ProgramRun.onEdt(() -> {
      assertTrue(md.getMap().drawnList.contains(di));
      assertEquals("Wall", di.getName());
      assertEquals(DrawnItem.DIT_Rect, di.getType());
      assertEquals(new Rectangle2D.Double(100, 100, 200, 100), di.getRealBounds(1.0));
      return null;
    });
  }

  /** Draws a named rectangle through Create > Drawn Item... and gives the accepted item. */
  private static DrawnItem drawRect(String name, int x1, int y1, int x2, int y2) throws Exception {
    DrawnItemDialog d = ProgramRun.onEdt(() -> {
      mapMenu("Create", "Drawn Item...").doClick(0);
      return md.diDialog;
    });
    assertNotNull(d);
    ProgramRun.onEdt(() -> {
      for (DrawnItemDialog.KToggleButton tb : all(d))
        if (tb.getType() == DrawnItem.DIT_Rect) tb.doClick(0);
      return null;
    });
    press(x1, y1);
    mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, MouseEvent.BUTTON1_DOWN_MASK);
    mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 0);
    return ProgramRun.onEdt(() -> {
      DrawnItem item = d.getItem();
      find(d, JTextField.class).setText(name);
      button(d, "Accept").doClick(0);
      assertFalse(d.isShowing());
      return item;
    });
  }

  /** Opens the drawn item's popup menu (a right press on it) and clicks the item. */
  private static void itemMenu(DrawnItem di, String text) throws Exception {
    Component c = di.getComp();
    JMenuItem item = ProgramRun.onEdt(() -> {
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3));
      JPopupMenu m = null;
      for (Window w : Window.getWindows())
        if (m == null && w.isShowing()) m = showingPopup(w);
      assertNotNull("no popup menu", m);
      m.setVisible(false);
      return item(m.getComponents(), text);
    });
    SwingUtilities.invokeLater(() -> item.doClick(0));
  }

  private static JPopupMenu showingPopup(Container c) {
    for (Component k : c.getComponents()) {
      if (k instanceof JPopupMenu && k.isShowing()) return (JPopupMenu) k;
      if (k instanceof Container) {
        JPopupMenu m = showingPopup((Container) k);
        if (m != null) return m;
      }
    }
    return null;
  }

  /** A left press and release on the drawn item. */
  private static void clickItem(DrawnItem di) throws Exception {
    Component c = di.getComp();
    ProgramRun.onEdt(() -> {
      long t = System.currentTimeMillis();
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
      return null;
    });
  }

  // Locked from its menu, a drawn item cannot be picked with the mouse; unlocked it can. Delete...
  // asks first: No keeps it, Yes takes it off the map.
  @Test
  public void lockedItemsIgnoreTheMouseAndDeleteAsksFirst() throws Exception {
    DrawnItem di = drawRect("Door", 450, 100, 550, 200);
    itemMenu(di, "Locked");
    MapDisplayTest.waitFor(() -> di.isLocked());
    clickItem(di);
    assertNull(ProgramRun.onEdt(() -> md.getMap().selectedDrawn));
    itemMenu(di, "Locked");
    MapDisplayTest.waitFor(() -> !di.isLocked());
    clickItem(di);
    assertTrue(ProgramRun.onEdt(() -> md.getMap().selectedDrawn == di && di.isSelected()));

    for (String answer : new String[] {"No", "Yes"}) {
      itemMenu(di, "Delete...");
      JDialog[] d = new JDialog[1];
      MapDisplayTest.waitFor(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && "Delete Drawn Item".equals(((JDialog) w).getTitle())) d[0] = (JDialog) w;
        return d[0] != null;
      });
      ProgramRun.onEdt(() -> { button(d[0], answer).doClick(0); return null; });
      MapDisplayTest.waitFor(() -> !d[0].isShowing());
      if (answer.equals("No")) assertTrue(ProgramRun.onEdt(() -> md.getMap().drawnList.contains(di)));
    }
    MapDisplayTest.waitFor(() -> !md.getMap().drawnList.contains(di));
  }

  private static List<DrawnItemDialog.KToggleButton> all(Container c) {
    List<DrawnItemDialog.KToggleButton> l = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (k instanceof DrawnItemDialog.KToggleButton) l.add((DrawnItemDialog.KToggleButton) k);
      else if (k instanceof Container) l.addAll(all((Container) k));
    }
    return l;
  }

  // The Master presses M and drags across the map: the floating label gives the length of the
  // drag (200 pixels = 10 feet); letting go ends measuring.
  @Test
  public void masterMeasuresADistance() throws Exception {
    keyReleased(KeyEvent.VK_M);
    assertTrue(Mapper.getInstance().measuring);
    press(100, 300);
    mouse(MouseEvent.MOUSE_DRAGGED, 300, 300, MouseEvent.BUTTON1_DOWN_MASK);
    String label = ProgramRun.onEdt(() -> md.measureLabel.getText());
    mouse(MouseEvent.MOUSE_RELEASED, 300, 300, 0);
    assertTrue(label, label.contains("10'00\""));
    assertFalse(Mapper.getInstance().measuring);
  }

  // Measured lengths read in feet and inches, in miles and feet past a mile, and in metres and
  // kilometres with SI units.
  @Test
  public void distancesReadInTheChosenUnits() throws Exception {
    ProgramRun.onEdt(() -> {
      assertEquals("0'0\"", md.distanceToString(0));
      assertEquals("12'06\"", md.distanceToString(12.5));
      assertEquals("1 mi., 720'", md.distanceToString(6000));
      Mapper.config.setSIUnits(true);
      try {
        assertEquals("0 m", md.distanceToString(0));
        assertEquals("12.5 m", md.distanceToString(12.5));
        assertEquals("1 km, 500 m", md.distanceToString(1500));
      } finally {
        Mapper.config.setSIUnits(false);
      }
      return null;
    });
  }
}
