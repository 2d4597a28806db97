package com.raltaRen.Werks.icons;

import static com.raltaRen.Werks.ProgramRun.chat;
import static com.raltaRen.Werks.ProgramRun.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.msgs.MsgAddTarget;
import com.raltaRen.Werks.msgs.MsgClearTargetList;
import com.raltaRen.Werks.msgs.MsgSetLeader;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import javax.swing.JPopupMenu;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TargetTest {

  private static TopLevel top;
  private static MapDisplay md;
  private static CharacterIcon orc, elf, rat;

  @BeforeClass
  public static void startMasterWithMap() throws Exception {
    top = ProgramRun.master();
    md = MapDisplayTest.openMap("Hall", 800, 600);
    String face = MapDisplayTest.png(32, 32, Color.red);
    ProgramRun.onEdt(() -> {
      orc = MapDisplayTest.npc("Orc", face);
      elf = MapDisplayTest.npc("Elf", face);
      rat = MapDisplayTest.npc("Rat", face);
      for (BaseIcon bi : new BaseIcon[] {orc, elf, rat}) {
        bi.setVisible(true);
        top.addIcon(new ActionEvent(md, 0, "map"), bi);
      }
      return null;
    });
  }

  // The map is 40 x 30 feet (20 pixels a foot at 100%); icons are 2.5 feet wide.

  /** Puts the icons back in their places, without targets, leaders or selection. */
  @Before
  public void reset() throws Exception {
    ProgramRun.onEdt(() -> {
      md.abortTargeting();
      for (BaseIcon bi : new BaseIcon[] {orc, elf, rat}) {
        bi.clearTargetList();
        bi.setLeaderQuiet(null);
        bi.setSelected(false);
        bi.setHostile(BaseIcon.HT_Hostile);
      }
      place(orc, 2, 5);
      place(elf, 20, 5);
      place(rat, 30, 20);
      return null;
    });
  }

  private static void place(BaseIcon bi, double x, double y) {
    bi.setMapLocation(new Point2D.Double(x, y));
    bi.setLocation(bi.getScreenLocation());
  }

  /** A left press and release on the icon, after the pointer entered it. */
  public static void click(BaseIcon bi) {
    Component c = bi.getComp();
    long t = System.currentTimeMillis();
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, t, 0, 5, 5, 0, false));
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
  }

  /** Builds the icon's Target/Follow menu as its popup does and clicks the item at the path. */
  public static void menu(BaseIcon bi, String... path) {
    JPopupMenu m = new JPopupMenu();
    bi.createTargetMenu(m);
    item(m.getComponents(), path).doClick(0);
  }

  private static boolean said(String... parts) {
    for (String line : chat()) {
      boolean all = true;
      for (String p : parts) all &= line.contains(p);
      if (all) return true;
    }
    return false;
  }

  // The Master picks Target... on the orc and clicks the elf: the orc targets the elf and the chat
  // gives the distance between them; a second click on the elf drops the target again.
  @Test
  public void masterTargetsAnIconAndSeesTheDistance() throws Exception {
    String dist = ProgramRun.onEdt(() -> {
      orc.setSelected(true);
      menu(orc, "Target...");
      assertTrue(md.isTargeting(orc));
      click(elf);
      return md.measureDistance(orc, elf);
    });
    assertTrue(ProgramRun.onEdt(() -> orc.targets(elf)));
    MapDisplayTest.waitFor(() -> said("targets", "Elf", "Distance: " + dist));
    ProgramRun.onEdt(() -> { click(elf); return null; });
    assertFalse(ProgramRun.onEdt(() -> orc.targets(elf)));
    MapDisplayTest.waitFor(() -> said("no longer targets", "Elf"));
  }

  // The Master picks Follow... on the orc and clicks the elf: the orc follows the elf; "Stop
  // following Elf" in the orc's menu ends it.
  @Test
  public void masterSetsAndClearsALeader() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.setSelected(true);
      menu(orc, "Follow...");
      click(elf);
      return null;
    });
    assertSame(elf, ProgramRun.onEdt(() -> orc.getLeader()));
    MapDisplayTest.waitFor(() -> said("Orc", "follows", "Elf"));
    ProgramRun.onEdt(() -> { md.abortTargeting(); menu(orc, "Stop following Elf"); return null; });
    assertNull(ProgramRun.onEdt(() -> orc.getLeader()));
  }

  // "Remove Target..." > "All" in the orc's menu clears the targets of every selected icon and
  // leaves the others alone.
  @Test
  public void removeAllTargetsOfTheSelectedIcons() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addTarget(elf, false);
      orc.addTarget(rat, false);
      rat.addTarget(elf, false);
      elf.addTarget(orc, false);
      orc.setSelected(true);
      rat.setSelected(true);
      menu(orc, "Remove Target...", "All");
      return null;
    });
    assertEquals(0, (int) ProgramRun.onEdt(() -> orc.getNumTargets()));
    assertEquals(0, (int) ProgramRun.onEdt(() -> rat.getNumTargets()));
    assertTrue(ProgramRun.onEdt(() -> elf.targets(orc)));
  }

  // A player's target, follow and clear-targets requests, processed on the Master, change the
  // icons and are announced in the chat; a repeated request undoes the first.
  @Test
  public void playerRequestsAreAppliedOnTheMaster() throws Exception {
    String dist = ProgramRun.onEdt(() -> {
      new MsgAddTarget(orc.getId(), elf.getId()).process();
      return md.measureDistance(orc, elf);
    });
    assertTrue(ProgramRun.onEdt(() -> orc.targets(elf)));
    MapDisplayTest.waitFor(() -> said("Orc " + Mapper.res.getString("target") + "Elf.", Mapper.res.getString("dist") + dist));
    ProgramRun.onEdt(() -> { new MsgAddTarget(orc.getId(), elf.getId()).process(); return null; });
    assertFalse(ProgramRun.onEdt(() -> orc.targets(elf)));
    MapDisplayTest.waitFor(() -> said("Orc " + Mapper.res.getString("noTarget") + "Elf."));

    ProgramRun.onEdt(() -> { new MsgSetLeader(rat.getId(), orc.getId()).process(); return null; });
    assertSame(orc, ProgramRun.onEdt(() -> rat.getLeader()));
    MapDisplayTest.waitFor(() -> said("Rat " + Mapper.res.getString("follow") + "Orc."));
    ProgramRun.onEdt(() -> { new MsgSetLeader(rat.getId(), orc.getId()).process(); return null; });
    assertNull(ProgramRun.onEdt(() -> rat.getLeader()));
    MapDisplayTest.waitFor(() -> said("Rat " + Mapper.res.getString("noFollow") + "Orc."));

    ProgramRun.onEdt(() -> {
      rat.addTarget(orc, false);
      rat.addTarget(elf, false);
      new MsgClearTargetList(rat.getId()).process();
      return null;
    });
    assertEquals(0, (int) ProgramRun.onEdt(() -> rat.getNumTargets()));
    MapDisplayTest.waitFor(() -> said(Mapper.res.getString("remTargets1") + "Rat " + Mapper.res.getString("remTargets2")));
  }

  // With auto targeting on, a hostile icon dragged within reach of a friendly one targets it, and
  // dragged out of reach again drops the target.
  @Test
  public void autoTargetingFollowsDrags() throws Exception {
    ProgramRun.onEdt(() -> {
      Mapper.config.setAutoTarget(true);
      Mapper.getInstance().enableAutoTarget(true);
      elf.setHostile(BaseIcon.HT_Friendly);
      return null;
    });
    try {
      drag(orc, 16.5, 5);
      assertTrue(ProgramRun.onEdt(() -> orc.targets(elf)));
      assertFalse(ProgramRun.onEdt(() -> orc.targets(rat)));
      drag(orc, 5, 5);
      assertFalse(ProgramRun.onEdt(() -> orc.targets(elf)));
    } finally {
      ProgramRun.onEdt(() -> { Mapper.config.setAutoTarget(false); Mapper.getInstance().enableAutoTarget(false); return null; });
    }
  }

  // "Add Targets" on the orc, with the elf and the rat also selected, makes the orc target both of
  // them but not itself.
  @Test
  public void addTargetsTargetsTheOtherSelectedIcons() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.setSelected(true);
      elf.setSelected(true);
      rat.setSelected(true);
      menu(orc, "Add Targets");
      return null;
    });
    assertTrue(ProgramRun.onEdt(() -> orc.targets(elf) && orc.targets(rat)));
    assertFalse(ProgramRun.onEdt(() -> orc.targets(orc)));
  }

  // Hiding an icon (V) drops every target on it and everyone following it; hidden, it cannot be
  // targeted.
  @Test
  public void hidingAnIconDropsItsTargetersAndFollowers() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addTarget(elf, false);
      rat.setLeader(elf);
      elf.toggleVisibility();
      return null;
    });
    try {
      MapDisplayTest.waitFor(() -> !elf.isVisible());
      ProgramRun.onEdt(() -> {
        assertFalse(orc.targets(elf));
        assertEquals(-1, rat.getLeaderID());
        assertFalse(orc.addTarget(elf, false));
        return null;
      });
    } finally {
      ProgramRun.onEdt(() -> { elf.setVisible(true); return null; });
      MapDisplayTest.waitFor(() -> elf.isVisible());
    }
  }

  // Taking away the current target leaves no current target.
  @Test
  public void removingTheCurrentTargetClearsIt() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addTarget(rat, false);
      orc.addTarget(elf, false);
      orc.setCurrentTarget(rat);
      orc.removeTarget(elf);
      assertSame(rat, orc.getCurrentTarget());
      orc.removeTarget(rat);
      assertNull(orc.getCurrentTarget());
      return null;
    });
  }

  // An NPC that goes down is dropped from every icon that targeted it and stops targeting itself.
  @Test
  public void aDownedNpcIsNoLongerTargeted() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addTarget(elf, false);
      rat.addTarget(elf, false);
      rat.addTarget(orc, false);
      elf.addTarget(orc, false);
      elf.adjustCurHP(null, new int[] {-10}, null);
      assertTrue(Mapper.csp.isDisabled(elf));
      assertFalse(orc.targets(elf));
      assertFalse(rat.targets(elf));
      assertTrue(rat.targets(orc));
      assertEquals(0, elf.getNumTargets());
      elf.setCurHP(new Integer[] {10});
      return null;
    });
  }

  // An icon cannot lead itself, and a leader that is on no map is not kept.
  @Test
  public void leaderMustBeAnotherIconOnAMap() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.setLeader(elf);
      orc.setLeader(orc.getId());
      assertEquals(-1, orc.getLeaderID());
      orc.setLeader(123456789L);
      assertEquals(-1, orc.getLeaderID());
      return null;
    });
  }

  // The distance between icons is measured edge to edge, in feet and inches rounded to the inch,
  // and 12 rounded inches carry into the next foot.
  @Test
  public void distanceIsEdgeToEdgeInFeetAndInches() throws Exception {
    ProgramRun.onEdt(() -> {
      assertEquals("15'06\"", md.measureDistance(orc, elf));
      place(elf, 20, 9);
      assertEquals("15'11\"", md.measureDistance(orc, elf));
      place(elf, 7.49, 5);
      assertEquals("3'00\"", md.measureDistance(orc, elf));
      return null;
    });
  }

  /**
   * Drags the icon with the mouse so that it lands at the given map location: a press, a first
   * step, the rest of the way and the release, each its own event as the mouse gives them.
   */
  private static void drag(BaseIcon bi, double x, double y) throws Exception {
    Component c = bi.getComp();
    int[] d = ProgramRun.onEdt(() -> {
      Point from = bi.getScreenLocation();
      Point to = md.computeScreenLocation(new Point2D.Double(x, y));
      return new int[] {to.x - from.x, to.y - from.y};
    });
    int sx = Integer.signum(d[0]) * 6, sy = Integer.signum(d[1]) * 6;
    mouse(c, MouseEvent.MOUSE_PRESSED, 5, 5);
    mouse(c, MouseEvent.MOUSE_DRAGGED, 5 + sx, 5 + sy);
    mouse(c, MouseEvent.MOUSE_DRAGGED, 5 + d[0], 5 + d[1]);
    mouse(c, MouseEvent.MOUSE_RELEASED, 5 + d[0], 5 + d[1]);
    MapDisplayTest.waitFor(() -> Math.abs(bi.getMapLocation().getX() - x) < 1 && !bi.isDragged());
  }

  private static void mouse(Component c, int id, int x, int y) throws Exception {
    int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
    ProgramRun.onEdt(() -> {
      c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
      return null;
    });
  }
}
