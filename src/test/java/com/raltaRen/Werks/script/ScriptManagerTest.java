package com.raltaRen.Werks.script;

import static com.raltaRen.Werks.ProgramRun.all;
import static com.raltaRen.Werks.ProgramRun.menuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.def.FileDialogField;
import com.raltaRen.Werks.gui.DemoCampaignTest;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptManagerTest {

  private static TopLevel top;

  /** A global Master script that notes every combat event it hears in a system property. */
  private static final String WATCHER =
      "import com.raltaRen.Werks.script.pub.*;\n"
          + "ScriptType = 1 | 4;\n"
          + "ScriptName = \"Combat watcher\";\n"
          + "ScriptDesc = \"Notes combat events\";\n"
          + "boolean start() { KWScript.addCombatEventListener((CombatListener) global); System.setProperty(\"watcher.started\", \"true\"); return true; }\n"
          + "void stop() { KWScript.removeCombatEventListener((CombatListener) global); }\n"
          + "void combatAction(CombatEvent evt) {\n"
          + "  System.setProperty(\"watcher.heard\", System.getProperty(\"watcher.heard\", \"\") + evt.getType() + \" \");\n"
          + "}\n";

  /**
   * Starts the Master in a working dir of its own: the shipped definitions plus a scripts dir
   * holding the watcher, which the Master loads at start.
   */
  @BeforeClass
  public static void startMasterWithScript() throws Exception {
    File dir = Files.createTempDirectory("kwork").toFile();
    Files.createSymbolicLink(new File(dir, "defs").toPath(), new File(System.getProperty("raltaRen.workingDir"), "defs").getAbsoluteFile().toPath());
    File scripts = new File(dir, "scripts");
    scripts.mkdir();
    Files.writeString(new File(scripts, "watcher.kws").toPath(), WATCHER);
    System.setProperty("raltaRen.workingDir", dir.getPath());
    top = ProgramRun.master();
  }

  private static AbstractButton button(Container c, String tip) {
    for (AbstractButton b : all(c, AbstractButton.class))
      if (tip.equals(b.getToolTipText())) return b;
    throw new AssertionError("no button " + tip);
  }

  @After
  public void unassignScripts() throws Exception {
    ProgramRun.onEdt(() -> {
      top.removeAllScripts();
      if (Mapper.sm != null) Mapper.sm.reset();
      return null;
    });
    System.clearProperty("watcher.heard");
    System.clearProperty("watcher.started");
  }

  /** Opens the Script Manager from the menu, assigns the watcher and presses its run button. */
  private static ScriptObj assignAndRun() throws Exception {
    ProgramRun.onEdt(() -> {
      menuItem(top.getJMenuBar(), Mapper.res.getString("smMenu")).doClick();
      button(Mapper.sm, "Assign script").doClick();
      return null;
    });
    assertEquals(1, top.getScripts().size());
    ScriptObj so = top.getScripts().get(0);
    ProgramRun.onEdt(() -> { button(Mapper.sm, "Script stopped.  Press to run.").doClick(); return null; });
    // The run button starts the script on a thread of its own: wait until its listener is added.
    MapDisplayTest.waitFor(() -> so.isRunning() && Boolean.getBoolean("watcher.started"));
    return so;
  }

  private static List<String> heardOverCombat() throws Exception {
    System.clearProperty("watcher.heard");
    ProgramRun.onEdt(() -> { top.startCombat(); top.endCombat(); return null; });
    String s = System.getProperty("watcher.heard", "").trim();
    return s.isEmpty() ? List.of() : List.of(s.split(" "));
  }

  // The Master assigns a global script in the Script Manager and starts it; it then hears combat
  // begin and end.
  @Test
  public void scriptIsAddedRunAndHearsCombat() throws Exception {
    ScriptObj so = assignAndRun();
    assertEquals("Combat watcher", so.getScriptName());
    // Combat started (1) is heard, among the round panel's own events, and combat ended (2) last.
    List<String> heard = heardOverCombat();
    assertTrue(heard.toString(), heard.contains("1"));
    assertEquals("2", heard.get(heard.size() - 1));
  }

  // A script taken off in the Script Manager, by its own remove button or by clearing the
  // assigned list, stops hearing events and is offered for assigning again.
  @Test
  public void removedOrClearedScriptStopsAndIsOfferedAgain() throws Exception {
    for (String tip : new String[] {"Remove script", "Clear assigned scripts"}) {
      ScriptObj so = assignAndRun();
      ProgramRun.onEdt(() -> { button(Mapper.sm, tip).doClick(); return null; });
      assertFalse(tip, so.isRunning());
      assertTrue(tip, top.getScripts().isEmpty());
      assertEquals(tip, List.of(), heardOverCombat());
      ProgramRun.onEdt(() -> button(Mapper.sm, "Assign script"));
    }
  }

  // The Master makes a script with the Script Manager's New script: it is listed, can be assigned
  // and run, and is listed again when the scripts are loaded as at start.
  @Test
  public void newScriptIsListedAssignedAndRun() throws Exception {
    File file = new File(System.getProperty("raltaRen.workingDir"), "scripts/notes.kws");
    try {
      ProgramRun.onEdt(() -> { menuItem(top.getJMenuBar(), Mapper.res.getString("smMenu")).doClick(); return null; });
      EventQueue.invokeLater(button(Mapper.sm, "Create new script")::doClick);
      MapDisplayTest.waitFor(() -> newScriptDialog() != null);
      ProgramRun.onEdt(() -> {
        JDialog d = newScriptDialog();
        ProgramRun.find(ProgramRun.find(d, FileDialogField.class), JTextField.class).setText("notes");
        for (AbstractButton b : all(d, AbstractButton.class))
          if ("Master".equals(b.getText())) b.setSelected(true);
        for (AbstractButton b : all(d, AbstractButton.class))
          if ("OK".equals(b.getText())) b.doClick();
        return null;
      });
      // its row in the available list, by the label that names it
      Container[] rows = new Container[1];
      MapDisplayTest.waitFor(() -> {
        for (JLabel l : all(Mapper.sm, JLabel.class))
          if (l.getText() != null && l.getText().contains("notes.kws")) rows[0] = l.getParent().getParent();
        return rows[0] != null;
      });
      Container row = rows[0];
      ProgramRun.onEdt(() -> { button(row, "Assign script").doClick(); return null; });
      ScriptObj so = top.getScripts().get(0);
      assertEquals("notes.kws", so.getFileName());
      ProgramRun.onEdt(() -> { button(Mapper.sm, "Script stopped.  Press to run.").doClick(); return null; });
      MapDisplayTest.waitFor(so::isRunning);

      ProgramRun.onEdt(() -> { Mapper.loadScripts(); return null; });
      assertTrue(Mapper.getScripts().stream().anyMatch(s -> "notes.kws".equals(s.getFileName())));
    } finally {
      file.delete();
      ProgramRun.onEdt(() -> { Mapper.loadScripts(); return null; });
    }
  }

  // Closing the Script Manager's "Permanently delete this script?" question with the window's
  // close button, instead of Yes, keeps the script's file.
  @Test
  public void closingTheDeleteQuestionKeepsTheScript() throws Exception {
    File file = new File(System.getProperty("raltaRen.workingDir"), "scripts/keep.kws");
    Files.writeString(file.toPath(), WATCHER.replace("Combat watcher", "Keeper"));
    try {
      ProgramRun.onEdt(() -> {
        Mapper.loadScripts();
        menuItem(top.getJMenuBar(), Mapper.res.getString("smMenu")).doClick();
        return null;
      });
      Container[] rows = new Container[1];
      MapDisplayTest.waitFor(() -> {
        for (JLabel l : all(Mapper.sm, JLabel.class))
          if (l.getText() != null && l.getText().contains("Keeper")) rows[0] = l.getParent().getParent();
        return rows[0] != null;
      });
      EventQueue.invokeLater(button(rows[0], "Delete script")::doClick);
      JDialog ask = MapDisplayTest.dialog("Delete Script");
      ProgramRun.onEdt(() -> { ask.dispatchEvent(new WindowEvent(ask, WindowEvent.WINDOW_CLOSING)); return null; });
      MapDisplayTest.waitFor(() -> !ask.isShowing());
      ProgramRun.onEdt(() -> null); // lets the delete button's action finish
      assertTrue(file.exists());
    } finally {
      file.delete();
      ProgramRun.onEdt(() -> { Mapper.loadScripts(); return null; });
    }
  }

  private static JDialog newScriptDialog() {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing() && "New Script".equals(((JDialog) w).getTitle())) return (JDialog) w;
    return null;
  }

  // A script whose state a campaign saved reads back with that state, so the next save keeps it.
  @Test
  public void savedScriptStateReadsBack() throws Exception {
    File file = new File(System.getProperty("raltaRen.workingDir"), "scripts/counter.kws");
    Files.writeString(file.toPath(), "import com.raltaRen.Werks.script.pub.*;\n"
        + "ScriptType = 1;\n"
        + "int count = 0;\n"
        + "boolean start() { count = 7; return true; }\n"
        + "void saveStateXML() { KWScript.addTag(\"count\", count); }\n"
        + "void loadStateXML() { while (KWScript.nextToken() != null) count = Integer.parseInt(KWScript.tokenValue()); }\n");
    try {
      ScriptObj so = new ScriptObj("counter.kws");
      so.start();
      XMLUtil out = new XMLUtil();
      so.writeXML(out);
      assertTrue(out.getBuffer(), out.getBuffer().contains("<count>7</count>"));
      XMLReadUtil in = new XMLReadUtil(out.getBuffer());
      assertEquals("script", in.nextToken());
      ScriptObj back = new ScriptObj();
      back.readXML(in);
      XMLUtil again = new XMLUtil();
      back.writeXML(again);
      assertTrue(again.getBuffer(), again.getBuffer().contains("<count>7</count>"));
    } finally {
      file.delete();
    }
  }

  // A script queues sheet changes for two characters and posts them: each lands on its own sheet.
  @Test
  public void deferredUpdatesReachEachCharactersSheet() throws Exception {
    CharacterIcon[] two = ProgramRun.onEdt(() -> {
      top.cTree.setSelectionPath(new TreePath(top.getRootForType(150).getPath()));
      CharacterIcon a = new CharacterIcon();
      a.setName("Ann");
      top.addIcon(null, a);
      CharacterIcon b = new CharacterIcon();
      b.setName("Bo");
      top.addIcon(null, b);
      return new CharacterIcon[] {a, b};
    });
    KWScript.csp = Mapper.csp;
    ProgramRun.onEdt(() -> {
      KWScript.setCharacterSheetDataDeferred(two[0], -1, "hp", "4");
      KWScript.setCharacterSheetDataDeferred(two[1], -1, "hp", "7");
      KWScript.postDeferredCharacterSheetUpdates();
      return null;
    });
    assertEquals("4", Mapper.csp.getValue(two[0].charSheetData(), Mapper.csp.findField("hp")));
    assertEquals("7", Mapper.csp.getValue(two[1].charSheetData(), Mapper.csp.findField("hp")));
  }

  // A script's setMapZoom sets the map to that zoom level.
  @Test
  public void scriptSetsTheMapZoom() throws Exception {
    MapDisplay md = MapDisplayTest.openMap("Tower", 1200, 900);
    KWScript.setMapZoom(150);
    MapDisplayTest.waitFor(() -> md.getMap().getScale() == 150);
    KWScript.setMapZoom(120);
    MapDisplayTest.waitFor(() -> KWScript.getMapZoom() == 120);
  }

  // A script sets an effect on a demo character active, or inactive, when it already is: its
  // armour class bonus counts once, and is gone once.
  @Test
  public void settingAnEffectActiveTwiceCountsItOnce() throws Exception {
    MapDisplay md = DemoCampaignTest.openDemo(top);
    ProgramRun.onEdt(() -> {
      BaseIcon aria = java.util.Arrays.stream(md.getIcons()).filter(bi -> "Aria".equals(bi.toString())).findFirst().get();
      int ac = Integer.parseInt(Mapper.csp.getValue(aria.charSheetData(), Mapper.csp.findField("ac")));
      aria.addEffect(new IconEffect("Shield", 2, 2, 2, true, false, false, "AC=2"));
      KWScript.modifyIconEffect(aria, "Shield", new String[] {"active", "true"});
      assertEquals(ac + 2, Integer.parseInt(Mapper.csp.getValue(aria.charSheetData(), Mapper.csp.findField("ac"))));
      KWScript.modifyIconEffect(aria, "Shield", new String[] {"active", "false", "active", "false"});
      assertEquals(ac, Integer.parseInt(Mapper.csp.getValue(aria.charSheetData(), Mapper.csp.findField("ac"))));
      return null;
    });
  }
}
