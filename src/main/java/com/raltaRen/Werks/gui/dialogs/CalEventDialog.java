/*
 * Edits a calendar's list of timed events in a modal dialog. The constructor copies the caller's
 * rows of strings, builds the start, randomize, duration and description fields, and shows the
 * rows in a seven-column table. Add Event resolves every field through a DiceParser into a new row
 * of strings, and selecting a table row loads its values back into the fields. showDialog blocks
 * until OK, Cancel or Escape. The working list is replaced with the table's rows only after OK,
 * and getEvents returns that list.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.MyCalendar;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class CalEventDialog extends MyDialog {
	/**
	 * Set only by the OK button; Cancel, Escape and closing the window just hide the dialog.
	 */
	public boolean accepted = false;
	/**
	 * Rows for the seven table columns: month, day, week day, hour, minute, duration in minutes
	 * and description.
	 */
	private ArrayList<Object []> eventList = new ArrayList<Object []>();
	private MyCalendar cal;
	private JComboBox monthCombo;
	private JComboBox wdayCombo;
	private JTextField dayText;
	private JTextField hourText;
	private JTextField minText;
	private JTextField descText;
	private JTextField rmonthText;
	private JTextField rwdayText;
	private JTextField ddayText;
	private JTextField dhourText;
	private JTextField dminText;
	private MultiList ml;
	
	protected void finalize() throws Throwable {
		if (eventList != null) {
			eventList.clear();
			eventList = null;
		}
		cal = null;			
		monthCombo = null;
		wdayCombo = null;
		dayText = null;
		hourText = null;
		minText = null;
		descText = null;
		rmonthText = null;
		rwdayText = null;
		ddayText = null;
		dhourText = null;
		dminText = null;
		ml = null;
	}
	
	public CalEventDialog(MyCalendar cal,ArrayList oldEvents) {
		super(Mapper.getFrame(),true);
		this.cal = cal;
        	Iterator it;
        	for(it=oldEvents.iterator(); it.hasNext(); ){
        	  Object[] o = (Object[])it.next();
        	  Object[] ss = new Object[o.length];
        	  for (int i = 0; i < o.length; i++) {
        		  // Each cell must be a String or the cast fails; the row arrays are new, so the
        		  // caller's own arrays are not the ones stored here.
        		  ss[i] = new String((String)o[i]);
        	  }
        	  eventList.add(ss);
        	}		
		setTitle("Edit Calendar Events");
	    // Closing the window only hides it, so accepted stays false and showDialog discards any
	    // changes.
	    addWindowListener(new WindowAdapter() {
	      public void windowClosing(WindowEvent evt) {
	        setVisible(false);
	      } });
			    
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
		getContentPane().add(p, BorderLayout.CENTER);	    
	    
		JPanel pp = new JPanel(new BorderLayout());

		String str = "<FONT color=\"#000000\" face=\"Arial, Verdana, Helvetica\">";
		str += "<P>Calendar events are triggered by the progression of game time.  ";
		str += "There are some important points to keep clear when defining calendar events.  ";
		str += "These include: <ul>";
		str += "<li>Double dashes (\"--\") or a blank field indicate unset or \"any\"</li>";
		str += "<li>You can enter expressions for the \"Start\" fields</li>";
		str += "<li>Expressions can also be entered for any of the random or duration fields</li>";
		str += "<li>You do not need to surround expressions with \"{\" and \"}\"</li>";
		str += "<li>You can use custom dice tokens in your description, as well as other expressions</li>";
		str += "<li>All random elements will be resolved when you add the event to the list</li>";
		str += "<li>Event lists can be imported and exported just like many other tables</li>";
		str += "<li>Durations are shown in minutes in the table (hours and minutes in the tooltip)</li>";
		str += "<li>Calendar events appear in the calendar's tooltip and are optionally announced (per your Preferences setting)</li>";
		str += "<li>Only the GM sees the time remaining on an event</li>";
		str += "</ul>";
		str += "</FONT>";

		JTextPane ta = new JTextPane();

		HTMLEditorKit kit = new HTMLEditorKit();
		ta.setEditorKit(kit);
		HTMLDocument doc = (HTMLDocument)ta.getStyledDocument();
		ta.setEditable(false);
		try {
			kit.insertHTML(doc, 0, str, 0, 0, HTML.Tag.BODY);
			ta.setCaretPosition(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		JScrollPane sp = new JScrollPane(ta);
		sp.setPreferredSize(new Dimension(500,100));
		pp.add(sp,BorderLayout.CENTER);
		p.add(pp);

		
		pp = new JPanel(new BorderLayout());
		pp.setBorder(new TitledBorder("Start"));
		p.add(pp);
		
		JPanel ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp,BoxLayout.X_AXIS));
		pp.add(ppp,BorderLayout.NORTH);
		
		String [] ss = cal.getMonths();
		ArrayList<String> al = new ArrayList<String>();
		// Index 0 is "--", so month n sits at index n; addEvent relies on this offset when it
		// wraps.
		al.add("--");
		for (int i=0; i<ss.length; i++) {
			al.add(ss[i]);
		}

		monthCombo = new JComboBox(al.toArray());
		ppp.add(new JLabel("Month: "));
		ppp.add(monthCombo);

		ss = cal.getDays();
		al = new ArrayList<String>();

		ppp.add(new JLabel("Day: "));
		dayText = new JTextField("--",4);
		ppp.add(dayText);

		// Week days get the same leading "--", so week day n sits at index n.
		al.add("--");
		for (int i=0; i<ss.length; i++) {
			al.add(ss[i]);
		}

		wdayCombo = new JComboBox(al.toArray());

		ppp.add(new JLabel("Week Day: "));
		ppp.add(wdayCombo);

		ppp.add(new JLabel("Hour: "));
		hourText = new JTextField("--",4);
		ppp.add(hourText);
		ppp.add(new JLabel("Minute: "));
		minText = new JTextField("--",4);
		ppp.add(minText);

		JPanel pp2 = new JPanel(new BorderLayout());
		pp.add(pp2,BorderLayout.SOUTH);
		pp2.add(Box.createVerticalStrut(10),BorderLayout.NORTH);
		ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp,BoxLayout.X_AXIS));
		pp2.add(ppp,BorderLayout.CENTER);

		ppp.add(new JLabel("Randomize Month: "));
		rmonthText = new JTextField(4);
		ppp.add(rmonthText);
		ppp.add(new JLabel("Randomize Week Day: "));
		rwdayText = new JTextField(4);
		ppp.add(rwdayText);
		
		p.add(Box.createVerticalStrut(10));

		pp = new JPanel(new BorderLayout());
		pp.setBorder(new TitledBorder("Duration"));
		p.add(pp);
		
		ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp,BoxLayout.X_AXIS));
		pp.add(ppp,BorderLayout.NORTH);
		
		ppp.add(new JLabel("Days: "));
		ddayText = new JTextField(4);
		ppp.add(ddayText);

		ppp.add(new JLabel("Hours: "));
		dhourText = new JTextField(4);
		ppp.add(dhourText);

		ppp.add(new JLabel("Minutes: "));
		dminText = new JTextField(4);
		ppp.add(dminText);

		p.add(Box.createVerticalStrut(10));
		
		ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp,BoxLayout.X_AXIS));
		p.add(ppp);
		ppp.add(new JLabel("Description: "));
		descText = new JTextField();
		ppp.add(descText);
		
		p.add(Box.createVerticalStrut(10));

		pp = new JPanel(new BorderLayout());
		p.add(pp);
		
		JButton b = new MyButton("Add Event");
		pp.add(b,BorderLayout.EAST);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addEvent();
			}
		});

		p.add(Box.createVerticalStrut(10));

		// The seven column titles match the seven cells that addEvent builds.
		ml = new MultiList(new String[] {"Month","Day","Week Day","Hour","Minute","Duration","Desc",},
				new int [] {5,4,4,4,4,4,20},eventList.toArray());
		p.add(ml);
		ml.addTableListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Ignores the intermediate events fired while a selection is still changing.
				if (e.getValueIsAdjusting()) return;
				ListSelectionModel tlsm = (ListSelectionModel) e.getSource();
				if (tlsm.isSelectionEmpty()) {
					ml.setSelectedIndex(-1);
				} else {
					// Find out which indexes are selected and only use the first one.
					
					int idx = tlsm.getMinSelectionIndex();
					ml.setSelectedIndex(idx);
					Object [] o = (Object []) ml.getValueAt(idx);
					monthCombo.setSelectedItem((String)o[0]);
					dayText.setText((String)o[1]);
					wdayCombo.setSelectedItem((String)o[2]);
					hourText.setText((String)o[3]);
					minText.setText((String)o[4]);
					// The table keeps the duration as total minutes, so it goes back into the
					// minutes field and the day and hour fields are cleared; adding the event
					// again gives the same total.
					ddayText.setText(null);
					dhourText.setText(null);
					dminText.setText((String)o[5]);
					descText.setText((String)o[6]);
				}
			}
		});	    
	    
		p = new JPanel();
		p.setLayout(new FlowLayout());
	    b = new MyButton("OK");
	    b.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		accepted = true;
	    		setVisible(false);
	    	}
	    });
	    p.add(b);
	    
	    b = new MyButton("Cancel");
	    b.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		setVisible(false);
	    	}
	    });
	    p.add(b);
	    
	    getContentPane().add(p, BorderLayout.SOUTH);
	    
	    pack();
	    Rectangle r = Mapper.getFrame().getBounds();
	    Rectangle r2 = getBounds();
	    // Centres on the main frame: a frame 1000 wide at x 0 and a dialog 600 wide give x 200.
	    setLocation(r.x + (r.width-r2.width)/2,r.y + (r.height-r2.height)/2);
	}
	
	/**
	 * Escape hides the dialog without setting accepted.
	 */
	protected JRootPane createRootPane() {
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		JRootPane rp = new JRootPane();
		rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rp;
	}
	
	public boolean showDialog() {
		Mapper.getInstance().disableInput();
		setVisible(true);
		Mapper.getInstance().enableInput();
		if (accepted) {
			Object [] o = ml.getValues();
			// The table's rows replace the list wholesale, so rows removed in the table drop out;
			// a null result leaves the list empty.
			eventList.clear();
			if (o != null) {
				for (int i = 0; i < o.length; i++) {
					eventList.add((Object [])o[i]);
				}
			}
		}
		return accepted;
	}
	
	public ArrayList<Object[]> getEvents() {
		return eventList;
	}
	
	/**
	 * Empty or null text counts as 0; text not starting with { is wrapped, so "1d6" is parsed as
	 * "{1d6}" and its integer result is returned.
	 */
	private int randomize(String s, DiceParser dp) {
		if ((s != null) && (s.length() > 0)) {
			if (! s.startsWith("{")) {
				s = "{"+s+"}";
			}
			dp.parse(s,null);
			
			return dp.getIntResult();
		} 
		return 0;
	}
	
	private void addEvent() {
		String desc = descText.getText();
		// A blank description stops the add with a message; no other field is required.
		if ((desc == null) || (desc.length() == 0)) {
			JOptionPane.showMessageDialog(this,"You must supply a description.");
			return;
		}
		String [] o = new String[7];
		// One parser is reused for every field of this event.
		DiceParser dp = new DiceParser();
		dp.setPlaySound(false);
		dp.suppressDialog(true);
		
		// The month is the selected index plus a random offset, and results past the last month
		// wrap. With 12 months, index 10 plus 5 gives 15, which wraps to 3, the third month. A
		// result of 0 or less is stored as "--".
		int r = monthCombo.getSelectedIndex()+randomize(rmonthText.getText(),dp);
		if (r > (monthCombo.getItemCount()-1)) {
			r = (r - 1) % (monthCombo.getItemCount()-1) + 1;
		}
		if (r <= 0) {
			o[0] = "--";
		} else {
			o[0] = (String) monthCombo.getItemAt(r);
		}
		
		r = randomize(dayText.getText(), dp); 
		// The day is neither wrapped nor checked against the month's length; results below 1
		// become "--".
		if (r < 1) {
			o[1] = "--";
		} else {
			o[1] = Integer.toString(r);
		}
		
		// Week days wrap like months: with 7 days (8 items), index 3 plus 6 gives 9, and (9-1)%7+1
		// gives 2.
		r = wdayCombo.getSelectedIndex() + randomize(rwdayText.getText(),dp);
		if (r > (wdayCombo.getItemCount()-1)) {
			r = (r - 1) % (wdayCombo.getItemCount()-1) + 1;
		}
		if (r <= 0) {
			o[2] = "--";
		} else {
			o[2] = (String) wdayCombo.getItemAt(r);
		}
		
		r = randomize(hourText.getText(),dp);
		// A result of 0 or less is stored as "--". Results above the top hour wrap by modulo
		// hoursPerDay.
		if (r <= 0) {
			o[3] = "--";
		} else if (r > cal.getHoursPerDay() - 1) {
			o[3] = Integer.toString(r % cal.getHoursPerDay());
		} else {
			o[3] = Integer.toString(r);
		}
		
		r = randomize(minText.getText(),dp);
		// Minutes follow the hour rule: with 60 per hour, 75 becomes 15 and 0 becomes "--".
		if (r <= 0) {
			o[4] = "--";
		} else if (r > cal.getMinutesPerHour() - 1) {
			o[4] = Integer.toString(r % cal.getMinutesPerHour());
		} else {
			o[4] = Integer.toString(r);
		}

		// Duration is summed in minutes: with 24 hours and 60 minutes, 1 day, 2 hours and 30
		// minutes give 1440+120+30 = 1590; fields that resolve to 0 or less add nothing.
		int dur = 0;
		r = randomize(ddayText.getText(),dp);
		if (r > 0) {
			dur += r*(cal.getHoursPerDay()*cal.getMinutesPerHour());
		}
		r = randomize(dhourText.getText(),dp);
		if (r > 0) {
			dur += r*cal.getMinutesPerHour();
		}
		r = randomize(dminText.getText(),dp);
		if (r > 0) {
			dur += r;
		}
		o[5] = Integer.toString(dur);
		// The description is parsed as well, so dice tokens in it are resolved once, when the
		// event is added.
		dp.parse(descText.getText(),null);
		o[6] = dp.getResult();
		
		// Only the table receives the new row; eventList picks it up in showDialog after OK.
		ml.addValue(o);
	}
}
