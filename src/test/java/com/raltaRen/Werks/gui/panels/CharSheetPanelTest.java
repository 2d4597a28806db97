/*
 * Round-trips a character sheet through the Master's File menu. A new sheet gets two language
 * entries and two equipment rows, is saved as hero.xml in the home directory and closed. It is
 * then reopened and checked row by row, and saved again under the same name to check the overwrite
 * question. Menu items and Save buttons are clicked through EventQueue.invokeLater, so the test
 * thread stays free to answer the dialog or file chooser that follows with modalDialog or
 * chooseFile.
 */
package com.raltaRen.Werks.gui.panels;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.chooseFile;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.menuItem;
import static com.raltaRen.Werks.ProgramRun.tooltip;
import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.TopLevel;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import org.junit.Test;

public class CharSheetPanelTest {

  // File > New character sheet...: two languages go into the list and two items into the
  // equipment table; the sheet saved and opened again through File > Open character sheet...
  // shows them; saving it again under the same name asks first.
  @Test
  public void rowsOfListAndTableComeBackFromTheSavedSheet() throws Exception {
    TopLevel top = ProgramRun.master();
    // The item is looked up through onEdt but clicked only later, as a modal dialog follows.
    EventQueue.invokeLater(ProgramRun.onEdt(() -> menuItem(top.getJMenuBar(), "New character sheet..."))::doClick);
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
        // The New entry button is found by its tooltip. Each press gives a text field, and
        // postActionEvent fires the field's action as Enter would, committing the entry.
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
        // An open editor is cancelled so it cannot write its own value over the cells set below.
        if (table.isEditing()) table.getCellEditor().cancelCellEditing();
        // Row i is the row just added: the table starts empty and each New adds one row.
        table.setValueAt(rows[i][0], i, 0);
        table.setValueAt(rows[i][1], i, 1);
      }
      return null;
    });

    // The chooser is given "hero" without an extension, and the test expects the save to write
    // hero.xml.
    File saved = new File(System.getProperty("user.home"), "hero.xml");
    EventQueue.invokeLater(button(sheet, "Save...")::doClick);
    chooseFile(new File(System.getProperty("user.home"), "hero"));
    // The search returns null until the file has bytes, so the wait ends only once the save has
    // written.
    waitFor("the sheet is saved", () -> saved.length() > 0 ? saved : null);
    // Closing this sheet lets the search after the reopen find the opened sheet rather than this
    // one.
    ProgramRun.onEdt(() -> { button(sheet, "Close").doClick(0); return null; });

    EventQueue.invokeLater(ProgramRun.onEdt(() -> menuItem(top.getJMenuBar(), "Open character sheet..."))::doClick);
    chooseFile(saved);
    CharSheetPanel again = waitFor("the opened sheet", () -> find(top.getContentPane(), CharSheetPanel.class));
    ProgramRun.onEdt(() -> {
      // The list must give back both entries in the order they were typed.
      assertArrayEquals(new Object[] {"Common", "Elvish"}, find(again, ListPanel.class).getValues());
      MultiList equipment = find(again, MultiList.class);
      assertEquals(2, equipment.getTable().getRowCount());
      assertEquals("Rope", equipment.getValueAt(0, 0));
      assertEquals("10", equipment.getValueAt(0, 1));
      assertEquals("Lantern", equipment.getValueAt(1, 0));
      assertEquals("2", equipment.getValueAt(1, 1));
      return null;
    });

    // saved again as "hero", it asks before overwriting hero.xml; No keeps the file
    byte[] before = Files.readAllBytes(saved.toPath());
    EventQueue.invokeLater(button(again, "Save...")::doClick);
    chooseFile(new File(System.getProperty("user.home"), "hero"));
    // The overwrite question is modal, so it is fetched on the test thread while the queued Save
    // click waits on it.
    JDialog ask2 = ProgramRun.modalDialog();
    assertEquals("File Already Exists", ask2.getTitle());
    // The No label is read from UIManager, so it matches whatever text the option pane shows.
    ProgramRun.onEdt(() -> { button(ask2, UIManager.getString("OptionPane.noButtonText")).doClick(0); return null; });
    // Answering No leaves hero.xml byte for byte as it was before the second save.
    assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
  }
}
