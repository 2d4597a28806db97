/*
 * Drives the running Master window through its three kinds of notes: Master Notes, notes sent in
 * by players, and notes placed on a map. Swing work runs on the event thread through
 * ProgramRun.onEdt. A click that opens a modal dialog or file chooser is queued with
 * EventQueue.invokeLater so the test thread is not blocked, and is then answered through
 * modalDialog or chooseFile. Windows are found by their titles, and waitFor polls until the GUI
 * reaches the expected state. Every test shares the static top window and the home folder.
 */
package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.chooseFile;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.item;
import static com.raltaRen.Werks.ProgramRun.modalDialog;
import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.gui.panels.MyEditPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.msgs.MsgNote;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.Test;

public class NotesTest {

  private static TopLevel top;
  private static File home;

  /**
   * Starts the Master once for all tests and makes the user's home folder the content folder;
   * saved files are also picked inside it.
   */
  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
    home = new File(System.getProperty("user.home"));
    Mapper.config.setContentDir(home.getPath());
  }

  // The Master writes a note in Master Notes (Add, title, text, a bold word), presses OK, and
  // finds it there, bold word and all, when the notes are opened again.
  @Test
  public void masterWritesNoteAndItIsKept() throws Exception {
    JFrame frame = openNotes("dnMenu", "Edit DM Notes");
    addNoteTab(frame, "Session 1");
    ProgramRun.onEdt(() -> {
      MyEditPane pane = find(frame, MyEditPane.class, null);
      pane.replaceSelection("The innkeeper lies\nThe map is false");
      // Characters 14 to 18 of "The innkeeper lies" are "lies", which the shortcut below makes
      // bold.
      pane.select(14, 18);
      // Bold is Meta+B on a Mac and Ctrl+B elsewhere.
      pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
          Mapper.isMac ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED));
      find(frame, AbstractButton.class, Mapper.res.getString("ok")).doClick(0);
      return null;
    });
    // OK both keeps the notes and disposes the window.
    assertFalse(ProgramRun.onEdt(frame::isDisplayable));

    JFrame again = openNotes("dnMenu", "Edit DM Notes");
    ProgramRun.onEdt(() -> {
      assertEquals("Session 1", find(again, JTabbedPane.class, null).getTitleAt(0));
      MyEditPane pane = find(again, MyEditPane.class, null);
      assertEquals("The innkeeper lies\nThe map is false", pane.getText().trim());
      StyledDocument doc = (StyledDocument) pane.getDocument();
      // Offset 15 falls inside "lies" and offset 5 inside "innkeeper", so only the selected word
      // carries bold.
      assertTrue(StyleConstants.isBold(doc.getCharacterElement(15).getAttributes()));
      assertFalse(StyleConstants.isBold(doc.getCharacterElement(5).getAttributes()));
      // Cancel closes the reopened window without changing the kept notes.
      find(again, AbstractButton.class, Mapper.res.getString("cancel")).doClick(0);
      return null;
    });
  }

  // A player's note reaches the Master under the player's name; Player Notes shows it and its
  // Save... writes it to the text file picked.
  @Test
  public void playerNoteShowsAndIsSaved() throws Exception {
    // Processes a note as if it had arrived from a connected player named Alice.
    ProgramRun.onEdt(() -> {
      ClientWorker alice = new ClientWorker();
      alice.setName("Alice");
      MsgNote note = new MsgNote("Bought a rope", true);
      note.setClient(alice);
      note.process();
      return null;
    });
    JFrame frame = openNotes("cnMenu", "View Client Notes");
    String shown = ProgramRun.onEdt(() -> find(frame, JTextArea.class, null).getText());
    // The heading after the player's name varies, so only its ==== marks and the note at the end
    // are matched.
    assertTrue(shown, shown.contains("\n==== Alice ====\n==== ") && shown.endsWith(" ====\nBought a rope"));

    // Save... opens a modal file chooser, so it is clicked later on the event thread while this
    // thread answers the chooser.
    EventQueue.invokeLater(find(frame, AbstractButton.class, Mapper.res.getString("saveMsg") + "...")::doClick);
    chooseFile(new File(home, "party"));
    // The name "party" was picked, and the file is written with a .txt extension added.
    File saved = new File(home, "party.txt");
    // The file may be written only after the chooser closes, so the test polls until it has
    // content.
    waitFor("the notes are saved", () -> saved.length() > 0 ? saved : null);
    assertEquals(shown + System.lineSeparator(), new String(Files.readAllBytes(saved.toPath())));
    ProgramRun.onEdt(() -> { find(frame, AbstractButton.class, Mapper.res.getString("close")).doClick(0); return null; });
  }

  // On a map's Create > Note... the Master names a note and writes it; it joins the map and its
  // tree node; its View... dialog changes it, Speak note says it in the chat, Save... writes it out.
  @Test
  public void masterPutsNoteOnMapAndEditsIt() throws Exception {
    MapDisplay md = MapDisplayTest.openMap("Crypt", 800, 600);
    fillNewNote(md, "Trap", "Pit behind the door");
    // The new note is added as the last child of the map's node in the tree.
    NoteIcon note = ProgramRun.onEdt(() -> (NoteIcon) md.getMapIcon().getLastChild());
    assertEquals("Trap", note.getName(false));
    assertEquals("Pit behind the door", note.note);
    assertTrue(ProgramRun.onEdt(() -> Arrays.asList(md.getIcons()).contains(note)));

    ProgramRun.onEdt(() -> {
      // a right click on the note selects it alone and shows its menu
      md.deselectAllBut(note);
      note.setSelected(true);
      // View... returns at once, so its dialog is found afterwards by polling the windows for its
      // title.
      item(note.createPopupMenu(null), "View...").doClick(0);
      return null;
    });
    JDialog view = waitFor("the note's dialog", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && "View/Edit Map Note".equals(((JDialog) w).getTitle())) return (JDialog) w;
      return null;
    });
    ProgramRun.onEdt(() -> {
      find(view, JTextArea.class, null).setText("Pit filled in");
      find(view, AbstractButton.class, "OK").doClick(0);
      return null;
    });
    assertEquals("Pit filled in", note.note);
    // The tooltip shows the note's text followed by "...".
    assertTrue(note.getToolTipText(), note.getToolTipText().contains("Pit filled in..."));

    // its menu's Speak note says it in the chat, its Save... writes it to the file picked
    String line = "[<i><u>" + top.masterClient.getName() + "</u></i>] Pit filled in";
    ProgramRun.onEdt(() -> { item(note.createPopupMenu(null), "Speak note").doClick(0); return null; });
    // Chat entries are HTML, with the Master's name in italics and underlined inside brackets.
    waitFor("the note is said in the chat", () -> {
      for (Object o : (Object[]) Mapper.chatPanel.getChatHistory())
        if (((ChatText) o).txt.equals(line)) return o;
      return null;
    });
    File saved = new File(home, "trap.txt");
    // Save... opens a modal chooser, so it is queued, and chooseFile answers it.
    EventQueue.invokeLater(() -> item(note.createPopupMenu(null), "Save...").doClick(0));
    chooseFile(saved);
    waitFor("the note is saved", () -> saved.length() > 0 ? saved : null);
    assertEquals("Pit filled in" + System.lineSeparator(), new String(Files.readAllBytes(saved.toPath())));

    // a note needs both a title and a text
    int before = ProgramRun.onEdt(() -> md.getMapIcon().getChildCount());
    // With an empty text the dialog still closes, but the map gains no child, so the note is
    // refused.
    fillNewNote(md, "Empty", "");
    assertEquals(before, (int) ProgramRun.onEdt(() -> md.getMapIcon().getChildCount()));
  }

  // Cancel in Master Notes throws the edits away; Delete takes a note out only once confirmed.
  @Test
  public void masterNotesCancelAndDelete() throws Exception {
    JFrame frame = openNotes("dnMenu", "Edit DM Notes");
    addNoteTab(frame, "Draft");
    ProgramRun.onEdt(() -> { find(frame, AbstractButton.class, Mapper.res.getString("cancel")).doClick(0); return null; });
    JFrame again = openNotes("dnMenu", "Edit DM Notes");
    JTabbedPane tabs = ProgramRun.onEdt(() -> find(again, JTabbedPane.class, null));
    // The reopened window has no Draft tab, because Cancel threw it away.
    assertEquals(-1, (int) ProgramRun.onEdt(() -> tabs.indexOfTab("Draft")));

    addNoteTab(again, "Scrap");
    int count = ProgramRun.onEdt(tabs::getTabCount);
    // Answers No first, then Yes, to the same Delete; the labels come from UIManager, as the
    // confirm dialog shows them.
    for (String answer : new String[] {UIManager.getString("OptionPane.noButtonText"), UIManager.getString("OptionPane.yesButtonText")}) {
      EventQueue.invokeLater(find(again, AbstractButton.class, "Delete")::doClick);
      JDialog ask = modalDialog();
      ProgramRun.onEdt(() -> { find(ask, AbstractButton.class, answer).doClick(0); return null; });
    }
    // Only one tab is gone after both answers, so No kept it and Yes removed it.
    assertEquals(count - 1, (int) ProgramRun.onEdt(tabs::getTabCount));
    assertEquals(-1, (int) ProgramRun.onEdt(() -> tabs.indexOfTab("Scrap")));
    ProgramRun.onEdt(() -> { find(again, AbstractButton.class, Mapper.res.getString("cancel")).doClick(0); return null; });
  }

  /** Picks the menu bar's item under key and waits for the notes window of that title. */
  private static JFrame openNotes(String key, String title) throws Exception {
    ProgramRun.onEdt(() -> {
      // Searches every menu and clicks each plain item whose text matches the resource string;
      // submenus are skipped.
      for (int i = 0; i < top.getJMenuBar().getMenuCount(); i++)
        for (Component c : top.getJMenuBar().getMenu(i).getMenuComponents())
          if (c instanceof JMenuItem && !(c instanceof JMenu) && Mapper.res.getString(key).equals(((JMenuItem) c).getText()))
            ((JMenuItem) c).doClick(0);
      return null;
    });
    // Returns once a visible frame with the given title exists.
    return waitFor(title, () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) return (JFrame) w;
      return null;
    });
  }

  /** The notes window's Add, with the title typed into its dialog. */
  private static void addNoteTab(JFrame frame, String title) throws Exception {
    // Add shows a modal input dialog, so the click is queued and modalDialog waits for that
    // dialog.
    EventQueue.invokeLater(find(frame, AbstractButton.class, "Add")::doClick);
    JDialog ask = modalDialog();
    ProgramRun.onEdt(() -> {
      find(ask, JTextField.class, null).setText(title);
      find(ask, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")).doClick(0);
      return null;
    });
    // Returns only once the tab appears, so callers can rely on it.
    waitFor("the new tab", () -> find(frame, JTabbedPane.class, null).indexOfTab(title) >= 0 ? title : null);
  }

  /** Right-clicks the map's node in the tree, picks Create > Note... and fills in its dialog. */
  private static void fillNewNote(MapDisplay md, String title, String text) throws Exception {
    // The path to the map's node in the campaign tree, used to place the right click.
    TreePath p = new TreePath(md.getMapIcon().getPath());
    ProgramRun.onEdt(() -> { top.cTree.scrollPathToVisible(p); return null; });
    // The node's bounds are null until it is laid out, so the test polls until they exist.
    waitFor("the map node shows", () -> top.cTree.getPathBounds(p));
    JPopupMenu menu = ProgramRun.onEdt(() -> {
      Rectangle r = top.cTree.getPathBounds(p);
      // A right press with the popup-trigger flag, 5 pixels into the node at half its height; the
      // tree's handler leaves its menu in top.popupMenu.
      top.cTree.dispatchEvent(new MouseEvent(top.cTree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
      return top.popupMenu;
    });
    JMenu create = (JMenu) item(menu, "Create");
    JMenuItem newNote = null;
    // Keeps the last item in Create titled "Note...".
    for (Component c : create.getMenuComponents())
      if (c instanceof JMenuItem && "Note...".equals(((JMenuItem) c).getText())) newNote = (JMenuItem) c;
    assertNotNull(newNote);
    // The popup is hidden first, and the modal note dialog is opened by a queued click.
    ProgramRun.onEdt(() -> { menu.setVisible(false); return null; });
    EventQueue.invokeLater(newNote::doClick);
    JDialog d = modalDialog();
    ProgramRun.onEdt(() -> {
      find(d, JTextField.class, null).setText(title);
      find(d, JTextArea.class, null).setText(text);
      find(d, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")).doClick(0);
      return null;
    });
    // Waits for the dialog to close, which it also does when the note is refused.
    waitFor("the dialog closes", () -> d.isShowing() ? null : d);
  }
}
