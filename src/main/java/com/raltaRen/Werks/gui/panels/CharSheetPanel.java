/*
 * Builds a Swing panel for one character sheet, drawn by a CSParser definition that a static
 * initializer loads once from the XML files in the working directory's "defs" folder. The no-arg
 * constructor lets the user pick a definition and allocates empty data. The File constructor tries
 * Mapper.csp first and then each loaded definition in order until one reads the file. Both call
 * makePanel and set valid only on success; otherwise csp may stay null, which isModified would
 * dereference. makePanel adds the View/Edit, Save, Save for print and Close buttons and hooks
 * description handling onto every MultiList field, and saveFile writes back through the same
 * parser.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetData;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CharSheetPanel extends JPanel {

	//----------------------------------------------------------------------
	// Variables
	//----------------------------------------------------------------------

	private CharSheetDataList dataList;

	/**
	 * Display name used as the suggested save name; "New" for a sheet not yet saved.
	 */
	private String fileName;
	/**
	 * Full path of the sheet, null for a new sheet until its first save.
	 */
	private String fullName;
	/**
	 * Set only after makePanel has run; isSheetValid reports it.
	 */
	private boolean valid;

	//----------------------------------------------------------------------
	// Static Helpers
	//----------------------------------------------------------------------

	private static boolean isPlayer() {
		// Player mode unless the system property raltaRen.isMaster is "true" (Boolean.getBoolean
		// reads system properties, not strings).
		return (!Boolean.getBoolean("raltaRen.isMaster"));
	}


	//======================================================================
	// Character Sheet Redering Object (CSP)
	//======================================================================

	private CSParser csp;

	//------------------------------------------------------------------
	// Character Sheet Definitions
	//------------------------------------------------------------------

	private static ArrayList<CSParser> csDefList = new ArrayList<CSParser>();
	/**
	 * These three lists stay aligned by index, since a definition is added to all three together
	 * or to none, so index i in the combo box picks parser i and file name i.
	 */
	private static ArrayList<String> defIdList = new ArrayList<String>();
	private static ArrayList<String> defFileNameList = new ArrayList<String>();

	static {
		// Runs once when the class loads, so definitions added to the folder later are not seen
		// until restart.
		File defsDir = new File(MyProps.getWorkingDir(), "defs");
		if(defsDir.exists() && defsDir.isDirectory()) {
			File[] files = defsDir.listFiles();
			// Sorting by path fixes both the combo order and the order in which the File
			// constructor probes definitions.
			Arrays.sort(files);
			for(int i=0; i<files.length; ++i) {
				// Backslashes become forward slashes before the path is passed to loadDefinition;
				// the ".xml" test is case-sensitive, so "a.XML" is skipped.
				String path = files[i].toString().replace('\\', '/');
				if(path.endsWith(".xml")) {
					CSParser csp = new CSParser();
					try {
						csp.loadDefinition(path);
					} catch(Exception ex) {
						// A load exception is kept as the parser's error string, which the invalid
						// branch prints.
						csp.setErrorString(ex.toString());
					}
					if(csp.isValid()) {
						defIdList.add(csp.getID());
						csDefList.add(csp);
						defFileNameList.add(files[i].getName());
					} else {
						System.out.println("Def error (" + path + "): " + csp.getErrorString());
					}
				}
			}
		}
	}

 
	//----------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------

	protected void finalize() throws Throwable {
		csp = null;
		fileName = null;
		fullName = null;
		dataList = null;
	}

 	public CharSheetPanel() {
		Object[] defs = csDefList.toArray();
		Object[] defNames = defIdList.toArray();

		if(defNames != null && defNames.length > 0) {
			JComboBox defCombo = new JComboBox(defNames);
			defCombo.setEditable(false);
			//----------------------------------------------------------
			// Find default
			//----------------------------------------------------------
			int i =0;
			// The default is the first definition file name, in sorted order, that occurs anywhere
			// in the configured def string; e.g. "defs/fantasy.xml" contains "fantasy.xml" and
			// selects that entry.
			String cdef = Mapper.config.getDef();
			if(cdef != null && cdef.length() > 0) {
				for(String s : defFileNameList) {
					if(cdef.indexOf(s) != -1) {
						defCombo.setSelectedIndex(i);
						break;
					}
					// i counts the file names passed so far, so on a match it equals that
					// definition's combo index.
					++i;
				}
			}
			Object[] options = {"OK", "Cancel"};
			Object[] message = new Object[2];

			// The first element is a string explanation, the second
			// is the combo box.
			String s = "<HTML><FONT face=\"Arial, Verdana, Helvetica\" size=-1>";
			s += "Select the definition you'd like to use for this new character sheet:";
			s += "</FONT></HTML>";
			JLabel label = new JLabel(s);
			message[0]=label;
			message[1]=defCombo;
			int r = JOptionPane.showOptionDialog(Mapper.getFrame(), message,
								"New Character Sheet",
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.PLAIN_MESSAGE,
								null,
								options,
								options[0]);
			// With custom options the result is the button index: "OK" gives 0, which equals
			// OK_OPTION, "Cancel" gives 1 and closing gives CLOSED_OPTION; any of the latter
			// leaves csp null and valid false.
			if(r != JOptionPane.OK_OPTION) return;

			// The parser is the shared static instance, but allocateData gives this panel its own
			// data list.
			this.csp = (CSParser)defs[defCombo.getSelectedIndex()];
			this.dataList = csp.allocateData();
			this.fullName = null;
			this.fileName = "New";
			this.makePanel();
			valid = true;
		} else {
JOptionPane.showMessageDialog(
	Mapper.getFrame(),
	"There are no definitions installed",
	"No Definitions", 
	JOptionPane.PLAIN_MESSAGE);
		}
	}

	public CharSheetPanel(File f) {

		// Names are set before reading, so they hold the file's name even if no definition can
		// read it.
		this.fullName = f.toString();
		this.fileName = f.getName();

		// The parser in Mapper.csp gets the first try; on a failed read its data list is dropped
		// and the loop below runs.
		if(Mapper.csp != null) {
			this.dataList = Mapper.csp.allocateData();

			if(!Mapper.csp.readData(this.dataList,  this.fullName)) {
				this.dataList = null;
			} else {
				this.csp = Mapper.csp;
			}
		}
		if(this.csp == null) {
			// Each definition is tried in sorted order, and the first whose readData succeeds is
			// kept; a failure resets csp to null, so csp ends null when none match.
			Iterator it = csDefList.iterator();
			while(it.hasNext()) {
				this.csp = (CSParser)it.next();
				this.dataList = this.csp.allocateData();
				if(this.csp.readData(this.dataList,  this.fullName)) {
					break;
				} else {
					this.csp = null;
				}
			}
		}

		// No definition read the file: the panel stays empty and valid stays false.
		if(this.csp == null) return;

		this.makePanel();
		valid = true;
	}
	
	/**
	 * Requires csp and dataList to be set; both constructors call it only after they are.
	 */
	private void makePanel() {
		this.setLayout(new BorderLayout());
		this.add(this.csp.createPane(this.dataList), BorderLayout.CENTER);
		// Modified state is cleared after the pane is built, so a new or just-loaded sheet does
		// not trigger the discard prompt on Close.
		this.csp.clearModified(this.dataList);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		this.add(bottomPanel, BorderLayout.SOUTH);

		JPanel buttonPanel = new JPanel(
			new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		JButton button = new MyButton("View");
		// FlowLayout ignores the BorderLayout constraints, so buttons appear left to right in add
		// order: View, Save..., Save for print..., Close.
		buttonPanel.add(button, BorderLayout.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The label names the mode the next click switches to: "Edit" while viewing,
				// "View" while editing.
				viewing = !viewing;
				if(viewing) {
					((JButton)e.getSource()).setText("Edit");
				} else {
					((JButton)e.getSource()).setText("View");
				}
				csp.setEnabled(dataList, !viewing);
				// On entering view mode, getData is called on each modified entry, then
				// clearModified is applied to the whole list.
				if(viewing) {
					Iterator<CharSheetData> it = dataList.iterator();
					while(it.hasNext()) {
						CharSheetData csd = it.next();
						if(csd.isModified()) {
							csd.getData();
						}
					}
					csp.clearModified(dataList);
				}
			}
		});

		button = new MyButton("Save...");
		buttonPanel.add(button, BorderLayout.WEST);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFile(false);
			}
		});

		button = new MyButton("Save for print...");
		buttonPanel.add(button, BorderLayout.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveFile(true);
			}
		});

		button = new MyButton("Close");
		buttonPanel.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The confirmation appears only when the sheet is modified; unmodified sheets
				// close at once.
				if(isModified()) {
					int r = JOptionPane.showConfirmDialog(Mapper.getFrame(),
						"Discard modifications to this character sheet?",
						"Abandon Edits?",
						JOptionPane.YES_NO_OPTION);
					// Only YES removes the panel. NO or closing the dialog (CLOSED_OPTION)
					// keeps it.
					if(r != JOptionPane.YES_OPTION) return;
				}

				// Same system property as isPlayer decides whether the master or the client top
				// window removes the panel.
				if(Boolean.getBoolean("raltaRen.isMaster")) {
					TopLevel.getInstance().removeMapPanel(CharSheetPanel.this);
				} else {
					ClientTop.getInstance().removeMapPanel(CharSheetPanel.this);
				}
			}
		});

		// Listeners are attached last because they read each entry's UI, which exists only after
		// createPane.
		createCustomListeners();
	}

	//----------------------------------------------------------------------
	// Validation/Validity
	//----------------------------------------------------------------------

	public boolean isSheetValid() {
		return this.valid;
	}

	public boolean isModified() {
		return this.csp.isModified(this.dataList);
	}
	public CSParser getCSP() { return csp; }

	private boolean viewing;

	//----------------------------------------------------------------------
	// Custom Listener(s)
	//----------------------------------------------------------------------

	private void handleTableMouse(MultiList ml, MouseEvent e) {
		// Wired to press, click and release because which of these is the popup trigger depends on
		// the platform.
		if(!e.isPopupTrigger()) return;
		int idx = ml.getTable().rowAtPoint(e.getPoint());
		if(idx == -1) return;
		// Selects the row under the pointer so the menu and selection refer to the same row.
		ml.getTable().setRowSelectionInterval(idx, idx);

		// The first column's string is the key used for description lookups.
		final String ss = (String)ml.getValueAt(idx, 0);

		JPopupMenu menu = null;

		// A "Show description" item and separator are added only when findDesc finds the key;
		// otherwise null is passed to createPopupMenu.
		if(Descriptions.findDesc(ss)) {
			menu = new JPopupMenu();

			JMenuItem item;
			menu.add(item = new JMenuItem("Show description"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String desc = Descriptions.getDesc(ss);
					if(desc != null) {
						Descriptions.showDesc(Mapper.getFrame(), ss);
					} else {
						if(isPlayer()) {
							// With no description text, in player mode addDescriptionListener is
							// called with null.
							Descriptions.addDescriptionListener(null);
						}
					}
				}
			});
			menu.add(new MyMenuSeparator());
		}
		Util.showMenu(e, ml.createPopupMenu(menu));
	}

	private void createCustomListeners() {
		// Only entries whose UI is a MultiList get the mouse, selection and description handlers.
		Iterator<CharSheetData> it = dataList.iterator();
		while(it.hasNext()) {
			CharSheetData csd = it.next();
			JComponent jc = csd.getUI();
			if(jc != null && jc instanceof MultiList) {
				final MultiList ml = (MultiList)jc;
				ml.addTableMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) { handleTableMouse(ml, e); }
					public void mouseClicked(MouseEvent e) { handleTableMouse(ml, e); }
					public void mouseReleased(MouseEvent e) { handleTableMouse(ml, e); }
				});
				ml.addTableListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Ignore extra messages.
						if(e.getValueIsAdjusting()) return;
						ListSelectionModel tlsm = (ListSelectionModel)e.getSource();
						if (tlsm.isSelectionEmpty()) {
							// An empty selection is mirrored as index -1.
							ml.setSelectedIndex(-1);
						} else {
							// Find out which indexes are selected.
							int idx = tlsm.getMinSelectionIndex();
							ml.setSelectedIndex(idx);
							// The description button is enabled only when the selected row's key
							// has a description.
							ml.setDescButtonEnabled((idx != -1) && Descriptions.findDesc((String)ml.getValueAt(idx, 0)));
						}
					}
				});
				ml.addDescHandler(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// Reads the index stored by the selection listener above, so it acts on
						// the row selected last.
						int i= ml.getSelectedIndex();
						String key = (String)ml.getValueAt(i, 0);
						String desc = Descriptions.getDesc(key);
						if(desc != null) {
							Descriptions.showDesc(Mapper.getFrame(), key);
						} else {
							if(isPlayer()) {
								Descriptions.addDescriptionListener(null);
							}
						}
					}
				});
			}
		}
	}

	//----------------------------------------------------------------------
	// Save
	//----------------------------------------------------------------------

	public void saveFile(boolean for_print) {
		File f;

		// Uses a Swing chooser on most platforms and the Mac chooser when Mapper.isMacUI is set.
		if(!Mapper.isMacUI) {
			JFileChooser chooser = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(
				new String[]{"xml"}, "XML Files");
	
			chooser.setFileFilter(filter);
			chooser.setDialogTitle("Save Character Sheet");
			// The current name, "New" for an unsaved sheet, is offered as the default file name.
			if(this.fileName != null) {
				chooser.setSelectedFile(new File(this.fileName));
			}

			chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));

			int rc = chooser.showDialog(Mapper.getFrame(),
					"Save");

			if (rc != JFileChooser.APPROVE_OPTION) return;

			f = chooser.getSelectedFile();
		} else {
			f = FileUtil.macChooseFile("Save Character Sheet", this.fileName, false,
					new String[]{".xml"}, false, false);
		}

		// Covers the Mac chooser returning null; the Swing path has already returned on cancel.
		if(f == null) return;

		String s = f.toString().toLowerCase();

		// The existence check uses the name that will be written: "hero" is checked as "hero.xml".
		// The lowercased test keeps "Hero.XML" unchanged. Under the Mac UI no overwrite prompt is
		// shown.
		if((s.endsWith(".xml") ? f : new File(f.toString() + ".xml")).exists() && !Mapper.isMacUI) {
			int rc = JOptionPane.showConfirmDialog(Mapper.getFrame(),
					"Overwrite existing file?",
					"File Already Exists",
					JOptionPane.YES_NO_OPTION);
			if (rc != JOptionPane.YES_OPTION) return;
		}

		// Names are updated before writing, so the panel takes the new name and path.
		this.fileName = f.getName();
		this.fullName = f.toString();

		if(s.endsWith(".xml")) {
			this.csp.writeData(this.dataList, this.fullName, for_print);
		} else {
			// A missing ".xml" is appended to both names, e.g. "hero" becomes "hero.xml".
			this.fileName += ".xml";
			this.fullName += ".xml";
			this.csp.writeData(this.dataList, this.fullName, for_print);
		}
		// The sheet counts as unmodified after writing, so Close will not prompt.
		this.csp.clearModified(this.dataList);
		// The owning top window is given the new names to relabel this panel.
		if(Boolean.getBoolean("raltaRen.isMaster")) {
			TopLevel.getInstance().configureMapPanel(this.fileName, null, this, this.fullName);
		} else {
			ClientTop.getInstance().configureMapPanel(this.fileName, null, this, this.fullName);
		}
	}
	
	public String getFullFileName() { return this.fullName; }
	public String getFileName() { return this.fileName; }
}
