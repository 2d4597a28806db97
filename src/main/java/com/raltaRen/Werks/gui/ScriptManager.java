/*
 * Shows a non-modal dialog with two columns of script rows: scripts that can be assigned, and
 * scripts already assigned to one owner. The owner is a map, an icon, or the global list of the
 * master or player side. Each row is a ScriptPanel holding a ScriptObj; assignScript and
 * removeScript move a row between availList and assignedList, and refreshAssigned then writes the
 * assigned ScriptObj list back to the owner. recreate rebuilds both columns from the owner and
 * from Mapper.getScripts, and the owner's scriptAssigned answers decide which scripts appear as
 * available. Rows also offer run/stop, edit, reload and delete, and newScript writes template
 * files and registers them with Mapper.
 */
package com.raltaRen.Werks.gui;

import bsh.EvalError;

import com.raltaRen.Werks.def.FileDialogField;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingworker.SwingWorker;

/**
 * The owner is picked the same way everywhere: md if set, else bi, else TopLevel on the master
 * side and ClientTop otherwise. The constructors and reset methods set at most one of md and bi.
 */
public class ScriptManager extends MyDialog {
	
	private Frame parent = null;
	protected MapDisplay md = null;
	protected BaseIcon bi = null;
	/**
	 * Holds every row that can be assigned, including rows the filter currently hides; availPanel
	 * shows only the rows that match the filter.
	 */
	private ArrayList<ScriptPanel> availList = new ArrayList<ScriptPanel>();
	/**
	 * The order of this list is the order in which refreshAssigned hands the scripts to the owner.
	 */
	private ArrayList<ScriptPanel> assignedList = new ArrayList<ScriptPanel>();
	private JScrollPane availSP, assignedSP;
	private JPanel availPanel, assignedPanel;
	/**
	 * Background of every second row; rows in between use dbc.
	 */
	protected final static Color bc = new Color(60,60,60);
	/**
	 * Default panel background, read in initComponents before any row is built; setBack uses it to
	 * undo the dark stripe.
	 */
	protected Color dbc;

	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case, so an
	 * unset property means the player side.
	 */
	private static boolean isMaster() {
		return Boolean.getBoolean("raltaRen.isMaster");
	}
	
	private static boolean isPlayer() {
		return !isMaster();
	}

	protected void finalize() throws Throwable {
		parent = null;
		md = null;
		bi = null;
		availList = null;
		assignedList = null;
		availPanel = null;
		assignedPanel = null;
		dbc = null;
		availSP = null;
		assignedSP = null;
	}
	
	/**
	 * Global form: md and bi both stay null, so the owner is TopLevel or ClientTop.
	 */
	public ScriptManager(Frame parent){
		super(parent, false);
		this.parent = parent;
		initComponents();
		setTitle("Script Manager: Global Scripts");
	}

	/**
	 * bi must not be null, because its currentName is read for the title.
	 */
	public ScriptManager(Frame parent, BaseIcon bi) {
		super(parent, false);
		this.parent = parent;
		this.bi = bi;
		initComponents();
		setTitle("Script Manager: Scripts for " + bi.currentName());
	}

	public ScriptManager(Frame parent, MapDisplay md) {
		super(parent, false);
		this.parent = parent;
		this.md = md;
		initComponents();
		setTitle("Script Manager: Scripts for Map");
	}

    /**
     * Registers Escape on the root pane for the whole focused window, so it closes through
     * closeDialog just like the Close button and the window-close event.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                closeDialog();
            }
        };
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        JRootPane rp = new JRootPane();
        rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }
	
	public BaseIcon getIcon() {
		return bi;
	}
	
	/**
	 * Lets the same dialog be reused for another owner. The fields must be set before recreate,
	 * because recreate reads md and bi to pick the owner.
	 */
	public void reset(){
		bi = null;
		md = null;
		recreate();
		setTitle("Script Manager: Global Scripts");
	}
	
	public void reset(MapDisplay md) {
		this.md = md;
		bi = null;
		recreate();
		setTitle("Script Manager: Scripts for Map");
	}

	public void reset(BaseIcon bi) {
		md = null;
		this.bi = bi;
		recreate();
		setTitle("Script Manager: Scripts for " + bi.currentName());
	}
	
	/**
	 * Empties both panels, reloads assignedList from the owner's getScripts, and then rebuilds the
	 * available side with createAvail. availList is cleared inside createAvail. If the owner
	 * returns null, the assigned column stays empty.
	 */
	private void recreate() {
		availPanel.removeAll();
		assignedPanel.removeAll();
		assignedList.clear();
		ArrayList al = null;
		if (md != null)
			al = md.getScripts();
		else if (bi != null)
			al = bi.getScripts();
		else
			if (isMaster())
				al = TopLevel.getInstance().getScripts();
			else
				al = ClientTop.getInstance().getScripts();
		if (al != null) {
			Iterator it = al.iterator();
			boolean do_back = false;
			while (it.hasNext()) {
				ScriptObj so = (ScriptObj)it.next();
				// Rows alternate their stripe: with three scripts the flags are false, true,
				// false, so only the middle row gets bc.
				ScriptPanel scp = new ScriptPanel(so, false, do_back);
				assignedList.add(scp);
				do_back = !do_back;
			}
		}
		createAvail();
		createAssigned();
	}
	
