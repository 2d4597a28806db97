package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.gui.dialogs.PlayerMapDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.RepaintManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapDisplayTest {

  private static TopLevel top;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
  }

  /** Writes a png of one colour and gives its path. */
  public static String png(int w, int h, Color c) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, w, h);
    g.dispose();
    File f = File.createTempFile("map", ".png");
    f.deleteOnExit();
    ImageIO.write(img, "png", f);
    return f.getPath();
  }

  /**
   * Makes a map under the Maps folder the way newMapAction does once its grid dialog is confirmed
   * (the action itself is refused in evaluation mode), then opens it through the tree's
   * loadMapAction and waits until it is the current map.
   */
  public static MapDisplay openMap(String name, int w, int h) throws Exception {
    return openMap(name, png(w, h, Color.green));
  }

  public static MapDisplay openMap(String name, String image) throws Exception {
    TopLevel top = TopLevel.getInstance();
    MapDisplay md = ProgramRun.onEdt(() -> {
      MapBackground mb = new MapBackground();
      mb.setImageName(image);
      MapDisplay d = new MapDisplay();
      d.setMap(mb);
      MapIcon mi = new MapIcon(name);
      mi.setParentMap(d);
      d.setMapIcon(mi);
      BaseIcon root = top.getRootForType(mi.getType());
      top.getTreeModel().insertNodeInto(mi, root, root.getChildCount());
      top.loadMapAction(mi, false);
      return d;
    });
    waitFor(() -> Mapper.getCurrentMap() == md && !Mapper.getInstance().inputIsDisabled());
    return md;
  }

  public interface Check {
    boolean ok() throws Exception;
  }

  public static void waitFor(Check c) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!ProgramRun.onEdt(c::ok)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }

  /** Waits for the showing dialog with the given title. */
  public static JDialog dialog(String title) throws Exception {
    JDialog[] d = new JDialog[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) d[0] = (JDialog) w;
      return d[0] != null;
    });
    return d[0];
  }

  /**
   * An NPC showing the given image, made directly: KWScript.createNPC would start a one-second
   * fade from the stock image that tints the icon while it runs.
   */
  public static CharacterIcon npc(String name, String image) {
    CharacterIcon ci = new CharacterIcon();
    ci.imageList.add(image);
    ci.currentImage = 0;
    ci.setNPC();
    ci.setName(name);
    return ci;
  }

  // The Master opens a new map, puts an NPC on it and zooms in and out.
  @Test
  public void masterMakesMapPutsIconAndZooms() throws Exception {
    MapDisplay md = openMap("Keep", 800, 600);
    String face = png(64, 64, Color.red);
    BaseIcon npc = ProgramRun.onEdt(() -> {
      BaseIcon bi = npc("Orc", face);
      top.addIcon(new ActionEvent(md, 0, "map"), bi);
      return bi;
    });
    assertSame(md, npc.getParentMap());
    assertTrue(Arrays.asList(md.getIcons()).contains(npc));
    assertSame(md.getMapIcon(), npc.getParent());
    assertEquals("Keep", top.mapPane.getTitleAt(0));

    int before = ProgramRun.onEdt(() -> md.getMap().getScale());
    ProgramRun.onEdt(() -> { Mapper.getInstance().zoomIn(false); return null; });
    waitFor(() -> md.getMap().getScale() == before + 10 && !Mapper.getInstance().zoom_active);
    ProgramRun.onEdt(() -> { Mapper.getInstance().setZoom(-5); return null; });
    assertEquals(before + 5, (int) ProgramRun.onEdt(() -> md.getMap().getScale()));
    assertEquals((before + 5) / 100.0, ProgramRun.onEdt(() -> md.getMap().getRawScale()), 1e-9);
  }

  // In evaluation mode the campaign tree's "New map" is refused: no map, tab or tree node is made.
  @Test
  public void newMapIsRefusedInEvaluationMode() throws Exception {
    int[] before = ProgramRun.onEdt(() -> new int[] {top.mapPane.getTabCount(), top.getRootForType(110).getChildCount()});
    ProgramRun.onEdt(() -> { top.newMapAction(); return null; });
    assertEquals(before[0], (int) ProgramRun.onEdt(() -> top.mapPane.getTabCount()));
    assertEquals(before[1], (int) ProgramRun.onEdt(() -> top.getRootForType(110).getChildCount()));
  }

  // Zooming moves the icons with the map; the zoom stops at the map's fit-to-view scale and at
  // ZoomWindow.MaxZoom.
  @Test
  public void zoomMovesIconsAndStopsAtItsLimits() throws Exception {
    MapDisplay md = openMap("Plain", 2000, 1500);
    String face = png(32, 32, Color.blue);
    BaseIcon bi = ProgramRun.onEdt(() -> {
      BaseIcon b = npc("Scout", face);
      top.addIcon(new ActionEvent(md, 0, "map"), b);
      b.setMapLocation(new Point(300, 200));
      b.setLocation(b.getScreenLocation());
      return b;
    });
    assertEquals(100, (int) ProgramRun.onEdt(() -> md.getMap().getScale()));
    ProgramRun.onEdt(() -> { Mapper.getInstance().setZoom(100); return null; });
    assertEquals(200, (int) ProgramRun.onEdt(() -> md.getMap().getScale()));
    Point at = ProgramRun.onEdt(() -> bi.getLocation());
    assertEquals(600, at.x, 1);
    assertEquals(400, at.y, 1);

    MapDisplay small = openMap("Closet", 300, 200);
    ProgramRun.onEdt(() -> { Mapper.getInstance().setZoom(-100000); return null; });
    assertEquals((int) ProgramRun.onEdt(() -> small.getMap().getMinScale()), (int) ProgramRun.onEdt(() -> small.getMap().getScale()));
    ProgramRun.onEdt(() -> { Mapper.getInstance().setZoom(100000); return null; });
    assertEquals(ZoomWindow.MaxZoom, (int) ProgramRun.onEdt(() -> small.getMap().getScale()));
  }

  // A rectangle dragged on the zoomed map reveals the matching part of the map for the players,
  // and obscuring it covers it again.
  @Test
  public void revealAndObscureFollowTheZoom() throws Exception {
    MapDisplay md = openMap("Crypt", 1000, 800);
    MapBackground mb = md.getMap();
    ProgramRun.onEdt(() -> { Mapper.getInstance().setZoom(100); return null; });
    assertTrue(mb.getHiddenArea().contains(120, 120));
    ProgramRun.onEdt(() -> { mb.revealArea(new Rectangle(200, 200, 100, 100), true, true); return null; });
    assertFalse(mb.getHiddenArea().contains(120, 120));
    assertTrue(mb.getHiddenArea().contains(160, 120));
    ProgramRun.onEdt(() -> { mb.revealArea(new Rectangle(200, 200, 100, 100), false, true); return null; });
    assertTrue(mb.getHiddenArea().contains(120, 120));
  }

  // View > Player Map View... shows the current map; closed and opened again, it still follows a
  // scroll of the map and a change of map.
  @Test
  public void playerMapViewFollowsScrollAndMapAfterReopening() throws Exception {
    MapDisplay west = halves("West", Color.green, Color.red);
    JMenuItem item = ProgramRun.onEdt(() -> {
      for (int i = 0; i < top.getJMenuBar().getMenuCount(); i++)
        for (Component c : top.getJMenuBar().getMenu(i).getMenuComponents())
          if (c instanceof JMenuItem && Mapper.res.getString("opmvMenu").equals(((JMenuItem) c).getText())) return (JMenuItem) c;
      return null;
    });
    ProgramRun.onEdt(() -> { item.doClick(); return null; });
    JFrame view = ProgramRun.onEdt(MapDisplayTest::playerView);
    ProgramRun.onEdt(() -> { view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING)); return null; });
    waitFor(() -> !view.isShowing());
    // where the view opens (the bounds it keeps from its last close): on the screen, for the test to look at
    MyDialog.putPrivateClientProperty("PMDbounds", new Rectangle(0, 0, 600, 400));
    ProgramRun.onEdt(() -> { item.doClick(); return null; });
    JFrame again = ProgramRun.onEdt(MapDisplayTest::playerView);
    seen(again, Color.green);
    scrollOver(west, again);
    seen(again, Color.red);
    MapDisplay east = halves("East", Color.blue, Color.yellow);
    seen(again, Color.blue);
    scrollOver(east, again);
    seen(again, Color.yellow);
  }

  /**
   * Scrolls the map until the middle of the view lies just past the map's middle; the view asks for
   * its repaint at once, as the map's own repaint covers at times only the strip a scroll uncovers.
   */
  private static void scrollOver(MapDisplay md, JFrame view) throws Exception {
    JComponent panel = (JComponent) view.getContentPane().getComponent(0);
    assertTrue("the view does not follow the scroll", ProgramRun.onEdt(() -> {
      md.setViewPosition(new Point(md.getMap().getMapWidth() / 2 - panel.getWidth() / 2 + 100, 0));
      return RepaintManager.currentManager(panel).getDirtyRegion(panel).contains(panel.getWidth() / 2, panel.getHeight() / 2);
    }));
  }

  private static JFrame playerView() {
    for (Window w : Window.getWindows())
      if (w instanceof PlayerMapDialog && w.isShowing()) return (JFrame) w;
    return null;
  }

  /**
   * Opens a wide map, its left half in one colour and its right half in the other, all revealed the
   * way the map's Reveal All (GM) does it: revealArea, which on the Master repaints nothing, then a
   * repaint of the view, which the Player Map View follows.
   */
  private static MapDisplay halves(String name, Color left, Color right) throws Exception {
    BufferedImage img = new BufferedImage(6000, 1000, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(left);
    g.fillRect(0, 0, 3000, 1000);
    g.setColor(right);
    g.fillRect(3000, 0, 3000, 1000);
    g.dispose();
    File f = File.createTempFile("map", ".png");
    f.deleteOnExit();
    ImageIO.write(img, "png", f);
    MapDisplay md = openMap(name, f.getPath());
    ProgramRun.onEdt(() -> {
      md.getMap().revealArea(new Rectangle(0, 0, 6000, 1000), true, false);
      md.getMap().repaint(md.getViewRect());
      return null;
    });
    return md;
  }

  /** Waits until the middle of the window's content shows colour c on the screen. */
  private static void seen(JFrame f, Color c) throws Exception {
    Robot robot = new Robot();
    Point p = ProgramRun.onEdt(() -> { Point q = f.getContentPane().getLocationOnScreen(); q.translate(f.getContentPane().getWidth() / 2, f.getContentPane().getHeight() / 2); return q; });
    long end = System.currentTimeMillis() + 10000;
    while (!c.equals(robot.getPixelColor(p.x, p.y))) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the view does not show " + c);
      Thread.sleep(50);
    }
  }

  // Pressing on the map overview centres the map view on the matching point of the map.
  @Test
  public void overviewPressCentresTheMap() throws Exception {
    MapDisplay md = openMap("Valley", 4000, 2000);
    MapThumbnail thumb = ProgramRun.onEdt(() -> find(top, MapThumbnail.class));
    assertTrue(thumb.isShowing());
    Point2D aim = ProgramRun.onEdt(() -> {
      // The overview fits the whole map image (with its border) into the thumbnail and centres it.
      BufferedImage img = md.getMap().getImage();
      double f = Math.min(150.0 / img.getWidth(), 150.0 / img.getHeight());
      Point press = new Point((int) Math.round(thumb.getWidth() / 2.0 + img.getWidth() * f / 4), thumb.getHeight() / 2);
      thumb.dispatchEvent(new MouseEvent(thumb, MouseEvent.MOUSE_PRESSED, 0, 0, press.x, press.y, 1, false, MouseEvent.BUTTON1));
      return new Point2D.Double(img.getWidth() * 0.75, img.getHeight() * 0.5);
    });
    MapDisplayTest.waitFor(() -> {
      Rectangle vr = md.getViewRect();
      return Math.abs(vr.getCenterX() - aim.getX()) < 30 && Math.abs(vr.getCenterY() - aim.getY()) < 30;
    });
  }

  // Save map image (full)... onto an existing file: closing the "File Exists" question keeps the file.
  @Test
  public void closingTheOverwriteQuestionKeepsTheFile() throws Exception {
    MapDisplay md = openMap("Vault", 200, 100);
    File old = new File(System.getProperty("user.home"), "old.jpg");
    byte[] before = {1, 2, 3};
    Files.write(old.toPath(), before);
    EventQueue.invokeLater(() -> md.saveMapImage(true, false, false));
    ProgramRun.chooseFile(old);
    JDialog ask = dialog("File Exists");
    ProgramRun.onEdt(() -> { ask.dispatchEvent(new WindowEvent(ask, WindowEvent.WINDOW_CLOSING)); return null; });
    ProgramRun.onEdt(() -> null);  // the rest of saveMapImage has run
    Mapper.getInstance().waitForSaving();
    assertArrayEquals(before, Files.readAllBytes(old.toPath()));
  }
}
