package com.raltaRen.Werks.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.proc.IconDeadFilter;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapIconImageTest {

  private static TopLevel top;
  private static MapDisplay md;
  private static String red;

  @BeforeClass
  public static void startMasterWithMap() throws Exception {
    top = ProgramRun.master();
    md = MapDisplayTest.openMap("Hall", 600, 400);
    red = MapDisplayTest.png(64, 64, Color.red);
  }

  /**
   * A red NPC on the map, shown to the players; its name starts with '~' so no name is drawn over
   * it.
   */
  private static BaseIcon place() throws Exception {
    return ProgramRun.onEdt(() -> {
      BaseIcon bi = MapDisplayTest.npc("~npc", red);
      bi.setVisible(true);
      top.addIcon(new ActionEvent(md, 0, "map"), bi);
      return bi;
    });
  }

  /** The icon as the map paints it, on a transparent ground. */
  private static BufferedImage paint(BaseIcon bi) throws Exception {
    return ProgramRun.onEdt(() -> {
      Dimension d = bi.computeScaledSize();
      BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      bi.paintIcon(g, false);
      g.dispose();
      return img;
    });
  }

  private static Color centre(BaseIcon bi) throws Exception {
    BufferedImage img = paint(bi);
    return new Color(img.getRGB(img.getWidth() / 2, img.getHeight() / 2), true);
  }

  private static void assertRGB(int r, int g, int b, Color c) {
    String s = c.toString();
    assertEquals(s, r, c.getRed(), 2);
    assertEquals(s, g, c.getGreen(), 2);
    assertEquals(s, b, c.getBlue(), 2);
  }

  // A held icon is drawn blue-grey and one in the user state green-grey, through their filters;
  // a plain icon keeps its colours.
  @Test
  public void heldAndUserStateIconsAreTinted() throws Exception {
    assertRGB(255, 0, 0, centre(place()));
    BaseIcon held = place();
    ProgramRun.onEdt(() -> { held.setHeld(true); return null; });
    assertRGB(38, 38, 76, centre(held));
    BaseIcon user = place();
    ProgramRun.onEdt(() -> { user.setUserState(true); return null; });
    assertRGB(38, 76, 38, centre(user));
  }

  // A selected icon gets its yellow glow (ShadowFactory) laid over it at a quarter strength.
  @Test
  public void selectedIconGlowsYellow() throws Exception {
    BaseIcon bi = place();
    ProgramRun.onEdt(() -> { bi.setSelected(true); return null; });
    assertRGB(255, 64, 0, centre(bi));
  }

  // A blurred icon's sharp edge is spread into a soft ramp by the Gaussian blur.
  @Test
  public void blurredIconHasSoftEdges() throws Exception {
    BaseIcon plain = place(), blurred = place();
    // Zoomed in, so the icons are drawn large enough for the ramp to show.
    ProgramRun.onEdt(() -> { blurred.setBlurryState(true); Mapper.getInstance().setZoom(400); return null; });
    try {
      assertTrue(rampPixels(paint(plain)) <= 1);
      assertTrue(rampPixels(paint(blurred)) >= 4);
      assertRGB(255, 0, 0, centre(blurred));
    } finally {
      ProgramRun.onEdt(() -> { Mapper.getInstance().setZoom(-400); return null; });
    }
  }

  /** Pixels along the middle row part way between the dark icon ground and the red image. */
  private static int rampPixels(BufferedImage img) {
    int n = 0;
    for (int x = 0; x < img.getWidth(); x++) {
      int r = new Color(img.getRGB(x, img.getHeight() / 2)).getRed();
      if (r > 100 && r < 220) n++;
    }
    return n;
  }

  // The dead filter turns each pixel grey at half its brightness and keeps its transparency.
  @Test
  public void deadFilterGreysAtHalfBrightness() {
    BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
    src.setRGB(0, 0, 0xffffffff);
    src.setRGB(1, 0, 0x80ff0000);
    BufferedImage out = new IconDeadFilter().filter(src, null);
    assertEquals(0xff7f7f7f, out.getRGB(0, 0));
    assertEquals(0x80262626, out.getRGB(1, 0));
  }
}
