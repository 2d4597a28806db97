package com.raltaRen.Werks.comm;

import static com.raltaRen.Werks.ProgramRun.all;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.impl.Game;
import com.raltaRen.Werks.msgs.MsgConnect;
import com.raltaRen.Werks.msgs.MsgHandshake;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * A player at a Client in a JVM of its own (same class path, a fresh user.home beside the test's).
 * The test side starts it and gives it one command per line on its stdin; the Client side (main)
 * answers each with one line on its stderr, marked "lan: " (the program closes stdout):
 *   connect NAME [PASSWORD]  as player NAME, picks the Master's announced game in the connect
 *                            dialog (typing PASSWORD if asked): "connected" or "refused <error>"
 *   public NAME DESC         the same, picking the Master's row that shows description DESC:
 *                            "connected from DESC, C of M" (the row's players C of M)
 *   chat TEXT                says TEXT in the chat: "sent"
 *   heard LINE               whether LINE shows in the chat within 30 s: "heard" or "not heard"
 *   close                    closes the connection: "closed"
 *   map NAME                 waits up to 30 s for a map NAME to show that it has not reported yet:
 *                            "WxH ICON@X,Y ..." (the size of its image, read from the Client's file
 *                            cache; each icon's map location), or "no map" / "uncached"
 *   control ICON             picks "Control icon" in the icon's popup menu: "asked", or "no item"
 *                            when the menu does not offer it
 *   drag ICON DX DY          drags ICON with the left mouse button by DX,DY pixels: "at X,Y" (its
 *                            map location once released)
 *   roll ICON                picks the first dice expression in the "Roll Dice" submenu of the
 *                            icon's popup menu: "rolled TITLE", or "no dice" when there is none
 *   round COUNT              waits up to 30 s for COUNT entries in the round panel: "N1,N2,..."
 *                            (names in initiative order) or "no round"
 *   handshake NAME PASSWORD  sends the Client's handshake as NAME with PASSWORD itself, straight to
 *                            the Master's port: "PW, closed" or "PW, open" (the password the
 *                            Master's reply carries; whether the Master then closes the connection)
 *   locker ID                asks the Master who holds the sheet of icon ID: "locker NAME" (null
 *                            when no reply comes)
 */
final class LanClient implements AutoCloseable {

  private final Process process;
  private final PrintWriter commands;
  private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
  private final File home;

  /** Starts the Client, its JVM given the settings jvmArgs, and waits until its window shows. */
  LanClient(String... jvmArgs) throws Exception {
    home = Files.createTempDirectory(new File(System.getProperty("user.home")).getParentFile().toPath(), "client-home").toFile();
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + home,
        "-DraltaRen.workingDir=" + System.getProperty("raltaRen.workingDir"),
        "-DraltaRen.isMaster=false"));
    command.addAll(List.of(jvmArgs));
    command.add(LanClient.class.getName());
    process = new ProcessBuilder(command).start();
    commands = new PrintWriter(process.getOutputStream(), true);
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
        for (String line; (line = in.readLine()) != null; )
          if (line.startsWith("lan: ")) answers.add(line.substring(5));
      } catch (Exception e) {
        // the process ended
      }
    });
    reader.setDaemon(true);
    reader.start();
    try {
      answer(90);
    } catch (Throwable t) {
      close();
      throw t;
    }
  }

  /** Sends one command and returns the Client's answer. */
  String ask(String command) throws Exception {
    commands.println(command);
    return answer(90);
  }

  private String answer(int seconds) throws Exception {
    String a = answers.poll(seconds, TimeUnit.SECONDS);
    if (a == null) throw new AssertionError("the Client did not answer within " + seconds + " s; its debug.txt:\n" + debug());
    return a;
  }

  /** The end of the Client's debug output, for failure messages. */
  String debug() throws Exception {
    // ProgramRun gives the Client's JVM a user.home of its own below home
    File[] runs = home.listFiles((d, n) -> n.startsWith("run"));
    File f = new File(runs != null && runs.length > 0 ? runs[0] : home, ".raltaRen.inc/debug.txt");
    String s = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "(none)";
    return s.substring(Math.max(0, s.length() - 4000));
  }

  @Override
  public void close() throws Exception {
    process.destroyForcibly();
    process.waitFor(10, TimeUnit.SECONDS);
  }

  // ---------------------------------------------------------------- the Client's JVM

  public static void main(String[] args) throws Exception {
    PrintStream out = System.err; // the program closes stdout and sends both to its debug file
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    ClientTop ct = ProgramRun.client();
    out.println("lan: ready");
    for (String line; (line = in.readLine()) != null; ) {
      String[] w = line.split(" ", 3);
      if (w[0].equals("connect")) {
        out.println("lan: " + connect(ct, w[1], w.length > 2 ? w[2] : null));
      } else if (w[0].equals("public")) {
        wanted = w[2];
        out.println("lan: " + connect(ct, w[1], null) + " from " + picked);
      } else if (w[0].equals("chat")) {
        String text = line.substring(5);
        ProgramRun.onEdt(() -> {
          // what the chat field's Enter sends
          ChatMsg msg = new ChatMsg();
          msg.setMasterMsg(text);
          msg.setToMaster(true);
          msg.setToPlayers(true);
          msg.send();
          return null;
        });
        out.println("lan: sent");
      } else if (w[0].equals("heard")) {
        out.println("lan: " + heard(line.substring(6)));
      } else if (w[0].equals("map")) {
        out.println("lan: " + map(ct, line.substring(4)));
      } else if (w[0].equals("control")) {
        out.println("lan: " + ProgramRun.onEdt(() -> control(icon(ct, w[1]))));
      } else if (w[0].equals("drag")) {
        String[] d = line.split(" ");
        out.println("lan: " + ProgramRun.onEdt(() -> drag(icon(ct, d[1]), Integer.parseInt(d[2]), Integer.parseInt(d[3]))));
      } else if (w[0].equals("roll")) {
        out.println("lan: " + ProgramRun.onEdt(() -> roll(icon(ct, w[1]))));
      } else if (w[0].equals("round")) {
        out.println("lan: " + round(Integer.parseInt(w[1])));
      } else if (w[0].equals("handshake")) {
        out.println("lan: " + handshake(w[1], w[2]));
      } else if (w[0].equals("locker")) {
        out.println("lan: locker " + ct.getCsLocker(Long.parseLong(w[1])));
      } else if (w[0].equals("close")) {
        ProgramRun.onEdt(() -> {
          ct.closeConnection(); // the toolbar's disconnect button
          return null;
        });
        out.println("lan: closed");
      }
    }
    System.exit(0);
  }

  private static String heard(String line) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      for (Object o : (Object[]) ProgramRun.onEdt(() -> Mapper.chatPanel.getChatHistory()))
        if (((ChatText) o).txt.equals(line)) return "heard";
      Thread.sleep(200);
    }
    return "not heard";
  }

  private static MapDisplay reported;

  private static String map(ClientTop ct, String name) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      String r = ProgramRun.onEdt(() -> {
        MapDisplay md = ct.map;
        if (md == null || md == reported || !name.equals(md.getName()) || md.getMap().getImage() == null || Mapper.getInstance().inputIsDisabled()) return null;
        reported = md;
        if (ct.getFileFromCache(md.getMap().getImageName()) == null) return "uncached";
        StringBuilder sb = new StringBuilder(md.getMap().getImage().getWidth() + "x" + md.getMap().getImage().getHeight());
        for (BaseIcon bi : md.getIcons())
          sb.append(' ').append(bi.getName(true)).append('@').append(at(bi));
        return sb.toString();
      });
      if (r != null) return r;
      Thread.sleep(200);
    }
    return "no map";
  }

  private static BaseIcon icon(ClientTop ct, String name) {
    for (BaseIcon bi : ct.map.getIcons())
      if (bi.getName(true).equals(name)) return bi;
    throw new AssertionError("no icon " + name);
  }

  private static String at(BaseIcon bi) {
    return Math.round(bi.getMapLocation().getX()) + "," + Math.round(bi.getMapLocation().getY());
  }

  /** Press, drag, release with the left button, as the player's mouse does on the icon. */
  private static String drag(BaseIcon bi, int dx, int dy) {
    Component c = bi.getComp();
    int m = InputEvent.BUTTON1_DOWN_MASK;
    long t = System.currentTimeMillis();
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, m, 10, 10, 1, false, MouseEvent.BUTTON1));
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + 50, m, 10 + dx, 10 + dy, 0, false, MouseEvent.NOBUTTON));
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 100, 0, 10 + dx, 10 + dy, 1, false, MouseEvent.BUTTON1));
    return "at " + at(bi);
  }

  private static String control(BaseIcon bi) {
    for (JMenuItem item : all(bi.createPopupMenu(null, null), JMenuItem.class))
      if ("Control icon".equals(item.getText())) {
        item.doClick(0);
        return "asked";
      }
    return "no item";
  }

  private static String roll(BaseIcon bi) {
    for (JMenu sub : all(bi.createPopupMenu(null, null), JMenu.class))
      for (Component k : sub.getMenuComponents())
        if (k instanceof JMenuItem && ((JMenuItem) k).getText().startsWith("<html>")) {
          ((JMenuItem) k).doClick(0);
          return "rolled " + ((JMenuItem) k).getText();
        }
    return "no dice";
  }

  private static String round(int count) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      String r = ProgramRun.onEdt(() -> {
        if (Mapper.roundPanel == null || Mapper.roundPanel.getInitList().size() != count) return null;
        StringBuilder sb = new StringBuilder();
        for (InitWrapper iw : Mapper.roundPanel.getInitList())
          sb.append(sb.length() > 0 ? "," : "").append(iw.getIcon().getName(true));
        return sb.toString();
      });
      if (r != null) return r;
      Thread.sleep(200);
    }
    return "no round";
  }

  private static String handshake(String name, String password) throws Exception {
    try (Socket s = new Socket("127.0.0.1", Mapper.config.getServerPort())) {
      s.setSoTimeout(10000);
      ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
      ObjectInputStream in = new ObjectInputStream(s.getInputStream());
      out.writeObject(new MsgConnect(MsgConnect.Client, name));
      out.flush();
      in.readObject();
      MsgHandshake msg = new MsgHandshake(); // as MasterConnection.doConnect fills it
      msg.setClientId(name);
      msg.setClientName(name);
      msg.setIsReconnect(false);
      msg.setReconnectEnabled(false);
      msg.setPassword(password);
      out.writeObject(msg);
      out.flush();
      msg = (MsgHandshake) in.readObject();
      try {
        return msg.getPassword() + (in.read() == -1 ? ", closed" : ", open");
      } catch (SocketTimeoutException e) {
        return msg.getPassword() + ", open";
      }
    }
  }

  private static String connect(ClientTop ct, String name, String password) throws Exception {
    ProgramRun.onEdt(() -> {
      Mapper.config.setSessionName(name);
      return null;
    });
    EventQueue.invokeLater(() -> ct.openConnection(true)); // the toolbar's connect button
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      Thread.sleep(300);
      String r = ProgramRun.onEdt(() -> step(ct, password));
      if (r != null) return r;
    }
    return "no outcome within 60 s";
  }

  private static final Set<Window> seen = new HashSet<>();
  private static String wanted, picked; // the description of the row to pick (null: any); the row picked

  /** Acts on the dialog that shows, as the player would, or returns the outcome once known. */
  private static String step(ClientTop ct, String password) {
    for (Window w : Window.getWindows()) {
      // a dialog is answered from the second look on: a JOptionPane clears its value once shown
      if (!(w instanceof JDialog) || !w.isShowing() || seen.add(w)) continue;
      String title = ((JDialog) w).getTitle();
      if ("Open Connection".equals(title)) {
        // each announced game is a row button; until the Master's shows, refresh the list
        for (Game g : all(w, Game.class)) {
          if (g.getPort() == Mapper.config.getServerPort() && (wanted == null || wanted.equals(g.getDesc()))) {
            picked = g.getDesc() + ", " + g.getCurPlayers() + " of " + g.getMaxPlayers();
            g.doClick(0);
            return null;
          }
        }
        button(w, "Refresh").doClick(0);
      } else if ("Session Password".equals(title)) {
        all(w, JPasswordField.class).get(0).setText(password);
        button(w, "Send").doClick(0);
      } else {
        for (JOptionPane p : all(w, JOptionPane.class)) {
          String m = String.valueOf(p.getMessage());
          if (m.startsWith("Failed to connect: ")) {
            p.setValue(JOptionPane.OK_OPTION);
            return "refused " + m.substring("Failed to connect: ".length());
          }
        }
      }
    }
    return SendMsg.isMasterConnectionValid() && ct.getClientList().length > 0 ? "connected" : null;
  }

  private static AbstractButton button(Container c, String text) {
    for (AbstractButton b : all(c, AbstractButton.class))
      if (text.equals(b.getText())) return b;
    throw new AssertionError("no button " + text);
  }
}
