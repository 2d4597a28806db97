package com.raltaRen.Werks.gui.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.WebStandIn;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.TopLevel;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Help menu's jobs that fetch from the program's web servers, here the stand-in in stubs/. */
public class HelpWebTest {

  private static WebStandIn web;
  private static TopLevel top;

  @BeforeClass
  public static void start() throws Exception {
    web = new WebStandIn(Version.getBuildNumber() + 1);
    top = ProgramRun.master();
  }

  @AfterClass
  public static void stop() throws Exception {
    web.close();
  }

  // Help > Check for Updates... reads the stand-in's build number and tells of the newer build.
  @Test
  public void checkForUpdatesTellsOfTheNewerBuild() throws Exception {
    help("Check for Updates...");
    String msg = "A newer version of raltaRen.Werks (build " + (Version.getBuildNumber() + 1) + ") is available.";
    assertNotNull(web.log(), waitFor(() -> {
      for (Window w : Window.getWindows()) {
        JOptionPane p = ProgramRun.find(w, JOptionPane.class);
        if (w.isShowing() && p != null && msg.equals(p.getMessage())) return w;
      }
      return null;
    }));
  }

  // Help > Tutorials..., Download fetches the tutorial into Tutorials/ and the button turns to Play.
  @Test
  public void tutorialDownloadFetchesTheFileAndOffersPlay() throws Exception {
    File dir = Files.createTempDirectory(Paths.get(System.getProperty("user.home")), "cwd").toFile();
    System.setProperty("user.dir", dir.getPath()); // Tutorials/ is made in the working dir
    help("Tutorials...");
    JButton download = waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof TutorialsDialog && w.isShowing()) return button((Container) w, "Download");
      return null;
    });
    assertNotNull("no Download button", download);
    EventQueue.invokeLater(() -> download.doClick(0));
    assertNotNull(web.log(), waitFor(() -> "Play".equals(download.getText()) ? download : null));
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/tutorials/first-game.mov")),
        Files.readAllBytes(new File(dir, "Tutorials/first-game.mov").toPath()));
  }

  /** Clicks Help > item later, as the item may open a dialog. */
  private static void help(String item) throws Exception {
    JMenuItem mi = ProgramRun.onEdt(() -> {
      for (Component c : top.getJMenuBar().getMenu(top.getJMenuBar().getMenuCount() - 1).getMenuComponents())
        if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
      throw new AssertionError("no Help item " + item);
    });
    EventQueue.invokeLater(() -> mi.doClick(0));
  }

  private static JButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof JButton && text.equals(((JButton) k).getText())) return (JButton) k;
      if (k instanceof Container && button((Container) k, text) != null) return button((Container) k, text);
    }
    return null;
  }

  /** Polls c on the event thread for up to 30 s and returns its first non-null result, else null. */
  private static <T> T waitFor(Callable<T> c) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    do {
      T t = ProgramRun.onEdt(c);
      if (t != null) return t;
      Thread.sleep(200);
    } while (System.currentTimeMillis() < end);
    return null;
  }
}
