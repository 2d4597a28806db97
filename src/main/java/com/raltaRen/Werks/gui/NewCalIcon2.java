/*
 * Shows the current in-world date and time as a painted rounded panel whose gradient follows the
 * quarter of the day, and lets the master step the time by minutes, hours or days through hover
 * buttons, keys and a popup menu. The step methods cascade: bumpMinute carries into bumpHour,
 * which carries into bumpDay, which rolls months and years. Each step fires CalendarEvents on the
 * master and refreshes the tooltip through setToolTipText, which also publishes the date as a
 * system property and, for the registered master icon, sends the calendar out. Sizing, layout,
 * font and repaint calls are forwarded to the IComponent made in the constructor, so that field
 * has to exist before any of them run. State is saved and restored through Java externalization
 * and through an XML reader and writer that cover the same fields.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DatePicker;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.KRadioButton;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.CalEventDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.pub.CalendarEvent;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * Listens to mouse events from its own step buttons so that hovering them shows or hides the
 * button strip. As an Observer, update copies the state of the NewCalIcon2 passed as the argument.
 */
public class NewCalIcon2 extends CalIcon implements MouseListener, Observer
{
	private static final long serialVersionUID = 3902112L;
	/**
	 * The component actually placed on screen; the overridden setFont, setBorder, size and layout
	 * methods all forward to it.
	 */
	protected IComponent icomp;
	/**
	 * Calendar definition supplying names and units; taken from Mapper.csp in the constructor and
	 * again in readExternal.
	 */
	protected MyCalendar cal;
	/**
	 * Index into the calendar's condition list, or -1 for none. The menu and editCal keep it in
	 * -1..conditions-1 because their None entry sits one place before the first condition.
	 */
	protected int w_idx = -1;
	/**
	 * Each row holds seven strings in order: month, day of month, day of week, hour, minute,
	 * duration in minutes, description. Null or "--" in the first five acts as a wildcard in
	 * getCurrentEvents.
	 */
	private ArrayList<Object[]> eventList = new ArrayList<Object[]>();
	private JPanel buttonPanel;
	/**
	 * Created only when the constructor runs as master; for players they stay null.
	 */
	private JButton pmin, nmin, phr, nhr, pfmin, nfmin, pday, nday;
	/**
	 * One-shot timer that hides buttonPanel 200 ms after the pointer leaves a button; entering
	 * another button stops it, so moving between buttons keeps the strip shown.
	 */
	private Timer hideTimer;

	/**
	 * Reads the raltaRen.isMaster system property on every call, so the role follows the
	 * property's current value; Boolean.getBoolean gives false when it is unset or not "true".
	 */
	private static boolean isMaster()
	{
		return Boolean.getBoolean("raltaRen.isMaster");
	}

	private static boolean isPlayer()
	{
		return !isMaster();
	}

	@Override
	public void dispose ()
	{
		icomp = null;
		cal = null;
		eventList = null;
		buttonPanel = null;
		pmin = nmin = phr = nhr = pfmin = nfmin = pday = nday = null;

		if (hideTimer != null) {
			hideTimer.stop();
			hideTimer = null;
		}

		super.dispose();
	}

