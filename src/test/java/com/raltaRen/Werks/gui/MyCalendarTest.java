/*
 * Serializes a custom calendar through Java object streams and checks it reads back, and checks
 * that lookups outside a calendar return sentinels instead of throwing.
 */
package com.raltaRen.Werks.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;

public class MyCalendarTest {

  // A campaign's own calendar is saved with the campaign and must read back month for month.
  @Test
  public void customCalendarSurvivesSaveAndLoad() throws Exception {
    MyCalendar cal = new MyCalendar();
    cal.setHoursPerDay(20);
    cal.setMonths(new String[] {"Frost", "Thaw", "Bloom"});
    cal.setDaysPerMonth(new Integer[] {30, 28, 31});

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(cal);
    }
    MyCalendar read;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      read = (MyCalendar) in.readObject();
    }

    assertArrayEquals(new String[] {"Frost", "Thaw", "Bloom"}, read.getMonths());
    // Half a day is the 20 hours per day divided by two, so 10.
    assertEquals(10, read.getHalfDay());
    // "thaw" finds the month stored as "Thaw", so name lookups ignore case.
    assertEquals(28, read.getDaysInMonth("thaw"));
    // Month indexes start at 0, so index 2 is Bloom with 31 days.
    assertEquals(31, read.getDaysInMonth(2));
  }

  // Lookups that fall outside the calendar answer -1 or "???" rather than throwing.
  @Test
  public void lookupsOutsideTheCalendar() {
    MyCalendar cal = new MyCalendar();
    assertEquals(-1, cal.getDaysInMonth("Smarch"));
    assertEquals(-1, cal.getDaysInMonth(12));
    assertEquals("???", cal.getMonth(12));
    cal.setMonths(new String[] {"Only"});
    // Setting the month names alone gives "Only" no day count, so its lookup still answers -1.
    assertEquals(-1, cal.getDaysInMonth("Only"));
  }
}
