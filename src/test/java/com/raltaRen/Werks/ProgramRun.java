package com.raltaRen.Werks;

import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Starts the program the way a person does, through raltaRenWerks.main with the fast start (no
 * option dialog), once per test JVM: surefire gives each test class a JVM of its own. The working
 * dir (lib/, with defs/) and a fresh user.home come from the surefire settings in pom.xml.
 */
public final class ProgramRun {

  private ProgramRun() {}

  /** Starts the Master and returns its main window once it shows. */
  public static TopLevel master() throws Exception {
    System.setProperty("raltaRen.isMaster", "true");
    start();
    return (TopLevel) waitForFrame();
  }

  /** Starts a Client and returns its main window once it shows. */
  public static ClientTop client() throws Exception {
    System.setProperty("raltaRen.isMaster", "false");
    start();
    return (ClientTop) waitForFrame();
  }

  private static void start() {
    if (System.getProperty("raltaRen.workingDir") == null)
      throw new IllegalStateException("run through Maven: raltaRen.workingDir is not set");
    freshHome();
    raltaRenWerks.main(new String[] {"-FS"});
  }

  /**
   * Gives this JVM a user.home of its own below the one surefire sets, so no preferences that an
   * earlier test class saved (such as the Master or Client mode) carry over.
   */
  public static void freshHome() {
    try {
      java.nio.file.Path base = java.nio.file.Paths.get(System.getProperty("user.home"));
      java.nio.file.Files.createDirectories(base);
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory(base, "run").toString());
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  private static JFrame waitForFrame() throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      JFrame f = onEdt(() -> {
        JFrame frame = Boolean.getBoolean("raltaRen.isMaster") ? TopLevel.getInstance() : ClientTop.getInstance();
        return frame != null && frame.isShowing() ? frame : null;
      });
      if (f != null) {
        EventQueue.invokeAndWait(() -> {});
        return f;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("the main window did not show within 60 s");
  }

  /** Runs c on the event thread and hands back its result or its exception. */
  public static <T> T onEdt(Callable<T> c) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    EventQueue.invokeAndWait(() -> {
      try {
        result.set(c.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  /** The first component of the given type inside c, searched depth first; null if none. */
  public static <T> T find(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** The first component of the type inside c (with that button text, if given), depth first; null if none. */
  public static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** All components of the given type inside c, depth first. */
  public static <T> List<T> all(Container c, Class<T> type) {
    List<T> l = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) l.add(type.cast(k));
      if (k instanceof Container) l.addAll(all((Container) k, type));
    }
    return l;
  }

  /** The first button with the given text inside c, depth first; null if none. */
  public static AbstractButton button(Container c, String text) {
    return find(c, AbstractButton.class, text);
  }

  /** The first button with the given tool tip inside c, depth first; null if none. */
  public static AbstractButton tooltip(Container c, String tip) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && tip.equals(((AbstractButton) k).getToolTipText())) return (AbstractButton) k;
      if (k instanceof Container) {
        AbstractButton b = tooltip((Container) k, tip);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** The item with the given text in one of the bar's menus (not in their submenus); fails if none. */
  public static JMenuItem menuItem(JMenuBar bar, String text) {
    for (int i = 0; i < bar.getMenuCount(); i++) {
      JMenu m = bar.getMenu(i);
      for (int j = 0; m != null && j < m.getItemCount(); j++)
        if (m.getItem(j) != null && text.equals(m.getItem(j).getText())) return m.getItem(j);
    }
    throw new AssertionError("no menu item " + text);
  }

  /** The popup menu's item with the given text; fails if none. */
  public static JMenuItem item(JPopupMenu menu, String text) {
    for (Component c : menu.getComponents())
      if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
    throw new AssertionError("no menu item " + text);
  }

  /** The menu item at the path among items, the last match at each step, going into submenus; fails if none. */
  public static JMenuItem item(Component[] items, String... path) {
    JMenuItem found = null;
    for (String p : path) {
      found = null;
      for (Component c : items)
        if (c instanceof JMenuItem && p.equals(((JMenuItem) c).getText())) found = (JMenuItem) c;
      if (found == null) throw new AssertionError("no menu item " + p);
      if (found instanceof JMenu) items = ((JMenu) found).getMenuComponents();
    }
    return found;
  }

  /** Clicks Help > item of top later, as a modal dialog may follow. */
  public static void help(TopLevel top, String item) throws Exception {
    JMenuItem mi = onEdt(() -> {
      for (Component c : top.getJMenuBar().getMenu(top.getJMenuBar().getMenuCount() - 1).getMenuComponents())
        if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
      throw new AssertionError("no Help item " + item);
    });
    EventQueue.invokeLater(() -> mi.doClick(0));
  }

  /** Polls c on the event thread for up to 10 s and gives its first non-null result. */
  public static <T> T waitFor(String what, Callable<T> c) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    T t;
    while ((t = onEdt(c)) == null) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    return t;
  }

  /** Polls c on the event thread for up to 30 s and returns its first non-null result, else null. */
  public static <T> T waitFor(Callable<T> c) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    do {
      T t = onEdt(c);
      if (t != null) return t;
      Thread.sleep(200);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /** Waits up to 10 s for a modal dialog that shows. */
  public static JDialog modalDialog() throws Exception {
    return waitFor("a dialog", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) return (JDialog) w;
      return null;
    });
  }

  /** Waits up to 10 s for the file chooser in a dialog that shows. */
  public static JFileChooser fileChooser() throws Exception {
    return waitFor("the file chooser", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && find((Container) w, JFileChooser.class) != null)
          return find((Container) w, JFileChooser.class);
      return null;
    });
  }

  /** Picks f in the file chooser that shows. */
  public static void chooseFile(File f) throws Exception {
    JFileChooser chooser = fileChooser();
    onEdt(() -> {
      chooser.setSelectedFile(f);
      chooser.approveSelection();
      return null;
    });
  }

  /** The texts of the chat lines so far. */
  public static List<String> chat() {
    List<String> l = new ArrayList<>();
    for (Object o : (Object[]) Mapper.chatPanel.getChatHistory()) l.add(((ChatText) o).txt);
    return l;
  }

  /** Whether a chat line so far contains s. */
  public static boolean said(String s) {
    for (String line : chat()) if (line.contains(s)) return true;
    return false;
  }
}
