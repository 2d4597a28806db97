package com.raltaRen.Werks.icons;

import static com.raltaRen.Werks.ProgramRun.all;
import static com.raltaRen.Werks.ProgramRun.fileChooser;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.item;
import static com.raltaRen.Werks.ProgramRun.modalDialog;
import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.panels.AudioPanel;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.Test;

public class CampaignFilesTest {

  private static TopLevel top;
  private static File home;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
    home = new File(System.getProperty("user.home"));
    Mapper.config.setContentDir(home.getPath());
  }

  // The Master adds a text document of the content folder under Documents (New Doc..., pick the
  // file) and double-clicks it: a window shows its text. Speak doc says the text in the chat.
  @Test
  public void masterAddsDocumentAndReadsIt() throws Exception {
    File docs = new File(home, "docs");
    docs.mkdirs();
    File rules = new File(docs, "rules.txt");
    Files.write(rules.toPath(), "House rules\nNo metagaming.".getBytes());
    BaseIcon root = ProgramRun.onEdt(() -> top.getRootForType(170));
    pick(root, "New Doc...", rules);
    DocIcon doc = waitFor("the document joins the tree", () -> root.getChildCount() > 0 ? (DocIcon) root.getLastChild() : null);
    assertEquals("rules.txt", doc.getName(false));
    assertEquals(rules.getPath(), FileUtil.addContent(doc.getFileName()));
    assertEquals(docs.getPath(), Mapper.config.getDocDir());

    doubleClick(doc);
    JFrame shown = waitFor("the document window", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JFrame && w.isShowing() && "Document Display - rules.txt".equals(((JFrame) w).getTitle())) return (JFrame) w;
      return null;
    });
    ProgramRun.onEdt(() -> {
      assertEquals("House rules\nNo metagaming.", find(shown, JTextArea.class, null).getText());
      find(shown, AbstractButton.class, "Close").doClick(0);
      return null;
    });

    // its menu's Speak doc says its text in the chat
    JPopupMenu menu = rightClick(doc);
    ProgramRun.onEdt(() -> { item(menu, "Speak doc").doClick(0); menu.setVisible(false); return null; });
    String line = "[<i><u>" + top.masterClient.getName() + "</u></i>] House rules\nNo metagaming.";
    waitFor("the document is said in the chat", () -> {
      for (Object o : (Object[]) Mapper.chatPanel.getChatHistory())
        if (((ChatText) o).txt.equals(line)) return o;
      return null;
    });

    // a file outside the content folder is refused with a message
    File outside = File.createTempFile("handout", ".txt", home.getParentFile());
    outside.deleteOnExit();
    int before = ProgramRun.onEdt(root::getChildCount);
    pick(root, "New Doc...", outside);
    JDialog refused = modalDialog();
    ProgramRun.onEdt(() -> {
      JOptionPane pane = find(refused, JOptionPane.class, null);
      assertEquals(Mapper.res.getString("dlErr") + "\n" + outside, pane.getMessage());
      refused.dispose();
      return null;
    });
    assertEquals(before, (int) ProgramRun.onEdt(root::getChildCount));
  }

  // The Master adds two sound files at once under Sounds (New Sound...), in the order picked, after
  // playing the first in the chooser's own audio panel (the preview), and double-clicking one
  // plays it in the main audio panel: its Stop button comes up, the progress bar runs over the
  // sound's frames, and playing ends by itself (Stop goes grey).
  @Test
  public void masterAddsSoundsAndPlaysOne() throws Exception {
    File drums = wav("drums.wav");
    File horn = wav("horn.wav");
    BaseIcon root = ProgramRun.onEdt(() -> top.getRootForType(190));
    EventQueue.invokeLater(item(rightClick(root), "New Sound...")::doClick);
    JFileChooser chooser = fileChooser();
    JProgressBar preview = ProgramRun.onEdt(() -> {
      chooser.setSelectedFiles(new File[] {drums, horn});
      AudioPanel ap = find(chooser, AudioPanel.class);
      all(ap, JToggleButton.class).get(2).doClick(0); // stop, pause, play
      return find(ap, JProgressBar.class);
    });
    int frames = AudioSystem.getAudioFileFormat(drums).getFrameLength();
    waitFor("the preview plays in the chooser", () -> preview.getMaximum() == frames ? preview : null);
    ProgramRun.onEdt(() -> { chooser.approveSelection(); return null; });
    waitFor("the sounds join the tree", () -> root.getChildCount() == 2 ? root : null);
    SoundIcon second = ProgramRun.onEdt(() -> {
      assertEquals("drums.wav", ((BaseIcon) root.getChildAt(0)).getName(false));
      return (SoundIcon) root.getChildAt(1);
    });
    assertEquals("horn.wav", second.getName(false));
    assertEquals(horn, second.getSoundFileFile());

    JToggleButton stop = ProgramRun.onEdt(() -> {
      for (JToggleButton b : all(Mapper.audioPanel, JToggleButton.class))
        if ("Stop current audio playback".equals(b.getToolTipText())) return b;
      return null;
    });
    assertTrue(ProgramRun.onEdt(stop::isSelected));
    doubleClick(second);
    assertFalse(ProgramRun.onEdt(stop::isSelected));
    waitFor("the sound ends by itself", () -> stop.isEnabled() ? null : stop);
    assertEquals(AudioSystem.getAudioFileFormat(horn).getFrameLength(),
        (int) ProgramRun.onEdt(() -> ProgramRun.find(Mapper.audioPanel, JProgressBar.class).getMaximum()));
  }

  // A sound paused in an audio panel ends when Stop is clicked.
  @Test
  public void stopEndsAPausedSound() throws Exception {
    File storm = wav("storm.wav", 80000); // 10 s
    AudioPanel ap = ProgramRun.onEdt(() -> { AudioPanel p = new AudioPanel(true); p.setSoundFile(storm); return p; });
    List<JToggleButton> buttons = ProgramRun.onEdt(() -> all(ap, JToggleButton.class)); // stop, pause, play
    ProgramRun.onEdt(() -> { buttons.get(2).doClick(0); return null; });
    waitFor("the sound plays", () -> ap.soundPlaying() ? ap : null);
    ProgramRun.onEdt(() -> { buttons.get(1).doClick(0); return null; });
    Thread.sleep(1000); // the playback reaches the pause
    ProgramRun.onEdt(() -> { buttons.get(0).doClick(0); return null; });
    waitFor("the sound ends", () -> ap.soundPlaying() ? null : ap);
  }

  // The Master adds a web link under Links (New URL..., name and address): its node holds the
  // address and shows it as its tip. Without an address nothing is added.
  @Test
  public void masterAddsWebLink() throws Exception {
    BaseIcon root = ProgramRun.onEdt(() -> top.getRootForType(172));
    newLink(root, "Rules site", "http://example.org/rules");
    UrlIcon link = ProgramRun.onEdt(() -> (UrlIcon) root.getLastChild());
    assertEquals("Rules site", link.getName(false));
    assertEquals("http://example.org/rules", link.getURL());
    assertEquals("<html><center>http://example.org/rules</center></html>", link.getToolTipText());

    int before = ProgramRun.onEdt(root::getChildCount);
    newLink(root, "Nowhere", "");
    assertEquals(before, (int) ProgramRun.onEdt(root::getChildCount));
  }

  // Evaluation mode refuses new movies: the Movies folder's New Movie... opens no file chooser and
  // adds nothing.
  @Test
  public void newMovieIsRefusedInEvaluationMode() throws Exception {
    BaseIcon root = ProgramRun.onEdt(() -> top.getRootForType(177));
    int before = ProgramRun.onEdt(root::getChildCount);
    JPopupMenu menu = rightClick(root);
    EventQueue.invokeLater(item(menu, "New Movie...")::doClick);
    Thread.sleep(500);
    ProgramRun.onEdt(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) {
          w.dispose();
          throw new AssertionError("a dialog opened: " + ((JDialog) w).getTitle());
        }
      return null;
    });
    assertEquals(before, (int) ProgramRun.onEdt(root::getChildCount));
  }

  // A campaign keeps its notes, documents, sounds, movies and links as XML: read back through the
  // tokens the campaign loader goes by, each is as it was written.
  @Test
  public void campaignFilesReadBackFromXml() throws Exception {
    File text = new File(home, "letter.txt");
    Files.write(text.toPath(), "Dear party".getBytes());
    File sound = wav("rain.wav");
    File movie = new File(home, "intro.mov");
    Files.write(movie.toPath(), new byte[] {0});

    NoteIcon note = new NoteIcon("Clue");
    note.setNote("The butler <did> it & fled");
    DocIcon doc = new DocIcon("Letter");
    doc.setFileName(text.getPath());
    doc.sent = true;
    SoundIcon rain = new SoundIcon("Rain");
    rain.setSoundFile(sound);
    MovieIcon intro = new MovieIcon("Intro");
    intro.setFileName(movie.getPath());
    UrlIcon link = new UrlIcon("Wiki", true);
    link.setURL("http://example.org/?a=1&b=2");

    XMLUtil out = new XMLUtil();
    for (BaseIcon bi : new BaseIcon[] {note, doc, rain, intro, link}) bi.writeXML(out);

    XMLReadUtil in = new XMLReadUtil(out.getBuffer());
    BaseIcon[] read = new BaseIcon[5];
    String token;
    for (int i = 0; (token = in.nextToken()) != null; i++) {
      // as TopLevel.readTree picks the class for each campaign token
      BaseIcon bi = token.equals("note") ? new NoteIcon() : token.equals("doc") ? new DocIcon()
          : token.equals("sound") ? new SoundIcon() : token.equals("movie") ? new MovieIcon()
          : token.equals("url") ? new UrlIcon() : null;
      bi.readXML(in);
      read[i] = bi;
    }
    assertTrue(in.isValid());

    assertEquals("Clue", read[0].getName(false));
    assertEquals("The butler <did> it & fled", ((NoteIcon) read[0]).note);
    assertEquals("Letter", read[1].getName(false));
    assertEquals(text.getPath(), FileUtil.addContent(((DocIcon) read[1]).getFileName()));
    assertTrue(((DocIcon) read[1]).sent);
    assertEquals("Rain", read[2].getName(false));
    assertEquals(sound, ((SoundIcon) read[2]).getSoundFileFile());
    assertEquals("Intro", read[3].getName(false));
    assertTrue(read[3] instanceof MovieIcon);
    assertEquals(movie.getPath(), FileUtil.addContent(((DocIcon) read[3]).getFileName()));
    assertFalse(((DocIcon) read[3]).sent);
    assertEquals("Wiki", read[4].getName(false));
    assertEquals("http://example.org/?a=1&b=2", ((UrlIcon) read[4]).getURL());
    assertNull(new UrlIcon().getURL());
  }

  /** A short silent WAV file in the content folder. */
  private static File wav(String name) throws Exception {
    return wav(name, 800);
  }

  /** A silent WAV file in the content folder, of so many 8 kHz samples. */
  private static File wav(String name, int samples) throws Exception {
    File f = new File(home, name);
    AudioFormat fmt = new AudioFormat(8000, 8, 1, true, false);
    byte[] data = new byte[samples];
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, data.length), AudioFileFormat.Type.WAVE, f);
    return f;
  }

  /** The folder's menu item under text, then the files picked in its file chooser. */
  private static void pick(BaseIcon folder, String text, File... files) throws Exception {
    JPopupMenu menu = rightClick(folder);
    EventQueue.invokeLater(item(menu, text)::doClick);
    JFileChooser chooser = fileChooser();
    ProgramRun.onEdt(() -> {
      if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
      else chooser.setSelectedFile(files[0]);
      chooser.approveSelection();
      return null;
    });
    ProgramRun.onEdt(() -> null);
  }

  /** The Links folder's New URL..., with name and address typed into its dialog and OK. */
  private static void newLink(BaseIcon root, String name, String url) throws Exception {
    JPopupMenu menu = rightClick(root);
    EventQueue.invokeLater(item(menu, "New URL...")::doClick);
    JDialog d = modalDialog();
    ProgramRun.onEdt(() -> {
      java.util.List<JTextField> fields = all(d, JTextField.class);
      fields.get(0).setText(name);
      fields.get(1).setText(url);
      find(d, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")).doClick(0);
      return null;
    });
    waitFor("the dialog closes", () -> d.isShowing() ? null : d);
  }

  /** Right-clicks node in the campaign tree and gives the menu that shows. */
  private static JPopupMenu rightClick(BaseIcon node) throws Exception {
    Rectangle r = bounds(node);
    ProgramRun.onEdt(() -> {
      top.cTree.dispatchEvent(new MouseEvent(top.cTree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
      return null;
    });
    return waitFor("the menu shows", () -> {
      for (Window w : Window.getWindows())
        if (w.isShowing())
          for (JPopupMenu m : all(w, JPopupMenu.class))
            if (m.isShowing()) return m;
      return null;
    });
  }

  /** Double-clicks node in the campaign tree. */
  private static void doubleClick(BaseIcon node) throws Exception {
    Rectangle r = bounds(node);
    ProgramRun.onEdt(() -> {
      top.cTree.dispatchEvent(new MouseEvent(top.cTree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1));
      return null;
    });
  }

  private static Rectangle bounds(BaseIcon node) throws Exception {
    TreePath p = new TreePath(node.getPath());
    ProgramRun.onEdt(() -> { top.cTree.scrollPathToVisible(p); return null; });
    return waitFor(node + " shows in the tree", () -> top.cTree.getPathBounds(p));
  }
}
