package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.icons.BaseIcon;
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
import javax.swing.UIManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class DemoCampaignTest {

  private static MapDisplay md;

  /** File > Open Demo Campaign..., "3rd Edition", OK. */
  @BeforeClass
  public static void openDemoCampaign() throws Exception {
    TopLevel top = ProgramRun.master();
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
    md = ProgramRun.onEdt(Mapper::getCurrentMap);
  }

  private static BaseIcon aria() throws Exception {
    return ProgramRun.onEdt(() -> {
      for (BaseIcon bi : md.getIcons()) if ("Aria".equals(bi.toString())) return bi;
      return null;
    });
  }

  // The shipped demo-3rd.kwc opens its map with a square grid and its four icons, whose sheet
  // values come from the file.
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
    BaseIcon aria = aria();
    assertEquals("12", ProgramRun.onEdt(() -> Mapper.csp.getValue(aria.charSheetData(), Mapper.csp.findField("hp"))));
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
    JPopupMenu menu = TopLevelCampaignTest.rightClick(aria());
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
