package com.raltaRen.Werks.gui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.ChatBalloon;
import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatPanelTest {

  private static TopLevel top;
  private static String name;
  private static File home;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
    name = top.masterClient.getName();
    home = new File(System.getProperty("user.home"));
    Mapper.config.setContentDir(home.getPath());
  }

  // The Master opens View > Chat History, types a line, presses Enter: it shows in the history.
  @Test
  public void masterChatsAndTheLineShows() throws Exception {
    JTextField field = openHistory();
    say(field, "Hello table");
    String line = "[" + name + "] Hello table";
    waitFor("the line is in the history", () -> lines().contains(line));
    waitFor("the line shows in the history window", () -> balloonTexts(historyFrame()).stream().anyMatch(t -> t.contains("Hello table")));
  }

  // Dice in a line are rolled as it is sent: the Master's line shows the roll in full, the
  // players' copy only the total.
  @Test
  public void diceInAChatLineAreRolled() throws Exception {
    say(openHistory(), "I hit for {2d1+1}");
    waitFor("the rolled line is in the history", () -> lines().contains("[" + name + "] I hit for (2d1+1) [2d1=1,1] <b><u>3</u></b>"));
    assertTrue(ProgramRun.onEdt(() -> playerLines().contains("[" + name + "] I hit for <b><u>3</u></b>")));
  }

  // The chat's own commands: an emote drops the brackets, "/gm" whispers to the Master alone (no
  // copy for the players), "/date" sends the date line, and a slash word naming nobody is plain
  // text. Up and Down walk the last ten lines sent.
  @Test
  public void chatCommandsAndLineRecall() throws Exception {
    JTextField field = openHistory();
    say(field, "/em waves");
    say(field, "/gm psst");
    say(field, "/date");
    say(field, "/nobody hi");
    waitFor("the four lines are in the history", () -> lines().contains("[" + name + "] /nobody hi"));
    List<String> l = ProgramRun.onEdt(ChatPanelTest::lines);
    assertTrue(l.toString(), l.contains("<i><u>" + name + "</u></i> waves"));
    assertTrue(l.toString(), l.contains("[" + name + " <b>(to " + name + " only)</b>] psst"));
    assertTrue(l.toString(), l.stream().anyMatch(t -> t.matches("\\[" + Pattern.quote(name) + "\\] ==== .* \\d{4} ====")));
    assertTrue(ProgramRun.onEdt(() -> playerLines().stream().noneMatch(t -> t.contains("psst"))));

    for (int i = 1; i <= 12; i++) say(field, "line " + i);
    ProgramRun.onEdt(() -> {
      key(field, KeyEvent.VK_UP, 0);
      assertEquals("line 12", field.getText());
      key(field, KeyEvent.VK_UP, 0);
      assertEquals("line 11", field.getText());
      key(field, KeyEvent.VK_DOWN, 0);
      assertEquals("line 12", field.getText());
      key(field, KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK);
      assertEquals("line 3", field.getText());
      field.setText(null);
      return null;
    });
  }

  // File > Save Chat History as Text... and as HTML... write the history into the file or folder
  // picked in the file chooser: the text file plain lines, the HTML page the markup with the
  // speaking character's picture beside it.
  @Test
  public void chatHistoryIsSavedAsTextAndHtml() throws Exception {
    JTextField field = openHistory();
    File face = new File(home, "orc.png");
    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", face);
    ProgramRun.onEdt(() -> {
      top.cTree.setSelectionPath(new TreePath(top.getRootForType(150).getPath()));
      CharacterIcon orc = new CharacterIcon();
      orc.imageList.add(face.getPath());
      orc.currentImage = 0;
      orc.setName("Orc");
      top.addIcon(null, orc);
      top.setChatter(orc);
      return null;
    });
    say(field, "Onward!");
    ProgramRun.onEdt(() -> { top.setChatter(null); return null; });
    say(field, "Out of character");
    waitFor("both lines are in the history", () -> lines().contains("[" + name + "] Out of character"));

    saveFrom("saveChatHist", new File(home, "evening"));
    // each balloon's message as plain text, one a line
    List<String> text = Files.readAllLines(new File(home, "evening.txt").toPath());
    assertTrue(text.toString(), text.contains("[Orc (" + name + ")] Onward!") && text.contains("[" + name + "] Out of character"));
    assertTrue(text.toString(), text.stream().noneMatch(t -> t.contains("<")));

    File dir = new File(home, "evening-html");
    saveFrom("saveChatHistHTML", dir);
    String html = new String(Files.readAllBytes(new File(dir, "evening-html.html").toPath()));
    assertTrue(html, html.contains("<IMG class='img' src=\"images/chat_img1.png\">"));
    assertTrue(html, html.contains("Orc</span> (" + name + ")] Onward!</FONT></P>"));
    assertTrue(html, html.contains("[" + name + "] Out of character</FONT></P>"));
    assertTrue(new File(dir, "images/chat_img1.png").isFile());

    File players = new File(home, "players-html");
    saveFrom("saveClientHTML", players);
    html = new String(Files.readAllBytes(new File(players, "players-html.html").toPath()));
    assertTrue(html, html.contains("[" + name + "] Out of character</FONT></P>"));
  }

  // Saving the HTML history into a folder that exists asks first; closing the question keeps the
  // folder as it was.
  @Test
  public void closingTheOverwriteQuestionKeepsTheFolder() throws Exception {
    File kept = new File(home, "kept-html/notes.txt");
    kept.getParentFile().mkdirs();
    Files.write(kept.toPath(), "keep me".getBytes());
    saveFrom("saveChatHistHTML", kept.getParentFile());
    JDialog ask = ProgramRun.modalDialog();
    ProgramRun.onEdt(() -> { ask.dispatchEvent(new WindowEvent(ask, WindowEvent.WINDOW_CLOSING)); return null; });
    ProgramRun.onEdt(() -> null); // the save goes on once the question is closed
    assertTrue(kept.isFile());
  }

  // Answering Yes writes the page and its pictures into that folder, over those of an earlier
  // save, and keeps the other files there.
  @Test
  public void confirmingTheOverwriteKeepsOtherFiles() throws Exception {
    File pic = new File(home, "map-pic.png"), dir = new File(home, "my-folder");
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic);
    File kept = new File(dir, "notes.txt"), old = new File(dir, "images/chat_img1.png");
    old.getParentFile().mkdirs();
    Files.write(kept.toPath(), "keep me".getBytes());
    Files.write(old.toPath(), "earlier save".getBytes());
    Object before = ProgramRun.onEdt(Mapper.chatPanel::getChatHistory);
    ProgramRun.onEdt(() -> { Mapper.chatPanel.setChatHistory(new Object[] {new ChatText("", null, pic.getPath(), true)}); return null; });
    saveFrom("saveChatHistHTML", dir);
    JDialog ask = ProgramRun.modalDialog();
    ProgramRun.onEdt(() -> { ProgramRun.button(ask, "Yes").doClick(0); return null; });
    waitFor("the page is written", () -> new File(dir, "my-folder.html").isFile());
    ProgramRun.onEdt(() -> { Mapper.chatPanel.setChatHistory(before); return null; });
    assertTrue(kept.isFile());
    assertEquals(Files.size(pic.toPath()), Files.size(old.toPath()));
  }

  // Over an open map, Enter opens the chat field on the map; the line sent from it shows as a
  // balloon over the map, which fades after the removal delay.
  @Test
  public void chatLineShowsAsBalloonOverTheMap() throws Exception {
    MapDisplay md = MapDisplayTest.openMap("Tavern", 800, 600);
    Mapper.config.setChatRemovalDelay(1);
    // what TopLevel.keyPressed does for Enter over the map
    ProgramRun.onEdt(() -> { Mapper.chatPanel.activate(); return null; });
    JTextField entry = ProgramRun.onEdt(() -> find((Container) md.getComp(), JTextField.class));
    assertTrue(ProgramRun.onEdt(entry::isShowing));
    say(entry, "Balloon here");
    assertFalse(ProgramRun.onEdt(entry::isVisible));
    ChatBalloon[] cb = new ChatBalloon[1];
    waitFor("the balloon shows over the map", () -> {
      for (Component c : ((Container) md.getComp()).getComponents())
        if (c instanceof ChatBalloon && c.isShowing() && ((ChatBalloon) c).getText().contains("Balloon here")) cb[0] = (ChatBalloon) c;
      return cb[0] != null;
    });
    waitFor("the balloon fades", () -> !cb[0].isShowing());
  }

  // Chat macros (Edit > Macros...): F1 and Shift+F2 released in the main window send their macro
  // once each as the Master's chat, dice rolled; the empty F3 slot sends nothing.
  @Test
  public void functionKeysSendChatMacros() throws Exception {
    Mapper.config.setMacro(0, "First macro {2d1+1}");
    Mapper.config.setMacro(13, "Second macro");
    int before = ProgramRun.onEdt(() -> lines().size());
    ProgramRun.onEdt(() -> { top.cTree.requestFocus(); return null; });
    waitFor("the tree gets the focus", top.cTree::isFocusOwner);
    ProgramRun.onEdt(() -> {
      for (int[] k : new int[][] {{KeyEvent.VK_F1, 0}, {KeyEvent.VK_F2, KeyEvent.SHIFT_DOWN_MASK}, {KeyEvent.VK_F3, 0}})
        top.cTree.dispatchEvent(new KeyEvent(top.cTree, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), k[1], k[0], KeyEvent.CHAR_UNDEFINED));
      return null;
    });
    waitFor("the second macro is in the history", () -> lines().contains("[" + name + "] Second macro"));
    assertEquals(List.of("[" + name + "] First macro (2d1+1) [2d1=1,1] <b><u>3</u></b>", "[" + name + "] Second macro"),
        ProgramRun.onEdt(() -> lines().subList(before, lines().size())));
  }

  /** Picks the File menu's item under key, and in its file chooser the file f. */
  static void saveFrom(String key, File f) throws Exception {
    EventQueue.invokeLater(menuItem(top.getJMenuBar(), Mapper.res.getString(key))::doClick);
    JFileChooser chooser = null;
    long end = System.currentTimeMillis() + 10000;
    while (chooser == null) {
      assertTrue("no file chooser", System.currentTimeMillis() < end);
      Thread.sleep(50);
      chooser = ProgramRun.onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing()) {
            JFileChooser c = find((Container) w, JFileChooser.class);
            if (c != null) return c;
          }
        return null;
      });
    }
    JFileChooser c = chooser;
    ProgramRun.onEdt(() -> {
      assertEquals(home.getCanonicalFile(), c.getCurrentDirectory().getCanonicalFile());
      c.setSelectedFile(f);
      c.approveSelection();
      return null;
    });
    ProgramRun.onEdt(() -> null); // the save runs once the chooser is closed
  }

  /** Opens the chat history window from the View menu and gives its entry field. */
  static JTextField openHistory() throws Exception {
    ProgramRun.onEdt(() -> { menuItem(top.getJMenuBar(), Mapper.res.getString("chMenu")).doClick(0); return null; });
    waitFor("the chat history window shows", () -> historyFrame() != null);
    return ProgramRun.onEdt(() -> find(historyFrame(), JTextField.class));
  }

  /**
   * Types s into the chat field and presses Enter there, as the keyboard does. The field must own
   * the focus: a text field's Enter acts on the focused field.
   */
  static void say(JTextField field, String s) throws Exception {
    ProgramRun.onEdt(() -> { field.requestFocus(); return null; });
    waitFor("the chat field gets the focus", field::isFocusOwner);
    ProgramRun.onEdt(() -> {
      field.setText(s);
      field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
      return null;
    });
  }

  static void key(JTextField field, int code, int modifiers) {
    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
  }

  static JFrame historyFrame() {
    for (Window w : Window.getWindows())
      if (w instanceof JFrame && w.isShowing() && "Chat History".equals(((JFrame) w).getTitle())) return (JFrame) w;
    return null;
  }

  static List<String> lines() {
    List<String> l = new ArrayList<>();
    for (Object o : (Object[]) Mapper.chatPanel.getChatHistory()) l.add(((ChatText) o).txt);
    return l;
  }

  static List<String> playerLines() {
    List<String> l = new ArrayList<>();
    for (ChatText ct : Mapper.chatPanel.getClientChatHistory()) l.add(ct.txt);
    return l;
  }

  static List<String> balloonTexts(Container c) {
    List<String> l = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (k instanceof ChatBalloon) l.add(((ChatBalloon) k).getText());
      else if (k instanceof Container) l.addAll(balloonTexts((Container) k));
    }
    return l;
  }

  static JMenuItem menuItem(JMenuBar bar, String text) {
    for (int i = 0; i < bar.getMenuCount(); i++)
      for (Component c : bar.getMenu(i).getMenuComponents())
        if (c instanceof JMenuItem && !(c instanceof JMenu) && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
    throw new AssertionError("no menu item " + text);
  }

  /** The first component of exactly the given class, depth first. */
  static <T extends Component> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (k.getClass() == type) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type);
        if (t != null) return t;
      }
    }
    return null;
  }

  static void waitFor(String what, Callable<Boolean> c) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!ProgramRun.onEdt(c)) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }
}
