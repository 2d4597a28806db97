package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.components.DatePicker;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalendarTest {

  private static NewCalIcon2 cal;

  @BeforeClass
  public static void startMaster() throws Exception {
    ProgramRun.master();
    cal = Mapper.getInstance().calIcon;
    assertNotNull("the Master's calendar", cal);
  }

  /**
   * Chooses "Pick date / time..." in the calendar's popup menu, waits for the picker dialog, lets
   * fill set its fields and presses the button named ok.
   */
  private static void pickDate(java.util.function.Consumer<DatePicker> fill, String ok) throws Exception {
    JMenuItem item = ProgramRun.onEdt(() -> {
      JPopupMenu menu = cal.createPopupMenu();
      for (Component c : menu.getComponents())
        if (c instanceof JMenuItem && "Pick date / time...".equals(((JMenuItem) c).getText())) return (JMenuItem) c;
      return null;
    });
    assertNotNull(item);
    EventQueue.invokeLater(item::doClick);
    JDialog dialog = null;
    long end = System.currentTimeMillis() + 10000;
    while (dialog == null) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no date picker showed");
      Thread.sleep(50);
      dialog = ProgramRun.onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, DatePicker.class).isEmpty())
            return (JDialog) w;
        return null;
      });
    }
    JDialog d = dialog;
    ProgramRun.onEdt(() -> {
      fill.accept(all(d, DatePicker.class).get(0));
      for (AbstractButton b : all(d, AbstractButton.class))
        if (ok.equals(b.getText())) b.doClick();
      return null;
    });
    MapDisplayTest.waitFor(() -> !d.isShowing());
  }

  /** Year text, month, day of month, weekday, hour, minute, in the picker's order. */
  private static void set(DatePicker p, String year, int month, int dom, int weekday, int hour, int minute) {
    all(p, JTextField.class).get(0).setText(year);
    List<JComboBox> combos = all(p, JComboBox.class);
    List<JSpinner> spinners = all(p, JSpinner.class);
    combos.get(0).setSelectedIndex(month);
    spinners.get(0).setValue(dom);
    combos.get(1).setSelectedIndex(weekday);
    spinners.get(1).setValue(hour);
    spinners.get(2).setValue(minute);
  }

  // The Master picks a date and time from the calendar's menu and the calendar shows it.
  @Test
  public void masterSetsTheDateAndItShows() throws Exception {
    pickDate(p -> set(p, "1207", 2, 22, 4, 15, 5), "OK");
    assertEquals("1207", cal.getYear());
    assertEquals("Mar", cal.getMonth());
    assertEquals(22, cal.getDayOfMonth());
    assertEquals("Thu", cal.getDay());
    assertEquals(15, cal.getHour());
    assertEquals(5, cal.getMinute());
    String shown = ProgramRun.onEdt(() -> cal.getComp().getToolTipText());
    assertTrue(shown, shown.contains("Thu, Mar 22nd, 1207."));
    assertTrue(shown, shown.contains(cal.isTwelveHour() ? "03:05 PM." : "15:05."));
  }

  // The picker keeps the day inside the chosen month (the 31st of Feb becomes the 28th), and
  // Cancel changes nothing.
  @Test
  public void pickerKeepsTheDayInTheMonthAndCancelChangesNothing() throws Exception {
    pickDate(p -> set(p, "900", 1, 31, 0, 8, 0), "OK");
    assertEquals("Feb", cal.getMonth());
    assertEquals(28, cal.getDayOfMonth());
    pickDate(p -> set(p, "901", 5, 3, 2, 9, 30), "Cancel");
    assertEquals("900", cal.getYear());
    assertEquals("Feb", cal.getMonth());
    assertEquals(28, cal.getDayOfMonth());
    assertEquals(8, cal.getHour());
  }

  // A minute past 23:59 on the last day of the year is midnight on the 1st of the next year, a
  // weekday later; a day back returns to the old year's last day.
  @Test
  public void timeRollsOverIntoTheNextYearAndBack() throws Exception {
    pickDate(p -> set(p, "1207", 11, 31, 6, 23, 59), "OK");
    ProgramRun.onEdt(() -> { cal.bumpMinute(1); return null; });
    assertEquals("1208", cal.getYear());
    assertEquals("Jan", cal.getMonth());
    assertEquals(1, cal.getDayOfMonth());
    assertEquals("Sun", cal.getDay());
    assertEquals(0, cal.getHour());
    assertEquals(0, cal.getMinute());
    ProgramRun.onEdt(() -> { cal.bumpDay(-1, false); return null; });
    assertEquals("1207", cal.getYear());
    assertEquals("Dec", cal.getMonth());
    assertEquals(31, cal.getDayOfMonth());
    assertEquals("Sat", cal.getDay());
  }

  // An hour forward from 14:20 ends at 15:00: an effect on a map icon loses the 40 minutes that
  // pass (240 rounds of 10 s), not 80.
  @Test
  public void anHourForwardCountsOnlyTheMinutesThatPass() throws Exception {
    MapDisplay md = MapDisplayTest.openMap("Road", 800, 600);
    String face = MapDisplayTest.png(32, 32, Color.red);
    pickDate(p -> set(p, "1207", 2, 10, 0, 14, 20), "OK");
    IconEffect haste = new IconEffect("Haste", 1000, 1000, 2, true, false, false, "");
    ProgramRun.onEdt(() -> {
      CharacterIcon orc = MapDisplayTest.npc("Orc", face);
      orc.setVisible(true);
      TopLevel.getInstance().addIcon(new ActionEvent(md, 0, "map"), orc);
      orc.addEffect(haste);
      cal.bumpHour(1, false, false);
      return null;
    });
    assertEquals(15, cal.getHour());
    assertEquals(0, cal.getMinute());
    assertEquals(760, haste.getRemaining(), 1e-9);
  }
}
