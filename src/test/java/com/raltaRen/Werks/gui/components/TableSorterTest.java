/*
 * Checks sorting by header click in tables wrapped in TableSorter: the effects table of a
 * character's effects dialog, and a bare KTable over a MultiModel. Characters are added to the
 * campaign tree with effects built by the helpers. The dialog is then opened with invokeLater and
 * polled for. Each test clicks headers, menu items and buttons on the event thread, then reads
 * back the order or modifiers the character or model holds. Sorted results are read through the
 * view, while stored results come from the model or the character.
 */
package com.raltaRen.Werks.gui.components;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.TableSorter;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.dialogs.EditIconEffectsDialog;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectIntMod;
import com.raltaRen.Werks.impl.MultiModel;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.Test;

public class TableSorterTest {

  private static TopLevel top;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
  }

  // The Master edits a character's effects: a click on the Description header sorts the rows, a
  // second click reverses them, "Commit sort" keeps that order and OK gives it to the character.
  @Test
  public void effectListSortsOnHeaderClickAndCommits() throws Exception {
    CharacterIcon orc = character("Orc", effect("Haste"), effect("Bless"), effect("Curse"));
    // Posted rather than run through onEdt so the test thread is not held while the dialog is up;
    // waitForEffectList polls until it shows.
    SwingUtilities.invokeLater(orc::editEffects);
    EffectList list = waitForEffectList();
    ProgramRun.onEdt(() -> {
      JTable table = list.getTable();
      // The first click sorts ascending and the second descending, as the next two assertions
      // show.
      clickHeader(table, "Description");
      assertEquals(List.of("Bless", "Curse", "Haste"), descriptions(table));
      clickHeader(table, "Description");
      assertEquals(List.of("Haste", "Curse", "Bless"), descriptions(table));
      // The item is found by its text in a fresh popup menu; if no item has that text nothing is
      // clicked, and the later check of the character's order fails.
      for (Component c : list.createPopupMenu(null).getComponents())
        if (c instanceof JMenuItem && "Commit sort".equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick();
      assertEquals(List.of("Haste", "Curse", "Bless"), descriptions(table));
      AbstractButton ok = button(SwingUtilities.getWindowAncestor(list), "OK");
      assertNotNull(ok);
      ok.doClick();
      return null;
    });
    List<String> held = ProgramRun.onEdt(() -> {
      List<String> l = new ArrayList<>();
      for (IconEffect ie : orc.getRawEffects()) l.add(ie.getDesc());
      return l;
    });
    assertEquals(List.of("Haste", "Curse", "Bless"), held);
  }

  // In the effects sorted on Description, Down on one effect and then New with one selected leave
  // every effect its own modifiers.
  @Test
  public void sortedEffectListKeepsEachEffectsModifiers() throws Exception {
    // Each effect carries its own AC modifier, so a row that lost or swapped modifiers shows as a
    // wrong pairing such as Bless[+1].
    CharacterIcon goblin = character("Goblin", effect("Haste", 1), effect("Bless", 2), effect("Curse", 3));
    SwingUtilities.invokeLater(goblin::editEffects);
    EffectList list = waitForEffectList();
    ProgramRun.onEdt(() -> {
      JTable table = list.getTable();
      clickHeader(table, "Description");
      // After sorting, view row 0 is Bless; Down moves it, then row 0 is selected again before New
      // is pressed.
      table.setRowSelectionInterval(0, 0);
      item(list.createPopupMenu(null).getComponents(), "Down").doClick();
      table.setRowSelectionInterval(0, 0);
      button(list, "New").doClick(0);
      // New may start editing a cell; the edit is cancelled so no typed value goes into what OK
      // stores.
      if (table.isEditing()) table.getCellEditor().cancelCellEditing();
      button(SwingUtilities.getWindowAncestor(list), "OK").doClick();
      return null;
    });
    List<String> held = ProgramRun.onEdt(() -> {
      List<String> l = new ArrayList<>();
      for (IconEffect ie : goblin.getRawEffects()) l.add(ie.getDesc() + ie.getMods());
      return l;
    });
    // The test uses containsAll rather than equals, because New adds a fourth effect whose text
    // and modifiers are not checked.
    assertTrue(held.toString(), held.containsAll(List.of("Haste[+1]", "Bless[+2]", "Curse[+3]")));
  }

  // In a table sorted on its header, as a sheet's table is, the row dragged one step down takes the
  // place of the row it passes; the other rows keep theirs.
  @Test
  public void dragInSortedTableMovesTheDraggedRow() throws Exception {
    ProgramRun.onEdt(() -> {
      KTable table = new KTable();
      Vector<Object[]> rows = new Vector<>();
      // Model order is Rope, Lantern, Axe, Tent; sorted by name, the view shows Axe, Lantern,
      // Rope, Tent.
      for (String s : new String[] {"Rope", "Lantern", "Axe", "Tent"}) rows.add(new Object[] {s});
      MultiModel mm = new MultiModel(new Vector<>(List.of("Name")), rows);
      table.setModel(new TableSorter(mm, table.getTableHeader()));
      clickHeader(table, "Name");
      assertEquals(List.of("Axe", "Lantern", "Rope", "Tent"), names(table.getModel()));
      table.setRowSelectionInterval(0, 0);
      Rectangle from = table.getCellRect(0, 0, true), to = table.getCellRect(1, 0, true);
      // A press on view row 0 (Axe) and a drag to the centre of view row 1 (Lantern), with no
      // release sent.
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED}) {
        Rectangle r = id == MouseEvent.MOUSE_PRESSED ? from : to;
        table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
            r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
      }
      // Read from the model, not the sorter: Axe (model row 2) and Lantern (model row 1) change
      // places, while Rope and Tent stay.
      assertEquals(List.of("Rope", "Axe", "Lantern", "Tent"), names(mm));
      return null;
    });
  }

  /**
   * Given the sorter, this reads view order; given the MultiModel, it reads stored order.
   */
  private static List<String> names(javax.swing.table.TableModel m) {
    List<String> l = new ArrayList<>();
    for (int row = 0; row < m.getRowCount(); row++) l.add((String) m.getValueAt(row, 0));
    return l;
  }

  private static CharacterIcon character(String name, IconEffect... effects) throws Exception {
    // Every character shares one image file in the home directory, rewritten on each call as a
    // blank 32 x 32 PNG.
    File face = new File(System.getProperty("user.home"), "orc.png");
    ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", face);
    return ProgramRun.onEdt(() -> {
      // The root that getRootForType returns for 150 is selected before addIcon is called with
      // null as its first argument.
      top.cTree.setSelectionPath(new TreePath(top.getRootForType(150).getPath()));
      CharacterIcon c = new CharacterIcon();
      c.imageList.add(face.getPath());
      c.currentImage = 0;
      c.setName(name);
      top.addIcon(null, c);
      c.setEffects(effects, false);
      return c;
    });
  }

  private static IconEffect effect(String desc, int ac) {
    IconEffect ie = effect(desc);
    // The one modifier holds the value ac; its text in getMods is what the second test compares,
    // for example [+2] for 2.
    ie.setMods(new IconEffectBaseMod[] {new IconEffectIntMod("AC", "TAC", ac)});
    return ie;
  }

  private static IconEffect effect(String desc) {
    IconEffect ie = new IconEffect();
    ie.setDesc(desc);
    return ie;
  }

  private static EffectList waitForEffectList() throws Exception {
    // Polls every 50 ms for up to 10 s; each scan runs on the event thread and returns the
    // EffectList inside the first showing effects dialog.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      EffectList el = ProgramRun.onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof EditIconEffectsDialog && w.isShowing()) return find(w, EffectList.class);
        return null;
      });
      if (el != null) return el;
      Thread.sleep(50);
    }
    throw new AssertionError("the effects dialog did not open");
  }

  private static void clickHeader(JTable table, String name) {
    JTableHeader header = table.getTableHeader();
    // getColumnIndex throws IllegalArgumentException for an unknown column name, so a renamed
    // header fails the test here.
    Rectangle r = header.getHeaderRect(table.getColumnModel().getColumnIndex(name));
    // A single MOUSE_CLICKED at the centre of the header cell, with no press or release, is all
    // the sorter receives.
    header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
        r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
  }

  private static List<String> descriptions(JTable table) {
    List<String> l = new ArrayList<>();
    // Rows are read through the table, so the order is the view's sorted order, not the model's.
    int col = table.getColumnModel().getColumnIndex("Description");
    for (int row = 0; row < table.getRowCount(); row++) l.add((String) table.getValueAt(row, col));
    return l;
  }
}
