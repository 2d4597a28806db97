/*
 * Shows a single-selection list of strings with a text field and icon buttons for adding, editing
 * and deleting entries. Selecting a row (valueChanged) copies it into the text field and records
 * editIndex. Apply or Enter writes the field back into that row, Cancel resets the controls, and
 * Delete removes the row. Ctrl-N, Ctrl-D and Ctrl-X, typed in the list or the field, and the
 * right-click popup menu lead to the same newValue, delValue and clearValues paths. Edits made
 * through the panel set a modified flag that callers read with isModified and reset with
 * setModified; addValue leaves it unchanged.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.gui.components.KList;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyViewport;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * + Actual values
 * + "New" button
 * + "Apply" button
 * + "Cancel" button
 * + "Delete" button
 * <p>
 * This is a list box with associated buttons to add, change or delete the list items.
 * 
 **/
public class ListPanel extends MyPanel implements ListSelectionListener
{
	/* the user modified the data */
	private boolean modified = false;

	/**
	 * When false, mouse popups are ignored, the list is disabled and a selection no longer starts
	 * an edit.
	 */
	private boolean editable = true;
	
	// the list box
	private JScrollPane listScroll = new JScrollPane();
	/**
	 * Holds the displayed strings; every read and write in this class goes through this model, not
	 * through the list.
	 */
	private DefaultListModel listModel = new DefaultListModel();
	
	private JList list = new KList(listModel);
	
	// container for text field, apply, cancel, new, delete buttons
	private JPanel controlPanel = new JPanel();

	// container for new, apply, cancel, delete buttons	
	private JPanel buttonPanel = new JPanel();

	// text field for editing list box values
	private JTextField valueText = new JTextField();

	/**
	 * Buttons
	 */
	private JButton newButton;
	private JButton applyButton;
	private JButton cancelButton;
	private JButton delButton;
	
	// shortcuts
	private KeyAdapter keyAdapter = null;
	
	/**
	 * Row currently being edited, or -1 when none; valueChanged and the popup trigger set it,
	 * setValue and delValue read it, and clearControls resets it.
	 */
	private int editIndex = -1;

    /**
     * Drops references to the child components before the superclass finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
		listScroll 	  = null;
		listModel	  = null;
		list	 	  = null;
		controlPanel  = null;
		buttonPanel	  = null;
		valueText	  = null;
		newButton	  = null;
		applyButton   = null;
		cancelButton  = null;
		delButton 	  = null;
		keyAdapter	  = null;

        super.finalize();
    }

	public ListPanel(String[] from_values) {
		// Casting to Object[] selects the two-argument constructor, so the delete button is shown.
		this((Object[]) from_values, false);
	}

	public ListPanel(Object[] valuesFrom) {
		this(valuesFrom, false);
	}

	/**
	 * hide_buttons hides only the delete button; the New, Apply and Cancel buttons are always
	 * added.
	 */
	public ListPanel(Object[] valuesFrom, boolean hide_buttons) {
		setLayout(new BorderLayout());

		if (Mapper.config.useChatFontSize())
			list.setFont(new java.awt.Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
		// A prototype value makes the list size every cell from this one string instead of
		// measuring each element.
		list.setPrototypeCellValue("XjgWSMl");

		// should be single
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    list.addListSelectionListener(this);
		((KList) list).setReorderAllowed(true);

		// Elements are cast to String in addValue(Object[]), so a non-String element throws
		// ClassCastException here.
		if (valuesFrom != null) {
			addValue(valuesFrom);
		}

		// useRenderMode later casts the viewport back to MyViewport, so the list must be installed
		// through one.
		MyViewport vp = new MyViewport();
		vp.setView(list);
		listScroll.setViewport(vp);

		keyAdapter = new KeyAdapter() {
			public void keyPressed(KeyEvent e)
			{
				// Only Ctrl combinations are handled; the key codes for N, D and X equal these
				// uppercase characters, and consume stops the key from reaching other handlers.
				if (!e.isControlDown())
					return;

				int key = e.getKeyCode();
				switch (key) {
					case 'N':
						e.consume();
						newValue();
						break;
					case 'D':
						e.consume();
						delValue();
						break;
					case 'X':
						e.consume();
						clearValues();
						break;
				}
			}

			public void keyReleased(KeyEvent e) {}

			public void keyTyped(KeyEvent e) {}
		};
		// The same adapter is added to the text field below, so the shortcuts work from either
		// component.
		list.addKeyListener(keyAdapter);
		// All three mouse callbacks forward to handleMouse because the popup trigger is reported
		// on press on some platforms and on release on others.
		list.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				handleMouse(e);
			}

			public void mouseClicked(MouseEvent e)
			{
				handleMouse(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				handleMouse(e);
			}
		});

