package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.components.RollButton;
import com.raltaRen.Werks.gui.panels.ApplyDamagePanel;
import com.raltaRen.Werks.gui.panels.RollPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.TargetTest;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.util.Mapper;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class DemoCampaignTest {

  private static MapDisplay md;

  @BeforeClass
  public static void openDemoCampaign() throws Exception {
    md = openDemo(ProgramRun.master());
  }

  /** Opens the demo campaign through File > Open Demo Campaign..., "3rd Edition", OK and gives its map. */
  public static MapDisplay openDemo(TopLevel top) throws Exception {
    Mapper.config.setContentDir(System.getProperty("user.home"));
    JMenuItem open = ProgramRun.onEdt(() -> {
      for (int i = 0; i < top.getJMenuBar().getMenuCount(); i++) {
        JMenu m = top.getJMenuBar().getMenu(i);
        for (int k = 0; k < m.getItemCount(); k++)
          if (m.getItem(k) != null && Mapper.res.getString("odcMenu").equals(m.getItem(k).getText())) return m.getItem(k);
      }
      return null;
    });
    EventQueue.invokeLater(() -> open.doClick(0));
    JDialog[] d = new JDialog[1];
    MapDisplayTest.waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && Mapper.res.getString("ldc1").equals(((JDialog) w).getTitle())) d[0] = (JDialog) w;
      return d[0] != null;
    });
    EventQueue.invokeLater(() -> button(d[0], Mapper.res.getString("ok")).doClick(0));

    MapDisplayTest.waitFor(() -> Mapper.getCurrentMap() != null && !Mapper.getInstance().inputIsDisabled());
    return ProgramRun.onEdt(Mapper::getCurrentMap);
  }

  /** On the event thread: the demo map's icon of that name. */
  private static BaseIcon icon(String name) {
    for (BaseIcon bi : md.getIcons()) if (name.equals(bi.toString())) return bi;
    return null;
  }

  /** On the event thread: the value of the field with that id in the icon's sheet. */
  private static String value(BaseIcon bi, String id) {
    return Mapper.csp.getValue(bi.charSheetData(), Mapper.csp.findField(id));
  }

  // The shipped demo-3rd.kwc opens its map with a square grid and its four icons, whose sheet
  // values (the name among them) come from the file.
  @Test
  public void openDemoCampaignShowsTheMapAndItsIcons() throws Exception {
    List<String> names = ProgramRun.onEdt(() -> {
      List<String> l = new ArrayList<>();
      for (BaseIcon bi : md.getIcons()) l.add(bi.toString());
      Collections.sort(l);
      return l;
    });
    assertEquals("Demo Map", ProgramRun.onEdt(() -> md.getMapIcon().toString()));
    assertTrue(ProgramRun.onEdt(() -> md.getMap().getGridOn() && md.getMap().getGridType() == 1));
    assertEquals(List.of("Aria", "Bron", "Goblin", "Orc"), names);
    assertEquals("12", ProgramRun.onEdt(() -> value(icon("Aria"), "hp")));
    for (String name : names) assertEquals(name, ProgramRun.onEdt(() -> value(icon(name), "name")));
  }

  // Aria targets the Orc and rolls Damage (the definition's 1d8) from her dice panel: the Orc
  // holds it as pending damage, and Apply in the Apply Damage dialog takes it off its 11 HP.
  @Test
  public void ariaDamagesTheOrcFromHerDicePanel() throws Exception {
    BaseIcon aria = ProgramRun.onEdt(() -> icon("Aria")), orc = ProgramRun.onEdt(() -> icon("Orc"));
    ProgramRun.onEdt(() -> {
      aria.setSelected(true);
      TargetTest.menu(aria, "Target...");
      TargetTest.click(orc);
      JPopupMenu m = new JPopupMenu();
      aria.createDiceMenu(m, true);
      ProgramRun.item(m.getComponents(), "Roll Dice", "Open dice panel").doClick(0);
      return null;
    });
    RollPanel damage = ProgramRun.waitFor("Damage in Aria's dice panel", () -> {
      if (aria.getDiceDialog() == null) return null;
      for (RollPanel p : ProgramRun.all(aria.getDiceDialog(), RollPanel.class)) if ("damage".equals(p.getLabel())) return p;
      return null;
    });
    ProgramRun.onEdt(() -> { ProgramRun.find(damage, RollButton.class).doClick(0); return null; });
    int dmg = ProgramRun.waitFor("the Orc's pending damage", () -> orc.hasPendingHP() ? new ApplyDamagePanel(orc).getDamage()[0] : null);
    assertTrue("" + dmg, dmg >= -8 && dmg <= -1);
    SwingUtilities.invokeLater(orc::applyPendingHP);
    JDialog d = MapDisplayTest.dialog("Apply Damage");
    ProgramRun.onEdt(() -> { ProgramRun.button(d, "Apply").doClick(); return null; });
    MapDisplayTest.waitFor(() -> String.valueOf(11 + dmg).equals(value(orc, "hp")));
  }

  // A script hands KWScript.addPendingDamage Aria's Damage, as findExpr finds it in her Rolls tab:
  // the Orc holds it as pending damage from Aria.
  @Test
  public void scriptAddsPendingDamageForAriasDamage() throws Exception {
    PendingDamage[] pd = ProgramRun.onEdt(() -> {
      BaseIcon aria = icon("Aria"), orc = icon("Orc");
      KWScript.addPendingDamage(orc, aria, KWScript.findExpr(aria, "Damage"), -3);
      PendingDamage[] p = orc.getPendingHP();
      orc.clearPendingHP(true);
      return p;
    });
    assertEquals(1, pd.length);
    assertEquals("Aria", pd[0].getInflictor());
    assertEquals(-3, pd[0].getDmg());
  }

  // The demo's tree shows Parties: Aria's Party > New..., "Heroes", OK puts the party under it,
  // and the party's popup offers Award XP....
  @Test
  public void openDemoCampaignShowsThePartiesNode() throws Exception {
    BaseIcon parties = ProgramRun.onEdt(() -> {
      BaseIcon root = (BaseIcon) TopLevel.getInstance().getTreeModel().getRoot();
      for (int i = 0; i < root.getChildCount(); i++)
        if (Mapper.res.getString("parties").equals(root.getChildAt(i).toString())) return (BaseIcon) root.getChildAt(i);
      return null;
    });
    assertNotNull(parties);
    JPopupMenu menu = TopLevelCampaignTest.rightClick(ProgramRun.onEdt(() -> icon("Aria")));
    EventQueue.invokeLater(ProgramRun.item(menu.getComponents(), "Party", "New...")::doClick);
    JDialog d = ProgramRun.modalDialog();
    ProgramRun.onEdt(() -> {
      ProgramRun.find(d, JTextField.class).setText("Heroes");
      button(d, UIManager.getString("OptionPane.okButtonText")).doClick(0);
      return null;
    });
    BaseIcon heroes = ProgramRun.waitFor("the party", () -> parties.getChildCount() > 0 ? (BaseIcon) parties.getFirstChild() : null);
    assertEquals("Heroes", heroes.toString());
    ProgramRun.item(TopLevelCampaignTest.rightClick(heroes), Mapper.res.getString("axpPMenu"));
  }
}
