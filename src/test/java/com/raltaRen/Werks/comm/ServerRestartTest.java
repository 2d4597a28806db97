package com.raltaRen.Werks.comm;

import static com.raltaRen.Werks.ProgramRun.button;
import static com.raltaRen.Werks.ProgramRun.onEdt;
import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.dialogs.PrefsDialog;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerRestartTest {

  private static TopLevel top;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
    // The data location must be a folder that exists, or OK refuses it.
    Mapper.config.setContentDir(System.getProperty("user.home"));
  }

  /** Edit > Preferences..., types port as the multicast port, OK: a changed port restarts the server. */
  private static void setMulticastPort(int port) throws Exception {
    JMenuItem mi = onEdt(() -> {
      for (Component c : top.getJMenuBar().getMenu(1).getMenuComponents())
        if (c instanceof JMenuItem && Mapper.res.getString("pMenu").equals(((JMenuItem) c).getText())) return (JMenuItem) c;
      throw new AssertionError("no Edit > Preferences...");
    });
    EventQueue.invokeLater(() -> mi.doClick(0));
    PrefsDialog d = waitFor("the preferences", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof PrefsDialog && w.isShowing()) return (PrefsDialog) w;
      return null;
    });
    onEdt(() -> {
      for (JTextField f : ProgramRun.all(d, JTextField.class))
        if (f.getToolTipText() != null && f.getToolTipText().contains("broadcast messages")) f.setText(Integer.toString(port));
      button(d, "OK").doClick(0);
      return null;
    });
  }

  private static long alive(String name) {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && name.equals(t.getName())).count();
  }

  // After a restart the old LAN announce and public game threads end: one of each runs.
  @Test
  public void restartLeavesOneThreadOfEach() throws Exception {
    setMulticastPort(Config.DefaultMCPort + 10);
    Thread.sleep(5000); // past the 3 s between LAN announcements
    assertEquals(1, alive("MulticastJob"));
    assertEquals(1, alive("PublicGameJob"));
  }

  // A multicast port that cannot be opened at one start does not stop the LAN announcements after
  // the next restart.
  @Test
  public void announcesAgainAfterAFailedOpen() throws Exception {
    try (DatagramSocket taken = new DatagramSocket(Config.DefaultMCPort + 20)) { // no address reuse: the Master cannot bind it
      setMulticastPort(Config.DefaultMCPort + 20);
      JDialog error = ProgramRun.modalDialog();
      onEdt(() -> { button(error, "OK").doClick(0); return null; });
      waitFor("the failed announce thread to end", () -> alive("MulticastJob") == 0 ? top : null);
    }
    try (MulticastSocket lan = new MulticastSocket(Config.DefaultMCPort)) {
      lan.joinGroup(InetAddress.getByName("228.5.6.7"));
      lan.setSoTimeout(15000);
      setMulticastPort(Config.DefaultMCPort);
      lan.receive(new DatagramPacket(new byte[1024], 1024));
    }
  }
}