	/**
	 * Clamps the inherited values into the loaded calendar's ranges so that no index exceeds what
	 * the calendar defines. For example, with 10 hours per day an hour of 14 becomes 9, and day 31
	 * in a 30-day month becomes 30.
	 */
	public NewCalIcon2()
	{
		cal = Mapper.csp.getCalendar();
		days = cal.getDays();
		months = cal.getMonths();
		if (day >= cal.getDaysPerWeek())
			day = cal.getDaysPerWeek() - 1;
		if (month >= months.length)
			month = (months.length - 1);
		if (day_of_month > cal.getDaysInMonth(month))
			day_of_month = cal.getDaysInMonth(month);
		if (hour >= cal.getHoursPerDay())
			hour = (cal.getHoursPerDay() - 1);
		if (minute >= cal.getMinutesPerHour())
			minute = (cal.getMinutesPerHour() - 1);
		// Made before setFont, setBorder and the size calls below, because those overrides forward
		// to icomp.
		icomp = new IComponent(this);
		setFont(new Font("Arial", Font.BOLD, 12));
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setPreferredSize(new Dimension(180, 34));
		setMinimumSize(new Dimension(180, 34));
		setMaximumSize(new Dimension(250, 41));
		setLayout(new BorderLayout(0, 0));

		// Players get only the painted display. buttonPanel, hideTimer and the step buttons stay
		// null, which mouseEntered and mouseExited check before using them.
		if (isPlayer())
			return;

		JPanel p = new JPanel(new BorderLayout(0, 0));
		// The timer is created before buttonPanel is assigned, but its action only runs after a
		// mouse exit, by which time the panel exists.
		hideTimer = new Timer(200, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				buttonPanel.setVisible(false);
			}
		});
		hideTimer.setRepeats(false);
		buttonPanel = p;
		p.setOpaque(false);
		// The strip sits above the painted area, with back buttons on the west and forward buttons
		// on the east, each set in a 2x2 grid.
		icomp.add(p, BorderLayout.NORTH);

		JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pp.setOpaque(false);
		p.add(pp, BorderLayout.WEST);
		JPanel ppp = new JPanel(new GridLayout(2, 2));
		ppp.setOpaque(false);
		pp.add(ppp);

		JButton b;
		b = pmin = new MyButton(ImageCache.getIcon("CalendarBack1Minute", "cal_1_minus.png"));
		// Each button reports hover to this icon, so the strip stays visible while the pointer is
		// over any of them.
		b.addMouseListener(this);
		// Not focusable, so a click does not take focus away from icomp, which mousePressed and
		// mouseReleased focus.
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setToolTipText("Regress 1 minute (,)");
		b.setPreferredSize(new Dimension(16, 16));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				bumpMinute(-1);
			}
		});
		ppp.add(b);
		b = pfmin = new MyButton(ImageCache.getIcon("CalendarBack15Minutes", "cal_15_minus.png"));
		b.addMouseListener(this);
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setToolTipText("Regress 15 minutes");
		b.setPreferredSize(new Dimension(16, 16));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				bumpMinute(-15);
			}
		});
		ppp.add(b);
		b = phr = new MyButton(ImageCache.getIcon("CalendarBack1Hour", "cal_60_minus.png"));
		b.addMouseListener(this);
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setToolTipText("Regress 1 hour (-/>)");
		b.setPreferredSize(new Dimension(16, 16));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				// Holding Shift steps the hour and keeps the minutes; without it bumpHour resets
				// the minutes to zero.
				bumpHour(-1, false, (evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
			}
		});
		ppp.add(b);
		b = pday = new MyButton(ImageCache.getIcon("CalendarBack1Day", "cal_24h_minus.png"));
		b.addMouseListener(this);
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setToolTipText("Regress 1 day (Page Up)");
		b.setPreferredSize(new Dimension(16, 16));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				bumpDay(-1, false);
			}
		});
		ppp.add(b);
		pp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		pp.setOpaque(false);
		p.add(pp, BorderLayout.EAST);
		ppp = new JPanel(new GridLayout(2, 2));
		ppp.setOpaque(false);
		pp.add(ppp);
		b = nfmin = new MyButton(ImageCache.getIcon("CalendarForward15Minutes", "cal_15_plus.png"));
		b.addMouseListener(this);
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setToolTipText("Advance 15 minutes");
		b.setPreferredSize(new Dimension(16, 16));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				bumpMinute(15);
			}
		});
		ppp.add(b);
		b = nmin = new MyButton(ImageCache.getIcon("CalendarForward1Minute", "cal_1_plus.png"));
		b.addMouseListener(this);
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setToolTipText("Advance 1 minute (.)");
		b.setPreferredSize(new Dimension(16, 16));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				bumpMinute(1);
			}
		});
		ppp.add(b);
		b = nday = new MyButton(ImageCache.getIcon("CalendarForward1Day", "cal_24h_plus.png"));
		b.addMouseListener(this);
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setToolTipText("Advance 1 day (Page Down)");
		b.setPreferredSize(new Dimension(16, 16));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				bumpDay(1, false);
			}
		});
		ppp.add(b);
		b = nhr = new MyButton(ImageCache.getIcon("CalendarForward1Hour", "cal_60_plus.png"));
		b.addMouseListener(this);
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setToolTipText("Advance 1 hour (+/>)");
		b.setPreferredSize(new Dimension(16, 16));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				bumpHour(1, false, (evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
			}
		});
		ppp.add(b);
		// Hidden until the pointer enters one of the buttons.
		buttonPanel.setVisible(false);
	}

	/**
	 * Builds a fresh icon, then copies ci's state. The Edit calendar menu uses this so that edits
	 * are made on a copy.
	 */
	public NewCalIcon2(CalIcon ci)
	{
		this();
		clone(ci);
	}

	@Override
	public void clone (CalIcon ci)
	{
		if (ci == null) {
			setToolTipText(false);
			return;
		}
		super.clone(ci);
		if (ci instanceof NewCalIcon2) {
			w_idx = ((NewCalIcon2)ci).w_idx;
			eventList.clear();
			for (Object[] o : ((NewCalIcon2)ci).eventList) {
				Object[] ss = new Object[o.length];
				for (int i = 0 ; i < o.length ; i++)
					ss[i] = (String)o[i];
				eventList.add(ss);
			}
		}
		setToolTipText(false);
		// Fires PropChanged on Mapper so its listeners see the copied state.
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Fired by the step buttons: shows the strip and cancels any pending hide.
	 */
	public void mouseEntered (MouseEvent e)
	{
		if (buttonPanel != null) {
			buttonPanel.setVisible(true);
			hideTimer.stop();
		}
	}

	/**
	 * restart rather than start, so each exit begins the 200 ms delay again.
	 */
	public void mouseExited (MouseEvent e)
	{
		if (buttonPanel != null)
			hideTimer.restart();
	}

	/**
	 * Toggles only the eight step buttons, not the icon itself; the buttons exist only when the
	 * constructor ran as master.
	 */
	public void setEnabled (boolean b)
	{
		pmin.setEnabled(b);
		phr.setEnabled(b);
		pfmin.setEnabled(b);
		pday.setEnabled(b);
		nmin.setEnabled(b);
		nhr.setEnabled(b);
		nfmin.setEnabled(b);
		nday.setEnabled(b);
	}

	/**
	 * No range check; the value is stored as given, and setMonth later clamps it only if it
	 * exceeds the month's length.
	 */
	public void setDay (int i)
	{
		day_of_month = i;
	}

	public void setDayOfWeek (int i)
	{
		day = i;
	}

	public boolean isTwelveHour()
	{
		return twelve_hour;
	}

	public boolean isTwentyFourHour()
	{
		return !twelve_hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public int getHour()
	{
		return hour;
	}

	public int getDayOfMonth()
	{
		return day_of_month;
	}

	public int getDaysPerWeek()
	{
		return cal.daysPerWeek();
	}

	public String getDay()
	{
		return cal.getDay(day);
	}

	public String getDay (int i)
	{
		return cal.getDay(i);
	}

	public String getMonth()
	{
		return cal.getMonth(month);
	}

	public String getMonth (int i)
	{
		return cal.getMonth(i);
	}

	public int getMonthNum()
	{
		return month;
	}

	public int getDaysInMonth()
	{
		return cal.getDaysInMonth(month);
	}

	public int getMonthsPerYear()
	{
		return cal.monthsPerYear();
	}

	public int getHalfDay()
	{
		return cal.getHalfDay();
	}

	public int getHoursPerDay()
	{
		return cal.getHoursPerDay();
	}

	public int getMinutesPerHour()
	{
		return cal.getMinutesPerHour();
	}

	public String getYear()
	{
		return year;
	}

	public Font getFont()
	{
		return icomp.getFont();
	}

	public void setFont (Font f)
	{
		icomp.setFont(f);
	}

	public void setHour (int h)
	{
		hour = h;
	}

	public void setMinute (int m)
	{
		minute = m;
	}

	/**
	 * Returns plain text: the weekday, month, ordinal day and year, then the time. In twelve-hour
	 * mode hour 0 shows as the half-day value, hours up to the half-day show as they are, and
	 * later hours subtract it. With a half-day of 12, hour 0 gives "12:05 AM.", hour 12 gives
	 * "12:05 PM." and hour 15 gives "03:05 PM.".
	 */
	public String getDate()
	{
		String ss;
		if (twelve_hour) {
			if (hour <= cal.getHalfDay()) {
				if (hour == 0) {
					int h = cal.getHalfDay();
					ss = (h < 10) ? "0" + h : Integer.toString(h);
				} else {
					ss = (hour < 10) ? ("0" + hour) : Integer.toString(hour);
				}
			} else {
				ss = ((hour - cal.getHalfDay()) < 10) ? ("0" + (hour - cal.getHalfDay())) : Integer.toString(hour - cal.getHalfDay());
			}
			ss += (((minute < 10) ? ":0" : ":") + minute + ((hour >= cal.getHalfDay()) ? " PM.  " : " AM.  "));
		} else {
			ss = ((hour < 10) ? ("0" + hour) : Integer.toString(hour));
			ss += (((minute < 10) ? ":0" : ":") + minute + ".  ");
		}
		String tss = (cal.getDay(day) + ", " + cal.getMonth(month) + " " + getDayOfMonthName() + ", " + year + ".  ");
		return (tss + ss);
	}

	/**
	 * Lists the events whose time window covers the current time, as HTML lines or as a comma
	 * list. Returns an empty string when the list is missing, empty or has no matching row.
	 */
	public String getCurrentEvents(boolean with_html)
	{
		if (eventList == null || eventList.isEmpty()) return "";
		int has_events = 0;
		Iterator it = eventList.iterator();
		String s = "Ongoing Events:";
		if (with_html)
			s = "<BR>" + s;
		else
			s = "  " + s + " ";
		while (it.hasNext()) {
			Object[] o = (Object[])it.next();
			String smonth = (String)o[0];
			String sday = (String)o[1];
			String dow = (String)o[2];
			String shour = (String)o[3];
			String smin = (String)o[4];
			String sdur = (String)o[5];
			String desc = (String)o[6];
			int dur = 0;
			// Current time as minutes since the start of the day, in the calendar's units.
			int cur_min = hour * cal.getMinutesPerHour() + minute;
			// A row whose duration is null or not a number is skipped entirely.
			if (sdur != null) {
				try {
					dur = Integer.parseInt(sdur);
				} catch (NumberFormatException exx) {
					continue;
				}
				// Month and weekday are compared by name ignoring case, and the day of month as
				// decimal text; null or "--" matches anything.
				if ((smonth == null || smonth.equals("--") || smonth.equalsIgnoreCase(cal.getMonth(month))) &&
					(sday == null || sday.equals("--") || sday.equals(Integer.toString(day_of_month))) &&
					(dow == null || dow.equals("--") || dow.equalsIgnoreCase(cal.getDay(day)))) {
					// A missing or unparsable hour or minute counts as 0, so such an event starts
					// at the top of the day or hour.
					int h = 0, m = 0;
					if (shour != null && !shour.equals("--"))
						try {
							h = Integer.parseInt(shour);
						} catch (NumberFormatException e) { }
					if (smin != null && !smin.equals("--"))
						try {
							m = Integer.parseInt(smin);
						} catch (NumberFormatException e) { }
					int e_min = (h * cal.getMinutesPerHour()) + m;
					// The window is inclusive at both ends: an event starting at 10:00 (600) with
					// duration 30 matches from 600 through 630.
					if (cur_min >= e_min && cur_min <= (e_min + dur)) {
						has_events++;
						if (with_html)
							s += ("<BR>" + desc);
						else if (has_events > 1)
							s += (", " + desc);
						else
							s += desc;
						// Only the master sees the time left, split into hours and minutes, each
						// padded to two digits. At 615 with an end of 690 and 60 minutes per hour,
						// 75 minutes left shows as 01:15.
						if (isMaster()) {
							NumberFormat nf = NumberFormat.getInstance();
							int mr = (e_min + dur) - cur_min;
							nf.setMinimumIntegerDigits(2);
							int hr = mr / cal.getMinutesPerHour();
							mr -= hr * cal.getMinutesPerHour();
							s += " (remaining: " + nf.format(hr) + ":" + nf.format(mr) + ")";
						}
					}
				}
			}
		}
		if (has_events > 0)
			return s;
		else
			return "";
	}

	/**
	 * Builds two strings in one pass. s is the HTML tooltip with time, condition, date and events
	 * on separate lines; ss is the plain one-line version used for the chat announcement.
	 * dont_announce suppresses only that chat message; the calendar send and the system property
	 * update happen regardless.
	 */
	public void setToolTipText (boolean dont_announce)
	{
		String s = "<HTML><CENTER><font size=\"+1\">";
		String ss;

		if (twelve_hour) {
			if (hour <= cal.getHalfDay()) {
				if (hour == 0) {
					int h = cal.getHalfDay();
					ss = (h < 10) ? "0" + h : Integer.toString(h);
				} else {
					ss = (hour < 10) ? ("0" + hour) : Integer.toString(hour);
				}
			} else {
				ss = ((hour - cal.getHalfDay()) < 10) ? ("0" + (hour - cal.getHalfDay())) : Integer.toString(hour - cal.getHalfDay());
			}
			ss += (((minute < 10) ? ":0" : ":") + minute + ((hour >= cal.getHalfDay()) ? " PM.  " : " AM.  "));
			s += ss;
		} else {
			ss = ((hour < 10) ? ("0" + hour) : Integer.toString(hour));
			ss += (((minute < 10) ? ":0" : ":") + minute + ".  ");
			s += ss;
		}
		String tss = (cal.getDay(day) + ", " + cal.getMonth(month) + " " + getDayOfMonthName() + ", " + year + ".  ");
		// The condition name is appended to both strings only when one is selected and the
		// calendar returns a name for it.
		if (w_idx != -1 && cal.getCondition(w_idx) != null) {
			ss += (" - " + cal.getCondition(w_idx) + " ");
			s += (" - " + cal.getCondition(w_idx) + " ");
		}
		ss += tss;
		s += ("<BR>" + tss);
		s += getCurrentEvents(true);
		ss += getCurrentEvents(false);
		s += "</font></CENTER></HTML>";
		icomp.setToolTipText(s);
		repaint();

		// Only the icon registered as Mapper's calIcon sends anything, so temporary copies, such
		// as the one the Edit calendar action edits, stay silent.
		if (isMaster() && Mapper.getInstance().calIcon == this) {
			SendMsg.calendar(null);
			if (Mapper.config.announceInit() && !dont_announce) {
				ChatMsg msg = new ChatMsg();
				msg.setIgnoreChatter(true);
				msg.setSpecial(true);
				msg.setMasterMsg("Time of Day: " + ss);
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
		}
		// Publishes the getDate text under raltaRen.calendar on every refresh, for either role.
		System.setProperty("raltaRen.calendar", getDate());
	}

	/**
	 * This and the following overrides redirect layout, sizing, focus and repaint to icomp, the
	 * component that is actually shown.
	 */
	public void setLayout (LayoutManager l)
	{
		icomp.setLayout(l);
	}

	public void setBorder (Border b)
	{
		icomp.setBorder(b);
	}

	public void setPreferredSize (Dimension d)
	{
		icomp.setPreferredSize(d);
	}

	public void setMinimumSize (Dimension d)
	{
		icomp.setMinimumSize(d);
	}

	public void setMaximumSize (Dimension d)
	{
		icomp.setMaximumSize(d);
	}

	public int getWidth()
	{
		return icomp.getWidth();
	}

	public int getHeight()
	{
		return icomp.getHeight();
	}

	public void requestFocus()
	{
		icomp.requestFocus();
	}

	public void repaint()
	{
		icomp.repaint();
	}

	public JComponent getComp()
	{
		return icomp;
	}

	/**
	 * Ignores out-of-range indexes. When a month is accepted, the day of month is clamped to its
	 * length, so day 31 moved into a 30-day month becomes 30.
	 */
	public void setMonth (int m)
	{
		if (m > -1 && m < cal.monthsPerYear()) {
			month = m;
			if (day_of_month > cal.getDaysInMonth(month))
				day_of_month = cal.getDaysInMonth(month);
		}
	}

	public void setYear (String year)
	{
		this.year = year;
	}

	/**
	 * Moves the weekday and day of month by amt and carries into month and year. from_hour marks a
	 * carry from bumpHour, whose chain has already adjusted effects for the whole step, so the
	 * adjustment here is skipped.
	 */
	protected void bumpDay (int amt, boolean from_hour)
	{
		if (isMaster() && !from_hour) {
			// Effects are adjusted by the step in minutes, negated: one day forward with 24 hours
			// of 60 minutes passes -1440.
			TopLevel.getInstance().adjustEffects(-amt * cal.getHoursPerDay() * cal.getMinutesPerHour());
		}
		day += amt;
		// The weekday jumps to the opposite end instead of taking a modulus, so stepping back from
		// 0 gives daysPerWeek-1 and stepping past the last gives 0.
		if (day < 0)
			day = cal.daysPerWeek() - 1;
		else if (day > (cal.daysPerWeek() - 1))
			day = 0;
		day_of_month += amt;
		if (isMaster()) {
			TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.DayOfWeekChanged, cal.getDay(day)));
		}
		Mapper.getInstance().firePropertyChange("PropChanged");
		// Going below day 1 moves to the previous month; leaving the first month wraps to the last
		// month and lowers the year.
		if (day_of_month < 1) {
			month--;
			if (month < 0) {
				month = cal.monthsPerYear() - 1;
				int yr = 0;
				// The year is text. If it does not parse, or parses to 0, it is left unchanged and
				// no YearChanged fires.
				try { yr = KInteger.parseInt(year); } catch (NumberFormatException e) { }
				if (yr != 0) {
					yr--;
					year = Integer.toString(yr);
					if (isMaster()) {
						TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.YearChanged, year));
					}
				}
			}
			// Computed after month has changed, so it uses the new month's length: stepping back
			// from day 1 of the second month lands on the first month's last day.
			day_of_month = lastDayOfMonth();
			if (isMaster()) {
				TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.MonthChanged, cal.getMonth(month)));
			}
		} else if (day_of_month > lastDayOfMonth()) {
			day_of_month = 1;
			month++;
			if (month > (cal.monthsPerYear() - 1)) {
				month = 0;
				int yr = 0;
				try { yr = KInteger.parseInt(year); } catch (NumberFormatException e) { }
				if (yr != 0) {
					yr++;
					year = Integer.toString(yr);
					if (isMaster()) {
						TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.YearChanged, year));
					}
				}
			}
			if (isMaster()) {
				TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.MonthChanged, cal.getMonth(month)));
			}
		}
		if (isMaster()) {
			TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.DayChanged, new Integer(day_of_month)));
		}
		// The tooltip is refreshed last so that it shows the final date after every carry.
		setToolTipText(false);
	}

	/**
	 * Moves the hour by amt and calls bumpDay with from_hour true when the result leaves
	 * 0..hoursPerDay-1. from_minute marks a carry from bumpMinute: then the minutes are not reset
	 * and effects are not adjusted here, because bumpMinute already did that.
	 */
	protected void bumpHour (int amt, boolean from_minute, boolean shifted)
	{
		if (isMaster() && !from_minute) {
			// The adjustment runs only when the new hour stays within -1..hoursPerDay, and it
			// includes the current minutes because an unshifted step also resets minute.
			// Regressing from 14:20 lands on 13:00 and passes 60 + 20 = 80.
			int d = hour + amt;
			if (d >= -1 && d <= cal.getHoursPerDay())
				TopLevel.getInstance().adjustEffects((-amt * cal.getMinutesPerHour()) + (shifted ? 0 : minute));
		}
		hour += amt;
		// Only a direct, unshifted step snaps the minutes to 0, firing MinuteChanged on the
		// master.
		if (!from_minute && !shifted) {
			minute = 0;
			if (isMaster()) {
				TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.MinuteChanged, new Integer(minute)));
			}
		}
		// Past the last hour the hour becomes 0 and the day advances; below 0 it becomes the last
		// hour and the day goes back. In both cases bumpDay refreshes the tooltip, so only the
		// in-range branch does it here.
		if (hour > (cal.getHoursPerDay() - 1)) {
			hour = 0;
			bumpDay(1, true);
		} else if (hour < 0) {
			hour = cal.getHoursPerDay() - 1;
			bumpDay(-1, true);
		} else {
			setToolTipText(false);
		}
		// HourChanged fires after any day carry, so listeners see the final date as well.
		if (isMaster()) {
			TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.HourChanged, new Integer(hour)));
		}
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	@Override
	public void bumpMinute (int amt)
	{
		// Effects are adjusted by -amt minutes only on the master and only while Mapper.roundPanel
		// is null.
		if (isMaster() && Mapper.roundPanel == null) {
			TopLevel.getInstance().adjustEffects(-amt);
		}
		// Integer division truncates toward zero, so -75 gives -1 hour and a remainder of -15.
		int hours = amt / cal.getMinutesPerHour();
		if (hours != 0) {
			bumpHour(hours, true, false);
			amt -= (hours * cal.getMinutesPerHour());
		}
		minute += amt;
		if (minute > (cal.getMinutesPerHour() - 1)) {
			minute = minute - cal.getMinutesPerHour();
			bumpHour(1, true, false);
		} else if (minute < 0) {
			minute =  cal.getMinutesPerHour() + minute;
			bumpHour(-1, true, false);
		} else {
			// Single-minute steps refresh the tooltip without announcing; other steps that stay
			// within the hour announce.
			setToolTipText((amt == 1) ? true : (amt == -1) ? true : false);
		}
		if (isMaster()) {
			TopLevel.getInstance().fireEvent(new CalendarEvent(this, CalendarEvent.MinuteChanged, minute));
		}
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Adds an English ordinal suffix chosen by the last digit, with 11, 12 and 13 forced to "th":
	 * 1 gives 1st, 22 gives 22nd, 13 gives 13th and 30 gives 30th.
	 */
	private String getDayOfMonthName()
	{
		int dom;

		if (day_of_month < 10)
			dom = day_of_month;
		else if (day_of_month < 20)
			dom = (day_of_month - 10);
		else if (day_of_month < 30)
			dom = (day_of_month - 20);
		else
			dom = (day_of_month - 30);
		switch (dom) {
			case 1:
				return (day_of_month != 11) ? (day_of_month + "st") : (day_of_month + "th");
			case 2:
				return (day_of_month != 12) ? (day_of_month + "nd") : (day_of_month + "th");
			case 3:
				return (day_of_month != 13) ? (day_of_month + "rd") : (day_of_month + "th");
			default:
				return (day_of_month + "th");
		}
	}

	private int lastDayOfMonth()
	{
		return cal.getDaysInMonth(month);
	}

	/**
	 * Built fresh on each popup trigger so that the dock label and the condition list match the
	 * current state. Players get only the dock toggle; the master also gets step submenus, the
	 * editors, the date picker and the year and condition entries.
	 */
	protected JPopupMenu createPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		JMenuItem mi;
		JMenu sub;

		if (isPlayer()) {
			if (Mapper.config.calDocked())
				menu.add(mi = new JMenuItem("Undock calendar"));
			else
				menu.add(mi = new JMenuItem("Dock calendar"));
			mi.addActionListener(new ActionListener()
			{
				public void actionPerformed (ActionEvent e)
				{
					// Removes the icon, flips the setting, then adds it again, so addCalIcon runs
					// with the new docked state before the setting is saved.
					Mapper.getInstance().removeCalIcon();
					Mapper.config.setCalDocked(!Mapper.config.calDocked());
					Mapper.getInstance().addCalIcon();
					Mapper.config.save();
				}
			});
			return menu;
		}

		menu.add(sub = new JMenu("Advance"));
		sub.add(mi = new JMenuItem("1 minute"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				bumpMinute(1);
			}
		});
		sub.add(mi = new JMenuItem("15 minutes"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				bumpMinute(15);
			}
		});
		sub.add(mi = new JMenuItem("1 hour"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				bumpHour(1, false, false);
			}
		});
		sub.add(mi = new JMenuItem("1 day"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				bumpDay(1, false);
			}
		});
		menu.add(sub = new JMenu("Regress"));
		sub.add(mi = new JMenuItem("1 minute"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				bumpMinute(-1);
			}
		});
		sub.add(mi = new JMenuItem("15 minutes"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				bumpMinute(-15);
			}
		});
		sub.add(mi = new JMenuItem("1 hour"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				bumpHour(-1, false, false);
			}
		});
		sub.add(mi = new JMenuItem("1 day"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				bumpDay(-1, false);
			}
		});
		menu.add(new MyMenuSeparator());
		menu.add(mi = new JMenuItem("Edit calendar..."));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				// Edits happen on a copy. Index 0 (OK) copies the edited state back, index 1
				// (Default) resets from a new CalIcon, and anything else returns without firing
				// PropChanged.
				NewCalIcon2 ci = new NewCalIcon2(NewCalIcon2.this);
				int r = ci.editCal();
				if (r == JOptionPane.OK_OPTION)
					NewCalIcon2.this.clone(ci);
				else if (r == JOptionPane.NO_OPTION) {
					NewCalIcon2.this.clone(new CalIcon());
				} else {
					return;
				}
				Mapper.getInstance().firePropertyChange("PropChanged");
			}
		});
		menu.add(mi = new JMenuItem("Edit events..."));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				// The dialog gets the current list; on confirm its result replaces the list, is
				// sent through SendMsg.calEvents, and the tooltip refreshes without announcing.
				CalEventDialog ced = new CalEventDialog(cal, eventList);
				if (ced.showDialog()) {
					eventList = ced.getEvents();
					SendMsg.calEvents(eventList);
					NewCalIcon2.this.setToolTipText(true);
					Mapper.getInstance().firePropertyChange("PropChanged");
				}
			}
		});
		menu.add(new MyMenuSeparator());
		menu.add(mi = new JMenuItem("Pick date / time..."));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				DatePicker dp = new DatePicker(NewCalIcon2.this);
				dp.start();
			}
		});
		menu.add(mi = new JMenuItem("Set year..."));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				// Any entered text becomes the year, including non-numeric text, with which
				// bumpDay no longer rolls the year.
				String r = (String)JOptionPane.showInputDialog(Mapper.getFrame(), "Enter Year:", "Set Year",
					JOptionPane.PLAIN_MESSAGE, null, null, year);
				if (r != null) {
					year = r;
					NewCalIcon2.this.setToolTipText(false);
					TopLevel.getInstance().fireEvent(new CalendarEvent(NewCalIcon2.this, CalendarEvent.YearChanged, year));
				}
			}
		});
		Object[] o = cal.getConditions();
		if (o != null && o.length > 0) {
			menu.add(sub = new JMenu("Set condition"));
			// Index -1 adds "None"; each later item shows the first string of its condition row,
			// and choosing an item stores its index in w_idx and refreshes without announcing.
			for (int i = -1 ; i < o.length ; i++) {
				final int ncon = i;
				if (i == -1)
					sub.add(mi = new JMenuItem("None"));
				else
					sub.add(mi = new JMenuItem(((String[])o[i])[0]));
				mi.addActionListener(new ActionListener()
				{
					public void actionPerformed (ActionEvent e)
					{
						NewCalIcon2.this.w_idx = ncon;
						NewCalIcon2.this.setToolTipText(true);
					}
				});
			}
		}
		menu.add(new MyMenuSeparator());
		if (Mapper.config.calDocked())
			menu.add(mi = new JMenuItem("Undock calendar"));
		else
			menu.add(mi = new JMenuItem("Dock calendar"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				Mapper.getInstance().removeCalIcon();
				Mapper.config.setCalDocked(!Mapper.config.calDocked());
				Mapper.getInstance().addCalIcon();
				Mapper.config.save();
			}
		});

		return menu;
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to it show here.
	 */
	public void setEvents (ArrayList<Object[]> al)
	{
		eventList = al;
	}

	/**
	 * Shows a modal form prefilled from this icon and, only on OK, writes the year, weekday,
	 * condition, day of month, names, month, minute and hour back; returns the chosen option
	 * index. The 12/24 and AM/PM listeners change hour and twelve_hour at once, even if the dialog
	 * is then cancelled, so running it on a copy keeps Cancel from touching the displayed icon.
	 */
	protected int editCal()
	{
		Object[] options = {"OK", "Default", "Cancel"};
		Object[] message = new Object[1];
		Object[] o = cal.getConditions();
		JPanel p = new JPanel();
		JTextField yearText = new JTextField(year);
		JTextField domText = new JTextField(Integer.toString(day_of_month));
		JTextField minText = new JTextField(Integer.toString(minute));
		JComboBox monthCombo = new JComboBox(cal.getMonths());
		JComboBox dayCombo = new JComboBox(cal.getDays());
		JComboBox hourCombo, condCombo = null;
		ButtonGroup g = new ButtonGroup();
		JRadioButton rb12 = new KRadioButton(Integer.toString(cal.getHalfDay()));
		JRadioButton rb24 = new KRadioButton(Integer.toString(cal.getHoursPerDay()));
		JRadioButton rbAM = new KRadioButton("AM");
		JRadioButton rbPM = new KRadioButton("PM");
		JPanel pp;

		// Combo index 0 is None, so the condition at index i sits at i+1, and OK stores selection
		// minus 1.
		if (o != null && o.length > 0) {
			String s[] = new String[o.length + 1];
			for (int i = 0 ; i < s.length ; i++) {
				if (i == 0)
					s[i] = "None";
				else
					s[i] = ((String[])o[i - 1])[0];
			}
			condCombo = new JComboBox(s);
		}

		hourCombo = new JComboBox();
		// Pads single-digit minutes so 5 shows as 05.
		if (minute < 10)
			minText.setText("0" + Integer.toString(minute));
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		pp = new JPanel();
		pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
		pp.add(new JLabel("Year:"));
		pp.add(yearText);
		p.add(pp);
		pp = new JPanel();
		pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
		pp.add(new JLabel("Month:"));
		monthCombo.setEditable(true);
		monthCombo.setSelectedIndex(month);
		// Editable combo: typing a name leaves the selected index at -1, and the listener then
		// puts the typed text in place of the item at the last selected index, so renaming a month
		// edits the list in place.
		monthCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				JComboBox tcb = (JComboBox)evt.getSource();
				int i = tcb.getSelectedIndex();
				Object o = tcb.getSelectedItem();
				if (i == -1) {
					tcb.removeItemAt(NewCalIcon2.this.lastMonthIdx);
					tcb.insertItemAt(o, NewCalIcon2.this.lastMonthIdx);
				} else {
					NewCalIcon2.this.lastMonthIdx = i;
				}
			}
		});
		pp.add(monthCombo);
		pp.add(new JLabel("Day of the month:"));
		domText.setColumns(4);
		pp.add(domText);
		p.add(pp);
		pp = new JPanel();
		pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
		pp.add(new JLabel("Day of the Week:"));
		dayCombo.setEditable(true);
		dayCombo.setSelectedIndex(day);
		// Same in-place renaming for weekday names, using lastDayIdx.
		dayCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				JComboBox tcb = (JComboBox)evt.getSource();
				int i = tcb.getSelectedIndex();
				Object o = tcb.getSelectedItem();
				if (i == -1) {
					tcb.removeItemAt(NewCalIcon2.this.lastDayIdx);
					tcb.insertItemAt(o, NewCalIcon2.this.lastDayIdx);
				} else {
					NewCalIcon2.this.lastDayIdx = i;
				}
			}
		});
		pp.add(dayCombo);
		if (condCombo != null) {
			pp.add(new JLabel("Condition:"));
			condCombo.setEditable(false);
			condCombo.setSelectedIndex(w_idx + 1);
			pp.add(condCombo);
		}
		p.add(pp);
		pp = new JPanel();
		pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
		pp.add(new JLabel("Time:"));
		g.add(rb12);
		g.add(rb24);
		// Switching to twelve-hour reads the selected 24-hour index, splits it into an hour within
		// the half-day plus AM or PM, lists 0..halfDay-1 and selects that hour. With a half-day of
		// 12, index 15 becomes hour 3 with PM selected.
		rb12.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				JRadioButton trb = (JRadioButton)evt.getSource();
				if (trb.isSelected() && !twelve_hour) {
					int hidx = hourCombo.getSelectedIndex();
					if (hidx > (cal.getHalfDay() - 1)) {
						hour = hidx - cal.getHalfDay();
						rbPM.setSelected(true);
					} else {
						hour = hidx;
						rbAM.setSelected(true);
					}
					hourCombo.removeAllItems();
					for (int i = 0 ; i < cal.getHalfDay() ; i++) {
						if (i < 10)
							hourCombo.addItem("0" + i);
						else
							hourCombo.addItem(Integer.toString(i));
					}
					rbAM.setEnabled(true);
					rbPM.setEnabled(true);
					twelve_hour = true;
					if (hour > (cal.getHalfDay() - 1))
						hourCombo.setSelectedIndex(hour - cal.getHalfDay());
					else
						hourCombo.setSelectedIndex(hour);
				}
			}
		});
		rb12.setSelected(twelve_hour);
		// The reverse: the combo index plus the half-day when PM is selected, so 3 PM becomes 15;
		// then the full range is listed and that hour selected.
		rb24.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				JRadioButton trb = (JRadioButton)evt.getSource();
				if (trb.isSelected() && twelve_hour) {
					hour = hourCombo.getSelectedIndex();
					if (rbPM.isSelected()) {
						hour += cal.getHalfDay();
					}
					hourCombo.removeAllItems();
					for (int i = 0 ; i < cal.getHoursPerDay() ; i++) {
						if (i < 10)
							hourCombo.addItem("0" + i);
						else
							hourCombo.addItem(Integer.toString(i));
					}
					rbAM.setEnabled(false);
					rbPM.setEnabled(false);
					twelve_hour = false;
					hourCombo.setSelectedIndex(hour);
				}
			}
		});
		rb24.setSelected(twelve_hour ? false : true);
		// The initial fill mirrors the listeners: twelve-hour mode lists the half-day and selects
		// the hour within it, otherwise every hour is listed.
		if (twelve_hour) {
			for (int i = 0 ; i < cal.getHalfDay() ; i++) {
				if (i < 10)
					hourCombo.addItem("0" + i);
				else
					hourCombo.addItem(Integer.toString(i));
			}
			if (hour > (cal.getHalfDay() - 1))
				hourCombo.setSelectedIndex(hour - cal.getHalfDay());
			else
				hourCombo.setSelectedIndex(hour);
		} else {
			for (int i = 0 ; i < cal.getHoursPerDay() ; i++) {
				if (i < 10)
					hourCombo.addItem("0" + i);
				else
					hourCombo.addItem(Integer.toString(i));
			}
			hourCombo.setSelectedIndex(hour);
		}
		pp.add(hourCombo);
		Dimension dim = hourCombo.getPreferredSize();
		// Widens the hour combo to at least 46 pixels when its preferred width is smaller.
		if (dim.width < 46)
			hourCombo.setPreferredSize(new Dimension(46, dim.height));
		pp.add(new JLabel(":"));
		minText.setColumns(4);
		pp.add(minText);
		pp.add(rb12);
		pp.add(rb24);
		// A new group, so AM and PM exclude each other without deselecting the 12/24 choice.
		g = new ButtonGroup();
		g.add(rbAM);
		g.add(rbPM);
		// The AM and PM listeners shift hour by the half-day at once; on OK the hour is rebuilt
		// from the combo and the PM button anyway.
		rbAM.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				if (rbAM.isSelected()) {
					if (hour > (cal.getHalfDay() - 1))
						hour -= cal.getHalfDay();
				}
			}
		});
		rbAM.setEnabled(twelve_hour);
		rbAM.setSelected(hour < cal.getHalfDay());
		pp.add(rbAM);
		rbPM.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				if (rbPM.isSelected()) {
					if (hour < cal.getHalfDay())
						hour += cal.getHalfDay();
				}
			}
		});
		rbPM.setEnabled(twelve_hour);
		rbPM.setSelected(hour > (cal.getHalfDay() - 1));
		pp.add(rbPM);
		p.add(pp);
		message[0] = p;
		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, "Edit Calendar", JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		// Day of month and minute keep their old values if the text does not parse; neither is
		// range-checked.
		if (r == JOptionPane.OK_OPTION) {
			year = yearText.getText();
			day = dayCombo.getSelectedIndex();
			if (condCombo != null) {
				w_idx = condCombo.getSelectedIndex() - 1;
			}
			try {
				day_of_month = KInteger.parseInt(domText.getText());
			} catch (NumberFormatException e) { }
			// Names are written back element by element into the existing days and months arrays,
			// so the edited names land in those same array objects.
			for (int i = 0 ; i < days.length ; i++) {
				days[i] = (String)dayCombo.getItemAt(i);
			}
			month = monthCombo.getSelectedIndex();
			for (int i = 0 ; i < months.length ; i++) {
				months[i] = (String)monthCombo.getItemAt(i);
			}
			try {
				minute = KInteger.parseInt(minText.getText());
			} catch (NumberFormatException e) { }
			// The hour is rebuilt from the combo; in twelve-hour mode PM adds the half-day, so
			// index 3 with PM and a half-day of 12 gives 15.
			hour = hourCombo.getSelectedIndex();
			if (twelve_hour) {
				if (rbPM.isSelected())
					hour += cal.getHalfDay();
			}
		}
		return r;
	}

	/**
	 * Shortcuts for the master only: the minus keys go back an hour, plus and equals go forward an
	 * hour, Page Up and Page Down move a day, and comma and period move a minute, or an hour with
	 * Shift. Every hour step here resets the minutes to 0.
	 */
	public void keyReleased (KeyEvent e)
	{
		if (isPlayer()) return;

		int key = e.getKeyCode();

		switch (key) {
			case KeyEvent.VK_MINUS:
			case KeyEvent.VK_UNDERSCORE:
			case KeyEvent.VK_SUBTRACT:
				e.consume();
				bumpHour(-1, false, false);
				break;
			case KeyEvent.VK_PAGE_DOWN:
				e.consume();
				bumpDay(1, false);
				break;
			case KeyEvent.VK_PAGE_UP:
				e.consume();
				bumpDay(-1, false);
				break;
			case KeyEvent.VK_COMMA:
			case KeyEvent.VK_LESS:
				e.consume();
				if (e.isShiftDown()) {
					bumpHour(-1, false, false);
				} else {
					bumpMinute(-1);
				}
				break;
			case KeyEvent.VK_PERIOD:
			case KeyEvent.VK_GREATER:
				if (e.isShiftDown()) {
					bumpHour(1, false, false);
				} else {
					bumpMinute(1);
				}
				break;
			case KeyEvent.VK_EQUALS:
			case KeyEvent.VK_PLUS:
			case KeyEvent.VK_ADD:
				e.consume();
				bumpHour(1, false, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Checked on both press and release because Swing platforms differ in which event reports the
	 * popup trigger.
	 */
	public void mousePressed (MouseEvent e)
	{
		requestFocus();
		if (e.isPopupTrigger())
			Util.showMenu(e, createPopupMenu());

	}

	public void mouseReleased (MouseEvent e)
	{
		requestFocus();
		if (e.isPopupTrigger())
			Util.showMenu(e, createPopupMenu());
	}

	public void mouseClicked (MouseEvent e)
	{
	}

	/**
	 * Paints the rounded background, an optional condition image, two centred shadowed text lines
	 * (time plus condition, then date), a translucent gloss over the top half and a border.
	 */
	public void paintIcon (Graphics g)
	{
		if (g == null) return;
		Graphics2D g2 = (Graphics2D)g;
		String s;
		int w = getWidth(), h = getHeight();
		Color gr1 = null, gr2 = null, gr3 = null;
		// The day splits into four equal quarters by minutes; with 24 hours of 60 minutes each
		// quarter is 360 minutes, so 09:30 (570) falls in quarter 1.
		int mins_per_day = cal.getMinutesPerHour() * cal.getHoursPerDay();
		int mins_per_qday = mins_per_day / 4;
		int cur_min = hour * cal.getMinutesPerHour() + minute;
		int cur_qday = cur_min / mins_per_qday;
		int y1 = 0, y2 = 0, y3 = 0;
		RoundRectangle2D.Double rr = new RoundRectangle2D.Double(2, 2, w - 4, h - 4, 10.0, 10.0);
		RoundRectangle2D.Double rr_clip = new RoundRectangle2D.Double(1, 1, w - 2, h - 2, 10.0, 10.0);

		// background colours follow the quarter of the day
		switch (cur_qday) {
			case 0:
				gr1 = Color.black;
				gr2 = Color.blue;
				break;
			case 1:
				gr1 = Color.blue;
				gr2 = Color.yellow;
				break;
			case 2:
				gr1 = Color.yellow;
				gr2 = Color.red;
				break;
			case 3:
				gr1 = Color.red;
				gr2 = Color.black;
				break;
			default:
				break;
		}
		// Apart from minute 0 of the day, the gradient scrolls: y1 is negative in proportion to
		// progress through the quarter, and the next quarter's colour follows below, so the band
		// moves upward as time passes. At 09:30 with h = 34, y1 = round((360-570)*34/360) = -20,
		// y2 = 14 and y3 = 48.
		if ((cur_min % (mins_per_qday * (cur_qday + 1))) != 0) {
			y1 = (int)Math.round((mins_per_qday * cur_qday - cur_min) * ((double)h / mins_per_qday));
			y2 = h + y1;
			y3 = h + y2;
			switch (cur_qday) {
				case 0:
					gr3 = Color.yellow;
					break;
				case 1:
					gr3 = Color.red;
					break;
				case 2:
					gr3 = Color.black;
					break;
				case 3:
					gr3 = Color.blue;
					break;
				default:
					break;
			}
		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.getClip();
		if (gr3 != null) {
			// The first clip draws gr1 to gr2 down to y2; the second draws gr2 to gr3 from y2 on.
			g2.setClip(2, 2, w - 4, y2);
			g2.setPaint(new GradientPaint(0, y1, gr1, 0, y2, gr2));
			g2.fill(rr);
			g2.setPaint(new GradientPaint(0, y2, gr2, 0, y3, gr3));
			g2.setClip(2, y2, w - 4, y3);
			g2.fill(rr);
		} else {
			g2.setClip(rr_clip);
			g2.setPaint(new GradientPaint(0, 0, gr1, 0, h, gr2));
			g2.fill(rr);
		}
		g2.setClip(rr_clip);
		// draw conditions icon, if defined
		if (w_idx != -1 && cal.getConditionImage(w_idx) != null) {
			// Wide images are scaled to width h and tall ones to height h, keeping their aspect,
			// then drawn horizontally centred at full height.
			ImageIcon ii = ImageCache.loadLocalImage(FileUtil.addContent(cal.getConditionImage(w_idx)), 0);
			if (ii != null) {
				if (ii.getIconWidth() > ii.getIconHeight()) {
					ii = new ImageIcon(ii.getImage().getScaledInstance(h, -1, Image.SCALE_DEFAULT));
				} else {
					ii = new ImageIcon(ii.getImage().getScaledInstance(-1, h, Image.SCALE_DEFAULT));
				}
				int ww = ii.getIconWidth();
				g2.drawImage(ii.getImage(), (w / 2) - (ww / 2), 0, ww, h, null);
			}
		}
		if (twelve_hour) {
			if (hour <= cal.getHalfDay()) {
				if (hour == 0) {
					int hh = cal.getHalfDay();
					s = (hh < 10) ? "0" + hh : Integer.toString(hh);
				} else {
					s = (hour < 10) ? ("0" + hour) : Integer.toString(hour);
				}
			} else {
				s = ((hour - cal.getHalfDay()) < 10) ? ("0" + (hour - cal.getHalfDay())) : Integer.toString(hour - cal.getHalfDay());
			}
			s += (((minute < 10) ? ":0" : ":") + minute + ((hour >= cal.getHalfDay()) ? " PM" : " AM"));
		} else {
			s = ((hour < 10) ? ("0" + hour) : Integer.toString(hour));
			s += ((minute < 10) ? ":0" : ":") + minute;
		}
		if (w_idx != -1 && cal.getCondition(w_idx) != null) {
			s += (" - " + cal.getCondition(w_idx));
		}
		String sday = cal.getDay(day);
		String s2;
		// When the weekday name is empty, the date line drops the weekday prefix.
		if (sday != null && sday.length() > 0)
			s2 = sday + ", " + cal.getMonth(month) + " " + getDayOfMonthName() + ", " + year;
		else
			s2 = cal.getMonth(month) + " " + getDayOfMonthName() + ", " + year;
		Rectangle2D sb = getFont().getStringBounds(s, g2.getFontRenderContext());
		Rectangle2D sb2 = getFont().getStringBounds(s2, g2.getFontRenderContext());
		Rectangle2D sb3 = sb.createUnion(sb2);
		int dsc = (int)getFont().getLineMetrics(s, g2.getFontRenderContext()).getDescent();
		int dsc2 = (int)getFont().getLineMetrics(s2, g2.getFontRenderContext()).getDescent();
		// Lines are centred horizontally. The first baseline is placed so that the two-line block,
		// less both descents, is centred vertically, and the second sits one line height below.
		// Each is drawn in black one pixel down and right, then in white, to give a shadow.
		float fx = (float)((w / 2) - sb.getWidth() / 2);
		float fy = (float)((h / 2) - (sb3.getHeight() - (dsc + dsc2)) / 2);
		g2.setPaint(Color.black);
		g2.drawString(s, fx + 1, fy + 1);
		g2.setPaint(Color.white);
		g2.drawString(s, fx, fy);
		fx = (float)((w / 2) - sb2.getWidth() / 2);
		fy = (float)(fy + sb.getHeight());
		g2.setPaint(Color.black);
		g2.drawString(s2, fx + 1, fy + 1);
		g2.setPaint(Color.white);
		g2.drawString(s2, fx, fy);
		// The gloss is clipped to the inner rounded rectangle and covers the top half, from nearly
		// clear to partly white.
		g2.setClip(rr);
		g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 30), 0,
			h, new Color(255, 255, 255, 120)));
		g2.fillRect(0, 0, w, h / 2);
		g2.setClip(rr_clip);
		g2.setStroke(new BasicStroke(2f));
		g2.setColor(ImageCache.getThemeColour("CalendarBorderColor", Color.black));
		g2.draw(rr);
		// Turns antialiasing off again so that later painting on the same Graphics is unaffected.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	@Override
	public void readExternal (ObjectInput oi)
		throws IOException
	{
		try {
			days = (String[])oi.readObject();
		} catch (ClassNotFoundException e) { }
		try {
			months = (String[])oi.readObject();
		} catch (ClassNotFoundException e) { }
		try {
			year = (String)oi.readObject();
		} catch (ClassNotFoundException e) { }
		day = oi.readInt();
		day_of_month = oi.readInt();
		month = oi.readInt();
		hour = oi.readInt();
		minute = oi.readInt();
		twelve_hour = oi.readBoolean();
		cal = Mapper.csp.getCalendar();
		w_idx = oi.readInt();
		try {
			eventList = (ArrayList)oi.readObject();
		} catch (ClassNotFoundException e) { }
	}

	@Override
	public void writeExternal (ObjectOutput oo)
		throws IOException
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
		oo.writeInt(w_idx);
		oo.writeObject(eventList);
	}

	/**
	 * Reads the children of the calendar block that writeXML writes. Each nested block is pushed
	 * before and popped after it is read, and an invalid reader state throws ParseException with
	 * the reader's error. The event list is cleared first, so loaded events replace the old ones;
	 * unknown tags are skipped.
	 */
	public void readXML (XMLReadUtil xml)
		throws ParseException
	{
		String token;

		xml.pushXMLBuffer();
		eventList.clear();
		while ((token = xml.nextToken()) != null) {
			if (token.equals("days")) {
				xml.pushXMLBuffer();
				ArrayList<String> al = new ArrayList<String>();
				while ((token = xml.nextToken()) != null) {
					if (token.equals("day")) {
						al.add(xml.tokenValue());
					} else {
						xml.tokenSkip();
					}
				}
				if (xml.isValid()) {
					// Names of the same count go into the current array, which is the calendar's
					// own, so the loaded names show. Any other count gets a new array of its own.
					days = al.toArray(al.size() == days.length ? days : new String[al.size()]);
					xml.popXMLBuffer();
				} else {
					throw new ParseException(xml.getErrorString());
				}
				continue;
			} else if (token.equals("months")) {
				xml.pushXMLBuffer();
				ArrayList<String> al = new ArrayList<String>();
				while ((token = xml.nextToken()) != null) {
					if (token.equals("month")) {
						al.add(xml.tokenValue());
					} else {
						xml.tokenSkip();
					}
				}
				if (xml.isValid()) {
					months = al.toArray(al.size() == months.length ? months : new String[al.size()]);
					xml.popXMLBuffer();
				} else {
					throw new ParseException(xml.getErrorString());
				}
				continue;
			} else if (token.equals("year")) {
				year = xml.tokenValue();
			} else if (token.equals("day")) {
				day = xml.tokenValueAsInt();
			} else if (token.equals("day-of-month")) {
				day_of_month = xml.tokenValueAsInt();
			} else if (token.equals("month")) {
				month = xml.tokenValueAsInt();
			} else if (token.equals("hour")) {
				hour = xml.tokenValueAsInt();
			} else if (token.equals("minute")) {
				minute = xml.tokenValueAsInt();
			} else if (token.equals("24-hour")) {
				twelve_hour = false;
			} else if (token.equals("w-idx")) {
				w_idx = xml.tokenValueAsInt();
			} else if (token.equals("events")) {
				xml.pushXMLBuffer();
				while ((token = xml.nextToken()) != null) {
					int idx;
					if (token.equals("event")) {
						xml.pushXMLBuffer();
						// Each event gets seven slots filled by evtN tags, where N is the slot
						// index; a tag with no parsable number reuses the previous index, starting
						// at 0. Slots with no tag stay null, which getCurrentEvents treats as a
						// wildcard.
						String[] s = new String[7];
						idx = 0;
						while ((token = xml.nextToken()) != null) {
							if (token.startsWith("evt")) {
								try {
									idx = Integer.parseInt(token.substring(3));
								} catch (NumberFormatException nx) { }
								s[idx] = xml.tokenValue();
							} else {
								xml.tokenSkip();
							}
						}
						if (xml.isValid()) {
							eventList.add(s);
							xml.popXMLBuffer();
						} else {
							throw new ParseException(xml.getErrorString());
						}
					} else {
						xml.tokenSkip();
					}
				}
				if (xml.isValid()) {
					xml.popXMLBuffer();
				} else {
					throw new ParseException(xml.getErrorString());
				}
			} else {
				xml.tokenSkip();
			}
		}
		if (xml.isValid()) {
			xml.popXMLBuffer();
		} else {
			throw new ParseException(xml.getErrorString());
		}
	}

	/**
	 * Writes the scalar fields, then the day and month names, then each event row with its items
	 * tagged evt0, evt1 and so on, which readXML maps back to slot indexes. Empty or null name
	 * arrays and an empty event list are left out.
	 */
	public void writeXML (XMLUtil xml)
		throws IOException
	{
		xml.startBlock("calendar");
		xml.addTag("year", year);
		xml.addTag("day", day);
		xml.addTag("day-of-month", day_of_month);
		xml.addTag("month", month);
		xml.addTag("hour", hour);
		xml.addTag("minute", minute);
		xml.addTag("24-hour", !twelve_hour);
		xml.addTag("w-idx", w_idx);
		if (days != null && days.length > 0) {
			xml.startBlock("days");
			for (String s : days) {
				xml.addTag("day", s);
			}
			xml.finishBlock();
		}
		if (months != null && months.length > 0) {
			xml.startBlock("months");
			for (String s : months) {
				xml.addTag("month", s);
			}
			xml.finishBlock();
		}
		if (eventList.size() > 0) {
			xml.startBlock("events");
			for (Object o : eventList) {
				int i = 0;
				xml.startBlock("event");
				for (Object oo : (Object[])o) {
					xml.addTag("evt" + i, oo);
					i++;
				}
				xml.finishBlock();
			}
			xml.finishBlock();
		}
		xml.finishBlock();
	}

	/**
	 * Copies the state of the NewCalIcon2 given as the argument via clone, which also refreshes
	 * the tooltip; a null argument only refreshes it.
	 */
	public void update(Observable o, Object arg) {
		clone((NewCalIcon2)arg);
	}
}
