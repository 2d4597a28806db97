package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.util.Mapper;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import org.junit.Test;

public class GreetingTest {

  // Edit > Greeting..., Preview shows the greeting over the modal greeting editor; a mouse click
  // on its OK closes it, and the editor stays open.
  @Test
  public void previewTakesClicksOverTheGreetingEditor() throws Exception {
    TopLevel top = ProgramRun.master();
    JMenuItem mi = ProgramRun.onEdt(() -> ProgramRun.menuItem(top.getJMenuBar(), Mapper.res.getString("ggMenu")));
    EventQueue.invokeLater(() -> mi.doClick(0));
    JDialog editor = ProgramRun.modalDialog();
    assertEquals("Edit General Greeting", editor.getTitle());
    waitFor("the editor has the focus", () -> editor.isActive() ? editor : null); // as when a person clicks in it
    ProgramRun.onEdt(() -> { button(editor, "Preview").doClick(0); return null; });
    JDialog preview = waitFor("the preview takes the focus", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isActive() && "Welcome".equals(((JDialog) w).getTitle())) return (JDialog) w;
      return null;
    });
    // Without a window manager, the toolkit at times keeps (0,0) as the preview's location while
    // the screen shows it centred on the editor; placing it there again makes the two agree.
    Point p = ProgramRun.onEdt(() -> {
      preview.setLocationRelativeTo(editor);
      AbstractButton ok = button(preview, UIManager.getString("OptionPane.okButtonText"));
      Point q = ok.getLocationOnScreen();
      q.translate(ok.getWidth() / 2, ok.getHeight() / 2);
      return q;
    });
    Robot robot = new Robot();
    robot.delay(500);
    robot.mouseMove(p.x, p.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    waitFor("the preview closes", () -> preview.isShowing() ? null : preview);
    assertTrue(editor.isShowing());
    ProgramRun.onEdt(() -> { button(editor, "Cancel").doClick(0); return null; });
  }
}
