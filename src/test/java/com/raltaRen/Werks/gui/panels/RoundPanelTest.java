package com.raltaRen.Werks.gui.panels;

import static com.raltaRen.Werks.ProgramRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.IconLabel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPopupMenu;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoundPanelTest {

  private static TopLevel top;
  private static MapDisplay md;
  private static BaseIcon orc, elf, rat;

  @BeforeClass
  public static void startMasterWithMap() throws Exception {
    top = ProgramRun.master();
    md = MapDisplayTest.openMap("Arena", 600, 400);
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

  @After
  public void endCombat() throws Exception {
    ProgramRun.onEdt(() -> { top.endCombat(); return null; });
  }

  /**
   * Begins combat as the "Begin Combat" menu does and sets the initiatives as the Set Initiatives
   * dialog's OK does.
   */
  private static RoundPanel combat(int orcInit, int elfInit, int ratInit) throws Exception {
    return ProgramRun.onEdt(() -> {
      top.startCombat();
      RoundPanel rp = Mapper.roundPanel;
      rp.setIconInit(orc, orcInit);
      rp.setIconInit(elf, elfInit);
      rp.setIconInit(rat, ratInit);
      return rp;
    });
  }

  /**
   * With initiatives 12, 18 and 5 the orc goes second; the definition says which way initiative
   * counts (the shipped one: low to high).
   */
  private static BaseIcon first() {
    return Mapper.csp.initHighToLow() ? elf : rat;
  }

  private static BaseIcon last() {
    return Mapper.csp.initHighToLow() ? rat : elf;
  }

  private static List<BaseIcon> order(RoundPanel rp) {
    List<BaseIcon> l = new ArrayList<>();
    for (InitWrapper iw : rp.getInitList()) l.add(iw.getIcon());
    return l;
  }

  private static BaseIcon next(RoundPanel rp) throws Exception {
    return ProgramRun.onEdt(() -> { rp.nextInit(); return rp.getCurrent().getIcon(); });
  }

  // Combat begins, the icons line up by initiative behind the start-of-round marker and the turn
  // passes down the line, then a new round starts.
  @Test
  public void combatRunsInInitiativeOrder() throws Exception {
    RoundPanel rp = combat(12, 18, 5);
    BaseIcon sor = rp.getSorIcon();
    assertEquals(List.of(sor, first(), orc, last()), order(rp));
    assertEquals(0, rp.getRound());
    assertSame(sor, rp.getCurrent().getIcon());

    assertSame(first(), next(rp));
    assertSame(orc, next(rp));
    assertSame(last(), next(rp));
    assertEquals(0, rp.getRound());
    assertSame(sor, next(rp));
    assertEquals(1, rp.getRound());
    assertSame(first(), next(rp));
  }

  private static BaseIcon prev(RoundPanel rp) throws Exception {
    return ProgramRun.onEdt(() -> { rp.prevInit(); return rp.getCurrent().getIcon(); });
  }

  // Without the pause at the start of a round the turn wraps from the last icon straight to the
  // first and counts a round, forwards and back; an icon taken out of the initiative is passed
  // over.
  @Test
  public void turnWrapsPastTheMarkerAndSkipsRemovedIcons() throws Exception {
    RoundPanel rp = combat(12, 18, 5);
    ProgramRun.onEdt(() -> { Mapper.config.setPauseOnRoundSep(false); rp.removeIcon(orc); return null; });
    try {
      assertSame(first(), next(rp));
      assertSame(last(), next(rp));
      assertSame(first(), next(rp));
      assertEquals(1, rp.getRound());
      assertSame(last(), prev(rp));
      assertEquals(0, rp.getRound());
    } finally {
      Mapper.config.setPauseOnRoundSep(true);
    }
  }

  // Stepping back from a round's first turn stops on the start-of-round marker; one more step
  // goes to the previous round's last turn.
  @Test
  public void stepBackIntoThePreviousRound() throws Exception {
    RoundPanel rp = combat(12, 18, 5);
    for (int i = 0; i < 5; i++) next(rp);
    assertSame(first(), rp.getCurrent().getIcon());
    assertEquals(1, rp.getRound());
    assertSame(rp.getSorIcon(), prev(rp));
    assertEquals(1, rp.getRound());
    assertSame(last(), prev(rp));
    assertEquals(0, rp.getRound());
  }

  // Stepping back at the very start of combat stays on the marker and takes no time off the round.
  @Test
  public void stepBackAtTheStartChangesNothing() throws Exception {
    RoundPanel rp = combat(12, 18, 5);
    assertSame(rp.getSorIcon(), prev(rp));
    assertEquals(0, rp.getRound());
    assertEquals(0.0, rp.getRoundTimePassed(), 0.0);
  }

  /** Selects bi alone on the map, as a click does, and clicks Modify > item in its popup menu. */
  private static void modify(BaseIcon bi, String item) throws Exception {
    ProgramRun.onEdt(() -> {
      md.deselectAllBut(bi);
      bi.setSelected(true);
      JPopupMenu m = new JPopupMenu();
      bi.createModifyMenu(m, true);
      ProgramRun.item(m.getComponents(), "Modify", item).doClick(0);
      return null;
    });
  }

  // At the orc's turn, "Initiative to now (after)" ties the last icon with the orc right after it
  // and Next reaches it; then "(before)" puts the first icon right before it and hands it the turn
  // (the shipped definition counts low to high).
  @Test
  public void initiativeToNowPlacesTheIconBesideTheTurn() throws Exception {
    RoundPanel rp = combat(12, 18, 5);
    BaseIcon sor = rp.getSorIcon();
    next(rp);
    assertSame(orc, next(rp));
    modify(last(), "Initiative to now (after)");
    assertEquals(List.of(sor, first(), orc, last()), order(rp));
    assertSame(last(), next(rp));
    modify(first(), "Initiative to now (before)");
    assertEquals(List.of(sor, orc, first(), last()), order(rp));
    assertSame(first(), rp.getCurrent().getIcon());
  }

  // The calendar gains a minute every 60 / round-duration rounds of combat.
  @Test
  public void roundsAdvanceTheCalendar() throws Exception {
    RoundPanel rp = combat(12, 18, 5);
    int perMinute = 60 / Mapper.csp.roundDuration();
    int start = ProgramRun.onEdt(() -> Mapper.getInstance().calIcon.getMinute());
    ProgramRun.onEdt(() -> { for (int i = 1; i < perMinute; i++) rp.nextRound(); return null; });
    assertEquals(start, (int) ProgramRun.onEdt(() -> Mapper.getInstance().calIcon.getMinute()));
    ProgramRun.onEdt(() -> { rp.nextRound(); return null; });
    assertEquals((start + 1) % 60, (int) ProgramRun.onEdt(() -> Mapper.getInstance().calIcon.getMinute()));
  }

  // With the small round panel, its picture shows the icon whose turn it is.
  @Test
  public void smallRoundPanelShowsTheCurrentIcon() throws Exception {
    Mapper.config.setUseBigRP(false);
    try {
      RoundPanel rp = combat(12, 18, 5);
      next(rp);
      IconLabel label = ProgramRun.onEdt(() -> find(rp.mini, IconLabel.class));
      assertSame(first(), label.getBI());
      BufferedImage img = ProgramRun.onEdt(() -> {
        label.setSize(label.getPreferredSize());
        BufferedImage i = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = i.createGraphics();
        label.paint(g);
        g.dispose();
        return i;
      });
      Color mid = new Color(img.getRGB(img.getWidth() / 2, label.getBI().computeScaledSize(Mapper.config.getIOIconSize()).height / 2));
      assertEquals(mid.toString(), Color.red, mid);
    } finally {
      Mapper.config.setUseBigRP(true);
    }
  }
}
