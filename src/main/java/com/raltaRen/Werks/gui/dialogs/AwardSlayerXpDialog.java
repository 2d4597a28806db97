/*
 * Builds and runs a modal dialog that awards experience for slaying one icon to the icons that
 * targeted it. The constructor lays out the controls from the slain icon's targeters and takes the
 * party of the first targeter that has one. showDialog then shows the dialog, unless the
 * configuration auto-awards, and hands out the XP. With a party and the divide box ticked, the
 * slain icon's total XP is split evenly across the party's members. Otherwise each table row's
 * award goes to the first matching playable icon in the tree. Awards are applied at once or queued
 * as pending XP, and the split position and immediate choice are kept in shared client properties
 * for the next dialog.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class AwardSlayerXpDialog extends MyDialog implements ActionListener  {
	// MyDialog's shared store of client properties, which keeps the split position across dialogs.
	private static final AbstractButton c = propertyHolder;
	/**
	 * Becomes true only through the OK button, and showDialog reads it only when the dialog was
	 * actually shown.
	 */
	private boolean accepted;
	private BaseIcon bi;
	private MultiList xml;
	private JSplitPane split;
	private JTextField slayerText;
	private JCheckBox divCheck;
	private JCheckBox immediateCheck;
	/**
	 * Party of the first targeter that has one, or null; it decides whether the divide box exists
	 * and whether the table can be edited.
	 */
	private String partyName;
	
	protected void finalize() throws Throwable {
		this.bi = null;
		this.xml = null;
		this.split = null;
		this.slayerText = null;
		this.divCheck = null;
		this.immediateCheck = null;
		this.partyName = null;
		super.finalize();
	}
	
	public AwardSlayerXpDialog(Frame parent,BaseIcon bi) {
		super(parent,true);
		this.bi = bi;
		setTitle(Mapper.res.getString("sxpTitle"));
		initComponents();
		 pack();
		 setLocationRelativeTo(parent);
	}
	
	/**
	 * Binds Escape, on key release, to closing the dialog without touching accepted, so showDialog
	 * treats it as a cancel.
	 */
	protected JRootPane createRootPane() {
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		};
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		JRootPane rp = new JRootPane();
		rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rp;
	}
	
	private void closeDialog() {
		setVisible(false);
		dispose();
	}

	public boolean showDialog() {
		// With auto-award on, the dialog is never shown and the defaults built in initComponents
		// are used as if OK were pressed; input elsewhere is disabled while the modal dialog
		// blocks here.
		if (! Mapper.config.autoAwardXP() ) {
			Mapper.getInstance().disableInput();
			setVisible(true);
			Mapper.getInstance().enableInput();
			if (! accepted) {
				return false;		
			}
		}
		// The slayer note is stored and sent before any award, so it is kept even when the split
		// below yields nothing.
		if (bi.isNPC()) {
			((CharacterIcon)bi).setSpecialNote(slayerText.getText());
			SendMsg.specialNote(bi.getParentMap(),bi.getId(),slayerText.getText());
		}
		//find the corresponding character in each party and award their share
		String date = new Date().toString();
		// divCheck is null when no targeter had a party, so that case always takes the per-row
		// branch.
		if ((divCheck != null) && (divCheck.isSelected())) {
			int xpa = bi.getTotalXPasInt();

			BaseIcon [] bis = TopLevel.getInstance().getPartyMembers(partyName);
			// Integer division: 300 XP over 4 members gives 75 each, while 3 XP over 4 gives 0,
			// and the method then returns false with nothing awarded.
			xpa /= bis.length;
			if (xpa <= 0) return false;
			
			for (BaseIcon tbi : bis) {
				if (immediateCheck.isSelected()) {
					// Copies captured by the Runnable, which applies the XP on the event dispatch
					// thread.
					final int fxpa = xpa;
					final BaseIcon fbi = tbi;
					Runnable r = new Runnable() {
						public void run() {
							fbi.applyXP("Slaying "+AwardSlayerXpDialog.this.bi.currentName(),fxpa,date);							
						}
					};
					Util.runOnDispatchThread(r);
				} else {
						tbi.addPendingXP(new XPAward("Slaying "+bi.currentName(),Integer.toString(xpa),date));
				}
							
			}
		} else {
			Object [] v = xml.getValues();
			for (int i=0; i<v.length; i++) {
				int xpa = 0;
				Object [] s = (Object[]) v[i];
				try {
					// An award that does not parse stays 0, so the row is skipped.
					xpa = KInteger.parseInt(s[1].toString());
				} catch (NumberFormatException e) {}
				if (xpa > 0) {
					// The tree model stays locked for the whole walk, which visits nodes in
					// getNextNode order starting from the root.
					synchronized (TopLevel.getInstance().getTreeModel()) {
						BaseIcon tbi = (BaseIcon) TopLevel.getInstance().getTreeModel().getRoot();
						while (tbi != null) {
							//walk the tree to find the matching playable icon
							if (tbi.isMutable() && tbi.currentName().equalsIgnoreCase(s[0].toString()) && (tbi.isPlayableIcon())) {
								if (immediateCheck.isSelected()) {
									tbi.applyXP(s[2].toString(),xpa,date);
								} else {
									tbi.addPendingXP(new XPAward(s[2].toString(),s[1].toString(),date));
								}
								// Only the first matching icon gets the row's award, even if
								// several share the name.
								break;
							}
							tbi = (BaseIcon) tbi.getNextNode();
						}
					}
				}
			} 
		}
		return true;
	}
	
	
	private void initComponents() {
		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,true);		
		split.setOneTouchExpandable(true);
		add(split, BorderLayout.CENTER);
		
		JTextPane ta = new JTextPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		ta.setEditorKit(kit);
		HTMLDocument doc = (HTMLDocument)ta.getStyledDocument();
		ta.setEditable(false);
		String xpdef = Mapper.res.getString("sxpDef");
		// %1 in the resource text is replaced by the slain icon's total XP.
		xpdef = xpdef.replace("%1",Integer.toString(bi.getTotalXPasInt()));
		try {
			kit.insertHTML(doc, 0, xpdef, 0, 0, HTML.Tag.BODY);
			ta.setCaretPosition(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		JScrollPane sp = new JScrollPane(ta);
		sp.setPreferredSize(new Dimension(550,180));
		split.setTopComponent(sp);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		split.setBottomComponent(mainPanel);
				
		ArrayList<String []> targeterList = new ArrayList<String []>();
		
		String ts = null;

		// ts ends up as the first targeter's name and seeds both the party label and the slayer
		// field.
		for (BaseIcon tbi : bi.getTargeters()) {
			if (ts == null) ts = tbi.currentName();
			if ((partyName == null) && (tbi.getParty() != null)) {
				partyName = tbi.getParty();
			}
			// Each row defaults to the full total XP rather than a share; the share is computed
			// only in showDialog.
			targeterList.add(new String[] {tbi.currentName(),bi.getTotalXP(),"Slaying "+bi.currentName()});
		}
    	
    	if (partyName != null) {
			mainPanel.add(new JLabel("<html><h3>"+ts+"'s party <u>"+partyName+"</u> has "+TopLevel.getInstance().countPartyMembers(partyName)+" members.</h3></html>"),BorderLayout.NORTH);
    	}
		
		JPanel centrePanel = new JPanel();
		centrePanel.setLayout(new BorderLayout());
		mainPanel.add(centrePanel,BorderLayout.CENTER);
						
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		centrePanel.add(p,BorderLayout.NORTH);
		
    	if (partyName != null) {
			divCheck = new KCheckBox("Divide with party",true);
			divCheck.setToolTipText("If not selected, award the amount(s) specified to the Icon(s) specified.");
			divCheck.setActionCommand("divide");
			divCheck.addActionListener(this);
			p.add(divCheck);
    	}
    	
    	// Restores the choice last saved by actionPerformed, defaulting to ticked.
    	Object o = c.getClientProperty("XPImmed");
		if ((o != null) && (o instanceof Boolean)) {
			immediateCheck = new KCheckBox("Apply the award immediately",((Boolean)o).booleanValue());
		} else {
			immediateCheck = new KCheckBox("Apply the award immediately",true);
		}
		immediateCheck.setToolTipText("If not selected, the award(s) will be added as \"pending\" experience.");
		p.add(immediateCheck);

		xml = new MultiList(new String [] {"Name","Award","Reason"},new int [] {10,5,20},targeterList.toArray());
		// With a party, divide starts ticked and the table is read-only; unticking divide makes it
		// editable.
		xml.setEditable(partyName == null);
		centrePanel.add(xml,BorderLayout.CENTER);

		p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel("Slayer (optional): "));
		slayerText = new JTextField(ts,20);
		p.add(slayerText);
		centrePanel.add(p,BorderLayout.SOUTH);
						
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		mainPanel.add(bottomPanel,BorderLayout.SOUTH);
		
		JButton cb = new JButton("Cancel");
		Dimension ps = cb.getPreferredSize();
		cb.setActionCommand("cancel");
		cb.addActionListener(this);
		JButton ob = new JButton("OK");
		// OK takes Cancel's preferred size so both buttons match.
		ob.setPreferredSize(ps);
		ob.setActionCommand("ok");
		ob.addActionListener(this);
		bottomPanel.add(ob);
		bottomPanel.add(cb);
	
		o = c.getClientProperty("SXPSplitPos");
		if (o != null) {
			if (o instanceof Integer) split.setDividerLocation(((Integer)o).intValue());
		}

		Focuser.focus(slayerText);

	}
	
	public void actionPerformed(ActionEvent e) {
		if ("divide".equals(e.getActionCommand())) {
			xml.setEditable(! divCheck.isSelected());
		} else {
			// OK and Cancel both save the divider position and the immediate choice; Escape saves
			// neither.
			accepted = "ok".equals(e.getActionCommand());
			c.putClientProperty("SXPSplitPos",split.getDividerLocation());
			c.putClientProperty("XPImmed",immediateCheck.isSelected());
			closeDialog();
		}
	}
}
