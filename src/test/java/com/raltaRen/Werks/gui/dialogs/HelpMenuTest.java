/*
 * Exercises the Master's Help menu: About, Tutorials and the licence wizard. Each test opens an
 * item through ProgramRun.help and waits with window for a showing window of the expected class.
 * It then reads and clicks that window's components inside onEdt, using the recursive helpers
 * texts and all. click requires exactly one showing button with the given text. The licence test
 * deletes the licence file in the prefs directory before the wizard writes it, then reads it back
 * and reloads it through Mapper's loadLicense by reflection.
 */
package com.raltaRen.Werks.gui.dialogs;

import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.help;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import org.junit.BeforeClass;
import org.junit.Test;

public class HelpMenuTest {

  /**
   * Started once for all tests in startMaster.
   */
  private static TopLevel top;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
  }

  /**
   * Returns the first showing window that is an instance of type, subclasses included.
   */
  private static <T extends Window> T window(Class<T> type) throws Exception {
    List<T> found = new ArrayList<>();
    // found.add returns true, which ends the wait at the first match, so get(0) below is that
    // window.
    MapDisplayTest.waitFor(() -> {
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing()) return found.add(type.cast(w));
      return false;
    });
    return found.get(0);
  }

  /** The texts of the labels and buttons in c. */
  private static List<String> texts(Container c) {
    List<String> l = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (k instanceof JLabel) l.add(((JLabel) k).getText());
      if (k instanceof AbstractButton) l.add(((AbstractButton) k).getText());
      // Labels and buttons are containers too, so their children are also searched; a component
      // with no text adds null.
      if (k instanceof Container) l.addAll(texts((Container) k));
    }
    return l;
  }

  /** The showing components of the given type in c, depth first; with a text, only buttons with that text. */
  private static <T extends Component> List<T> all(Container c, Class<T> type, String text) {
    List<T> l = new ArrayList<>();
    for (Component k : c.getComponents()) {
      // With a non-null text, only buttons can match. Components that are not showing are not
      // added, but their children are still visited.
      if (type.isInstance(k) && k.isShowing()
          && (text == null || k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))) l.add(type.cast(k));
      if (k instanceof Container) l.addAll(all((Container) k, type, text));
    }
    return l;
  }

  private static void click(Container c, String text) {
    List<JButton> b = all(c, JButton.class, text);
    // Fails on zero or several matches, and the message lists every label and button text in c, to
    // show what was there.
    assertEquals(text + " in " + texts(c), 1, b.size());
    b.get(0).doClick(0);
  }

  // Help > About shows the program's version; OK closes it.
  @Test
  public void aboutShowsTheVersion() throws Exception {
    help(top, "About raltaRen.Werks...");
    AboutBox ab = window(AboutBox.class);
    ProgramRun.onEdt(() -> {
      // The version string may sit anywhere inside a label or button text.
      assertTrue(texts(ab.getContentPane()).toString(),
          texts(ab.getContentPane()).stream().anyMatch(s -> s.contains("Version " + Version.getVersionString())));
      click(ab.getContentPane(), "OK");
      return null;
    });
  }

  // Help > Tutorials lists the two shipped tutorials.
  @Test
  public void tutorialsListsTheTwoTutorials() throws Exception {
    help(top, "Tutorials...");
    TutorialsDialog td = window(TutorialsDialog.class);
    ProgramRun.onEdt(() -> {
      List<String> l = texts(td.getContentPane());
      assertTrue(l.toString(), l.contains("Your First Game") && l.contains("Maps and Icons"));
      click(td.getContentPane(), "Close");
      return null;
    });
  }

  // Help > Install License walks through its five pages; Finish with a made-up key and serial
  // number adds them to the licence file, which, read as the next start reads it, leaves the
  // program in evaluation mode.
  @Test
  public void licenceWizardWritesAMadeUpKeyAndTheProgramStaysInEvaluationMode() throws Exception {
    // Deleted first, so the file read at the end holds only what this wizard run wrote; if the
    // file is absent, the false return is ignored.
    File lic = new File(MyProps.getPrefsDir(), MyProps.getLicFile());
    lic.delete();
    help(top, "Install License...");
    LicenseWizard w = window(LicenseWizard.class);
    // Each entry is a fragment of the text pane on the page with the same index, checked before
    // that page's button is pressed.
    String[] pages = {"This installs", "licence agreement goes here", "type of licence", "key and the serial", "Press Finish"};
    for (int i = 0; i < pages.length; i++) {
      // A final copy of i for the lambda.
      int page = i;
      ProgramRun.onEdt(() -> {
        JTextPane tp = find(w.getContentPane(), JTextPane.class);
        String text = tp.getDocument().getText(0, tp.getDocument().getLength());
        assertTrue(page + ": " + text, text.contains(pages[page]));
        if (page == 2) all(w.getContentPane(), JRadioButton.class, "Master & Client").get(0).doClick(0);
        if (page == 3) {
          // The first two showing text fields, depth first, take the key and then the serial
          // number.
          List<JTextField> f = all(w.getContentPane(), JTextField.class, null);
          f.get(0).setText("MADE-UP-KEY");
          f.get(1).setText("SN-0001");
        }
        // The pages go Next, Accept, Next, Next, Finish, for pages 0 to 4.
        click(w.getContentPane(), page == 1 ? "Accept" : page == 4 ? "Finish" : "Next");
        return null;
      });
    }
    // One tab-separated line: the field 1, the key, the serial number, then a newline.
    assertEquals("1\tMADE-UP-KEY\tSN-0001\n", new String(Files.readAllBytes(lic.toPath())));
    // The start reads the licence file through Mapper.loadLicense: read it again that way.
    Method load = Mapper.class.getDeclaredMethod("loadLicense");
    // setAccessible lets the test call the method whatever its access, and invoke(null) calls it
    // as a static method.
    load.setAccessible(true);
    load.invoke(null);
    // The made-up key read back leaves the program in evaluation mode.
    assertTrue(Mapper.isDemo());
  }
}
