package com.raltaRen.Werks.script.pub;

import java.util.EventObject;

/**
 * This class is used to generate calendar/date/time events.
 */
public class CalendarEvent extends EventObject
{

  public final static int MinuteChanged = 1;  //Minute recurs every 60mins.
  public final static int HourChanged = 2;    //Hour recurs every 24hours.
  public final static int DayChanged = 3;     //Day recurs every month.
  public final static int DayOfWeekChanged = 4;     //Day of the week recurs reglarly.
  public final static int MonthChanged = 5;   //Month recurs every year.
  public final static int YearChanged = 6;    //Actual year.

  /**
   * Only the field that matches the type is set. The others keep 0 or null, which is the
   * "undefined value" the getters return.
   */
  private transient int minute;
  private transient int hour;
  private transient int day;
  private transient String dow;
  private transient String month;
  private transient String year;

  /**
   * EventObject is Serializable, but these fields are transient, so a restored event has type 0
   * and no values.
   */
  private transient int type;

  /**
   * Create a new CalendarEvent.
   * @param source the object that originated the event
   * @param type the type of event. Should be one of the defined Event types
   * @param value the changed value.  Int if minute, hour or day.  String otherwise.
   */
  public CalendarEvent(Object source, int type, Object value)
  {
    super(source);
    this.type = type;
    // An unknown type stores nothing. A value of the wrong class for the type throws
    // ClassCastException, and a null value for a minute, hour or day type throws
    // NullPointerException when unboxed.
    switch (type)
    {
      case MinuteChanged:
        minute = ((Integer)value).intValue();
        break;
      case HourChanged:
        hour = ((Integer)value).intValue();
        break;
      case DayChanged:
        day = ((Integer)value).intValue();
        break;
      case DayOfWeekChanged:
        dow = (String)value;
        break;
      case MonthChanged:
        month = (String)value;
        break;
      case YearChanged:
        year = (String)value;
        break;
    }
  }

  /**
   * Get the type of event.
   * @return the type of event.
   */
  public int getType() { return type; }

  /**
   * Get the minute if MinuteChanged.
   * @return the minute if MinuteChanged or an undefined value otherwise.
   */
  public int getMinute() { return minute; }
  /**
   * Get the hour if HourChanged.
   * @return the hour if HourChanged or an undefined value otherwise.
   */
  public int getHour() { return hour; }
  /**
   * Get the day if DayChanged.
   * @return the day if DayChanged or an undefined value otherwise.
   */
  public int getDayOfMonth() { return day; }
  /**
   * Get the day if DayOfWeekChanged.
   * @return the day if DayOfWeekChanged or null otherwise.
   */
  public String getDay() { return dow; } //Day of week
  /**
   * Get the month if MonthChanged.
   * @return the month if MonthChanged or null otherwise.
   */
  public String getMonth() { return month; }
  /**
   * Get the year if YearChanged.
   * @return the year if YearChanged or null otherwise.
   */
  public String getYear() { return year; }


}
