package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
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
    String image = png(w, h, Color.green);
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
}