	private void createAvail() {
		boolean do_back = false;
		availList.clear();
		// Walks every script Mapper knows and tests the type bits in the order map, icon, global.
		// A script carrying both the map and icon bits is therefore listed only in the map form. A
		// global-only script is listed only in the global form, and only if it is not already
		// assigned on this side.
		Iterator<ScriptObj> it = Mapper.getScripts().iterator();
		while (it.hasNext()) {
			ScriptObj tso = it.next();
			// Type bits: 8 = map, 0x10 = icon, 4 = global
			if (((tso.getType() & KWScript.ST_Map) != 0) ? (md != null && !md.scriptAssigned(tso)) :
				(((tso.getType() & KWScript.ST_Icon) != 0) ? (bi != null && !bi.scriptAssigned(tso)) :
				(((tso.getType() & KWScript.ST_Global) != 0) && bi == null && md == null &&
				!(isMaster() && TopLevel.getInstance().scriptAssigned(tso)) &&
				!(isPlayer() && ClientTop.getInstance().scriptAssigned(tso))))) {
				// The available entry works on its own copy of the script
				ScriptObj so = new ScriptObj(tso);
				ScriptPanel scp = new ScriptPanel(so, true, do_back);
				availList.add(scp);
				availPanel.add(scp);
				do_back = !do_back;
			}
		}
		// Gives both columns a floor width, for example a preferred width of 280 becomes 345, so
		// the scroll pane is 395 by 300; a width of 400 stays and gives 450 by 300.
		Dimension ps = availPanel.getPreferredSize();
		if (ps.width < 300)
			ps.width = 345;
		availSP.setPreferredSize(
			new Dimension(ps.width+50, 300));
		availSP.invalidate();
		availSP.validate();
		availSP.repaint();
	}
	
	/**
	 * Adds the rows in assignedList order; each row keeps the stripe it got when it was built. The
	 * size is taken from availPanel, so both columns use the same width rule.
	 */
	private void createAssigned() {
		boolean do_back = false;
		Iterator<ScriptPanel> it = assignedList.iterator();
		while (it.hasNext()) {
			assignedPanel.add(it.next());
			do_back = !do_back;
		}
		Dimension ps = availPanel.getPreferredSize();
		if (ps.width < 300)
			ps.width = 345;
		assignedSP.setPreferredSize(
			new Dimension(ps.width+50, 300));
		assignedSP.invalidate();
		assignedSP.validate();
		assignedSP.repaint();
	}

