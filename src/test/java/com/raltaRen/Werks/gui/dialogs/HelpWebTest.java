package com.raltaRen.Werks.gui.dialogs;

import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.help;
import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.WebStandIn;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.TopLevel;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.swing.JButton;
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
    help(top, "Check for Updates...");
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
    help(top, "Tutorials...");
    JButton download = waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof TutorialsDialog && w.isShowing()) return find((Container) w, JButton.class, "Download");
      return null;
    });
    assertNotNull("no Download button", download);
    EventQueue.invokeLater(() -> download.doClick(0));
    assertNotNull(web.log(), waitFor(() -> "Play".equals(download.getText()) ? download : null));
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/tutorials/first-game.mov")),
        Files.readAllBytes(new File(dir, "Tutorials/first-game.mov").toPath()));
  }
}
