/*
 * Drives the Master's Edit and View menus end to end. The session is renamed in the avatar dialog,
 * and reopening that dialog checks the name. It is renamed again in Preferences, a message is sent
 * to all, and the View Messages window is read to see the message under the second name. Every
 * menu step goes through click, which queues the item's click so the test thread stays free to
 * fill in the modal dialog that follows.
 */
package com.raltaRen.Werks.gui.dialogs;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.menuItem;
import static com.raltaRen.Werks.ProgramRun.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.junit.Test;

public class AvatarDialogTest {

  /**
   * Set at the start of the test and read by click, so it must be assigned before the first click.
   */
  private static TopLevel top;

  // The Master renames itself in Edit > Avatar...: the dialog reopened shows the name; renamed
  // again in Edit > Preferences..., its message to all shows under that name in View > Messages.
  @Test
  public void bothDialogsKeepTheMastersSessionName() throws Exception {
    top = ProgramRun.master();
    // The avatar dialog gets one picture, a 16 by 16 PNG, in the avatars folder of the content
    // directory set just below.
    File home = new File(System.getProperty("user.home"));
    Mapper.config.setContentDir(home.getPath());
    new File(home, "avatars").mkdir();
    Files.copy(Paths.get(MapDisplayTest.png(16, 16, Color.red)), new File(home, "avatars/face.png").toPath());

    click("avMenu");
    JDialog d = ProgramRun.modalDialog();
    onEdt(() -> { find(d, JTextField.class).setText("Game Master Ann"); button(d, "OK").doClick(0); return null; });
    click("avMenu");
    JDialog again = ProgramRun.modalDialog();
    assertEquals("Game Master Ann", onEdt(() -> find(again, JTextField.class).getText()));
    // Cancel closes the dialog, so the wait at the start of the next click can end.
    onEdt(() -> { button(again, "Cancel").doClick(0); return null; });

    click("pMenu");
    JDialog prefs = ProgramRun.modalDialog();
    onEdt(() -> {
      // The field is chosen by its current text, the name set in the avatar dialog, rather than by
      // its position among the dialog's text fields.
      for (JTextField f : ProgramRun.all(prefs, JTextField.class))
        if ("Game Master Ann".equals(f.getText())) f.setText("Bars Table Two");
      button(prefs, "OK").doClick(0);
      return null;
    });
    click("smtaMenu");
    JDialog msg = ProgramRun.modalDialog();
    onEdt(() -> { find(msg, JTextArea.class).setText("Welcome"); button(msg, "OK").doClick(0); return null; });
    click("msgMenu");
    // View Messages is a frame, not a dialog, so click's wait does not cover it; waitFor's result
    // is the frame the search returned.
    JFrame messages = ProgramRun.waitFor("View Messages shows", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JFrame && w.isShowing() && "View Messages".equals(((JFrame) w).getTitle())) return (JFrame) w;
      return null;
    });
    String text = onEdt(() -> find(messages, JTextArea.class).getText());
    // The whole text is the failure message, so a mismatch shows what the window held.
    assertTrue(text, text.startsWith("Bars Table Two: Welcome"));
  }

  /** Once the last dialog is gone, clicks the menu item under key later, as a modal dialog may follow. */
  private static void click(String key) throws Exception {
    // The search returns null while any dialog still shows and true once none does.
    ProgramRun.waitFor("the dialog closes", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) return null;
      return true;
    });
    // The item is looked up through onEdt, but its doClick is only queued with invokeLater, so
    // this returns before a modal dialog opened by the click starts its own loop.
    EventQueue.invokeLater(onEdt(() -> menuItem(top.getJMenuBar(), Mapper.res.getString(key)))::doClick);
  }
}