	private void initComponents() {
		addWindowListener(
			new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent evt) {
					closeDialog();
				}
			}
		);
		// Must run before createAvail and the assigned rows are built, because ScriptPanel.setBack
		// relies on dbc.
		dbc = UIManager.getColor("Panel.background");
		JButton b;
		JPanel p = new JPanel();
		// Lays out two BorderLayout columns side by side; each column has a header row in NORTH
		// and a scroll pane of rows in CENTER.
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		getContentPane().add(p, BorderLayout.CENTER);
		JPanel pp = new JPanel(new BorderLayout());
		p.add(pp);
		JPanel ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
		pp.add(ppp, BorderLayout.NORTH);
		ppp.add(new JLabel("Available  "));
		b = new MyButton(ImageCache.getIcon("NewScriptN", "new_script_n.png"));
		b.setRolloverIcon(ImageCache.getIcon("NewScriptH", "new_script_h.png"));
		b.setPressedIcon(ImageCache.getIcon("NewScriptP", "new_script_p.png"));
		b.setToolTipText("Create new script");
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					newScript();
				}
			}
		);
		ppp.add(b);
		ppp.add(new JLabel("Filter: "));
		FilterField filter = new FilterField(15);
		ppp.add(filter);
		Focuser.focus(filter);
		ppp = new JPanel();
		availPanel = ppp;
		ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
		JScrollPane sp = new JScrollPane(ppp);
		availSP = sp;
		sp.getVerticalScrollBar().setUnitIncrement(25);
		pp.add(sp, BorderLayout.CENTER);
		// A new "FilterFind" value rebuilds availPanel from availList. availList itself is never
		// changed here, so clearing the filter brings back every row.
		filter.addPropertyChangeListener("FilterFind",
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Matching is a case-insensitive substring test on name, then description; for
					// example "map" matches a script named "Map Tools".
					String fs = ((String)evt.getNewValue()).toLowerCase();
					boolean do_back = false;
					availPanel.removeAll();
					Iterator<ScriptPanel> it = availList.iterator();
					while (it.hasNext()) {
						ScriptPanel sp = it.next();
						// An empty filter shows every row and restripes them from the top.
						if (fs == null || fs.length() == 0) {
							sp.setBack(do_back);
							availPanel.add(sp);
							do_back = !do_back;
						}
						else {
							// When a filter is set, rows whose so is null are left out.
							if (sp.so != null) {
								if (sp.so.getScriptName().toLowerCase().indexOf(fs) != -1) {
									// Only the rows that match are restriped, so the visible list
									// still alternates without gaps.
									sp.setBack(do_back);
									availPanel.add(sp);
									do_back = !do_back;
								}
								else if (sp.so.getScriptDescription().toLowerCase().indexOf(fs) != -1) {
									sp.setBack(do_back);
									availPanel.add(sp);
									do_back = !do_back;
								}
							}
						}
					}
					availPanel.invalidate();
					availPanel.validate();
					availSP.invalidate();
					availSP.validate();
					availSP.repaint();
				}
			}
		);

		// Runs before the assigned column exists. That works because createAvail reads the owner's
		// scriptAssigned and touches only availPanel and availSP.
		createAvail();
		
		pp = new JPanel(new BorderLayout());
		p.add(pp);
		ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
		pp.add(ppp, BorderLayout.NORTH);
		ppp.add(new JLabel("Assigned"));
		b = new MyButton(ImageCache.getIcon("ClearScriptsN", "ss_remove_n.png"));
		b.setRolloverIcon(ImageCache.getIcon("ClearScriptsH", "ss_remove_h.png"));
		b.setPressedIcon(ImageCache.getIcon("ClearScriptsP", "ss_remove_p.png"));
		b.setToolTipText("Clear assigned scripts");
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					clearScripts();
				}
			}
		);
		ppp.add(b);
		ppp = new JPanel();
		assignedPanel = ppp;
		ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
		sp = new JScrollPane(ppp);
		assignedSP = sp;
		pp.add(sp, BorderLayout.CENTER);
		// Uses the same owner choice as recreate; the panels are new, so nothing has to be removed
		// first.
		ArrayList al = null;
		if (md != null)
			al = md.getScripts();
		else if (bi != null)
			al = bi.getScripts();
		else
			if (isMaster())
				al = TopLevel.getInstance().getScripts();
			else
				al = ClientTop.getInstance().getScripts();
		if (al != null){
			Iterator it = al.iterator();
			boolean do_back = false;
			assignedList.clear();
			while (it.hasNext()) {
				ScriptObj so = (ScriptObj)it.next();
				ScriptPanel scp = new ScriptPanel(so, false, do_back);
				assignedList.add(scp);
				do_back = !do_back;
			}
		}
		// Needs assignedSP, which is created just above.
		createAssigned();

		p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		b = new MyButton("Close");
		b.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					closeDialog();
				}
		});
		p.add(b);

		getContentPane().add(p, BorderLayout.SOUTH);
		// pack runs after both columns are filled, so the dialog size follows the preferred sizes
		// set in createAvail and createAssigned.
		pack();

		if (parent != null)
			setLocationRelativeTo(parent);
		else
			setLocationRelativeTo(Mapper.getFrame());
	}

	/**
	 * Asks for the script options, checks them, writes a BeanShell template file into the scripts
	 * directory, and reads it back as a ScriptObj. It registers the script only if the script can
	 * run on this side. Every rejected input returns before any file is created.
	 */
	private void newScript() {
		Object[] options = {"OK", "Cancel"};
		Object[] message = new Object[1];
		JPanel p = new JPanel(new BorderLayout());
		
		JPanel pp = new JPanel(new GridLayout(1, 3));
		pp.setBorder(new TitledBorder("Type / Options"));
		p.add(pp, BorderLayout.NORTH);
		JPanel p1 = new JPanel(new GridLayout(3, 1));
		JCheckBox mCheck = new KCheckBox("Master");
		String str = "<HTML><CENTER>";
		str += "Check to indicate that this script can be<br>";
		str += "run by the master.";
		str += "</CENTER></HTML>";
		mCheck.setToolTipText(str);
		JCheckBox cCheck = new KCheckBox("Player");
		str = "<HTML><CENTER>";
		str += "Check to indicate that this script can be<br>";
		str += "run by a player.";
		str += "</CENTER></HTML>";
		cCheck.setToolTipText(str);
		p1.add(mCheck);
		p1.add(cCheck);
		pp.add(p1);
		// Global, Map and Icon share a ButtonGroup, so at most one of them is selected, and the
		// one matching the current owner is preselected. Master and Player are not grouped, so
		// both can be set.
		ButtonGroup bg = new ButtonGroup();
		p1 = new JPanel(new GridLayout(3, 1));
		JCheckBox gCheck = new KCheckBox("Global");
		str = "<HTML><CENTER>";
		str += "Check to indicate that this is a global<br>";
		str += "script (ie, not tied to a map or icon).";
		str += "</CENTER></HTML>";
		gCheck.setToolTipText(str);
		gCheck.setSelected(md == null && bi == null);
		bg.add(gCheck);
		JCheckBox mapCheck = new KCheckBox("Map");
		str = "<HTML><CENTER>";
		str += "Check to indicate that this is a map<br>";
		str += "script (ie, intended to be associated with<br>";
		str += "a map).";
		str += "</CENTER></HTML>";
		mapCheck.setToolTipText(str);
		mapCheck.setSelected(md != null);
		bg.add(mapCheck);
		JCheckBox iCheck = new KCheckBox("Icon");
		str = "<HTML><CENTER>";
		str += "Check to indicate that this is an icon<br>";
		str += "script (ie, intended to be associated with<br>";
		str += "an icon).";
		str += "</CENTER></HTML>";
		iCheck.setToolTipText(str);
		iCheck.setSelected(bi != null);
		bg.add(iCheck);
		p1.add(gCheck);
		p1.add(mapCheck);
		p1.add(iCheck);
		pp.add(p1);
		p1 = new JPanel(new GridLayout(3, 1));
		JCheckBox osCheck = new KCheckBox("One-Shot");
		str = "<HTML><CENTER>";
		str += "Check to indicate that this script executes<br>";
		str += "only once and then exits.  Left unchecked,<br>";
		str += "you are indicating that this script will become<br>.";
		str += "resident, running in the background until it is<br>.";
		str += "stopped.";
		str += "</CENTER></HTML>";
		osCheck.setToolTipText(str);
		JCheckBox lsCheck = new KCheckBox("Load/Save state");
		str = "<HTML><CENTER>";
		str += "If checked, some boilerplate code will be<br>";
		str += "generated to make it easier for you to fill<br>";
		str += "fill in handling data load/save.  Do not check<br>";
		str += "this if your script will not load/save data.";
		str += "</CENTER></HTML>";
		lsCheck.setToolTipText(str);
		p1.add(osCheck);
		p1.add(lsCheck);
		pp.add(p1);
		
		pp = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		pp.setLayout(gbl);
		pp.setBorder(BorderFactory.createEtchedBorder());
		p.add(pp, BorderLayout.SOUTH);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		FileDialogField nameField = new FileDialogField("File name: ", (String)null, 25);
		final String scriptDir = MyProps.getWorkingDir() + "/scripts";
		nameField.setInitialDir(scriptDir);
		// When a file is picked, its value is passed through FileUtil.stripContent and given the
		// .kws suffix if needed, for example "test" becomes "test.kws".
		nameField.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					FileDialogField fdf = (FileDialogField) ae.getSource();
					String nsn = FileUtil.stripContent(fdf.getValue());
					if (!nsn.endsWith(".kws"))
						nsn += ".kws";
					fdf.setValue(nsn);
				}
			}
		);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(nameField, gbc);
		pp.add(nameField);
		JLabel l = new JLabel("Script Name:");
		str = "<HTML><CENTER>";
		str += "A descriptive name for the script.  This will<br>";
		str += "be used in the Script Manager dialog.";
		str += "</CENTER></HTML>";
		l.setToolTipText(str);
		gbc.gridwidth = GridBagConstraints.RELATIVE; 
		gbl.setConstraints(l, gbc);
		pp.add(l);
		p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JTextField snText = new JTextField(15);
		p1.add(snText);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(p1, gbc);
		pp.add(p1);
		l = new JLabel("Description:");
		str = "<HTML><CENTER>";
		str += "A sentence or two describing your script.  This<br>";
		str += "will appear in the Script Manager dialog.";
		str += "</CENTER></HTML>";
		l.setToolTipText(str);
		gbc.gridwidth = GridBagConstraints.RELATIVE; 
		gbl.setConstraints(l, gbc);
		pp.add(l);
		p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JTextField dText = new JTextField(35);
		p1.add(dText);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(p1, gbc);
		pp.add(p1);
		
		message[0] = p;
		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message,
				"New Script", JOptionPane.DEFAULT_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		// Only the first option, OK, matches YES_OPTION; Cancel or closing the dialog returns.
		if (r != JOptionPane.YES_OPTION)
			return;
		
		String fn = nameField.getValue();
		if (fn == null || fn.length() == 0) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "No file name!");
			return;
		}
		// A bare name such as "foo" becomes scriptDir + "/foo.kws". A value that already contains
		// scriptDir anywhere is left as it is.
		if (!fn.endsWith(".kws"))
			fn += ".kws";
		if (fn.indexOf(scriptDir) == -1)
			fn = scriptDir + "/" + fn;
		File f = new File(fn);
		// An existing file is never overwritten.
		if (f.exists()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Script file already exists!");
			return;
		}
		
		if (!mCheck.isSelected() && !cCheck.isSelected()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Master and/or Player type must be selected!");
			return;
		}
		// This check also covers the case where the user deselected the preselected type.
		if (!gCheck.isSelected() && !mapCheck.isSelected() && !iCheck.isSelected()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "One of global/map/icon type must be selected!");
			return;
		}
		
		PrintStream ps;
		try {
			ps = new PrintStream(new FileOutputStream(f));
			ps.println("// You MUST supply a script type so raltaRen.Werks knows what kind of script");
			ps.println("// this is.  You find these values in the documentation for KWScript.");
			ps.println();
			ps.println("import com.raltaRen.Werks.script.pub.*;");
			ps.println();
			// With Master, Player and Map selected this writes "int ScriptType =
			// KWScript.ST_Master | KWScript.ST_Client | KWScript.ST_Map;". With only Player and
			// Global it writes "KWScript.ST_Client | KWScript.ST_Global;".
			ps.print("int ScriptType = ");
			if (mCheck.isSelected())
				ps.print("KWScript.ST_Master");
			if (cCheck.isSelected()) {
				if (mCheck.isSelected())
					ps.print(" | ");
				ps.print("KWScript.ST_Client");
			}
			// The final branch writes ST_Icon; after the check above it is reached only when Icon
			// is the selected box.
			if (gCheck.isSelected())
				ps.println(" | KWScript.ST_Global;");
			else if (mapCheck.isSelected())
				ps.println(" | KWScript.ST_Map;");
			else
				ps.println(" | KWScript.ST_Icon;");
			ps.println();
			ps.println("// If you supply a name, it will be used to identify your script.  If you");
			ps.println("// don't, then the script's file name will be used.");
			ps.println();
			if (snText.getText() != null && snText.getText().length() > 0) {
				// Backslashes are doubled before quotes are escaped, so a"b is written as a\"b. In
				// the other order, the backslash added for the quote would itself be doubled,
				// giving a\\"b.
				ps.println("String ScriptName = \"" + snText.getText().replace("\\", "\\\\").replace("\"", "\\\"") + "\";");
				ps.println();
			}
			ps.println("// You should also always supply a description, since this is used to display");
			ps.println("// information about your script.");
			ps.println();
			if (dText.getText() != null && dText.getText().length() > 0) {
				ps.println("String ScriptDesc = \"" + dText.getText().replace("\\", "\\\\").replace("\"", "\\\"") + "\";");
				ps.println();
			}
			ps.println("// Give the application a hint as to the type of script this is.  If it's");
			ps.println("// intended as a \"fire-and-forget\" type (runs once when started and then");
			ps.println("// exits), define and set the \"OneShot\" variable to \"true.\"  If the script hangs");
			ps.println("// around, then you should define \"OneShot\" and set it to \"false.\"");
			ps.println();
			// OneShot and the return value of start are written to agree: a one-shot script gets
			// OneShot true and a start that returns false.
			ps.print("boolean OneShot = ");
			if (osCheck.isSelected())
				ps
				.println("true;");
			else
				ps
				.println("false;");
			ps.println();
			// FileVersion and the loadState/saveState stubs are written together, and only when
			// Load/Save state is checked.
			if (lsCheck.isSelected()) {
				ps.println("// If you are going to save your state, then you MUST supply the \"FileVersion\"");
				ps.println("// variable.  This allows you to determine the version of the data that you");
				ps.println("// are reading/writing.  Without this, any changes to the data you write into");
				ps.println("// the campaign file will cause the campaign file to become corrupted.");
				ps.println("//");
				ps.println("// DO NOT CORRUPT CAMPAIGN FILES!!!  If your data output changes, increment");
				ps.println("// your FileVersion and handle the changes appropriately (see the load/save");
				ps.println("// routines below for an example).");
				ps.println();
				ps.println("int FileVersion = 1;");
				ps.println();
			}
			ps.println("// Entry point for the script.  Each script must define a \"start\" method,");
			ps.println("// or else it will not be runnable by the application.");
			ps.println("//");
			ps.println("// return:  TRUE if the script will be hanging around, FALSE if it simply");
			ps.println("//          runs and then exits.");
			ps.println("boolean start()");
			ps.println("{");
			ps.println("    // ToDo:  put your script code here");
			if (osCheck.isSelected())
				ps.println("    return false;");
			else
				ps.println("    return true;");
			ps.println("}");
			ps.println();
			ps.println("// Exit point for the script.  Each script must define a \"stop\" method,");
			ps.println("// so the application can tell it to clear up after itself.  Even if your");
			ps.println("// script has nothing to clean up, you should define a \"stop\" method.");
			ps.println("void stop()");
			ps.println("{");
			ps.println("    // ToDo: put your script code here (if any)");
			ps.println("}");
			if (lsCheck.isSelected()) {
				ps.println();
				ps.println("/* IMPORTANT NOTE!!!!!!");
				ps.println(" *");
				ps.println(" * If you are writing a script that saves state information, then you had");
				ps.println(" * better be VERY CAREFUL about what you are doing!!  You have the potential");
				ps.println(" * to completely corrupt the campaign file if you do not store/restore your");
				ps.println(" * data correctly.");
				ps.println(" *");
				ps.println(" * Once a campaign has been corrupted in this fashion, there is just about no");
				ps.println(" * way to recover it, so BE CAREFUL!!!!!");
				ps.println(" *");
				ps.println("*/");
				ps.println("void loadState()");
				ps.println("{");
				ps.println("    // \"InputStream\" is defined and provided by the host program");
				ps.println("    java.io.ObjectInput oi = (java.io.ObjectInput)InputStream;");
				ps.println();
				ps.println("    // ToDo:  put your script code here");
				ps.println();
				ps.println("    unset(\"InputStream\");  // un-init the variable so it doesn't hang around");
				ps.println("}");
				ps.println();
				ps.println("void saveState()");
				ps.println("{");
				ps.println("    // \"OutputStream\" is defined and provided by the host program");
				ps.println("    java.io.ObjectOutput oo = (java.io.ObjectOutput)OutputStream;");
				ps.println();
				ps.println("    // ToDo:  put your script code here");
				ps.println();
				ps.println("    unset(\"OutputStream\");  // un-init the variable so it doesn't hang around");
				ps.println("}");
			}
			// The stream is closed before the file is read back, so all the text is on disk when
			// ScriptObj reads it.
			ps.close();
			// The new file is read back as a ScriptObj, named like the scripts loaded at start (file
			// name in the scripts dir). It is registered and listed only if its type lets it run on
			// this side; otherwise it stays on disk without being listed.
			ScriptObj so = new ScriptObj(f.getName());
			if ((isMaster() && so.forMaster()) ||
				(isPlayer() && so.forClient())) {
				// The script can run on this side, so register it
				Mapper.addScript(so);
				recreate();
			}
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Error with file: " + ex);
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Stops every assigned script and ignores EvalError, then empties the owner's list and
	 * rebuilds both columns. Nothing happens when no script is assigned.
	 */
	private void clearScripts() {
		if (assignedList != null && assignedList.size() > 0){
			for (ScriptPanel sp : assignedList) {
				try {
					sp.so.stop();
				} catch (EvalError e) {
				}
			}
			assignedList.clear();
			// The emptied list must reach the owner before createAvail runs, because createAvail
			// asks the owner's scriptAssigned which scripts to list as available.
			refreshAssigned();
			assignedPanel.removeAll();
			availPanel.removeAll();
			createAvail();
			createAssigned();
		}
	}

	/**
	 * Moves the first available row whose ScriptObj equals so into the assigned column, writes the
	 * new list to the owner, and restripes both columns. If no row matches, the owner still gets
	 * the unchanged list.
	 */
	protected void assignScript(ScriptObj so) {
		Iterator<ScriptPanel> it = availList.iterator();
		while (it.hasNext()) {
			ScriptPanel sp = it.next();
			if (sp.so.equals(so)) {
				assignedList.add(sp);
				availList.remove(sp);
				availPanel.remove(sp);
				sp.setAssigned(true);
				assignedPanel.add(sp);
				availSP.invalidate();
				availSP.validate();
				availSP.repaint();
				assignedSP.invalidate();
				assignedSP.validate();
				assignedSP.repaint();
				// The loop ends right after the list is changed, so the iterator is not advanced
				// over the changed list.
				break;
			}
		}
		refreshAssigned();
		refreshLists();
	}
	
	/**
	 * Drops the matching row from the available column only; the owner's assigned list is not
	 * touched.
	 */
	protected void deleteScript(ScriptObj so) {
		Iterator<ScriptPanel> it = availList.iterator();
		while (it.hasNext()) {
			ScriptPanel sp = it.next();
			if (sp.so.equals(so)) {
				availList.remove(sp);
				availPanel.remove(sp);
				availSP.invalidate();
				availSP.validate();
				availSP.repaint();
				break;
			}
		}
		refreshLists();
	}

	/**
	 * Stops the matching script, ignoring EvalError, and appends its row to the end of the
	 * available column, whatever the current filter is. The owner then gets the shortened list.
	 */
	protected void removeScript(ScriptObj so) {
		Iterator<ScriptPanel> it = assignedList.iterator();
		while (it.hasNext()) {
			ScriptPanel sp = it.next();
			if (sp.so.equals(so)) {
				assignedList.remove(sp);
				try {
					so.stop();
				} catch (EvalError e) {
					// Ignore failures while stopping
				}
				assignedPanel.remove(sp);
				availList.add(sp);
				sp.setAssigned(false);
				availPanel.add(sp);
				assignedSP.invalidate();
				assignedSP.validate();
				assignedSP.repaint();
				availSP.invalidate();
				availSP.validate();
				availSP.repaint();
				break;
			}
		}
		refreshAssigned();
		refreshLists();
	}

	/**
	 * Restripes both lists from the top, so a row moved to the end still fits the pattern; for
	 * example, four available rows get false, true, false, true.
	 */
	private void refreshLists() {
		boolean do_back = false;
		Iterator<ScriptPanel> it = availList.iterator();
		while (it.hasNext()) {
			ScriptPanel sp = it.next();
			sp.setBack(do_back);
			do_back = !do_back;
		}
		do_back = false;
		it = assignedList.iterator();
		while (it.hasNext()) {
			ScriptPanel sp = it.next();
			sp.setBack(do_back);
			do_back = !do_back;
		}
	}
		
	/**
	 * Builds a new list of the ScriptObjs in assigned order and hands it to the same owner that
	 * recreate reads from.
	 */
	private void refreshAssigned() {
		ArrayList<ScriptObj> al = new ArrayList<ScriptObj>();
		Iterator<ScriptPanel> it = assignedList.iterator();
		while (it.hasNext()) {
			ScriptPanel sp = it.next();
			al.add(sp.so);
		}
		if (md != null)
			md.setScripts(al);
		else if (bi != null)
			bi.setScripts(al);
		else
			if (isMaster())
				TopLevel.getInstance().setScripts(al);
			else
				ClientTop.getInstance().setScripts(al);
	}
	
	/**
	 * Escape, the window-close event and the Close button all end here; Mapper.sm is cleared
	 * before the dialog is disposed.
	 */
	private void closeDialog() {
		setVisible(false);
		Mapper.sm = null;
		dispose();
	}
	
	/**
	 * One row: a script icon with a popup menu, the name and description, and two buttons. b1
	 * assigns the script or toggles run/stop; b2 deletes or removes it. The in_avail flag sets the
	 * first role, and setAssigned switches it when the row moves between columns.
	 */
	class ScriptPanel extends JPanel {
		ScriptObj so = null;
		JButton b1, b2;
		JLabel scriptIcon = null;
		ActionListener availListener = new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				assignScript(so);
			}
		};
		
		/**
		 * Stops a running script or starts a stopped one. Exceptions are only printed, and the
		 * icon is updated either way.
		 */
		ActionListener assignedListener = new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				try {
					if (so.isRunning())
						so.stop();
					else
						startScript();
				}
				catch (Exception exx) {
					exx.printStackTrace();
				}
				// startScript returns before the script has started, so the icon is set once, from
				// the state seen 250 ms later; repeats are turned off.
				Timer t = new Timer(250, 
						new ActionListener(){
							public void actionPerformed(ActionEvent e){
								if (so.isRunning() && !so.oneShot()){
									b1.setIcon(ImageCache.getIcon("ScriptRunningN", "ss_run_n.png"));
									b1.setRolloverIcon(ImageCache.getIcon("ScriptRunningH", "ss_rs_h.png"));
									b1.setPressedIcon(ImageCache.getIcon("ScriptRunningP", "ss_rs_p.png"));
									b1.setToolTipText("Script running.  Press to stop.");
								}
								else {
									b1.setIcon(ImageCache.getIcon("StopScriptN", "ss_stop_n.png"));
									b1.setRolloverIcon(ImageCache.getIcon("StopScriptH", "ss_rs_h.png"));
									b1.setPressedIcon(ImageCache.getIcon("StopScriptP", "ss_rs_p.png"));
									b1.setToolTipText("Script stopped.  Press to run.");
								}
							}
					});
				t.setRepeats(false);
				t.start();
			}
		};
		
		protected void finalize() throws Throwable {
			so = null;
			b1 = null;
			b2 = null;
			scriptIcon = null;
		}
		
		/**
		 * do_back gives the row and its inner panels the dark stripe. The shown text comes from
		 * the script's name and description, and the tooltip adds the file name.
		 */
		ScriptPanel(ScriptObj so, boolean in_avail, boolean do_back){
			this.so = so;
			setLayout(new BorderLayout());
			if (do_back)
				setBackground(bc);
			JLabel l = new JLabel(ImageCache.getIcon("ScriptIcon", "script.png"));
			scriptIcon = l;
			l.addMouseListener(
				new MouseListener() {
					public void mouseClicked(MouseEvent e) {
						;
					}
		
					// The popup is checked on both press and release because Swing platforms
					// report the popup trigger on either event.
					public void mousePressed(MouseEvent e) {
						if (e.isPopupTrigger())
							Util.showMenu(e, createScriptPopupMenu());
					}
		
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger())
							Util.showMenu(e, createScriptPopupMenu());
					}
		
					public void mouseEntered(MouseEvent e) {
					}
		
					public void mouseExited(MouseEvent e) {
					}
				}
			);
			add(l, BorderLayout.WEST);
			JPanel p2 = new JPanel(new BorderLayout());
			add(p2, BorderLayout.CENTER);
			if (do_back)
				p2.setBackground(bc);
			String str = "<HTML><b><u>";
			str += so.getScriptName();
			str += "</u></b><BR>";
			str += "<FONT size=\"-2\">";
			str += so.getScriptDescription();
			str += "</FONT></HTML>";
			l = new JLabel(str);
			str = "<HTML>";
			str += so.getScriptName() + " (" + so.getFileName() + ")<BR>";
			str += so.getScriptDescription();
			str += "</HTML>";
			l.setToolTipText(str);
			// Every label gets the same fixed size, so all rows have equal text areas no matter
			// how long the description is.
			l.setPreferredSize(new Dimension(250, 50));
			p2.add(l, BorderLayout.NORTH);
			
			p2 = new JPanel();
			p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
			add(p2, BorderLayout.EAST);
			if (do_back)
				p2.setBackground(bc);
			// A one-shot script never gets an assign button; even in the available column it gets
			// the run/stop button and the assignedListener.
			if (in_avail && !so.oneShot()){
				b1 = new MyButton(ImageCache.getIcon("AssignScriptN", "ss_add_n.png"));
				b1.setRolloverIcon(ImageCache.getIcon("AssignScriptH", "ss_add_h.png"));
				b1.setPressedIcon(ImageCache.getIcon("AssignScriptP", "ss_add_p.png"));
				b1.setFocusPainted(false);
				b1.setBorderPainted(false);
				b1.setContentAreaFilled(false);
				b1.setMargin(new Insets(0, 0, 0, 0));
				b1.setToolTipText("Assign script");
				b1.addActionListener(availListener);
				p2.add(b1);
			}
			else {
				if (so.isRunning() && !so.oneShot()){
					b1 = new MyButton(ImageCache.getIcon("ScriptRunningN", "ss_run_n.png"));
					b1.setRolloverIcon(ImageCache.getIcon("ScriptRunningH", "ss_rs_h.png"));
					b1.setPressedIcon(ImageCache.getIcon("ScriptRunningP", "ss_rs_p.png"));
					b1.setToolTipText("Script running.  Press to stop.");
				}
				else {
					b1 = new MyButton(ImageCache.getIcon("StopScriptN", "ss_stop_n.png"));
					b1.setRolloverIcon(ImageCache.getIcon("StopScriptH", "ss_rs_h.png"));
					b1.setPressedIcon(ImageCache.getIcon("StopScriptP", "ss_rs_p.png"));
					b1.setToolTipText("Script stopped.  Press to run.");
				}
				b1.setFocusPainted(false);
				b1.setBorderPainted(false);
				b1.setContentAreaFilled(false);
				b1.setMargin(new Insets(0, 0, 0, 0));
				b1.addActionListener(assignedListener);
				p2.add(b1);
			}

			b2 = new MyButton(ImageCache.getIcon("RemoveScriptN", "ss_remove_n.png"));
			b2.setRolloverIcon(ImageCache.getIcon("RemoveScriptH", "ss_remove_h.png"));
			b2.setPressedIcon(ImageCache.getIcon("RemoveScriptP", "ss_remove_p.png"));
			b2.setFocusPainted(false);
			b2.setBorderPainted(false);
			b2.setContentAreaFilled(false);
			b2.setMargin(new Insets(0, 0, 0, 0));
			if (in_avail)
				b2.setToolTipText("Delete script");
			else
				b2.setToolTipText("Remove script");
			b2.addActionListener(
				 new ActionListener(){
					public void actionPerformed(ActionEvent ae){
						// This checks where the panel is now rather than the in_avail flag, so the
						// button follows the panel when it moves between lists. Only YES_OPTION
						// goes on with the delete.
						if (availList.contains(ScriptPanel.this)) {
							int rc = JOptionPane.showConfirmDialog(ScriptManager.this,
									"Permanently delete this script?",
									"Delete Script",
									JOptionPane.YES_NO_OPTION);
							if (rc != JOptionPane.YES_OPTION)
								return;
							// The delete goes to TopLevel or ClientTop together with the current
							// md and bi; recreate then rebuilds both columns from the updated
							// sources.
							if (isMaster())
								TopLevel.getInstance().deleteScript(
										ScriptPanel.this.so, md, bi);
							else
								ClientTop.getInstance().deleteScript(ScriptPanel.this.so, md, bi);
							recreate();
						}
						else {
							removeScript(so);
						}
					}
			});
			p2.add(b2);
			// Capping the maximum size at the preferred size stops BoxLayout from stretching the
			// rows to fill the column height.
			setMaximumSize(getPreferredSize());
		}
		
		/**
		 * Runs so.start on a SwingWorker thread, so a long start does not block the event thread.
		 * done runs on the event thread after doInBackground finishes and reports any error stored
		 * in errEx.
		 */
		private void startScript() {
			new SwingWorker<Void, Void>() {
				private Exception errEx;
				@Override
				protected Void doInBackground() throws Exception {
					try {
						ScriptPanel.this.so.start();
					} catch (Exception debug_ex) {
						errEx = debug_ex;
						debug_ex.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void done() {
					if (errEx != null) {
						JOptionPane.showMessageDialog(Mapper.getFrame(),
								"An error occurred with the script: " +
								errEx.toString(),
								"Script Error",
								JOptionPane.ERROR_MESSAGE);
						errEx = null;
					}
				}
			}.execute();
		}
		
		/**
		 * Builds a new menu on each popup trigger, with edit and reload entries and, if the script
		 * supplies one, its own menu.
		 */
		private JPopupMenu createScriptPopupMenu(){
			JPopupMenu menu = null;
			JMenuItem item;
			menu = new JPopupMenu();
			
			menu.add(item = new JMenuItem("Edit script"));
			item.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							StringBuilder sb = new StringBuilder();
							try {
								// The path comes from the raltaRen.workingDir property, falling back
								// to user.dir, plus "/scripts".
								String scriptDir = System.getProperty("raltaRen.workingDir",
										System.getProperty("user.dir")) + "/scripts";
								// Each line is appended with "\n", so the saved text uses "\n"
								// line ends and ends with one.
								BufferedReader br = new BufferedReader(new FileReader(
										new File(scriptDir, so.getFileName())));
								String str;
								while ((str = br.readLine()) != null) {
									sb.append(str + "\n");
								}
								br.close();
							}
							catch(Exception ex) {
								JOptionPane.showMessageDialog(Mapper.getFrame(), "Error with file: " + ex);
								ex.printStackTrace();
								return;
							}
							JTextArea ta = new JTextArea(sb.toString());
							JScrollPane sp = new JScrollPane(ta);
							Object[] options = {"OK", "Cancel"};
							Object[] message = new Object[1];
							ta.setRows(20);
							ta.setColumns(45);
							message[0] = sp;
							int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message,
									"Edit Script", JOptionPane.DEFAULT_OPTION,
									JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
							// Only OK saves; Cancel or closing the dialog leaves the file
							// unchanged.
							if (r != JOptionPane.YES_OPTION)
								return;

							try {
								String scriptDir = System.getProperty("raltaRen.workingDir",
								System.getProperty("user.dir")) + "/scripts";
								// The edited text replaces the whole file.
								PrintStream ps = new PrintStream(new FileOutputStream(
										new File(scriptDir, so.getFileName())));
								ps.print(ta.getText());
								ps.close();
								// A running script is stopped and then restarted only if its type
								// lets it run on this side; a stopped script stays stopped.
								if (so.isRunning()) {
									try {
										so.stop();
										if ((isMaster() && so.forMaster()) ||
											(isPlayer() && so.forClient()))
											startScript();
									} catch( Exception debug_ex ) {
										debug_ex.printStackTrace();
										JOptionPane.showMessageDialog(Mapper.getFrame(),
												"An error occurred with the script: " +
												debug_ex.toString(),
												"Script Error",
												JOptionPane.ERROR_MESSAGE);
									}
								}
							} catch (Exception ex) {
								JOptionPane.showMessageDialog(Mapper.getFrame(), "Error with file: " + ex);
								ex.printStackTrace();
								return;
							}
						}
					}
			);

			menu.add(item = new JMenuItem("Reload script"));
			item.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try {
								// Reload stops the script, re-reads it with init(true) and
								// rebuilds both lists. Any failure is reported and the lists are
								// rebuilt.
								so.stop();
								so.init(true);
								recreate();
							} catch (Exception ex) {
								ex.printStackTrace();
								JOptionPane.showMessageDialog(Mapper.getFrame(),
										"An error occurred with the script: " +
										ex.toString(),
										"Script Error",
										JOptionPane.ERROR_MESSAGE);
								recreate();
							}
						}
					}
			);

			JMenu sm = so.getScriptMenu();
			if (sm != null)
				menu.add(sm);
			
			// The script icon is set as invoker, so the menu is tied to the icon the user clicked.
			menu.setInvoker(scriptIcon);
			return menu;
		}
		
		/**
		 * Sets the stripe colour on the row and its direct JPanel children, which are the text and
		 * button panels; labels and buttons keep their own look.
		 */
		public void setBack(boolean do_back) {
			Component c[] = getComponents();
			for (int i = 0; i < c.length; i++){
				if (c[i] instanceof JPanel){
					if (do_back)
						c[i].setBackground(bc);
					else
						c[i].setBackground(dbc);
				}
			}
			if (do_back)
				setBackground(bc);
			else
				setBackground(dbc);
			repaint();
		}
		
		/**
		 * Moves b1 from one listener to the other and sets its icons and both tooltips. Removing a
		 * listener that is not registered has no effect, so calling this twice with the same value
		 * leaves b1 with one listener.
		 */
		public void setAssigned(boolean assigned) {
			if (assigned) {
				b1.removeActionListener(availListener);
				b1.addActionListener(assignedListener);
				if (so.isRunning() && !so.oneShot()){
					b1.setIcon(ImageCache.getIcon("ScriptRunningN", "ss_run_n.png"));
					b1.setRolloverIcon(ImageCache.getIcon("ScriptRunningH", "ss_rs_h.png"));
					b1.setPressedIcon(ImageCache.getIcon("ScriptRunningP", "ss_rs_p.png"));
					b1.setToolTipText("Script running.  Press to stop.");
				}
				else {
					b1.setIcon(ImageCache.getIcon("StopScriptN", "ss_stop_n.png"));
					b1.setRolloverIcon(ImageCache.getIcon("StopScriptH", "ss_rs_h.png"));
					b1.setPressedIcon(ImageCache.getIcon("StopScriptP", "ss_rs_p.png"));
					b1.setToolTipText("Script stopped.  Press to run.");
				}
				b2.setToolTipText("Remove script");
			}
			else {
				b1.removeActionListener(assignedListener);
				b1.addActionListener(availListener);
				
				b1.setIcon(ImageCache.getIcon("AssignScriptN", "ss_add_n.png"));
				b1.setRolloverIcon(ImageCache.getIcon("AssignScriptH", "ss_add_h.png"));
				b1.setPressedIcon(ImageCache.getIcon("AssignScriptP", "ss_add_p.png"));
				b1.setToolTipText("Assign script");
				b2.setToolTipText("Delete script");
			}
		}
	}
}
