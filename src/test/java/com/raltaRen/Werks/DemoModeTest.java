package com.raltaRen.Werks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import org.junit.Test;

public class DemoModeTest {

  // Started with no licence key, the Master's window is followed by the Demo Mode window with the
  // shipped page; its Close button closes it.
  @Test
  public void evaluationModeShowsTheDemoWindow() throws Exception {
    ProgramRun.master();
    JFrame demo = ProgramRun.waitFor("the Demo Mode window", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JFrame && w.isShowing() && "raltaRen.Werks Demo Mode".equals(((JFrame) w).getTitle())) return (JFrame) w;
      return null;
    });
    ProgramRun.waitFor("the page", () -> ProgramRun.find(demo, JEditorPane.class).getText().contains("evaluation version") ? demo : null);
    ProgramRun.onEdt(() -> {
      ProgramRun.button(demo, "Close").doClick(0);
      return null;
    });
    assertFalse(demo.isShowing());
  }
}
