package com.raltaRen.Werks.icons;

import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.said;
import static com.raltaRen.Werks.gui.MapDisplayTest.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.def.DamageReduction;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.panels.AdjustHPpane;
import com.raltaRen.Werks.gui.panels.ApplyDamagePanel;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.pub.IconEvent;
import com.raltaRen.Werks.script.pub.IconListener;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DamageTest {

  private static TopLevel top;
  private static MapDisplay md;
  private static CharacterIcon orc, elf;

  @BeforeClass
  public static void startMasterWithMap() throws Exception {
    top = ProgramRun.master();
    md = MapDisplayTest.openMap("Pit", 800, 600);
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

  /** Full hit points, no damage reduction, nothing pending or selected. */
  @Before
  public void reset() throws Exception {
    ProgramRun.onEdt(() -> {
      for (BaseIcon bi : new BaseIcon[] {orc, elf}) {
        bi.setCurHP(new Integer[] {10});
        bi.setCharSheetValue(Mapper.csp.findField("dr"), null);
        bi.clearPendingHP(true);
        bi.setSelected(false);
      }
      return null;
    });
  }

  private static String hp(BaseIcon bi) {
    return Mapper.csp.getValue(bi.charSheetData(), Mapper.csp.findField("hp"));
  }

  private static AbstractButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && ((AbstractButton) k).getText() != null
          && ((AbstractButton) k).getText().startsWith(text)) return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = button((Container) k, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  private static DamageReduction dr(boolean reduceOnUse) {
    DamageReduction dr = new DamageReduction();
    dr.field = Mapper.csp.findField("dr");
    dr.reduce_on_use = reduceOnUse;
    return dr;
  }

  // The Master adjusts the orc's hit points (the + key): types -6 in the dialog, OK; the orc has 4,
  // is Wounded and the chat says so.
  @Test
  public void masterAdjustsHitPointsInTheDialog() throws Exception {
    SwingUtilities.invokeLater(orc::adjustHpAction);
    JDialog d = dialog("Adjust Hit PointsOrc");
    ProgramRun.onEdt(() -> {
      find(find(d, AdjustHPpane.class), JTextField.class).setText("-6");
      button(d, "OK").doClick();
      return null;
    });
    assertEquals("4", ProgramRun.onEdt(() -> hp(orc)));
    assertEquals("Wounded", ProgramRun.onEdt(() -> orc.getCondition()));
    MapDisplayTest.waitFor(() -> said("Orc's Hit Points adjusted to 4 (-6)"));
  }

  // Damage waits on the orc until the Master applies it (the X key): Apply takes it off the hit
  // points and leaves nothing pending.
  @Test
  public void masterAppliesPendingDamage() throws Exception {
    ProgramRun.onEdt(() -> { orc.addPendingHP(new PendingDamage("Troll", -7, null, null)); return null; });
    assertEquals("10", ProgramRun.onEdt(() -> hp(orc)));
    SwingUtilities.invokeLater(orc::applyPendingHP);
    JDialog d = dialog("Apply Damage");
    ProgramRun.onEdt(() -> { button(d, "Apply").doClick(); return null; });
    MapDisplayTest.waitFor(() -> "3".equals(hp(orc)));
    assertFalse(ProgramRun.onEdt(() -> orc.hasPendingHP()));
  }

  // With two hits waiting, the orc (no weapon damage, so no roll tab) has a Pending damage tab in
  // its dice panel (the D key): its Apply takes their sum off the hit points with no error, and the
  // panel keeps its one other tab.
  @Test
  public void masterAppliesPendingDamageInTheDicePanel() throws Exception {
    AtomicReference<Throwable> thrown = new AtomicReference<>();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.set(e));
    try {
      ProgramRun.onEdt(() -> {
        orc.setCharSheetValue(Mapper.csp.findField("dmg"), null);
        orc.addPendingHP(new PendingDamage("Troll", -3, null, null));
        orc.addPendingHP(new PendingDamage("Goblin", -4, null, null));
        return orc.showQDD(true);
      });
      DiceDialog dd = ProgramRun.waitFor("the dice panel", DiceDialog::getCurrentDialog);
      JTabbedPane tabs = ProgramRun.waitFor("the Pending damage tab", () -> {
        JTabbedPane tp = find(dd, JTabbedPane.class);
        return tp.getTabCount() == 2 ? tp : null;
      });
      ProgramRun.onEdt(() -> { ProgramRun.button(dd, "Apply").doClick(0); return null; });
      MapDisplayTest.waitFor(() -> "3".equals(hp(orc)) && tabs.getTabCount() == 1);
      ProgramRun.onEdt(() -> orc.showQDD(false));
      assertEquals(null, thrown.get());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(null);
    }
  }

  // The elf casts a spell that deals its weapon damage at the orc, its target: the orc holds the
  // damage as pending, and the chat says whom it was added to.
  @Test
  public void spellDamageIsReportedInTheChat() throws Exception {
    DiceExpression spell = ProgramRun.onEdt(() -> {
      elf.addTarget(orc, false);
      DiceExpression de = new DiceExpression(elf.findExpression(null, 3));
      de.setType(7);
      return de;
    });
    try {
      new RollDice(spell, elf).rollDice(true);
      MapDisplayTest.waitFor(() -> said("added to: Orc"));
      assertTrue(ProgramRun.onEdt(() -> orc.hasPendingHP()));
    } finally {
      ProgramRun.onEdt(() -> { elf.clearTargetList(); return null; });
    }
  }

  // Two rolls at once: while a roll applies the -1 that a script queued for the orc, a script of a
  // roll on another thread queues one more -1. Each is applied once (the second by the next roll),
  // so 10 becomes 8, and nothing throws.
  @Test
  public void hitPointChangeQueuedByAnotherRollIsAppliedOnce() throws Exception {
    AtomicReference<Thread> other = new AtomicReference<>();
    IconListener l = e -> {
      if (e.getType() == IconEvent.HPAdjust && other.get() == null) {
        other.set(new Thread(() -> RollDice.addDeferredHpAdjustment(orc, new int[] {-1}, 0)));
        other.get().start();
        try { other.get().join(); } catch (InterruptedException ex) { }
      }
    };
    top.addIconListener(l);
    try {
      DiceExpression init = ProgramRun.onEdt(() -> elf.findExpression(null, 1));
      RollDice.addDeferredHpAdjustment(orc, new int[] {-1}, 0);
      new RollDice(init, elf).rollDice(false);
      new RollDice(init, elf).rollDice(false);
      assertEquals("8", ProgramRun.onEdt(() -> hp(orc)));
    } finally {
      top.removeIconListener(l);
    }
  }

  // Healing stops at the maximum and the chat reports only what was healed; healing at the
  // maximum changes nothing.
  @Test
  public void healingStopsAtTheMaximum() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.setCurHP(new Integer[] {8});
      int[] heal = {5};
      orc.adjustCurHP(null, heal, null);
      assertEquals("10", hp(orc));
      assertArrayEquals(new int[] {2}, heal);
      orc.adjustCurHP(null, new int[] {3}, null);
      assertEquals("10", hp(orc));
      return null;
    });
    MapDisplayTest.waitFor(() -> said("Orc's Hit Points adjusted to 10 (2)") && said("Orc: No adjustments made."));
  }

  // Two hits waiting on the orc are applied together as their sum.
  @Test
  public void pendingHitsAddUp() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addPendingHP(new PendingDamage("Troll", -3, null, null));
      orc.addPendingHP(new PendingDamage("Goblin", -4, null, null));
      assertArrayEquals(new int[] {-7}, new ApplyDamagePanel(orc).getDamage());
      orc.applyPendingHP_NI();
      return null;
    });
    assertEquals("3", ProgramRun.onEdt(() -> hp(orc)));
  }

  // The Apply Damage panel's buttons scale a hit: 1/2 rounds toward zero, x2 doubles, x0 drops it.
  @Test
  public void damageMultipliers() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.addPendingHP(new PendingDamage("Troll", -7, null, null));
      ApplyDamagePanel adp = new ApplyDamagePanel(orc);
      button(adp, "1/2").doClick();
      assertArrayEquals(new int[] {-3}, adp.getDamage());
      button(adp, "x2").doClick();
      assertArrayEquals(new int[] {-14}, adp.getDamage());
      button(adp, "x0").doClick();
      assertArrayEquals(new int[] {0}, adp.getDamage());
      return null;
    });
  }

  // Damage reduction 5 on the sheet takes up to 5 off a hit, but only when its box is ticked; left
  // to itself, damage facing a reduction waits for the Master.
  @Test
  public void damageReductionAbsorbsPartOfAHit() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.setCharSheetValue(Mapper.csp.findField("dr"), "5");
      orc.addPendingHP(new PendingDamage("Troll", -7, null, new Object[] {dr(false)}));
      ApplyDamagePanel adp = new ApplyDamagePanel(orc);
      assertTrue(adp.hasDamageReduction());
      assertArrayEquals(new int[] {-7}, adp.getDamage());
      JCheckBox box = (JCheckBox) button(adp, "Apply Damage Reduction 5");
      assertNotNull(box);
      box.doClick();
      assertArrayEquals(new int[] {-2}, adp.getDamage());
      assertArrayEquals(new int[] {5}, adp.reduceAmount());
      orc.applyPendingHP_NI();
      assertEquals("10", hp(orc));
      assertTrue(orc.hasPendingHP());
      return null;
    });
  }

  // Healing waiting on the orc passes a ticked damage reduction whole and leaves the reduction as
  // it was.
  @Test
  public void damageReductionLeavesHealingAlone() throws Exception {
    ProgramRun.onEdt(() -> {
      orc.setCharSheetValue(Mapper.csp.findField("dr"), "5");
      orc.addPendingHP(new PendingDamage("Cleric", 4, null, new Object[] {dr(true)}));
      ApplyDamagePanel adp = new ApplyDamagePanel(orc);
      button(adp, "Apply Damage Reduction 5").doClick();
      assertArrayEquals(new int[] {4}, adp.getDamage());
      assertEquals("5", Mapper.csp.getValue(orc.charSheetData(), Mapper.csp.findField("dr")));
      return null;
    });
  }

  // With auto-apply on, damage is applied shortly after it arrives, with the reduction ticked; a
  // reduction that uses itself up is lowered on the sheet by what it took and cleared at zero.
  @Test
  public void autoAppliedDamageUsesUpTheReduction() throws Exception {
    ProgramRun.onEdt(() -> {
      Mapper.config.setAutoApplyDamage(true);
      orc.setCharSheetValue(Mapper.csp.findField("dr"), "5");
      orc.addPendingHP(new PendingDamage("Rat", -3, null, new Object[] {dr(true)}));
      return null;
    });
    try {
      MapDisplayTest.waitFor(() -> !orc.hasPendingHP());
      assertEquals("10", ProgramRun.onEdt(() -> hp(orc)));
      assertEquals("2", ProgramRun.onEdt(() -> Mapper.csp.getValue(orc.charSheetData(), Mapper.csp.findField("dr"))));
      MapDisplayTest.waitFor(() -> said("Orc: No adjustments made (damage reduced to zero)."));
      ProgramRun.onEdt(() -> { orc.addPendingHP(new PendingDamage("Troll", -6, null, new Object[] {dr(true)})); return null; });
      MapDisplayTest.waitFor(() -> !orc.hasPendingHP());
      assertEquals("6", ProgramRun.onEdt(() -> hp(orc)));
      assertEquals("", ProgramRun.onEdt(() -> Mapper.csp.getValue(orc.charSheetData(), Mapper.csp.findField("dr"))));
      MapDisplayTest.waitFor(() -> said("Orc's Hit Points adjusted to 6 (-4, reduced by 2)"));
    } finally {
      Mapper.config.setAutoApplyDamage(false);
    }
  }

  // The health bar under the icon is filled in proportion to the hit points left: green when
  // unhurt, a short red stretch at 3 of 10.
  @Test
  public void healthBarShowsTheHitPointsLeft() throws Exception {
    BufferedImage full = ProgramRun.onEdt(() -> paint(orc));
    ProgramRun.onEdt(() -> { orc.setCurHP(new Integer[] {3}); return null; });
    BufferedImage hurt = ProgramRun.onEdt(() -> paint(orc));
    int w = full.getWidth(), y = full.getHeight() - 1;
    Color fullLeft = new Color(full.getRGB(w / 4, y)), fullRight = new Color(full.getRGB(w * 7 / 10, y));
    Color hurtLeft = new Color(hurt.getRGB(w / 4, y)), hurtRight = new Color(hurt.getRGB(w * 7 / 10, y));
    assertTrue(fullLeft.toString(), fullLeft.getGreen() > 2 * fullLeft.getRed());
    assertTrue(fullRight.toString(), fullRight.getGreen() > 2 * fullRight.getRed());
    assertTrue(hurtLeft.toString(), hurtLeft.getRed() > 2 * hurtLeft.getGreen());
    assertTrue(hurtRight.toString(), hurtRight.getRed() < 64 && hurtRight.getGreen() < 64);
  }

  /** The icon as the map paints it. */
  private static BufferedImage paint(BaseIcon bi) {
    java.awt.Dimension d = bi.computeScaledSize();
    BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    bi.paintIcon(g, false);
    g.dispose();
    return img;
  }

  // Pending damage is saved with the campaign as XML and read back with its inflictor, amount,
  // damaged fields and damage reductions; a reduction with no field is dropped.
  @Test
  public void pendingDamageReadsBackAsSaved() throws Exception {
    ProgramRun.onEdt(() -> {
      DamageReduction none = new DamageReduction();
      PendingDamage pd = new PendingDamage("Troll", -7, new Object[] {Mapper.csp.findField("hp")}, new Object[] {dr(true), none});
      XMLUtil out = new XMLUtil();
      out.startXML();
      pd.writeXML(out);
      XMLReadUtil in = new XMLReadUtil(out.getBuffer());
      assertEquals("pending-damage", in.nextToken());
      PendingDamage back = new PendingDamage();
      back.readXML(in);
      assertTrue(in.getErrorString(), in.isValid());
      assertEquals("Troll", back.getInflictor());
      assertEquals(-7, back.getDmg());
      assertArrayEquals(new Object[] {Mapper.csp.findField("hp")}, back.getDmg_list());
      assertEquals(1, back.getDr_list().length);
      DamageReduction dr = (DamageReduction) back.getDr_list()[0];
      assertEquals(Mapper.csp.findField("dr"), dr.field);
      assertTrue(dr.reduce_on_use);
      return null;
    });
  }
}
