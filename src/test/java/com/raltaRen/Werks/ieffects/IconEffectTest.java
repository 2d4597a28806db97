package com.raltaRen.Werks.ieffects;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.said;
import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.swing.JDialog;
import javax.swing.JTable;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class IconEffectTest {

  private static TopLevel top;
  private static MapDisplay md;
  private static CharacterIcon orc, elf;

  @BeforeClass
  public static void startMasterWithMap() throws Exception {
    top = ProgramRun.master();
    md = MapDisplayTest.openMap("Temple", 800, 600);
    String face = MapDisplayTest.png(32, 32, Color.red);
    ProgramRun.onEdt(() -> {
      orc = MapDisplayTest.npc("Orc", face);
      elf = MapDisplayTest.npc("Elf", face);
      for (BaseIcon bi : new BaseIcon[] {orc, elf}) {
        bi.setVisible(true);
        top.addIcon(new ActionEvent(md, 0, "map"), bi);
      }
      return null;
    });
  }

  /** Ends combat; the orc loses its effects and gets its sheet values back. */
  @After
  public void reset() throws Exception {
    ProgramRun.onEdt(() -> {
      top.endCombat();
      orc.setEffects(null, true);
      orc.setCurHP(new Integer[] {10});
      return null;
    });
  }

  /** The sheet value as a number: modified values are kept signed, as "+12". */
  private static int value(BaseIcon bi, String field) {
    return Integer.parseInt(Mapper.csp.getValue(bi.charSheetData(), Mapper.csp.findField(field)));
  }

  /** Begins combat as the "Begin Combat" menu does, with the orc and the elf in the initiative. */
  private static RoundPanel combat() {
    top.startCombat();
    RoundPanel rp = Mapper.roundPanel;
    rp.setIconInit(orc, 12);
    rp.setIconInit(elf, 5);
    return rp;
  }

  // The orc gets a two-round effect giving +2 armour class: its sheet shows 12 while it lasts; two
  // rounds of combat later it has expired, the sheet is back at 10 and the Master is told.
  @Test
  public void effectChangesTheSheetUntilItExpires() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addEffect(new IconEffect("Shield", 2, 2, 2, true, false, false, "AC=2"));
      assertEquals(12, value(orc, "ac"));
      RoundPanel rp = combat();
      rp.nextRound();
      assertEquals(12, value(orc, "ac"));
      assertTrue(orc.isAffected("Shield"));
      rp.nextRound();
      assertEquals(10, value(orc, "ac"));
      assertFalse(orc.isAffected("Shield"));
      return null;
    });
    MapDisplayTest.waitFor(() -> said("Effect <I>Shield</I> for Orc has expired."));
    JDialog note = ProgramRun.onEdt(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && "Effect Expired".equals(((JDialog) w).getTitle())) return (JDialog) w;
      return null;
    });
    assertNotNull(note);
    ProgramRun.onEdt(() -> { note.dispose(); return null; });
  }

  private static IconEffect effect(String desc, double rounds, IconEffectBaseMod mod) {
    IconEffect ie = new IconEffect(desc, rounds, rounds, 2, true, false, false, "");
    ie.setMods(new IconEffectBaseMod[] {mod});
    return ie;
  }

  // A regeneration effect (+2 hit points) heals the orc when its turn comes round in combat.
  @Test
  public void hitPointEffectHealsOnTheIconsTurn() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.setCurHP(new Integer[] {4});
      orc.addEffect(effect("Regeneration", 10, new IconEffectHpMod("Hit Points", "HP", 2)));
      RoundPanel rp = combat();
      while (rp.getCurrent().getIcon() != orc) {
        assertEquals(4, value(orc, "hp"));
        rp.nextInit();
      }
      assertEquals(6, value(orc, "hp"));
      return null;
    });
    MapDisplayTest.waitFor(() -> said("Orc hit points  adjusted due to effect: Regeneration."));
  }

  // Durations are typed in rounds or with a unit (10-second rounds: 6 a minute) and shown back in
  // the largest unit reached; text that is not a duration gives -1.
  @Test
  public void durationsParseAndShowInUnits() throws Exception {
    ProgramRun.onEdt(() -> {
      assertEquals(10, Mapper.csp.roundDuration());
      assertEquals(5, IconEffect.parseDuration("5"), 0);
      assertEquals(12, IconEffect.parseDuration("2m"), 0);
      assertEquals(540, IconEffect.parseDuration("1.5h"), 0);
      assertEquals(8640, IconEffect.parseDuration("1d"), 0);
      assertEquals(-1, IconEffect.parseDuration("0m"), 0);
      assertEquals(-1, IconEffect.parseDuration("soon"), 0);
      IconEffect ie = new IconEffect();
      assertEquals("1.5h", ie.unparse(540));
      assertEquals("2.5m", ie.unparse(15));
      assertEquals("1d", ie.unparse(8640));
      assertEquals("5", ie.unparse(5));
      return null;
    });
  }

  // Effects on the same value add up, and taking one away removes only its own part.
  @Test
  public void effectsStackAndComeOffSeparately() throws Exception {
    ProgramRun.onEdt(() -> {
      IconEffect shield = new IconEffect("Shield", 5, 5, 2, true, false, false, "AC=2");
      IconEffect curse = new IconEffect("Curse", 5, 5, 2, true, false, false, "AC=-3");
      orc.addEffect(shield);
      orc.addEffect(curse);
      assertEquals(9, value(orc, "ac"));
      orc.setEffects(new IconEffect[] {shield}, true);
      assertEquals(12, value(orc, "ac"));
      orc.setEffects(null, true);
      assertEquals(10, value(orc, "ac"));
      return null;
    });
  }

  // Casting an effect again after it expired replaces the expired one; cast while it lasts, the
  // two stack.
  @Test
  public void recastReplacesAnExpiredEffectOnly() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addEffect(new IconEffect("Shield", 1, 1, 2, true, false, false, "AC=2"));
      orc.bumpEffectDuration(-1);
      assertEquals(10, value(orc, "ac"));
      assertEquals(1, orc.getRawEffects().length);
      orc.addEffect(new IconEffect("Shield", 1, 1, 2, true, false, false, "AC=2"));
      assertEquals(1, orc.getRawEffects().length);
      assertEquals(12, value(orc, "ac"));
      orc.addEffect(new IconEffect("Shield", 1, 1, 2, true, false, false, "AC=2"));
      assertEquals(2, orc.getRawEffects().length);
      assertEquals(14, value(orc, "ac"));
      return null;
    });
  }

  // Going back a round gives an effect its time back, never more than its full duration; a
  // duration of -1 never runs out.
  @Test
  public void roundsBackRestoreTimeAndPermanentEffectsStay() throws Exception {
    ProgramRun.onEdt(() -> {
      IconEffect haste = new IconEffect("Haste", 3, 3, 2, true, false, false, "");
      IconEffect blessed = new IconEffect("Blessed", -1, -1, 2, true, false, false, "");
      orc.addEffect(haste);
      orc.addEffect(blessed);
      RoundPanel rp = combat();
      rp.nextRound();
      rp.nextRound();
      assertEquals(1, haste.getRemaining(), 1e-9);
      rp.prevRound();
      assertEquals(2, haste.getRemaining(), 1e-9);
      orc.bumpEffectDuration(5);
      assertEquals(3, haste.getRemaining(), 1e-9);
      orc.bumpEffectDuration(-100);
      assertFalse(haste.isActive());
      assertTrue(blessed.isActive());
      assertTrue(orc.isAffected("Blessed"));
      return null;
    });
  }

  // An incapacitating effect holds the icon while it lasts and lets it go when it ends.
  @Test
  public void incapacitatedWhileTheEffectLasts() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addEffect(new IconEffect("Sleep", 1, 1, 2, true, false, false, "ICAP"));
      assertTrue(orc.isHeld());
      orc.bumpEffectDuration(-1);
      assertFalse(orc.isHeld());
      return null;
    });
  }

  // Edit > Effects..., New with Duration 10 and Remaining 12, OK: the remaining is limited to the
  // duration in the effects file and in the list opened again (its effects are copies, as those put
  // on an icon are).
  @Test
  public void remainingBeyondTheDurationIsLimited() throws Exception {
    EventQueue.invokeLater(ProgramRun.menuItem(top.getJMenuBar(), Mapper.res.getString("efxMenu"))::doClick);
    JDialog dialog = ProgramRun.modalDialog();
    ProgramRun.onEdt(() -> {
      button(dialog, "New").doClick(0);
      JTable table = find(dialog, JTable.class);
      if (table.isEditing()) table.getCellEditor().cancelCellEditing();
      table.setValueAt("Haste", table.getSelectedRow(), 1);
      table.setValueAt("10", table.getSelectedRow(), 2); // Duration
      table.setValueAt("12", table.getSelectedRow(), 3); // Remaining
      return null;
    });
    EventQueue.invokeLater(button(dialog, "OK")::doClick);
    waitFor("the dialog closes", () -> dialog.isShowing() ? null : dialog);
    String file = new String(Files.readAllBytes(Paths.get(MyProps.getPrefsDir(), "3rdEdition-effects.xml")));
    assertTrue(file, file.contains("<remaining>10.0</remaining>"));

    EventQueue.invokeLater(ProgramRun.menuItem(top.getJMenuBar(), Mapper.res.getString("efxMenu"))::doClick);
    JDialog again = ProgramRun.modalDialog();
    ProgramRun.onEdt(() -> {
      JTable table = find(again, JTable.class); // shown in the largest unit: 10 rounds as 1.67m
      assertEquals(table.getValueAt(0, 2), table.getValueAt(0, 3));
      button(again, "Cancel").doClick(0);
      return null;
    });
  }

  // An effect saved with the campaign as XML reads back with its state and modifiers (an expired
  // effect stays expired; the hp mod keeps its field).
  @Test
  public void effectReadsBackAsSaved() throws Exception {
    IconEffect ie = new IconEffect("Bleeding", 4, 3, 1, false, true, false, "AC=-1");
    ie.getMods().add(new IconEffectHpMod("Hit Points", "HP", -2));
    ((IconEffectHpMod) ie.getMods().get(1)).setHpField("Hit Points");
    ie.setEndBehavior(IconEffect.EndBehavior.End);
    XMLUtil out = new XMLUtil();
    out.startXML();
    ie.writeXML(out);
    XMLReadUtil in = new XMLReadUtil(out.getBuffer());
    assertEquals("icon-effect", in.nextToken());
    IconEffect back = new IconEffect();
    back.readXML(in);
    assertTrue(in.getErrorString(), in.isValid());
    assertEquals("Bleeding", back.getDesc());
    assertEquals(4, back.getDuration(), 0);
    assertEquals(3, back.getRemaining(), 0);
    assertFalse(back.isActive());
    assertTrue(back.removeWhenExpired());
    assertFalse(back.saveToEnd());
    assertEquals(IconEffect.Show.DESC_ONLY, back.getShow());
    assertEquals(IconEffect.EndBehavior.End, back.getEndBehavior());
    assertEquals(2, back.getMods().size());
    assertEquals(new IconEffectIntMod("Armor Class", "AC", -1), back.getMods().get(0));
    assertEquals(ie.getMods().get(1), back.getMods().get(1));
  }
}
