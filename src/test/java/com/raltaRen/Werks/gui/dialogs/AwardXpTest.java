package com.raltaRen.Werks.gui.dialogs;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.said;
import static com.raltaRen.Werks.gui.MapDisplayTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AwardXpTest {

  private static TopLevel top;
  private static MapDisplay md;
  private static CharacterIcon aria, bron, orc;

  @BeforeClass
  public static void startMasterWithParty() throws Exception {
    top = ProgramRun.master();
    md = MapDisplayTest.openMap("Lair", 800, 600);
    String face = MapDisplayTest.png(32, 32, Color.red);
    ProgramRun.onEdt(() -> {
      aria = character("Aria", face);
      bron = character("Bron", face);
      orc = MapDisplayTest.npc("Orc", face);
      for (BaseIcon bi : new BaseIcon[] {aria, bron, orc}) {
        bi.setVisible(true);
        top.addIcon(new ActionEvent(md, 0, "map"), bi);
      }
      top.joinParty(aria, "Heroes");
      top.joinParty(bron, "Heroes");
      return null;
    });
  }

  private static CharacterIcon character(String name, String face) {
    CharacterIcon c = new CharacterIcon();
    c.imageList.add(face);
    c.currentImage = 0;
    c.setName(name);
    return c;
  }

  /** No XP, nothing pending or selected; the orc is alive, untargeted and worth 300 XP. */
  @Before
  public void reset() throws Exception {
    ProgramRun.onEdt(() -> {
      for (BaseIcon bi : new BaseIcon[] {aria, bron, orc}) {
        bi.setCharSheetValue(Mapper.csp.findField("xp"), "0");
        bi.setPendingXP(null);
        bi.setSelected(false);
        bi.clearTargetList();
        bi.setCurHP(new Integer[] {10});
      }
      orc.setCharSheetValue(Mapper.csp.findField("xp"), "300");
      return null;
    });
  }

  private static int xp(BaseIcon bi) throws Exception {
    return ProgramRun.onEdt(() -> bi.getTotalXPasInt());
  }

  /** Clicks Experience > item in the icon's popup menu, later, as a dialog may follow. */
  private static void xpMenu(BaseIcon bi, String item) throws Exception {
    JMenuItem found = ProgramRun.onEdt(() -> {
      JPopupMenu m = new JPopupMenu();
      bi.createXpMenu(m, true);
      for (Component c : m.getComponents())
        if (c instanceof JMenu && "Experience".equals(((JMenu) c).getText()))
          for (Component k : ((JMenu) c).getMenuComponents())
            if (k instanceof JMenuItem && item.equals(((JMenuItem) k).getText())) return (JMenuItem) k;
      return null;
    });
    assertNotNull("no menu item " + item, found);
    SwingUtilities.invokeLater(() -> found.doClick(0));
  }

  // Experience > Award on Aria (Bron also selected): 250 and 100 typed, applied at once, OK: both
  // totals grow and the chat gives Aria's award and what she still needs.
  @Test
  public void masterAwardsXpToTheSelectedCharacters() throws Exception {
    ProgramRun.onEdt(() -> { bron.setSelected(true); return null; });
    xpMenu(aria, "Award");
    JDialog d = dialog("Award XP");
    ProgramRun.onEdt(() -> {
      MultiList ml = find(d, MultiList.class);
      for (int row = 0; row < ml.getTable().getRowCount(); row++)
        ml.getTable().setValueAt("Aria".equals(ml.getTable().getValueAt(row, 0)) ? "250" : "100", row, 1);
      AbstractButton now = button(d, "Apply the award immediately.");
      if (!now.isSelected()) now.doClick();
      button(d, "OK").doClick();
      return null;
    });
    MapDisplayTest.waitFor(() -> aria.getTotalXPasInt() == 250 && bron.getTotalXPasInt() == 100);
    MapDisplayTest.waitFor(() -> said("Aria XP award: 250. Next level in 750."));
  }

  // The orc is worth 300 XP: Experience > "Award to Heroes" on it opens the party award with that
  // amount, and OK divides it between the two members.
  @Test
  public void masterAwardsTheOrcsXpToTheParty() throws Exception {
    xpMenu(orc, "Award to Heroes");
    JDialog d = dialog(Mapper.res.getString("xpParty"));
    ProgramRun.onEdt(() -> {
      assertEquals("300", find(d, JTextField.class).getText());
      AbstractButton now = button(d, "Apply the award immediately");
      if (!now.isSelected()) now.doClick();
      button(d, "OK").doClick();
      return null;
    });
    MapDisplayTest.waitFor(() -> aria.getTotalXPasInt() == 150 && bron.getTotalXPasInt() == 150);
  }

  // When the Master asks for slayer XP, killing the orc that Aria and Bron target opens the slayer
  // award; OK shares the orc's worth with Aria's party.
  @Test
  public void slayingAnNpcAwardsItsXpToTheSlayersParty() throws Exception {
    ProgramRun.onEdt(() -> {
      Mapper.config.setAskXP(true);
      aria.addTarget(orc, false);
      bron.addTarget(orc, false);
      return null;
    });
    try {
      SwingUtilities.invokeLater(() -> orc.adjustCurHP(null, new int[] {-20}, null));
      JDialog d = dialog(Mapper.res.getString("sxpTitle"));
      ProgramRun.onEdt(() -> {
        assertTrue(button(d, "Divide with party").isSelected());
        AbstractButton now = button(d, "Apply the award immediately");
        if (!now.isSelected()) now.doClick();
        button(d, "OK").doClick();
        return null;
      });
      MapDisplayTest.waitFor(() -> aria.getTotalXPasInt() == 150 && bron.getTotalXPasInt() == 150);
      assertTrue(ProgramRun.onEdt(() -> orc.isDead()));
    } finally {
      Mapper.config.setAskXP(false);
    }
  }

  // Without "apply immediately" an award waits as pending XP, already counted in what is needed
  // for the next level; Experience > Reset adds the pending awards to the total.
  @Test
  public void pendingAwardsWaitUntilApplied() throws Exception {
    ProgramRun.onEdt(() -> {
      aria.addPendingXP(new XPAward("Quest", "300", ""));
      aria.addPendingXP(new XPAward("Riddle", "100", ""));
      assertEquals(0, aria.getTotalXPasInt());
      assertEquals(600, aria.getXpNeeded());
      return null;
    });
    xpMenu(aria, "Reset");
    MapDisplayTest.waitFor(() -> aria.getTotalXPasInt() == 400 && aria.pendingXP() == 0);
    MapDisplayTest.waitFor(() -> said("XP award: 400. Next level in 600."));
  }

  // An award that reaches the next level is announced as a level-up.
  @Test
  public void reachingTheNextLevelIsALevelUp() throws Exception {
    ProgramRun.onEdt(() -> {
      aria.setCharSheetValue(Mapper.csp.findField("xp"), "900");
      aria.applyXP("Dragon", 150, "");
      assertEquals(1050, aria.getTotalXPasInt());
      return null;
    });
    MapDisplayTest.waitFor(() -> said("Aria XP award: 150. <b><i>Level-up!</i></b>"));
  }

  // A dead member is not counted in the party and gets no share.
  @Test
  public void deadMembersGetNoShare() throws Exception {
    ProgramRun.onEdt(() -> {
      bron.setCurHP(new Integer[] {-10});
      assertTrue(bron.isDead());
      assertEquals(1, top.countPartyMembers("Heroes"));
      return null;
    });
    xpMenu(orc, "Award to Heroes");
    JDialog d = dialog(Mapper.res.getString("xpParty"));
    ProgramRun.onEdt(() -> {
      AbstractButton now = button(d, "Apply the award immediately");
      if (!now.isSelected()) now.doClick();
      button(d, "OK").doClick();
      return null;
    });
    MapDisplayTest.waitFor(() -> aria.getTotalXPasInt() == 300);
    assertEquals(0, xp(bron));
  }

  // Every party gets its own award entry in an NPC's Experience menu.
  @Test
  public void everyPartyIsOffered() throws Exception {
    CharacterIcon rat = ProgramRun.onEdt(() -> {
      CharacterIcon r = MapDisplayTest.npc("Rat", aria.imageList.get(0));
      top.addIcon(new ActionEvent(md, 0, "map"), r);
      top.joinParty(r, "Vermin");
      return r;
    });
    List<String> items = ProgramRun.onEdt(() -> {
      JPopupMenu m = new JPopupMenu();
      orc.createXpMenu(m, true);
      List<String> l = new ArrayList<>();
      for (Component k : ((JMenu) m.getComponent(0)).getMenuComponents())
        if (k instanceof JMenuItem) l.add(((JMenuItem) k).getText());
      return l;
    });
    ProgramRun.onEdt(() -> { top.joinParty(rat, null); return null; });
    assertTrue(items.toString(), items.contains("Award to Heroes") && items.contains("Award to Vermin"));
  }

  // Not dividing with the party, the slayer award gives each targeter the amount in its row, by
  // default the orc's whole worth.
  @Test
  public void slayerAwardWithoutDividingGoesToEachTargeter() throws Exception {
    ProgramRun.onEdt(() -> {
      Mapper.config.setAskXP(true);
      aria.addTarget(orc, false);
      bron.addTarget(orc, false);
      return null;
    });
    try {
      SwingUtilities.invokeLater(() -> orc.adjustCurHP(null, new int[] {-20}, null));
      JDialog d = dialog(Mapper.res.getString("sxpTitle"));
      ProgramRun.onEdt(() -> {
        button(d, "Divide with party").doClick();
        AbstractButton now = button(d, "Apply the award immediately");
        if (!now.isSelected()) now.doClick();
        button(d, "OK").doClick();
        return null;
      });
      MapDisplayTest.waitFor(() -> aria.getTotalXPasInt() == 300 && bron.getTotalXPasInt() == 300);
    } finally {
      Mapper.config.setAskXP(false);
    }
  }
}
