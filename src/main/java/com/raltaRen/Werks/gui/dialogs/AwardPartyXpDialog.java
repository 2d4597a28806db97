/*
 * Collects an XP amount, a reason and two choices for a named party, then in showDialog gives the
 * award to each member either at once or as pending XP. The modal setVisible call blocks until OK,
 * Cancel or Esc closes the dialog, and only OK sets accepted. The split divider position and the
 * immediate-award choice live in MyDialog's shared property holder: button presses write them, and
 * the next instance reads them back while building its components.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KRadioButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Presents a dialog allowing the user to set some XP awards for a party.
 */
public class AwardPartyXpDialog extends MyDialog
	implements ActionListener
{
	// MyDialog's shared store of client properties, which keeps the split position across dialogs.
	private static final AbstractButton c = propertyHolder;
	/**
	 * Set only by actionPerformed, and true only when OK was pressed.
	 */
	private boolean accepted;
	private JSplitPane split;
	private JTextField amtText;
	private JTextField descText;
	private JRadioButton divRadio;
	private JRadioButton fullRadio;
	private JCheckBox immediateCheck;
	private String partyName;
	private BaseIcon partyMembers[];

	protected void finalize()
		throws Throwable
	{
		split = null;
		amtText = null;
		descText = null;
		divRadio = null;
		fullRadio = null;
		immediateCheck = null;
		partyName = null;
		partyMembers = null;
		super.finalize();
	}


	/**
	 * Creates a new instance.
	 * @param parent	Parent frame
	 * @param title		Dialog title
	 * @param partyName Party name
	 * @param partyMembers Sprites in the party
	 */
	public AwardPartyXpDialog
	(
			Frame parent,
			String title,
			String partyName,
			BaseIcon partyMembers[]
	)
	{
		super(parent, true);
		this.partyName = partyName;
		this.partyMembers = partyMembers;
		setTitle(title);

		initComponents();
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Creates a root pane that intercepts the Esc key and closes
	 * the dialog.
	 */
	protected JRootPane createRootPane()
	{
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeDialog();
			}
		};
		// The true flag fires on key release. Esc closes the dialog without setting accepted and
		// without saving the divider position or checkbox state.
		KeyStroke stroke = KeyStroke.getKeyStroke
			(KeyEvent.VK_ESCAPE, 0, true);
		JRootPane rp = new JRootPane();
		rp.registerKeyboardAction
			(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rp;
	}

	/**
	 * Close this dialog.
	 */
	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	/**
	 * Sets the initial amount.
	 * @param amt	the amount
	 */
	public void setAmount(int amt)
	{
		// A zero amount leaves the field empty rather than showing 0.
		if (amt != 0)
			amtText.setText(Integer.toString(amt));
	}

	/*******
	 * ShowDialog.
	 * @return	<code>true</code> if allocations were made, otherwise
	 * 			<code>false</code> is returned if the user presses
	 * 			Cancel or finds something wrong in the input.
	 */
	public boolean showDialog()
	{
		// Input to the main application is disabled while the modal dialog is open and is
		// re-enabled once setVisible returns.
		Mapper.getInstance().disableInput();
		setVisible(true);
		Mapper.getInstance().enableInput();
		if (!accepted)
			return false;

		int xpa = 0;
		try
		{
			// Text that KInteger cannot parse counts as rejection, and the method returns false.
			xpa = KInteger.parseInt(amtText.getText());
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		if (xpa <= 0)
			return false;

		// Integer division drops the remainder: 100 shared among 3 members gives 33 each, and 2
		// among 3 gives 0, which the next check rejects.
		if (divRadio.isSelected())
			xpa = xpa / partyMembers.length;
		if (xpa <= 0)
			return false;

		// Every member receives the same reason and the same date string.
		String date = new Date().toString();
		String reason = descText.getText();
		for (BaseIcon bi: partyMembers)
		{
			// Immediate awards go through applyXP; otherwise each member gets a pending XPAward
			// that holds the amount as a string.
			if (immediateCheck.isSelected())
				bi.applyXP(reason, xpa, date);
			else
			{
				bi.addPendingXP
					(
					new XPAward
					(
							reason, Integer.toString(xpa), date
					));
			}
		}

		// At this point accepted is always true, since every false case returned earlier.
		return accepted;
	}

	/**
	 * Initialises Swing components
	 */
	private void initComponents()
	{
		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		split.setOneTouchExpandable(true);
		add(split, BorderLayout.CENTER);

		JTextPane ta = new JTextPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		ta.setEditorKit(kit);
		HTMLDocument doc =
			(HTMLDocument)ta.getStyledDocument();
		ta.setEditable(false);

		try
		{
			// The top pane shows HTML help text from the xpDef2 resource. If inserting it fails,
			// the method returns before any input field is created.
			kit.insertHTML(doc, 0,
				Mapper.res.getString("xpDef2"),
								0, 0, HTML.Tag.BODY);
			// Setting the caret to 0 keeps the help text scrolled to its start.
			ta.setCaretPosition(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}

		JScrollPane sp = new JScrollPane(ta);
		sp.setPreferredSize(new Dimension(400, 120));
		split.setTopComponent(sp);

		JPanel mainPanel = new JPanel(new BorderLayout());
		split.setBottomComponent(mainPanel);
		mainPanel.add
		(
				new JLabel("<html><center><h2>The party <i>"
					+ partyName
					+ "</i> has "
					+ partyMembers.length
					+ " members.</h2></center></html>"),
				BorderLayout.NORTH
		);

		JPanel centrePanel = new JPanel();
		centrePanel.setLayout
			(new BoxLayout(centrePanel, BoxLayout.Y_AXIS));
		mainPanel.add(centrePanel, BorderLayout.CENTER);

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel("Amount: "));
		amtText = new JTextField(10);
		p.add(amtText);
		centrePanel.add(p);

		p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel("Reason: "));
		descText = new JTextField(30);
		p.add(descText);
		centrePanel.add(p);

		// The group makes the two radio buttons exclusive, and dividing is preselected.
		ButtonGroup bg = new ButtonGroup();

		p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		divRadio = new KRadioButton
		(
				"Divide amount equally between the party members.",
				true
		);
		bg.add(divRadio);
		p.add(divRadio);
		centrePanel.add(p);

		p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fullRadio = new KRadioButton
		(
				"Award the full amount to each party member.",
				false
		);
		bg.add(fullRadio);
		p.add(fullRadio);
		centrePanel.add(p);

		p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		immediateCheck = new KCheckBox("Apply the award immediately");
		p.add(immediateCheck);
		Object o = c.getClientProperty("XPImmed");
		// The checkbox is restored as selected only when the stored value is Boolean true; a
		// missing value or any other value leaves it cleared.
		immediateCheck.setSelected
			(o != null && o instanceof Boolean && ((Boolean)o).booleanValue());
		immediateCheck.setToolTipText("If not selected, the award will be"
			+ " added as \"pending\" experience.");
		centrePanel.add(p);

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		JButton cb = new JButton("Cancel");
		Dimension ps = cb.getPreferredSize();
		cb.setActionCommand("cancel");
		cb.addActionListener(this);

		JButton ob = new JButton("OK");
		// OK takes Cancel's preferred size so both buttons have the same width.
		ob.setPreferredSize(ps);
		ob.setActionCommand("ok");
		ob.addActionListener(this);
		bottomPanel.add(ob);
		bottomPanel.add(cb);

		o = c.getClientProperty("APXPSplitPos");
		// Restores the divider position saved by an earlier instance, if it was stored as an
		// Integer.
		if (o != null && o instanceof Integer)
		{
			split.setDividerLocation(((Integer)o).intValue());
		}

		Focuser.focus(amtText);
	}

	/**
	 * Handles button press events.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Both buttons store the divider position and checkbox state before closing, so the next
		// instance starts from them whether or not this one was accepted. The int and the boolean
		// are boxed into the Integer and Boolean types that initComponents checks for.
		accepted = "ok".equals(e.getActionCommand());

		c.putClientProperty
			(
					"APXPSplitPos",
					split.getDividerLocation()
			);

		c.putClientProperty
			(
					"XPImmed",
					immediateCheck.isSelected()
			);
		closeDialog();
	}
}
