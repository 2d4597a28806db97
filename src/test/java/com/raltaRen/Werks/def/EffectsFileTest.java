/*
 * Drives the Master's Edit > Effects... dialog from the test thread and checks three things: what
 * a new effect's modifier list offers, what OK writes to the effects file, and how Save treats a
 * name that already exists or cannot be written. All tests share one Master, started once and kept
 * in top. Each test opens the dialog with openEffects, adds rows with newEffect and modifiers with
 * newModifier, and closes it again with Cancel or OK. Clicks that open a dialog are queued with
 * invokeLater, so the test thread can poll for that dialog instead of waiting inside the click.
 */
package com.raltaRen.Werks.def;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.EffectList;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

public class EffectsFileTest {

  /**
   * Set once in startMaster and read by openEffects to search its menu bar.
   */
  private static TopLevel top;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
  }

  // In Edit > Effects..., a new effect's "New modifier" offers the hit points and the armour class
  // of the shipped definition.
  @Test
  public void newModifierOffersHpAndAc() throws Exception {
    JDialog dialog = openEffects();
    newEffect(dialog, "Haste");
    SelectFromListDialog select = newModifier(dialog);
    // Each offered entry is read as "name=token", for example "AC=TAC". Every list element is cast
    // to TokenName, so an element of any other type fails the test with a ClassCastException.
    List<String> offered = ProgramRun.onEdt(() -> {
      List<String> l = new ArrayList<>();
      ListModel<?> m = find(select, JList.class).getModel();
      for (int i = 0; i < m.getSize(); i++) l.add(((TokenName) m.getElementAt(i)).name + "=" + ((TokenName) m.getElementAt(i)).token);
      return l;
    });
    assertTrue(offered.toString(), offered.contains("Adjust HP=HP"));
    assertTrue(offered.toString(), offered.contains("AC=TAC"));
    // Cancel rather than OK, so Haste is never confirmed; effectsLastAfterRestart expects exactly
    // two effects in the file.
    ProgramRun.onEdt(() -> {
      select.dispose();
      button(dialog, "Cancel").doClick(0);
      return null;
    });
  }

  // Two effects made in Edit > Effects... (one with an AC modifier) and confirmed with OK are in
  // the effects file under the preferences; the definition loaded again, as a restart loads it,
  // has them back.
  @Test
  public void effectsLastAfterRestart() throws Exception {
    JDialog dialog = openEffects();
    newEffect(dialog, "Shield");
    SelectFromListDialog select = newModifier(dialog);
    ProgramRun.onEdt(() -> {
      JList<?> list = find(select, JList.class);
      // Picks the entry whose text is "AC". If several match, the last one stays selected.
      for (int i = 0; i < list.getModel().getSize(); i++)
        if ("AC".equals(list.getModel().getElementAt(i).toString())) list.setSelectedIndex(i);
      button(select, "Add").doClick(0);
      select.dispose();
      return null;
    });
    newEffect(dialog, "Bless");
    // OK is queued rather than run inside onEdt, so the test thread is free to poll until the
    // dialog has gone.
    EventQueue.invokeLater(button(dialog, "OK")::doClick);
    waitFor("the dialog closes", () -> dialog.isShowing() ? null : dialog);

    // A fresh parser reads the configured definition from the working directory, as a restart
    // would. Each effect is turned into its description plus its modifier count, so Shield with
    // its AC modifier gives "Shield1" and Bless gives "Bless0". The size check then rejects any
    // third effect left in the file.
    CSParser restarted = new CSParser();
    restarted.loadDefinition(MyProps.getWorkingDir() + "/" + Mapper.config.getDef());
    assertTrue(restarted.getErrorString(), restarted.isValid());
    List<String> back = new ArrayList<>();
    for (IconEffect ie : restarted.effects())
      back.add(ie.getDesc() + ie.getMods().size());
    assertTrue(back.toString(), back.contains("Shield1") && back.contains("Bless0"));
    assertEquals(2, back.size());
    // The single modifier on Shield is the AC entry chosen above; it is stored under its token,
    // TAC.
    for (IconEffect ie : restarted.effects())
      if ("Shield".equals(ie.getDesc())) assertEquals("TAC", ie.getMods().get(0).getToken());
  }

  // Save in Edit > Effects... under a name typed without ".xml" while that .xml file exists asks
  // before overwriting it, and No keeps the file.
  @Test
  public void saveAsksBeforeOverwritingTheXmlFile() throws Exception {
    // The chooser below is given "mine" with no extension. The prompt can appear only if Save adds
    // ".xml" before it checks whether the file exists.
    File xml = new File(System.getProperty("user.home"), "mine.xml");
    Files.writeString(xml.toPath(), "kept");
    JDialog dialog = openEffects();
    EventQueue.invokeLater(button(dialog, "Save")::doClick);
    ProgramRun.chooseFile(new File(System.getProperty("user.home"), "mine"));
    JDialog ask = waitFor("the overwrite prompt", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && "File Already Exists".equals(((JDialog) w).getTitle())) return (JDialog) w;
      return null;
    });
    // Answering No must leave the file's text as "kept".
    ProgramRun.onEdt(() -> { button(ask, "No").doClick(0); return null; });
    waitFor("the prompt closes", () -> ask.isShowing() ? null : ask);
    assertEquals("kept", Files.readString(xml.toPath()));
    ProgramRun.onEdt(() -> { button(dialog, "Cancel").doClick(0); return null; });
  }

  // Save in Edit > Effects... into a folder that is not there tells the user the file was not saved.
  @Test
  public void saveTellsWhenTheFileCannotBeWritten() throws Exception {
    JDialog dialog = openEffects();
    EventQueue.invokeLater(button(dialog, "Save")::doClick);
    // There is no "gone" folder under the home directory, so this save cannot be written.
    ProgramRun.chooseFile(new File(System.getProperty("user.home"), "gone/mine"));
    // The error is taken from any showing dialog that holds a JOptionPane. Its message must begin
    // with the resource text cdemsg2.
    JOptionPane told = waitFor("the save error", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class) != null) return find((Container) w, JOptionPane.class);
      return null;
    });
    assertTrue(told.getMessage().toString().startsWith(Mapper.res.getString("cdemsg2")));
    ProgramRun.onEdt(() -> {
      SwingUtilities.getWindowAncestor(told).dispose();
      button(dialog, "Cancel").doClick(0);
      return null;
    });
  }

  private static JDialog openEffects() throws Exception {
    // Searches every menu of the bar for the item whose text is the efxMenu resource. The search
    // runs on the event thread, as Swing components should be read there.
    JMenuItem item = ProgramRun.onEdt(() -> {
      for (int i = 0; i < top.getJMenuBar().getMenuCount(); i++)
        for (Component c : top.getJMenuBar().getMenu(i).getMenuComponents())
          if (c instanceof JMenuItem && Mapper.res.getString("efxMenu").equals(((JMenuItem) c).getText())) return (JMenuItem) c;
      throw new AssertionError("no Effects... menu item");
    });
    // The effects dialog is modal, and showing a modal dialog blocks the caller until it closes.
    // The click is therefore queued, and the dialog is found by polling for a showing modal dialog
    // that holds an EffectList.
    EventQueue.invokeLater(item::doClick);
    return waitFor("the effects dialog", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && find((Container) w, EffectList.class) != null)
          return (JDialog) w;
      return null;
    });
  }

  /** The effect list's New, with the description typed into the new row. */
  private static void newEffect(JDialog dialog, String desc) throws Exception {
    ProgramRun.onEdt(() -> {
      button(dialog, "New").doClick(0);
      JTable table = find(find(dialog, EffectList.class), JTable.class);
      // New can leave the new row's cell in edit. Cancelling that editor first stops it from later
      // writing its own value over the description set into column 1 of the row New left selected.
      if (table.isEditing()) table.getCellEditor().cancelCellEditing();
      table.setValueAt(desc, table.getSelectedRow(), 1);
      return null;
    });
  }

  private static SelectFromListDialog newModifier(JDialog dialog) throws Exception {
    ProgramRun.onEdt(() -> { button(dialog, "New modifier").doClick(0); return null; });
    // Returns the first showing SelectFromListDialog found, polling until one appears.
    return waitFor("the modifier list", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof SelectFromListDialog && w.isShowing()) return (SelectFromListDialog) w;
      return null;
    });
  }
}
