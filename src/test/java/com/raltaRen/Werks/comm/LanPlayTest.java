package com.raltaRen.Werks.comm;

import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MapDisplayTest;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LanPlayTest {

  private static TopLevel top;
  private static MapDisplay md;
  private static CharacterIcon hero;
  private static LanClient client;
  private static ClientIcon alice;

  @BeforeClass
  public static void masterWithMapAndPlayer() throws Exception {
    top = ProgramRun.master();
    md = MapDisplayTest.openMap("Keep", 600, 400);
    // icon images travel to the players only from inside the Master's content folder
    File content = Files.createTempDirectory("content").toFile();
    Files.move(Paths.get(MapDisplayTest.png(32, 32, Color.red)), content.toPath().resolve("hero.png"));
    Mapper.config.setContentDir(content.getPath());
    String face = "hero.png";
    hero = ProgramRun.onEdt(() -> {
      // a player character as the Characters tree makes it, put on the map
      CharacterIcon ci = new CharacterIcon();
      ci.imageList.add(face);
      ci.currentImage = 0;
      ci.setName("Hero");
      ci.setVisible(true);
      top.addIcon(new ActionEvent(md, 0, "map"), ci);
      ci.setMapLocation(new Point2D.Double(100, 100));
      ci.setLocation(ci.getScreenLocation());
      return ci;
    });
    client = new LanClient();
    assertEquals(client.debug(), "connected", client.ask("connect Alice"));
    alice = waitFor(() -> top.getClients().isEmpty() ? null : (ClientIcon) top.getClients().get(0));
    assertNotNull("no client node", alice);
  }

  @AfterClass
  public static void closeClient() throws Exception {
    if (client != null) client.close();
  }

  /** The client node's popup "Send Current Map"; returns what the player's window shows. */
  private static String sendMap() throws Exception {
    ProgramRun.onEdt(() -> { SendMsg.mapToSelected(alice); return null; });
    return client.ask("map Keep");
  }

  /** The icon's map location, as LanClient gives it; call on the event thread. */
  private static String at(BaseIcon bi) {
    return Math.round(bi.getMapLocation().getX()) + "," + Math.round(bi.getMapLocation().getY());
  }

  /** The Master's toolbar toggle for player participation (client moves), pressed until it shows on. */
  private static void participation(boolean on) throws Exception {
    ProgramRun.onEdt(() -> {
      AbstractButton b = ProgramRun.tooltip(top, Mapper.res.getString("cpTT"));
      if (b.isSelected() != on) b.doClick(0);
      return null;
    });
  }

  // The Master sends the current map to a player; the Client shows it with its image (sent into
  // its file cache) and its icons where the Master has them.
  @Test
  public void masterSendsMapAndPlayerSeesIt() throws Exception {
    // the map image as the Master shows it: the picture within its border
    String shown = ProgramRun.onEdt(() -> md.getMap().getImage().getWidth() + "x" + md.getMap().getImage().getHeight() + " Hero@" + at(hero));
    assertEquals(client.debug(), shown, sendMap());
    assertSame(md, alice.client.getMap());
  }

  // The player takes control of their character and drags it; the Master announces the control
  // and sees the move.
  @Test
  public void playerControlsAndMovesCharacter() throws Exception {
    participation(true);
    sendMap();
    assertEquals(client.debug(), "asked", client.ask("control Hero"));
    assertSame(alice.client, hero.getController());
    String line = Mapper.res.getString("controlNow") + "Hero";
    assertNotNull("no control line in the Master's chat", waitFor(() -> {
      for (Object o : (Object[]) Mapper.chatPanel.getChatHistory())
        if (((ChatText) o).txt.contains(line)) return o;
      return null;
    }));
    String before = ProgramRun.onEdt(() -> at(hero));
    String moved = client.ask("drag Hero 40 30");
    assertNotEquals(client.debug(), "at " + before, moved);
    assertNotNull("the Master did not see the move to " + moved, waitFor(() -> moved.equals("at " + at(hero)) ? hero : null));
  }

  // With player participation switched off on the Master's toolbar the player's drag does not
  // move the character, neither at the Client nor at the Master.
  @Test
  public void moveRefusedWhenParticipationOff() throws Exception {
    participation(false);
    try {
      sendMap(); // the options reach the Client before the map
      String before = ProgramRun.onEdt(() -> at(hero));
      assertEquals(client.debug(), "at " + before, client.ask("drag Hero 40 30"));
      Thread.sleep(1000);
      assertEquals(before, ProgramRun.onEdt(() -> at(hero)));
    } finally {
      participation(true);
    }
  }

  // While the Master controls the character the player's menu offers no "Control icon" and the
  // Master keeps control.
  @Test
  public void noControlWhileMasterControls() throws Exception {
    ProgramRun.onEdt(() -> { hero.releaseController(null); return hero.controlIcon(top.masterClient); });
    try {
      participation(true);
      sendMap();
      assertEquals(client.debug(), "no item", client.ask("control Hero"));
      assertSame(top.masterClient, hero.getController());
    } finally {
      ProgramRun.onEdt(() -> { hero.releaseController(null); return null; });
    }
  }

  // The player rolls dice for their character; the roll shows in the Master's chat.
  @Test
  public void playerRollsAndMasterSeesIt() throws Exception {
    participation(true);
    sendMap();
    int before = ProgramRun.onEdt(() -> ((Object[]) Mapper.chatPanel.getChatHistory()).length);
    assertTrue(client.debug(), client.ask("roll Hero").startsWith("rolled "));
    // e.g. "[Alice] Hero: (d20+0) [1d20=16] 16" with markup: the player, the character, the die
    // and a total that matches it
    Pattern roll = Pattern.compile(".*Alice.*Hero.*\\[1d20=(\\d+)\\] <b><u>\\1</u></b>.*");
    assertNotNull("no roll in the Master's chat", waitFor(() -> {
      Object[] h = (Object[]) Mapper.chatPanel.getChatHistory();
      for (int i = before; i < h.length; i++)
        if (roll.matcher(((ChatText) h[i]).txt).matches()) return h[i];
      return null;
    }));
  }

  // The Master accepts a file the player attached and then closes "Overwrite File?" with the
  // window's close button: the file of that name in the receive folder stays as it was.
  @Test
  public void closedOverwriteQuestionKeepsTheFile() throws Exception {
    File dir = Files.createTempDirectory("received").toFile();
    File kept = new File(dir, "notes.txt");
    Files.write(kept.toPath(), "old".getBytes());
    File sent = new File(Files.createTempDirectory("sent").toFile(), "notes.txt");
    Files.write(sent.toPath(), "new".getBytes());
    Mapper.config.setReceiveDir(dir.getPath());
    ProgramRun.onEdt(() -> { SendMsg.acceptFile(alice.client, sent.getPath()); return null; });
    JDialog ask = ProgramRun.waitFor("no overwrite question", () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && "Overwrite File?".equals(((JDialog) w).getTitle())) return (JDialog) w;
      return null;
    });
    ProgramRun.onEdt(() -> { ask.dispatchEvent(new WindowEvent(ask, WindowEvent.WINDOW_CLOSING)); return null; });
    Thread.sleep(3000);
    assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
  }

  // The Master starts combat and sets initiatives; the player's round panel shows the same order.
  @Test
  public void combatOrderReachesThePlayer() throws Exception {
    sendMap();
    String order = ProgramRun.onEdt(() -> {
      BaseIcon orc = MapDisplayTest.npc("Orc", hero.imageList.get(0));
      orc.setVisible(true);
      top.addIcon(new ActionEvent(md, 0, "map"), orc);
      top.startCombat();
      Mapper.roundPanel.setIconInit(hero, 12);
      Mapper.roundPanel.setIconInit(orc, 7);
      StringBuilder sb = new StringBuilder();
      for (InitWrapper iw : Mapper.roundPanel.getInitList())
        sb.append(sb.length() > 0 ? "," : "").append(iw.getIcon().getName(true));
      return sb.toString();
    });
    try {
      assertEquals(client.debug(), order, client.ask("round 3"));
    } finally {
      ProgramRun.onEdt(() -> { top.endCombat(); return null; });
    }
  }
}