		add(listScroll, BorderLayout.CENTER);

        controlPanel.setLayout(new BorderLayout());
		valueText.setColumns(5);
		valueText.addKeyListener(keyAdapter);
		// Pressing Enter in the field applies the edit, just like the Apply button.
		valueText.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setValue();
			}
		});
	    controlPanel.add(valueText, BorderLayout.CENTER);

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// new entry
		newButton = new MyButton(ImageCache.getIcon("ListPanelNew", "lp_new.gif"));
		newButton.setMargin(new java.awt.Insets(0,0,0,0));		
		// Capping the maximum size at the minimum stops BoxLayout from stretching the icon
		// buttons.
		newButton.setMaximumSize(newButton.getMinimumSize());									
		newButton.setToolTipText("New entry  (Ctrl-N)");
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				newValue();
			}
		});
		buttonPanel.add(newButton);
		// apply edit
		applyButton = new MyButton(ImageCache.getIcon("ListPanelApply", "lp_apply.gif"));
		applyButton.setMargin(new java.awt.Insets(0,0,0,0));		
		applyButton.setMaximumSize(applyButton.getMinimumSize());									
		applyButton.setToolTipText("Apply edit");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setValue();
			}
		});
		buttonPanel.add(applyButton);
		// cancel edit
		cancelButton = new MyButton(ImageCache.getIcon("ListPanelCancel", "lp_cancel.gif"));
		cancelButton.setMargin(new java.awt.Insets(0,0,0,0));		
		cancelButton.setMaximumSize(cancelButton.getMinimumSize());									
		cancelButton.setToolTipText("Cancel edit");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				clearControls();
			}
		});
		buttonPanel.add(cancelButton);
		// delete entry
		delButton = new MyButton(ImageCache.getIcon("ListPanelDelete", "lp_delete.gif"));
		delButton.setMargin(new java.awt.Insets(0,0,0,0));		
		delButton.setMaximumSize(delButton.getMinimumSize());									
		delButton.setToolTipText("Delete entry  (Ctrl-D)");
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				delValue();
			}
		});
		// The delete button is built and wired even when hidden, because the popup menu's Delete
		// item takes its enabled state from it.
		if (!hide_buttons) {
		    buttonPanel.add(delButton);
		}

        controlPanel.add(buttonPanel, BorderLayout.EAST);
        add(controlPanel, BorderLayout.SOUTH);

		// Starts the panel with the editing controls disabled and no row being edited.
		clearControls();
	}
	
	ListPanel() {
		this(null, false);
	}
	
	ListPanel(boolean hideButtons) {
		this(null, hideButtons);
	}	

	public void setColumns(int columns)
	{
		// Widths of 5 or less are ignored, so the field never gets narrower than the 5 columns set
		// in the constructor.
		if ((columns <= 5) || (columns == valueText.getColumns()))
			return;
		valueText.setColumns(columns);
	}

	/**
	 * On a popup trigger, the row nearest the pointer is selected before the menu opens. For
	 * example, a right-click on row 2 sets editIndex to 2, selects it, and valueChanged then loads
	 * it for editing. locationToIndex gives -1 only for an empty list.
	 */
	private void handleMouse(MouseEvent e)
	{
		if (!editable) 
			return;
						
		if (e.isPopupTrigger()) {
			editIndex = list.locationToIndex(e.getPoint());
			if (editIndex != -1)
				list.setSelectedIndex(editIndex);
					
			Util.showMenu(e, createPopupMenu(null));
			return;
		}
	}

	/**
	 * Appends to the given menu or to a new one. New follows editable, Delete follows the delete
	 * button, and Clear follows the New button; the accelerators label the Ctrl shortcuts that
	 * keyAdapter handles.
	 */
	public JPopupMenu createPopupMenu(JPopupMenu m)
	{
		JPopupMenu menu;
		if (m != null)
			menu = m;
		else
			menu = new JPopupMenu();
		
		JMenuItem item;

		menu.add(item = new JMenuItem("New"));
		item.setEnabled(editable);
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, 
														InputEvent.CTRL_MASK));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newValue();
			}
		});
		menu.add(item = new JMenuItem("Delete"));
		item.setEnabled(delButton.isEnabled());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 
														InputEvent.CTRL_MASK));			
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delValue();
			}
		});
					
		menu.add(new MyMenuSeparator());

		menu.add(item = new JMenuItem("Clear"));
		item.setEnabled(newButton.isEnabled());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, 
														InputEvent.CTRL_MASK));			
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearValues();
			}
		});
		menu.setInvoker(list);			
		
		return menu;
	}

	/**
	 * Shared reset used after every apply, cancel, delete and clear: it disables the edit
	 * controls, empties the field, forgets editIndex and drops the selection.
	 */
	private void clearControls() {
		applyButton.setEnabled(false);
		cancelButton.setEnabled(false);
		delButton.setEnabled(false);
		
		valueText.setText(null);
		valueText.setEnabled(false);
		
		editIndex = -1;
		list.clearSelection();
	}	

	/**
	 * Hands the panel's own texture name to the viewport, so the list area is painted the same way
	 * as the panel.
	 */
	public void useRenderMode(boolean renderMode)
	{
		MyViewport mvp = (MyViewport) listScroll.getViewport();
		mvp.setTexture(textureName);
		mvp.useRenderMode(renderMode);

		super.useRenderMode(renderMode);
	}

	/**
	 * Nothing happens if the value is unchanged; Apply, Cancel and Delete stay disabled through
	 * clearControls until a row is selected again.
	 */
	public void setEditable(boolean isEditable)
	{
		if (isEditable == editable)
			return;
		editable = isEditable;
		list.setEnabled(isEditable);
		newButton.setEnabled(editable);	
		clearControls();	
	}

	/**
	 * Null is skipped; adding neither marks the panel modified nor changes the selection.
	 */
	public void addValue(String value)
	{
		if (value != null)
			listModel.addElement(value);
	}

	public void addValue(String[] value)
	{
		if (value != null) {
			for (int i=0; i<value.length; i++)
				addValue(value[i]);
		}
	}

	public void addValue(Object[] value)
	{
		if (value != null) {
			for (int i=0; i<value.length; i++)
				addValue((String) value[i]);
		}
	}

	public String getValue(int idx) throws IndexOutOfBoundsException
	{
		return (String) listModel.get(idx);
	}

	public Object[] getValues() {

		return listModel.toArray();
	}

	/**
	 * Null or empty text is silently ignored; an index outside the model throws from the model.
	 */
	public void setValue(int idx, String value) throws IndexOutOfBoundsException
	{		
		if ((value != null) && (value.length() > 0)) {
			listModel.set(idx, value);
			modified = true;
		}
	}

	/**
	 * Marks the panel modified even when the list was already empty.
	 */
	public void clearValues()
	{
	  	listModel.clear();
	  	modified = true;
	  	clearControls();
	  	
	}
	
	/**
	 * Writes the field text into the row at editIndex; empty text leaves the row unchanged, and
	 * the edit ends in either case.
	 */
	private void setValue()
	{
		if (editIndex != -1) {
			String s = valueText.getText();
			if ((s != null) && (s.length() > 0)) {
				listModel.set(editIndex, valueText.getText());
				modified = true;
			}
		}
		clearControls();
	}
	
	/**
	 * Appends a placeholder and selects it, which lets valueChanged set editIndex to the new last
	 * index. For example, with 3 rows the placeholder lands at index 3. The controls are then
	 * enabled and the text is preselected so typing replaces it.
	 */
	private void newValue() {
		String s = "** New **";	
		listModel.addElement(s);
		list.setSelectedIndex(listModel.getSize() - 1);
		list.ensureIndexIsVisible(listModel.getSize() - 1);
		valueText.setText(s);
		valueText.setEnabled(true);
		applyButton.setEnabled(true);
		cancelButton.setEnabled(true);
		delButton.setEnabled(true);
		valueText.requestFocus();
		valueText.selectAll();
		modified = true;
	}

	/**
	 * Removes the row being edited, if there is one, then ends the edit.
	 */
	private void delValue() {
		if (editIndex != -1) {
			listModel.remove(editIndex);
			modified = true;
		}
	  	clearControls();
	  	
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean isModified)
	{
		modified = isModified;
	}

	/**
	 * Intermediate events fired while the selection is still changing are skipped, so a row is
	 * loaded only once. An empty selection resets the controls; a selection in a read-only panel
	 * is shown but not loaded for editing.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting())
			return;

		JList theList = (JList) e.getSource();
		if (!theList.isSelectionEmpty()) {
			if (editable) {
						
				editIndex = theList.getSelectedIndex();
				valueText.setText((String) listModel.get(editIndex));
				valueText.setEnabled(true);
				valueText.selectAll();
				valueText.requestFocus();
				applyButton.setEnabled(true);
				cancelButton.setEnabled(true);
				delButton.setEnabled(true);	
			}
		}
		else
			clearControls();
	}
}
