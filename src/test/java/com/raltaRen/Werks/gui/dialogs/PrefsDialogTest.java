package com.raltaRen.Werks.gui.dialogs;

import static com.raltaRen.Werks.ProgramRun.button;
import static org.junit.Assert.assertEquals;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import org.junit.BeforeClass;
import org.junit.Test;

public class PrefsDialogTest {

  private static TopLevel top;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
    // The data location must be a folder that exists, or OK refuses it.
    Mapper.config.setContentDir(System.getProperty("user.home"));
  }

  private static List<String> showingDialogs() {
    List<String> l = new ArrayList<>();
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing()) l.add(((JDialog) w).getTitle());
    return l;
  }

  // Edit > Preferences... and OK with nothing changed saves the "<Game System>" placeholder of the
  // Description file field, which the program reads as the game system's own file: no error shows.
  @Test
  public void okWithNothingChangedSavesThePlaceholderAndShowsNoError() throws Exception {
    JMenuItem mi = ProgramRun.onEdt(() -> {
      for (Component c : top.getJMenuBar().getMenu(1).getMenuComponents())
        if (c instanceof JMenuItem && Mapper.res.getString("pMenu").equals(((JMenuItem) c).getText())) return (JMenuItem) c;
      throw new AssertionError("no Edit > Preferences...");
    });
    EventQueue.invokeLater(() -> mi.doClick(0));
    JDialog[] d = new JDialog[1];
    MapDisplayTest.waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof PrefsDialog && w.isShowing()) d[0] = (JDialog) w;
      return d[0] != null;
    });
    ProgramRun.onEdt(() -> { button(d[0], "OK").doClick(0); return null; });
    MapDisplayTest.waitFor(() -> !d[0].isShowing());
    // Queued behind the rest of the OK action, or run inside the modal loop of an error it shows.
    assertEquals(new ArrayList<String>(), ProgramRun.onEdt(PrefsDialogTest::showingDialogs));
    assertEquals("<Game System>", Mapper.config.getDescriptionFile());
  }
}
