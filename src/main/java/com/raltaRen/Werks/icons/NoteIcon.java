/*
 * A map icon that holds a free-text note. Its tooltip shows the icon name and the start of the
 * note. A popup menu or a left double-click opens a dialog to read the note, and only the master
 * can edit the title and text there. The note is saved with the icon in two ways: in the
 * Externalizable stream after the superclass data, and only when the icon is mutable; and in XML
 * as a note-text tag inside a note block. The open dialog is kept in a field, so later view
 * requests reuse it until OK, Cancel, a window close, closeView or finalization disposes it and
 * clears the field.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class NoteIcon extends BaseIcon {
	private static final long serialVersionUID = 4353509L;
	// ------------------------------------------------------------
	// FIELDS
	// ------------------------------------------------------------
	private JDialog dialog = null;
	/**
	 * Null means there is no note. shallowClone also turns an empty string into null, and
	 * setTipText builds a tooltip only when this is non-null.
	 */
	public String note = null;
	/**
	 * Directory the save chooser opens in. It starts as the working directory and becomes the
	 * parent of each file chosen in saveNote.
	 */
	private File ioFile = new File(System.getProperty("user.dir"));
	
	// ------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------
	@Override
	protected void finalize() throws Throwable {
		note = null;

		// Close any note dialog that is still open so its window goes away with the icon.
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}

		super.finalize();
	}

	@Override
	protected void setType() {
		type = T_Note;
		isIcon = true;
		hostile = HT_Neutral;
	}
	
	public NoteIcon() {
		setTipText();
	}

	public NoteIcon(String name) {
		super(name);
		setTipText();
	}

	public NoteIcon(String name, boolean visible) {
		super(name, visible);
		setTipText();
	}

	public NoteIcon(NoteIcon bi) {
		super(bi);
		// Copies the text into a new String object; a null note stays null.
		note = bi.note != null ? new String(bi.note) : null;
		setTipText();
	}

	public void shallowClone(NoteIcon other) {
		super.shallowClone(other);
		// An empty note is stored as null, so later code only has to test for null. A non-empty
		// note is shared by reference, not copied.
		if (other.note != null && other.note.length() > 0){ 
			note = other.note;
		}
		else {
			note = null;
		}
	}

	// ------------------------------------------------------------
	// EVENT HANDLERS
	// ------------------------------------------------------------
	/**
	 * Overrides BaseIcon.mousePressed(..)
	 */
	@Override
	public void mousePressed(MouseEvent me) {
		// Master note icon:
		if (this.isMaster() && me.isPopupTrigger()) {

			// Check targeting & pickup mode:
			if (parentMap.isTargeting()) {
				// A popup click during targeting or pickup only cancels that mode; the selection
				// is not changed and no menu appears.
				parentMap.abortTargeting();
				return;
			}
			if (parentMap.isPickup()) {
				parentMap.abortPickup();
				return;
			}

			// Set selection:
			if (!me.isShiftDown()) {
				// Without Shift, right-clicking an unselected icon makes it the only selection.
				// With Shift, the click toggles this icon alone.
				if (!selected) {
					parentMap.deselectAllBut(this);
				}
				this.setSelected(true);
			} else {
				this.setSelected(!selected);
			}

			// Bring up our popup menu:
			TopLevel.getInstance().enableEditMenuItems();
			// Popup triggers are checked in both mousePressed and mouseReleased because Swing
			// reports isPopupTrigger on press on some platforms and on release on others.
			Util.showMenu(me, createPopupMenu(null));
		}

		// Non-master note icon:
		else if (!isMaster() && me.isPopupTrigger()) {
			// Deselect everything:
			parentMap.deselectAllBut(null);

			// Bring up the popup:
			Util.showMenu(me, createPopupMenu(null));
		}

		// Otherwise:
		else {
			// Any press that is not a popup trigger goes to BaseIcon's handling.
			super.mousePressed(me);
		}
	}

	/**
	 * Overrides BaseIcon.mouseReleased(..)
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
		// Master note icon:
		if (this.isMaster() && me.isPopupTrigger()) {

			// Check targeting & pickup mode:
			if (parentMap.isTargeting()) {
				parentMap.abortTargeting();
				return;
			}
			if (parentMap.isPickup()) {
				parentMap.abortPickup();
				return;
			}

			// Set selection:
			if (!me.isShiftDown()) {
				if (!selected) {
					parentMap.deselectAllBut(this);
				}
				this.setSelected(true);
			} else {
				this.setSelected(!selected);
			}

			// Bring up our popup menu:
			TopLevel.getInstance().enableEditMenuItems();
			Util.showMenu(me, createPopupMenu(null));
		}

		// Non-master note icon:
		else if (!isMaster() && me.isPopupTrigger()) {
			// Deselect everything:
			parentMap.deselectAllBut(null);

			// Bring up the popup:
			Util.showMenu(me, createPopupMenu(null));
		}

		// Left-mouse button:
		else if (SwingUtilities.isLeftMouseButton(me) &&
				 me.getClickCount() > 1) {
			// A left double-click calls endDrag first and then opens the note viewer. Any other
			// release goes to BaseIcon.
			endDrag(me);
			viewNote();
		}
		else{
			super.mouseReleased(me);
		}
	}

	@Override
	public void setNote(String s) {
		note = s;
		// Refresh the tooltip so it matches the new text.
		setTipText();
	}

	@Override
	public void setTipText() {
		String currentTip = null;
		// No tooltip is built for hidden icons, or for non-master users when the icon is not
		// visible. A null note also leaves currentTip null, which clears the tooltip.
		if (!hidden && (isMaster() || visible)) {
			if (note != null) {
				// Example: a 120-character note shows its first 50 characters and a 10-character
				// note shows all 10; both end with an ellipsis.
				currentTip = "<html><center>" + this.currentName() +
							"<P>" + note.substring(0, Math.min(note.length(), 50)) + "...</center></html>";
								
			}
		}
		setToolTipText(currentTip);
	}

	// ############################################################
	// PUBLIC INSTANCE METHODS
	// ############################################################

	// ------------------------------------------------------------
	// OTHER PUBLIC METHODS
	// ------------------------------------------------------------
	public void saveNote() {
		// Check if there is any text to save:
		if (note == null || note.length() == 0) {
			// There is nothing to write for a null or empty note, so no chooser is shown.
			return;
		}

		// Get filename:
		File f; 
		// Outside the Mac UI a Swing chooser with a .txt filter is used. The Mac path uses
		// FileUtil.macChooseFile instead and skips the overwrite prompt below.
		if(!Mapper.isMacUI){
			JFileChooser fc = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(new String[] { "txt" }, "Text files");
			fc.addChoosableFileFilter(filter);
			fc.setFileFilter(filter);
			fc.setDialogTitle("Save Note");
			fc.setCurrentDirectory(ioFile);
			int rc = fc.showDialog(Mapper.getFrame(), "Save");
			if (rc != JFileChooser.APPROVE_OPTION) {
				return;
			}
			f = fc.getSelectedFile();		
		}
		else{
			f = FileUtil.macChooseFile("Save Note", ioFile, null, false, new String[] {".txt"}, false, false);
		}

		// Either chooser path can end without a file, and that is treated as a cancel.
		if (f == null) {
			return;
		}

		// Check if file exists:
		if (f.exists() && !Mapper.isMacUI ) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), "Overwrite existing file?",
					"File Exists", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (r != JOptionPane.OK_OPTION) {
				return;
			}
		}

		// Save ioFile for next time:
		ioFile = f.getParentFile();


		// Write file:
		try {
			// println adds a line separator after the note. Any exception is shown in a message
			// dialog instead of being thrown.
			PrintStream ps = new PrintStream(new FileOutputStream(f));
			ps.println(note);
			ps.flush();
			ps.close();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Error saving file: " + e);
		}

	}

	public void viewNote() {
		// Already viewing?
		if (dialog != null) {
			// Each icon has at most one dialog, so a second request just shows the existing one
			// again.
			dialog.setVisible(true);
			return;
		}

		// Allow viewing and editing for master?
		if (this.isMaster()) {
			// The title differs for the master, and the title field and text area below are
			// editable only for the master.
			dialog = new MyDialog(Mapper.getFrame(), "View/Edit Map Note", false);
		} else {
			dialog = new MyDialog(Mapper.getFrame(), "View Map Note", false);
		}
		dialog.getContentPane().setLayout(new BorderLayout());
		JPanel panel;
		
		panel = new JPanel();
		// tf and ta are final so the OK listener can read their contents when it runs.
		final JTextField tf = new JTextField(this.currentName());
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(new JLabel("Note Title: "));
		panel.add(tf);
		dialog.getContentPane().add(panel, BorderLayout.NORTH);


		panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Note:"), BorderLayout.NORTH);
		final JTextArea ta = new JTextArea(10, 30);
	    ta.setDragEnabled(true);
		JScrollPane scroll = new JScrollPane(ta);
		panel.add(scroll, BorderLayout.CENTER);
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		
		tf.setEditable(this.isMaster());
		
		// setText(null) clears the area, so an icon with no note opens blank.
		ta.setText(note);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		// These rows and columns replace the 10 by 30 given to the constructor before pack sizes
		// the dialog.
		ta.setRows(10);
		ta.setColumns(60);
		ta.setEditable(this.isMaster());

		// Action buttons:
		panel = new JPanel();

		JButton b = new MyButton("OK");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Edits are stored only for the master, and then the icon is passed to
				// SendMsg.updatedItem. For other users OK just closes the dialog.
				if (BaseIcon.isMaster()) {
					NoteIcon.this.setName(tf.getText());
					NoteIcon.this.setNote(ta.getText());
					SendMsg.updatedItem(NoteIcon.this);
				}

				// Clearing the field after dispose makes the next viewNote build a fresh dialog
				// with the current note.
				NoteIcon.this.dialog.setVisible(false);
				NoteIcon.this.dialog.dispose();
				NoteIcon.this.dialog = null;
			}
		});
		panel.add(b);
		b = new MyButton("Cancel");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Cancel closes the dialog without storing anything typed into it.
				NoteIcon.this.dialog.setVisible(false);
				NoteIcon.this.dialog.dispose();
				NoteIcon.this.dialog = null;
			}
		});
		panel.add(b);
		dialog.getContentPane().add(panel, BorderLayout.SOUTH);

		// Window close:
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// Closing the window acts like Cancel.
				NoteIcon.this.dialog.setVisible(false);
				NoteIcon.this.dialog.dispose();
				NoteIcon.this.dialog = null;
			}
		});

		// Place window in center:
		dialog.pack();
		// The dialog is centered over the main frame's bounds after its size is clamped to them.
		// Example: a frame at x=100 with width 800 and a dialog 400 wide gives x = 100 + (800 -
		// 400) / 2 = 300.
		Rectangle screenSize = Mapper.getFrame().getBounds();
		Dimension frameSize = dialog.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		dialog.setLocation(screenSize.x + (screenSize.width - frameSize.width) / 2,
				screenSize.y + (screenSize.height - frameSize.height) / 2);

		// Request focus on text field:
		Runnable r = new Runnable() {
			public void run() {
				tf.requestFocus();
			}
		};
		// The focus request is handed to Util.runOnDispatchThread before the dialog is made
		// visible.
		Util.runOnDispatchThread(r);

		// Bring up dialog:
		dialog.setVisible(true);
	}

	@Override
	public JPopupMenu createPopupMenu(final KTree sourceTree) {

		// single decides whether the per-item entries are offered. The checks run in this order: a
		// source tree counts its selected paths; a non-master is always single; a loaded parent
		// map counts its selected icons; otherwise TopLevel's count is used.
		boolean single = true; // default for the loose icons
		if (sourceTree != null) {
			// Example: two selected tree paths give single = false, which hides Save, View and
			// Speak note.
			single = sourceTree.getSelectionPaths().length == 1; // players/groups; single only for single selection
		}
		else if (!isMaster()) {
			single = true; // loose icon players can't gather so it always is a single (selected).
		}
		else if (parentMap != null && parentMap.isLoaded()) {
			single = (parentMap.countSelectedIcons() == 1);
		}
		else if (isMaster()) {
			single = (TopLevel.getInstance().countSelectedIcons() == 1);
		}

		// The new menu is stored in the inherited menu field, replacing the previous one.
		menu = new JPopupMenu();

		// Single item stuff:
		if (single) {
			// Save note to file:
			JMenuItem item = menu.add(new JMenuItem("Save..."));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					saveNote();
				}
			});
			// View/Edit
			item = menu.add(new JMenuItem("View..."));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					viewNote();
				}
			});

			// Speak Note
			item = menu.add(new JMenuItem("Speak note"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// The note text is passed to DiceDialog.chatMsg in three argument positions.
					DiceDialog.chatMsg(null, null, note, note, note, true); 
				}
			});

			if (isMaster()) {
				menu.add(new MyMenuSeparator());
				}
		}




		// Non-master users get only the single-item entries, and this early return also skips
		// setting the invoker below.
		if (!isMaster()) {
			return menu;
		}

		// Modify menu:
		JMenu sub;
		menu.add(sub = new JMenu("Modify"));
		JMenuItem entry;


		if (parentMap != null) {
			// Opacity is offered only when the icon belongs to a map.
			entry = sub.add(new JMenuItem("Opacity..."));
			entry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					parentMap.setItemOpacity(NoteIcon.this);
					}
			});

			sub.add(new MyMenuSeparator());
		}	

		// Delete:
		entry = sub.add(new JMenuItem("Delete..."));
		entry.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		entry.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Delete goes through TopLevel.deleteAction with a null first argument, not
				// through this icon.
				TopLevel.getInstance().deleteAction(null , true);
			}
		});

		menu.add(sub = new JMenu("Options"));

		// The visibility item is left out for hidden icons. The hidden item needs showInTree and
		// no parent icon.
		if (!hidden) {
			createVisibilityItem(sub, sourceTree);
		}

		if (showInTree() && parentIcon == null) {
			createHiddenItem(sub, sourceTree);
		}


		// Center on item:
		menu.add(sub = new JMenu("Location"));

		// Center on item is offered only for a single selection whose map is the one currently
		// shown.
		if (single && parentMap != null &&
				parentMap == Mapper.getCurrentMap()) {
			entry = sub.add(new JMenuItem("Center on item"));
			entry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					Util.centerOn(NoteIcon.this, true);
				}
			});

		}
		if (showInTree()) {
			TopLevel.getInstance().createPopupEditMenu(sourceTree, this, menu);
		}
		if (sourceTree != null && this.showInTree()) {
			TopLevel.getInstance().createMovePopupMenu(sourceTree, this, menu);
		}
		// If currently viewing the parent map:
		if (parentMap != null &&
				parentMap == Mapper.getCurrentMap()) {

			// Parent map view actions:
			menu.add(new MyMenuSeparator());

			// Gather appears when more than one icon is selected on the current map. It passes the
			// selected icons and this icon to TopLevel.gatherIcons.
			if (parentMap.countSelectedIcons() > 1) {
				entry = menu.add(new JMenuItem("Gather selected icons"));
				entry.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						TopLevel.getInstance().gatherIcons(NoteIcon.this.parentMap.getSelectedIconArray(),
								NoteIcon.this);
					}
				});

			}

			if (single) {
				// Move to front:
				entry = menu.add(new JMenuItem("Bring to Front"));
				// Bring to Front and Send to Back act on this icon's icomp within the parent map.
				entry.setAccelerator(KeyStroke.getKeyStroke('F'));
				entry.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						NoteIcon.this.parentMap.bringToFront(NoteIcon.this.icomp);
					}
				});


				// Move to back:
				entry = menu.add(new JMenuItem("Send to Back"));
				entry.setAccelerator(KeyStroke.getKeyStroke('B'));
				entry.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						NoteIcon.this.parentMap.sendToBack(NoteIcon.this.icomp);
					}
				});

			}

		}

		// Set invoker to one of ours:
		if (sourceTree != null) {
			// The invoker is the tree when the menu is opened from one; otherwise it is the icon's
			// own component.
			menu.setInvoker(sourceTree);
		} else {
			menu.setInvoker(icomp);
		}
		return menu;
	}

	// ------------------------------------------------------------
	// I/O
	// ------------------------------------------------------------

	public void closeView() {
		// Does nothing when no dialog is open. Otherwise it closes the dialog the way Cancel does,
		// without storing any edits.
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException {
		super.readExternal(input);

		// This mutable check mirrors writeExternal, which writes no note data for immutable icons.
		if (!mutable) {
			return;
		}

		// A boolean flag comes before the note, so a null note is written as false alone. This
		// read order must match writeExternal.
		if (input.readBoolean()) {
			try {
				note = (String) input.readObject();
			} catch (ClassNotFoundException cnfe) {
				// If the note's class cannot be resolved, the note is read as null.
				note = null;
			}
		}

		// Override superclass tip text method:
		setTipText();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);

		if (!mutable) {
			return;
		}

		output.writeBoolean(note != null);
		if (note != null) {
			output.writeObject(note);
		}
	}

	@Override
	public void readXML(XMLReadUtil xml) throws ParseException, Exception {
		// The element's content is read once and pushed twice: first so BaseIcon.readXML can parse
		// its own tags, then again so this loop can pick out note-text and skip everything else.
		String buf = xml.tokenValue();
		xml.pushXMLBuffer(buf);
		super.readXML(xml);
		xml.popXMLBuffer();

		xml.pushXMLBuffer(buf);
		String s;
		while ((s = xml.nextToken()) != null) {
			if (s.equals("note-text")) {
				note = xml.tokenValue();
			} else {
				xml.tokenSkip();
			}
		}
		// An invalid buffer ends the read with a ParseException that carries the reader's error
		// string.
		if (!xml.isValid()) {
			throw new ParseException(xml.getErrorString());
		}
		xml.popXMLBuffer();
	}

	@Override
	public void writeXML(XMLUtil xml) throws IOException {
		// The note block holds note-text first, followed by whatever BaseIcon writes.
		xml.startBlock("note");
		xml.addTag("note-text", note);
		super.writeXML(xml);
		xml.finishBlock();
	}
}
