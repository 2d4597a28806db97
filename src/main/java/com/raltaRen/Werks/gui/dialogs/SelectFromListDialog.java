/*
 * A dialog that lists items for single selection, with a search field tied to the list. Choosing
 * an item by the Add button, Enter in the search field or a left double click fires an "AddItem"
 * property change carrying the selected value, and the dialog stays open so several items can be
 * added. The Close button, the window close box and Escape each hide and dispose it, and dispose
 * fires "Close" so listeners can react. Both constructors build the components first and then fill
 * the list in postInit.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Show a list of items to select from. Drags may be disabled. Add button may
 * have another label.
 */
public class SelectFromListDialog extends MyDialog {
	/**
	 * Fired with a null old value and the selected item as the new value, so each fire reaches
	 * listeners.
	 */
	public static final String AddItemProperty="AddItem";
	/**
	 * Fired from dispose with Boolean.TRUE as the new value.
	 */
	public static final String CloseProperty="Close";

	private JButton addButton;
	private JButton closeButton;
	private JPanel jPanel3;
	private JList list;
	private JTextField searchField;

	/** Creates new form SelectFromListDialog */
	public SelectFromListDialog(Dialog parent, boolean modal, String title,
			List data) {
		super(parent, modal);
		initComponents();
		postInit(parent, title, data);
	}

	public SelectFromListDialog(Frame parent, boolean modal, String title,
			List data) {
		super(parent, modal);
		initComponents();
		postInit(parent, title, data);
	}

	/**
	 * Must run after initComponents because it fills and configures the list and search field
	 * created there.
	 */
	private void postInit(Component parent, String title, List data) {
		setTitle(title);

		// Cell size is taken from this string instead of measuring every element.
		list.setPrototypeCellValue("XjgWSMl");
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// A null list leaves the dialog empty; items are appended in the iteration order of data.
		if (data != null) {
			// add items in original order
			for (Object o : data) {
				((DefaultListModel)list.getModel()).addElement(o);
			}
		}

		((FilterField)searchField).setList(list);
		searchField.setToolTipText("Search the list");

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				setVisible(false);
				dispose();
			}
		});

		// Packs again so the size reflects the title and the prototype cell width.
		pack();
		setLocationRelativeTo(parent);
		Focuser.focus(searchField);
	}

	@Override
	public void dispose() {
		// Every closing path calls dispose, so listeners hear Close once per dispose call, before
		// the window's resources are released.
		firePropertyChange(CloseProperty, null, Boolean.TRUE);
		super.dispose();
	}

	public void receiveFocus() {
		searchField.requestFocus();
	}

	public void setDragEnabled(boolean b) {
		// Lets callers drag items out of the list when enabled.
		list.setDragEnabled(b);
	}

	public void setButtonLabel(String s) {
		// Relabels the button only; it still fires AddItem.
		addButton.setText(s);
	}
	

	private void initComponents() {
		JScrollPane jScrollPane1 = new JScrollPane();
		list = new KList();
		JPanel jPanel1 = new JPanel();
		JPanel jPanel2 = new JPanel();
		addButton = new JButton();
		closeButton = new JButton();
		jPanel3 = new JPanel();
		searchField = new FilterField(15);

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		list.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				listMouseClicked(evt);
			}
		});

		jScrollPane1.setViewportView(list);

		getContentPane().add(jScrollPane1, BorderLayout.CENTER);

		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		jPanel1.setOpaque(false);
		jPanel1.setLayout(new BorderLayout());

		jPanel2.setOpaque(false);
		jPanel2.setLayout(new BorderLayout());

		addButton.setText("Add");
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});

		jPanel2.add(addButton, BorderLayout.WEST);

		closeButton.setText("Close");
		closeButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						closeButtonActionPerformed(evt);
					}
				});

		jPanel2.add(closeButton, BorderLayout.EAST);

		jPanel1.add(jPanel2, BorderLayout.EAST);

		jPanel3.setOpaque(false);
		jPanel3.setLayout(new BorderLayout());

		searchField.setColumns(15);
		// Enter in the search field acts like the Add button.
		searchField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});

		jPanel3.add(searchField, BorderLayout.CENTER);

		jPanel1.add(jPanel3, BorderLayout.NORTH);

		getContentPane().add(jPanel1, BorderLayout.SOUTH);

		pack();
	}

	// double click with the left button adds the selected item
	private void listMouseClicked(java.awt.event.MouseEvent evt) {
		// Counts above one take in triple clicks too; the event argument is unused by the add
		// handler, so null is passed.
		if (SwingUtilities.isLeftMouseButton(evt) && evt.getClickCount() > 1) {
			addButtonActionPerformed(null);
		}
	}

	private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		setVisible(false);
		dispose();
	}

	private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// notify listeners of the selected item
		Object o=list.getSelectedValue();
		// With nothing selected no event is fired.
		if (o != null) {
			firePropertyChange(AddItemProperty,null,o);
		}
	}

	@Override
	protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
            }
        };
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        JRootPane rp= new JRootPane();
        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog
        // whichever child has focus.
        rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
	}
}
