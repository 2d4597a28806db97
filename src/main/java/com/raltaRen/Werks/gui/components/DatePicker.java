package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.NewCalIcon2;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.script.pub.CalendarEvent;
import com.raltaRen.Werks.util.Mapper;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Lets the master set the calendar's year, month, day, weekday, hour and minute in one go. The
 * fields start at the calendar's current values; OK stores them and sends the change like the
 * calendar's own buttons do.
 */
public class DatePicker extends JPanel
{
	private NewCalIcon2 ci;
	private JTextField yearText;
	private JComboBox monthCombo, dayCombo;
	private JSpinner domSpinner, hourSpinner, minSpinner;

	public DatePicker(NewCalIcon2 ci)
	{
		super(new GridLayout(0, 2, 5, 5));
		this.ci = ci;
		yearText = new JTextField(ci.getYear());
		monthCombo = new JComboBox();
		for (int i = 0; i < ci.getMonthsPerYear(); i++)
			monthCombo.addItem(ci.getMonth(i));
		monthCombo.setSelectedIndex(ci.getMonthNum());
		// The weekday is kept apart from the day of the month, so it is picked on its own.
		dayCombo = new JComboBox();
		for (int i = 0; i < ci.getDaysPerWeek(); i++)
		{
			dayCombo.addItem(ci.getDay(i));
			if (ci.getDay(i).equals(ci.getDay()))
				dayCombo.setSelectedIndex(i);
		}
		// No upper bound: months differ in length, so the day is clamped to the chosen month on OK.
		domSpinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(ci.getDayOfMonth()), Integer.valueOf(1), null, Integer.valueOf(1)));
		hourSpinner = new JSpinner(new SpinnerNumberModel(ci.getHour(), 0, ci.getHoursPerDay() - 1, 1));
		minSpinner = new JSpinner(new SpinnerNumberModel(ci.getMinute(), 0, ci.getMinutesPerHour() - 1, 1));
		add(new JLabel("Year:"));
		add(yearText);
		add(new JLabel("Month:"));
		add(monthCombo);
		add(new JLabel("Day of month:"));
		add(domSpinner);
		add(new JLabel("Day of week:"));
		add(dayCombo);
		add(new JLabel("Hour (0-" + (ci.getHoursPerDay() - 1) + "):"));
		add(hourSpinner);
		add(new JLabel("Minute:"));
		add(minSpinner);
	}

	/**
	 * Shows the picker and applies it on OK.
	 */
	public void start()
	{
		if (JOptionPane.showConfirmDialog(Mapper.getFrame(), this, "Pick date / time", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		ci.setYear(yearText.getText());
		// setMonth clamps the day of the month, so the day is set after it.
		ci.setMonth(monthCombo.getSelectedIndex());
		ci.setDayOfWeek(dayCombo.getSelectedIndex());
		ci.setDay(Math.min((Integer) domSpinner.getValue(), ci.getDaysInMonth()));
		ci.setHour((Integer) hourSpinner.getValue());
		ci.setMinute((Integer) minSpinner.getValue());
		ci.setToolTipText(false);
		TopLevel tl = TopLevel.getInstance();
		tl.fireEvent(new CalendarEvent(ci, CalendarEvent.MinuteChanged, ci.getMinute()));
		tl.fireEvent(new CalendarEvent(ci, CalendarEvent.HourChanged, ci.getHour()));
		tl.fireEvent(new CalendarEvent(ci, CalendarEvent.DayChanged, ci.getDayOfMonth()));
		tl.fireEvent(new CalendarEvent(ci, CalendarEvent.DayOfWeekChanged, ci.getDay()));
		tl.fireEvent(new CalendarEvent(ci, CalendarEvent.MonthChanged, ci.getMonth()));
		tl.fireEvent(new CalendarEvent(ci, CalendarEvent.YearChanged, ci.getYear()));
		Mapper.getInstance().firePropertyChange("PropChanged");
	}
}
