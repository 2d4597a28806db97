/*
 * Drives the Master's sound list through its search field with synthetic key events and checks
 * both the list's contents and the property changes the field fires. Four empty files are created
 * in the sound folder under the home directory. The menu item is found by a depth-first search of
 * the menu bar. All Swing work runs on the event thread through ProgramRun.onEdt.
 */
package com.raltaRen.Werks.gui.components;

import static com.raltaRen.Werks.ProgramRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.ListModel;
import org.junit.Test;

public class FilterFieldTest {

  // The Master opens the list of sound files and types into its search field: the list keeps the
  // names holding the text (first one selected), deleting the text brings all back, and Escape
  // aborts the search and closes the list. Each change is announced as "FilterFind".
  @Test
  public void soundListFiltersAsTheMasterTypes() throws Exception {
    TopLevel top = ProgramRun.master();
    // The Master's content folder (preferences) holds the sounds folder.
    Mapper.config.setContentDir(System.getProperty("user.home"));
    File dir = new File(Mapper.config.getSoundDir());
    dir.mkdirs();
    for (String n : new String[] {"Drums.wav", "bell.au", "rain.mp3", "wind.ogg"})
      new File(dir, n).createNewFile();
    // Filled by the listeners on the event thread and read on the test thread only after onEdt has
    // returned.
    List<Object> events = new ArrayList<>();
    SelectFromListDialog d = ProgramRun.onEdt(() -> {
      // The dialog is looked up as soon as doClick returns, so the test relies on the menu action
      // showing it synchronously; otherwise d stays null and the assertion below fails.
      menuItem(top, Mapper.res.getString("ssnMenu")).doClick();
      for (Window w : Window.getWindows())
        if (w instanceof SelectFromListDialog && w.isShowing()) return (SelectFromListDialog) w;
      return null;
    });
    assertNotNull("the sound list did not open", d);
    ProgramRun.onEdt(() -> {
      FilterField ff = find(d, FilterField.class);
      JList list = find(d, JList.class);
      ff.addPropertyChangeListener("FilterFind", e -> events.add(e.getNewValue()));
      ff.addPropertyChangeListener("FilterAbort", e -> events.add("abort"));
      assertEquals(4, list.getModel().getSize());

      // Matching ignores case, as the expected lists show: "R" keeps Drums.wav and rain.mp3 (size
      // 2 after one Backspace), while "Ra" keeps only rain.mp3.
      type(ff, 'R');
      type(ff, 'a');
      assertEquals(List.of("rain.mp3"), names(list.getModel()));
      assertEquals(0, list.getSelectedIndex());
      key(ff, KeyEvent.VK_BACK_SPACE);
      assertEquals(2, list.getModel().getSize());
      key(ff, KeyEvent.VK_BACK_SPACE);
      assertEquals(4, list.getModel().getSize());

      key(ff, KeyEvent.VK_ESCAPE);
      assertFalse(d.isShowing());
      return null;
    });
    // One event per text change (R, Ra, back to R, then empty), followed by the abort from Escape.
    assertEquals(List.of("R", "Ra", "R", "", "abort"), events);
  }

  private static void type(Component c, char ch) {
    // AWT requires VK_UNDEFINED as the key code of a KEY_TYPED event; the character travels in
    // keyChar.
    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
  }

  private static void key(Component c, int code) {
    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  /**
   * List elements may be paths, so only the last part of each path is compared.
   */
  private static List<String> names(ListModel m) {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < m.getSize(); i++) l.add(new File(m.getElementAt(i).toString()).getName());
    return l;
  }

  private static JMenuItem menuItem(TopLevel top, String text) {
    for (int i = 0; i < top.getJMenuBar().getMenuCount(); i++) {
      JMenuItem mi = menuItem(top.getJMenuBar().getMenu(i), text);
      if (mi != null) return mi;
    }
    throw new AssertionError("no menu item " + text);
  }

  private static JMenuItem menuItem(JMenu menu, String text) {
    // JMenuBar.getMenu gives null for a bar component that is not a JMenu, so such slots are
    // skipped.
    if (menu == null) return null;
    for (Component c : menu.getMenuComponents()) {
      // Submenus are searched depth first, and the first item whose text equals text exactly is
      // returned.
      if (c instanceof JMenu) {
        JMenuItem mi = menuItem((JMenu) c, text);
        if (mi != null) return mi;
      } else if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
    }
    return null;
  }
}
