/*
 * Holds one calendar event's month, year, day, day of month, time, duration and description, and
 * writes and reads the date and time fields through Java externalization. Whatever reads a stream
 * written by writeExternal must use readExternal, because both follow the same field order.
 */
package com.raltaRen.Werks.impl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The content of the Calendar add event dialog.
 */

public class CalEvent implements Externalizable {
	private static final long serialVersionUID = 572290122;

    /**
     * Drops the string references, so the object holds no text after disposal.
     */
    public void dispose() {
        month = null;
        year = null;
        day = null;
        desc = null;
    }

	private String month;
	private String year;
	private String day;
	private int dayOfMonth = 0;
	private int hour = 0;
	private int minute = 0;
	private int duration = 0;
	private String desc = null;

    /**
     * Reads the fields in the order writeExternal writes them: three objects, then four ints. If a
     * ClassNotFoundException occurs, that field keeps its prior value and reading goes on.
     */
    public void readExternal(ObjectInput input) throws IOException {
        try { month = (String)input.readObject(); } catch (ClassNotFoundException e) {}
        try { year = (String)input.readObject(); } catch (ClassNotFoundException e) {}
        try { day = (String)input.readObject(); } catch (ClassNotFoundException e) {}
        dayOfMonth = input.readInt();
        hour = input.readInt();
        minute = input.readInt();
        duration = input.readInt();
    }

    /**
     * Writes month, year and day as objects, then the four int fields. readExternal expects this
     * exact order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(month);
        output.writeObject(year);
        output.writeObject(day);
        output.writeInt(dayOfMonth);
        output.writeInt(hour);
        output.writeInt(minute);
        output.writeInt(duration);
    }

}
