/*
 * Fills one Config with settings, saves them to a separate prefs file, then loads that file into a
 * fresh Config and compares each setting. Mapper.config is switched to each Config before it saves
 * or loads.
 */
package com.raltaRen.Werks.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.ResourceBundle;
import org.junit.Test;

public class ConfigTest {

  // Preferences that Config saves (XMLUtil) load back (XMLparser + XMLReadUtil) with the same
  // settings; main sets the resources and Mapper.config before it loads and saves.
  @Test
  public void savedPreferencesLoadBack() throws Exception {
    // The master flag is set before any Config is made.
    System.setProperty("raltaRen.isMaster", "true");
    System.setProperty("raltaRen.prefsFile", "config-test.prefs"); // the other tests' prefs stay as they are
    Mapper.res = ResourceBundle.getBundle("raltaRen_Werks");
    // The prefs folder is created so that save has somewhere to write.
    new File(MyProps.getPrefsDir()).mkdirs();
    // Forward slashes throughout, so the expected path and the recent file built from it share one
    // separator.
    String content = new File(System.getProperty("user.home"), "Content").getPath().replace('\\', '/');
    Config c = new Config();
    Mapper.config = c;
    c.setContentDir(content);
    c.setAskXP(true);
    c.setTreeDocked(false);
    c.setSoundsOn(false);
    c.setServerPort(5123);
    c.setDragDelay(1.5);
    c.setAutosaveDelay(90000L);
    // The ampersand checks that the greeting survives being written as XML and read back.
    c.setGreeting("Welcome, Tom & Jerry");
    c.setAtkColour(new Color(12, 34, 56));
    c.setUseAtkColour(true);
    c.setFrameBounds(new Rectangle(10, 20, 800, 600));
    c.setDDlocation(new Point(5, 7));
    c.setDDsize(new Dimension(300, 200));
    // One recent file inside the content folder and one outside it, so both kinds of path are
    // saved and loaded.
    c.recentFiles().add(content + "/campaigns/Keep.kwc");
    c.recentFiles().add("/elsewhere/Other.kwc");
    c.setMacro(3, "/roll 1d20+5");
    c.save();

    Config d = new Config();
    Mapper.config = d;
    d.load();
    assertEquals(content, d.getContentDir());
    assertTrue(d.askXP());
    assertFalse(d.treeDocked());
    assertFalse(d.soundsOn());
    assertEquals(5123, d.getServerPort());
    // 1.5 is exact in binary, so a delta of 0 is enough.
    assertEquals(1.5, d.dragDelay(), 0);
    assertEquals(90000L, d.autosaveDelay());
    assertEquals("Welcome, Tom & Jerry", d.getGreeting());
    assertEquals(new Color(12, 34, 56), d.atkColour());
    assertEquals(new Rectangle(10, 20, 800, 600), d.getFrameBounds());
    assertEquals(new Point(5, 7), d.getDDlocation());
    assertEquals(new Dimension(300, 200), d.getDDsize());
    // The lists are compared in order, so the load must keep the saved order of recent files.
    assertEquals(c.recentFiles(), d.recentFiles());
    assertEquals("/roll 1d20+5", d.getMacro(3));
  }
}
