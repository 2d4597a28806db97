/*
 * Holds a weekday, day of month, month, hour, minute and year, starting from the current system
 * date, and writes them by hand through Externalizable. The copy constructor first captures the
 * current date, then overwrites it from the other instance through clone. The days and months name
 * arrays are serialized but not copied by clone; dispose and finalize drop them.
 */
package com.raltaRen.Werks.gui;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;

public class CalIcon implements Externalizable
{
   private static final long serialVersionUID = 46622L;
   protected String year;
   protected int day, day_of_month=1;
   protected int month;
   protected int hour;
   protected int minute;
   protected boolean twelve_hour=true;
   
   protected int lastDayIdx, lastMonthIdx;
   
   protected String days[]; // sun-sat
   protected String months[]; // jan-dec

   protected void finalize() throws Throwable
   {
      dispose();
   }

   public void dispose()
   {
      days = null;
      months = null;
      year = null;
   }

   public CalIcon()
   {
      // get current date
      Calendar cal = Calendar.getInstance();
      // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives a 0-based
      // index matching the sun-sat order of days. MONTH is already 0-based, matching months.
      day = cal.get(Calendar.DAY_OF_WEEK) - 1;
      day_of_month = cal.get(Calendar.DAY_OF_MONTH);
      month = cal.get(Calendar.MONTH);
      hour = cal.get(Calendar.HOUR_OF_DAY);
      minute = cal.get(Calendar.MINUTE);

      // The year is kept as its decimal text, not as an int.
      year = Integer.toString(cal.get(Calendar.YEAR));
   }

   /**
    * Because this() runs first, days and months stay null after copying: neither the no-argument
    * constructor nor clone sets them.
    */
   public CalIcon(CalIcon ci) {this(); clone(ci);}

   /**
    * Copies the date, time and twelve_hour fields one by one. The arrays and
    * lastDayIdx/lastMonthIdx are left untouched.
    */
   public void clone(CalIcon ci)
   {
      year = ci.year;
      day = ci.day;
      day_of_month = ci.day_of_month;
      month = ci.month;
      hour = ci.hour;
      minute = ci.minute;
      twelve_hour = ci.twelve_hour;
   }

   
   protected void bumpDay(int amt)
   {

   }

   protected void bumpHour(int amt, boolean from_minute)
   {

   }

   protected void bumpMinute(int amt)
   {

   }
   
   /**
    * The order must match writeExternal: three objects, five ints, then one boolean. A
    * ClassNotFoundException on one object leaves that field unchanged and reading continues.
    */
   public void readExternal(ObjectInput oi) throws IOException 
   {
      try {days = (String[])oi.readObject();}         catch (ClassNotFoundException e) {}
      try {months = (String[])oi.readObject();}       catch (ClassNotFoundException e) {}
      try {year = (String)oi.readObject();}                       catch (ClassNotFoundException e) {}
      day = oi.readInt();
      day_of_month = oi.readInt();
      month = oi.readInt();
      hour = oi.readInt();
      minute = oi.readInt();
      twelve_hour = oi.readBoolean();
   }

   public void writeExternal(ObjectOutput oo) throws IOException
  {
    oo.writeObject(days);
    oo.writeObject(months);
    oo.writeObject(year);
    oo.writeInt(day);
    oo.writeInt(day_of_month);
    oo.writeInt(month);
    oo.writeInt(hour);
    oo.writeInt(minute);
    oo.writeBoolean(twelve_hour);
  }


}
