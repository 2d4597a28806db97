/*
 * Holds a configurable calendar: minutes per hour, hours per day, day names, month names, days per
 * month and a list of weather conditions. It is serialized through Externalizable, and
 * readExternal must read in exactly the order writeExternal writes: two ints, then day names,
 * month names, days per month and the weather list. Lookups by month name pair each month name
 * with the days-per-month entry at the same index, so the two arrays only work together when their
 * lengths match. Weather entries are read by casting each to a String array.
 */
package com.raltaRen.Werks.gui;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MyCalendar implements Externalizable {
    /** Default: Sun, Mon, Tue, Wed, Thu, Fri, and Sat */
    public static final String[] defaultDays = {
        "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

    /** Default: Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, and Dec */
    public static final String[] defaultMonths = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /** Default: 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 */
    public static final int[] defaultDaysPerMonth = {
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };

    /** Default: 60 */
    private int minutesPerHour = 60;

    /** Default: 24 */
    private int hoursPerDay = 24;

    /** Default: defaultDays[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"} */
    private String[] dayNames = defaultDays;

    /** Default: defaultMonths[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"} */
    private String[] monthNames = defaultMonths;

    /** Default: defaultDaysPerMonth[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31} */
    private Integer[] daysPerMonth = new Integer[defaultDaysPerMonth.length];

    /**
     * getCondition reads element 0 of each entry cast to String[], and getConditionImage reads
     * element 1; the field is set only by setWeather or readExternal.
     */
    private Object[] weatherList;

    /**
     * Destructor
     */
    protected void finalize() throws Throwable {
        dayNames = null;
        monthNames = null;
        daysPerMonth = null;
        weatherList = null;
    }

    /**
     * Boxes each default month length into daysPerMonth, which was created with the same length,
     * so index i always fits; the name arrays stay shared with the public defaultDays and
     * defaultMonths arrays.
     */
    public MyCalendar()  {
        for (int i = 0; i < defaultDaysPerMonth.length; i++)
            daysPerMonth[i] = new Integer(defaultDaysPerMonth[i]);
    }

    /**
     * Zero or negative values are ignored and the old value is kept, e.g. setMinutesPerHour(0)
     * leaves 60.
     */
    public void setMinutesPerHour(int minutes) {
        if (minutes > 0)
            minutesPerHour = minutes;
    }

    public int getMinutesPerHour() {
        return minutesPerHour;
    }

    public void setHoursPerDay(int hours) {
        if (hours > 0)
            hoursPerDay = hours;
    }

    public int getHoursPerDay() {
        return hoursPerDay;
    }

    /**
     * Throws NullPointerException after setDays(null), where daysPerWeek returns -1 instead.
     */
    public int getDaysPerWeek() {
        return dayNames.length;
    }

    public String[] getDays() {
        return dayNames;
    }

    /**
     * Null names or an out-of-range index give an empty string rather than an exception.
     */
    public String getDay(int index) {
        if (dayNames == null || index < 0 || index >= dayNames.length)
            return "";

        return dayNames[index];
    }

    public void setDays(String[] days) {
        if (days == null)
            dayNames = null;
        else
            dayNames = days;
    }

    public void setWeather(Object[] conditions) {
        weatherList = conditions;
    }

    public Object[] getConditions() {
        return weatherList;
    }

    /**
     * Returns null when no list is set or the index is out of range; otherwise returns the
     * condition name, element 0 of the entry.
     */
    public String getCondition(int index) {
        if (index < 0 || weatherList == null || index >= weatherList.length)
            return null;

        return ((String[]) weatherList[index])[0];
    }

    public String getConditionImage(int index) {
        if (index < 0 || weatherList == null || index >= weatherList.length)
            return null;

        return ((String[]) weatherList[index])[1];
    }

    public int daysPerWeek() {
        if (dayNames != null)
            return dayNames.length;
        else
            return -1;
    }

    /**
     * Integer division: 24 hours gives 12, and an odd 25 also gives 12.
     */
    public int getHalfDay() {
        return hoursPerDay / 2;
    }

    public String[] getMonths() {
        return monthNames;
    }

    /**
     * Returns "???" for null names or an out-of-range index, e.g. getMonth(12) with the twelve
     * defaults.
     */
    public String getMonth(int index) {
        if (monthNames == null || index < 0 || index >= monthNames.length)
            return "???";

        return monthNames[index];
    }

    public void setMonths(String[] months) {
        if (months == null)
            monthNames = null;
        else
            monthNames = months;
    }

    public int monthsPerYear() {
        if (monthNames != null)
            return monthNames.length;
        else
            return -1;
    }

    /**
     * Returns -1 when either array is null or their lengths differ, since the indexes would not
     * line up. Otherwise it matches names case-insensitively, so "jan" finds "Jan" and yields 31
     * by default; an unknown name also gives -1.
     */
    public int getDaysInMonth(String month) {
        if (monthNames == null
                        || daysPerMonth == null
                        || monthNames.length != daysPerMonth.length)
            return -1;

        for (int i = 0; i < monthNames.length; i++)
            if (monthNames[i].equalsIgnoreCase(month))
                return daysPerMonth[i];

        return -1;
    }

    /**
     * The month is a zero-based index: 0 gives 31 and 1 gives 28 by default, while an index at or
     * past the array length gives -1.
     */
    public int getDaysInMonth(int month) {
        if (daysPerMonth == null || daysPerMonth.length <= month)
            return -1;

        return daysPerMonth[month];
    }

    public void setDaysPerMonth(Integer[] daysPerMonthList) {
        if (daysPerMonthList == null)
            daysPerMonth = null;
        else
            daysPerMonth = daysPerMonthList;
    }

    /**
     * A ClassNotFoundException on one array leaves that field at its current value, and reading
     * goes on with the next object.
     */
    public void readExternal(ObjectInput in) throws IOException {
        minutesPerHour = in.readInt();
        hoursPerDay = in.readInt();

        try {
            dayNames = (String[]) in.readObject();
        } catch (ClassNotFoundException e) {
        }

        try {
            monthNames = (String[]) in.readObject();
        } catch (ClassNotFoundException e) {
        }

        try {
            daysPerMonth = (Integer[]) in.readObject();
        } catch (ClassNotFoundException e) {
        }

        try {
            weatherList = (Object[]) in.readObject();
        } catch (ClassNotFoundException e) {
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(minutesPerHour);
        out.writeInt(hoursPerDay);
        out.writeObject(dayNames);
        out.writeObject(monthNames);
        out.writeObject(daysPerMonth);
        out.writeObject(weatherList);
    }
}
