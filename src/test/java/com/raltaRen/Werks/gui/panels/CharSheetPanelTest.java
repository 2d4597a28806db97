package com.raltaRen.Werks.gui.panels;

import static com.raltaRen.Werks.ProgramRun.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.TopLevel;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.junit.Test;

public class CharSheetPanelTest {

  // File > New character sheet...: two languages go into the list and two items into the
  // equipment table; the sheet saved and opened again through File > Open character sheet...
  // shows them.
  @Test
  public void rowsOfListAndTableComeBackFromTheSavedSheet() throws Exception {
    TopLevel top = ProgramRun.master();
    EventQueue.invokeLater(menuItem(top, "New character sheet...")::doClick);
    JDialog ask = waitFor("the definition dialog", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) return (JDialog) w;
      return null;
    });
    ProgramRun.onEdt(() -> { button(ask, "OK").doClick(0); return null; });
    CharSheetPanel sheet = waitFor("the new sheet", () -> find(top.getContentPane(), CharSheetPanel.class));

    ProgramRun.onEdt(() -> {
      ListPanel languages = find(sheet, ListPanel.class);
      for (String s : new String[] {"Common", "Elvish"}) {
        tooltip(languages, "New entry  (Ctrl-N)").doClick(0);
        JTextField text = find(languages, JTextField.class);
        text.setText(s);
        text.postActionEvent();
      }
      MultiList equipment = find(sheet, MultiList.class);
      JTable table = equipment.getTable();
      String[][] rows = {{"Rope", "10"}, {"Lantern", "2"}};
      for (int i = 0; i < rows.length; i++) {
        // what the table's New menu item does
        equipment.actionPerformed(new ActionEvent(equipment, ActionEvent.ACTION_PERFORMED, "New"));
        if (table.isEditing()) table.getCellEditor().cancelCellEditing();
        table.setValueAt(rows[i][0], i, 0);
        table.setValueAt(rows[i][1], i, 1);
      }
      return null;
    });

    File saved = new File(System.getProperty("user.home"), "hero.xml");
    EventQueue.invokeLater(button(sheet, "Save...")::doClick);
    chooseFile(new File(System.getProperty("user.home"), "hero"));
    waitFor("the sheet is saved", () -> saved.length() > 0 ? saved : null);
    ProgramRun.onEdt(() -> { button(sheet, "Close").doClick(0); return null; });

    EventQueue.invokeLater(menuItem(top, "Open character sheet...")::doClick);
    chooseFile(saved);
    CharSheetPanel again = waitFor("the opened sheet", () -> find(top.getContentPane(), CharSheetPanel.class));
    ProgramRun.onEdt(() -> {
      assertArrayEquals(new Object[] {"Common", "Elvish"}, find(again, ListPanel.class).getValues());
      MultiList equipment = find(again, MultiList.class);
      assertEquals(2, equipment.getTable().getRowCount());
      assertEquals("Rope", equipment.getValueAt(0, 0));
      assertEquals("10", equipment.getValueAt(0, 1));
      assertEquals("Lantern", equipment.getValueAt(1, 0));
      assertEquals("2", equipment.getValueAt(1, 1));
      return null;
    });
  }

  private static JMenuItem menuItem(TopLevel top, String text) throws Exception {
    return ProgramRun.onEdt(() -> {
      for (int i = 0; i < top.getJMenuBar().getMenuCount(); i++)
        for (Component c : top.getJMenuBar().getMenu(i).getMenuComponents())
          if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
      throw new AssertionError("no menu item " + text);
    });
  }

  /** Picks f in the file chooser that shows. */
  private static void chooseFile(File f) throws Exception {
    JFileChooser chooser = waitFor("the file chooser", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && find((Container) w, JFileChooser.class) != null)
          return find((Container) w, JFileChooser.class);
      return null;
    });
    ProgramRun.onEdt(() -> {
      chooser.setSelectedFile(f);
      chooser.approveSelection();
      return null;
    });
  }

  private static AbstractButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = button((Container) k, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  private static AbstractButton tooltip(Container c, String tip) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && tip.equals(((AbstractButton) k).getToolTipText())) return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = tooltip((Container) k, tip);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** Polls c on the event thread for up to 10 s and gives its first non-null result. */
  private static <T> T waitFor(String what, Callable<T> c) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    T t;
    while ((t = ProgramRun.onEdt(c)) == null) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    return t;
  }
}
