/*
 * Edits an ordered list of icon-effect modifiers inside a Swing panel. The values live in a
 * ModModel wrapped by a TableSorter, and a KTable shows them through a custom renderer and an
 * inline editor on column 1. editIndex mirrors the selected row: the mouse, keyboard,
 * selection-listener and popup-menu paths all update it, and the delete, move and insert actions
 * read it to pick their row. New entries come from a non-modal SelectFromListDialog opened on the
 * nearest enclosing Dialog, whose "AddItem" events build a modifier of the matching subclass. The
 * editor rebuilds its panel for each edit from the modifier's type, and getCellEditorValue writes
 * the typed values back into that same modifier object.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.TableSorter;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KTable;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyViewport;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectBoolMod;
import com.raltaRen.Werks.ieffects.IconEffectDoubleMod;
import com.raltaRen.Werks.ieffects.IconEffectHpMod;
import com.raltaRen.Werks.ieffects.IconEffectIntMod;
import com.raltaRen.Werks.ieffects.IconEffectRingMod;
import com.raltaRen.Werks.ieffects.IconEffectStringMod;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.impl.ModModel;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ModList extends MyPanel implements PropertyChangeListener {

	private JScrollPane listScroll = new JScrollPane();
	private JTable table;
	private JButton addButton;
	private ModModel tableModel;
	/**
	 * Row the edit actions work on, or -1 when nothing is selected; the delete and move actions
	 * pass this table row index straight to tableModel.
	 */
	private int editIndex = -1;
	/**
	 * Modifier choices offered by the new-modifier dialog and searched for column-0 tooltips;
	 * loaded from Mapper.csp near the end of the constructor.
	 */
	private TokenName[] tokens;
	/**
	 * Square swatch, rowHeight pixels on each side, shown on the editor's colour button; g2 paints
	 * it and is kept for the panel's lifetime so colour changes can repaint it in place.
	 */
	private BufferedImage editImage;
	private Graphics2D g2;
	private int rowHeight;
	/**
	 * Non-modal chooser for new modifiers, kept so the add button can reshow it; its own listener
	 * sets this back to null on any property change other than "AddItem".
	 */
	private SelectFromListDialog selectDialog;

	@Override
	protected void finalize() throws Throwable {
		// dispose hides and disposes the dialog, which is then hidden, disposed and dropped here
		// before the graphics context and model contents are released.
		dispose();
		if (selectDialog != null) {
			selectDialog.setVisible(false);
			selectDialog.dispose();
			selectDialog = null;
		}
		listScroll = null;
		table = null;
		tokens = null;
		editImage = null;
		if (g2 != null)
			g2.dispose();
		g2 = null;
		if (tableModel != null) {
			tableModel.clear();
			tableModel = null;
		}
		super.finalize();
	}

	/**
	 * Clean up - make sure any open windows are closed, etc.
	 */
	public void dispose() {
		// The reference is kept, so a later click on the add button reshows this same dialog
		// rather than building a new one.
		if (selectDialog != null) {
			selectDialog.setVisible(false);
			selectDialog.dispose();
		}
	}

	/**
	 * sizes gives one width factor per column starting at column 0, and every entry must match an
	 * existing column because getColumn(i) is called for each; al supplies the first rows in
	 * order.
	 */
	public ModList(int[] sizes, ArrayList<IconEffectBaseMod> al) {
		super();
		setLayout(new BorderLayout());
		// The list is copied into a Vector because that is what ModModel is built from.
		Vector<IconEffectBaseMod> valueVector = new Vector<IconEffectBaseMod>();
 		for (IconEffectBaseMod ie : al) {
 			valueVector.addElement(ie);
		}
		tableModel = new ModModel(valueVector);
		// Tooltip override: for column 0, a cell whose value equals a token name shows that
		// token's tooltip wrapped in HTML, and every other non-null cell shows its toString.
		table = new KTable(){
			@Override
			public String getToolTipText(MouseEvent e) {
		        Point tp = e.getPoint();
		        int r = rowAtPoint(tp);
		        // Mapping to the model index keeps the column-0 test on the token-name column even
		        // after columns are dragged.
		        int c = convertColumnIndexToModel(columnAtPoint(tp));
		        if (r < 0 || c < 0) return null;
		        Object o = getValueAt(r, c);
		        if (o == null) return null;
		        if (c == 0) {
		        	String s = null;
		        	for (TokenName tn : tokens) {
		        		if (tn.name.equals(o)) {
		        			s = tn.getTooltip();
		        			break;
		        		}
		        	}
		        	if (s != null) return "<html>"+s+"</html>";
		        }
        		return o.toString();
			}
		};
		// The sorter sits between the model and the table and is given the header to work with.
		TableSorter sorter = new TableSorter(tableModel, table.getTableHeader());
		// The table reports "Reorder" property changes to this panel, and propertyChange turns
		// each one into a one-step move.
		table.addPropertyChangeListener("Reorder", this);
		table.setModel(sorter);
		if (Mapper.config.useChatFontSize())
			table.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
		// Read after any font change and enlarged by 5 on the Mac look and feel; every colour
		// swatch in the renderer and editor is this many pixels square.
		rowHeight = table.getRowHeight();
		if (Mapper.isMacUI) {
			rowHeight += 5;
			table.setRowHeight(rowHeight);
		}
		editImage = Util.createCompatibleImage(rowHeight, rowHeight);
		g2 = editImage.createGraphics();
		g2.setPaint(Color.white);
		g2.fillRect(0, 0, rowHeight, rowHeight);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A keystroke that starts an edit hands focus to the editor component, so typed text
		// reaches radiusText.
		table.setSurrendersFocusOnKeystroke(true);
		// Only column 1 gets the custom renderer and editor, and the editor casts each of its
		// values to IconEffectBaseMod.
		table.getColumnModel().getColumn(1).setCellRenderer(new MyRenderer());
		table.getColumnModel().getColumn(1).setCellEditor(new MyCellEditor());
		// Press, click and release all go to handleMouse because the popup trigger arrives on
		// different events on different platforms; the press also syncs editIndex with the
		// selection first.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e){
				ListSelectionModel tlsm = table.getSelectionModel();
				if (tlsm.isSelectionEmpty())
					setSelectedIndex(-1);
				else {
					setSelectedIndex(tlsm.getMinSelectionIndex());
				}
				handleMouse(e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				handleMouse(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				handleMouse(e);
			}
		});
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyPressed(KeyEvent e) {
				// Only Ctrl combinations are handled: Down and Up move the row, X clears after a
				// confirmation, D deletes; consuming the event keeps the table's own key bindings
				// from also acting on it.
				if (!e.isControlDown()) return;
				int key = e.getKeyCode();
				switch (key) {
				case KeyEvent.VK_DOWN:	e.consume(); downAction(); break;
				case KeyEvent.VK_UP:	e.consume(); upAction(); break;
				case KeyEvent.VK_X:		e.consume(); clearValues(true); break;
				case KeyEvent.VK_D:		e.consume(); delValue(); break;
				}
			}
			@Override
			public void keyReleased(KeyEvent e) {}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final event of a selection change is used; an empty selection resets
				// editIndex through setSelectedIndex(-1).
				if (e.getValueIsAdjusting()) return;
				ListSelectionModel tlsm = (ListSelectionModel)e.getSource();
				if (tlsm.isSelectionEmpty())
					setSelectedIndex(-1);
				else
					setSelectedIndex(tlsm.getMinSelectionIndex());
			}
		});
		// resize the columns as appropriate
		int total_col = 0;
		// Each factor is multiplied by 7 for the preferred width: sizes {10, 30} gives widths 70
		// and 210 and total_col 280, so the scroll pane is 330 wide.
		for (int i = 0;  i < sizes.length;  i++) {
			TableColumn col = table.getColumnModel().getColumn(i);
			col.setPreferredWidth(sizes[i]*7);
			total_col += sizes[i]*7;
		}
		MyViewport vp = new MyViewport();
		vp.setView(table);
		vp.setBackground(ColourUtil.brighter((ColorUIResource) UIManager.get("Panel.background")));
		listScroll.setViewport(vp);
		listScroll.getVerticalScrollBar().setUnitIncrement(12);
		// Height allows at least 10 rows plus 2 spare rows and 2 pixels: with a row height of 16
		// and 3 rows, 16*12+2 = 194.
		int rc = table.getRowCount();
		if (rc < 10) rc = 10;
		listScroll.setPreferredSize(new Dimension(total_col+50, table.getRowHeight()*(rc+2)+2));
		add(listScroll, BorderLayout.CENTER);
		tokens = Mapper.csp.getTempModTokens();

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		addButton = new JButton("New modifier");
		addButton.setMnemonic(KeyEvent.VK_N);
		// An existing dialog is simply reshown; otherwise the parent chain is walked to the
		// nearest Dialog, and with none the click does nothing, so new modifiers can only be added
		// while this panel sits inside a dialog.
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectDialog != null) {
					selectDialog.setVisible(true);
					selectDialog.receiveFocus();
					return;
				}
				List<TokenName> list = new LinkedList<TokenName>();
				list.addAll(Arrays.asList(tokens));
				Component c = getParent();
				while (c != null && !(c instanceof Dialog))
					c = c.getParent();
				if (c == null || !(c instanceof Dialog)) return;
				selectDialog = new SelectFromListDialog((Dialog)c, false, "Select new modifier", list);
				// An "AddItem" event creates a modifier from the chosen token; any other property
				// change drops the reference, so the next click builds a fresh dialog.
				selectDialog.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if ("AddItem".equals(evt.getPropertyName()))
							newValue((TokenName) evt.getNewValue());
						else selectDialog = null;
					}
				});
				selectDialog.setVisible(true);
			}
		});
		p.add(addButton);
		add(p, BorderLayout.SOUTH);
		// Starts with no row selected and editIndex at -1.
		clearControls();
	}

	public void addTableModelListener(TableModelListener tml) {
		tableModel.addTableModelListener(tml);
	}

	public String[] getNames() {
		return ModModel.names;
	}

	/**
	 * Size here means the scroll pane's preferred size, both when read and when set, not this
	 * panel's actual bounds.
	 */
	@Override
	public Dimension getSize() {
		return listScroll.getPreferredSize();
	}

	@Override
	public void setSize(Dimension d) {
		listScroll.setPreferredSize(d);
	}

	/**
	 * Appends Delete, Up, Down and Clear to m, or to a new menu when m is null; the accelerators
	 * show the same Ctrl keys the table's key listener handles.
	 */
	public JPopupMenu createPopupMenu(JPopupMenu m) {
		JPopupMenu menu;
		if (m != null)
			menu = m;
		else
			menu = new JPopupMenu();
		JMenuItem item;
		menu.add(item = new JMenuItem("Delete"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, java.awt.Event.CTRL_MASK));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delValue();
			}
		});
		menu.add(item = new JMenuItem("Up"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, java.awt.Event.CTRL_MASK));
		// Enabled states are fixed from editIndex when the menu is built, so the menu must be
		// created after the row is selected.
		item.setEnabled(editIndex != 0);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				upAction();
			}
		});
		menu.add(item = new JMenuItem("Down"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, java.awt.Event.CTRL_MASK));
		// With an empty model size() - 1 is -1, equal to a cleared editIndex, so Down is disabled
		// then too.
		item.setEnabled(editIndex !=  tableModel.size() - 1);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				downAction();
			}
		});
		menu.add(new MyMenuSeparator());
		menu.add(item = new JMenuItem("Clear"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, java.awt.Event.CTRL_MASK));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearValues(true);
			}
		});
		menu.setInvoker(table);
		return menu;
	}

	/**
	 * Popup path: the row under the pointer becomes editIndex and the selected row before the menu
	 * is built, so its enabled states and actions refer to that row; a press outside every row
	 * opens nothing.
	 */
	private void handleMouse(MouseEvent e) {
		if (!e.isPopupTrigger()) return;
		editIndex = table.rowAtPoint(e.getPoint());
		if (editIndex == -1) return;
		table.setRowSelectionInterval(editIndex, editIndex);
		Util.showMenu(e, createPopupMenu(null));
	}

	private void clearControls() {
		editIndex = -1;
		table.clearSelection();
	}

	@Override
	public void useRenderMode(boolean b) {
		// The panel's texture goes to the viewport before it switches render mode, then the
		// superclass switches the panel itself.
		MyViewport mvp = (MyViewport) listScroll.getViewport();
		mvp.setTexture(textureName);
		mvp.useRenderMode(b);
		super.useRenderMode(b);
	}

	public void setModel(TableModel tm) {
		table.setModel(tm);
	}

	/**
	 * Acts only on a change; moving to -1 also clears the table selection, while a non-negative
	 * index leaves the table untouched.
	 */
	public void setSelectedIndex(int i) {
		if (i != editIndex) {
			editIndex = i;
			if (editIndex == -1)
				clearControls();
		}
	}

	public int getSelectedIndex() {
		return editIndex;
	}

	/**
	 * Replaces every row and re-enables the add button that clearValues(false) disables; a null or
	 * empty list leaves the table empty.
	 */
	public void setValues(ArrayList<IconEffectBaseMod> al) {
		tableModel.clear();
		clearControls();
		addButton.setEnabled(true);
		if (al == null || al.size() == 0) return;
		for (IconEffectBaseMod bm : al) {
			addValue(bm);
		}
	}

	public void setValues(IconEffectBaseMod[] v) {
		tableModel.clear();
		clearControls();
		addButton.setEnabled(true);
		if (v == null) return;
		addValues(v);
	}

	/**
	 * Null values are skipped, and each added value clears the selection, so no row is selected
	 * after a bulk load.
	 */
	public void addValue(IconEffectBaseMod value) {
		if (value != null) {
			tableModel.addElement(value);
			clearControls();
		}
	}

	public void addValues(IconEffectBaseMod[] value) {
		if (value != null)
			for (int i = 0;  i < value.length;  i++)
				addValue(value[i]);
	}

	public AbstractTableModel getTableModel() {
		return tableModel;
	}

	public JTable getTable() {
		return table;
	}

	public IconEffectBaseMod getValueAt(int row) {
		return tableModel.getValueAt(row);
	}

	public Object getValueAt(int row, int col) {
		return tableModel.getValueAt(row, col);
	}

	public IconEffectBaseMod[] getValues() {
		return tableModel.toArray();
	}

	/**
	 * Out-of-range indexes are ignored without any message.
	 */
	public void setValue(int idx, IconEffectBaseMod v) {
		if (idx < 0 || idx >= tableModel.size()) return;
		tableModel.setValueAt(v, idx);
	}

	public void setValueAt(Object o, int row, int col) {
		// Row and column are both range-checked against the model, and an invalid pair does
		// nothing.
		if (row < 0 || row >= tableModel.size()) return;
		if (col < 0 || col >= ModModel.names.length) return;
		tableModel.setValueAt(o, row, col);
	}

	/**
	 * Builds a modifier for the chosen token: RING, GLOW, SQR and SQRG each get a white
	 * IconEffectRingMod of radius 10 with different extra arguments, HP gets an amount of -5, then
	 * the token's string, double and bool flags are tested in that order, and anything left
	 * becomes an int modifier.
	 */
	private void newValue(TokenName tn) {
		IconEffectBaseMod bm;
		if ("RING".equals(tn.token))
			bm = new IconEffectRingMod(tn.name, tn.token, 10.0, Color.white);
		else if ("GLOW".equals(tn.token))
			bm = new IconEffectRingMod(tn.name, tn.token, 10.0, Color.white, 0.25, true, false);
		else if ("SQR".equals(tn.token))
			bm = new IconEffectRingMod(tn.name, tn.token, 10.0, Color.white, 1.0, false, true);
		else if ("SQRG".equals(tn.token))
			bm = new IconEffectRingMod(tn.name, tn.token, 10.0, Color.white, 0.25, true, true);
		else if ("HP".equals(tn.token))
			bm = new IconEffectHpMod(tn.name, tn.token, -5);
		else if (tn.string_value)
			bm = new IconEffectStringMod(tn.name, tn.token);
		else if (tn.double_value)
			bm = new IconEffectDoubleMod(tn.name, tn.token);
		else if (tn.bool_value)
			bm = new IconEffectBoolMod(tn.name, tn.token);
		else {
			bm = new IconEffectIntMod(tn.name, tn.token);
			// new opacity modifiers default to 100
			if ("OPC".equals(tn.token)) {
				((IconEffectIntMod)bm).setMod(100);
			}
		}
		// The shared swatch is reset to white before the new row is edited.
		g2.setPaint(Color.white);
		g2.fillRect(0, 0, rowHeight, rowHeight);
		// With a selected row the new modifier is inserted at that index; without one it is
		// appended and the scroll bar is moved to its maximum so the new row comes into view.
		if (editIndex != -1) {
			int ei = editIndex;
			tableModel.add(editIndex, bm);
			editIndex = ei; // the insert moved the selection, and editIndex with it, down a row
		} else {
			tableModel.addElement(bm);
			JScrollBar sb = listScroll.getVerticalScrollBar();
			sb.setValue(sb.getMaximum());
		}
		// After an append editIndex is still -1 and becomes the last row, for example 4 after
		// adding to 4 rows.
		if (editIndex == -1) editIndex = tableModel.size() - 1;
		table.changeSelection(editIndex, 0, false, false);
		// Bool modifiers have nothing to type, so they are only selected; every other type opens
		// the column-1 editor at once.
		if (bm instanceof IconEffectBoolMod) return;
		table.requestFocus();
		table.editCellAt(editIndex, 1);
	}

	/**
	 * editIndex is held at -1 while the row is removed and then restored to the same index, or one
	 * less when the last row went: deleting row 4 of 5 selects row 3, and deleting the only row
	 * clears everything.
	 */
	private void delValue() {
		if (editIndex == -1) return;
		int ei = editIndex;
		editIndex = -1;
		tableModel.remove(ei);
		if (ei > tableModel.getRowCount()-1)
			ei--;
		if (ei >= 0) {
			// In single-selection mode adding an interval replaces the previous selection.
			table.addRowSelectionInterval(ei, ei);
			editIndex = ei;
		} else
			clearControls();
	}

	/**
	 * With ask, nothing changes unless the user presses OK; without ask the list is cleared
	 * silently and the add button stays disabled until setValues runs again.
	 */
	public void clearValues(boolean ask) {
		if (ask) {
			int r = JOptionPane.showConfirmDialog(this, "Delete every item in this list?", "Clear List", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (r != JOptionPane.OK_OPTION) return;
		} else {
			addButton.setEnabled(false);
		}
		tableModel.clear();
		clearControls();
	}

	/**
	 * Moves the row up by removing it and reinserting it at ei-1, so editIndex 2 moves its
	 * modifier to row 1 and selects row 1; the first row and an empty selection do nothing.
	 */
	private void upAction() {
		if (editIndex <= 0) return;
		int ei = editIndex;
		IconEffectBaseMod o = tableModel.remove(ei);
		tableModel.add(ei-1, o);
		editIndex = ei-1;
		table.addRowSelectionInterval(ei-1, ei-1);
	}

	/**
	 * The last row and an empty selection do nothing; after the removal the count has dropped by
	 * one, so with 5 rows and ei 3 the test 3 < 3 fails and the modifier is appended at index 4,
	 * while ei 1 is inserted at 2.
	 */
	private void downAction() {
		if (editIndex < 0) return;
		if (editIndex >= tableModel.getRowCount()-1) return;
		int ei = editIndex;
		editIndex = -1;
		IconEffectBaseMod o = tableModel.remove(ei);
		if (ei < tableModel.getRowCount()-1)
			tableModel.add(ei+1,o);
		else
			tableModel.addElement(o);
		ei++;
		editIndex = ei;
		table.addRowSelectionInterval(ei, ei);
	}

	/**
	 * "Reorder" events from the table: moves the selected row down or up.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Both values are boxed row indexes and only their order is used: any larger target moves
		// the row down one step, and a smaller or equal one moves it up one step.
		int from = (Integer)evt.getOldValue();
		int to = (Integer)evt.getNewValue();
		if (from < to)
			downAction();
		else
			upAction();
	}

	/**
	 * Column-1 renderer: bool modifiers show blank, ring modifiers show a colour swatch with
	 * radius, opacity percent and, when filled, blur amount, and other values show toString.
	 */
	class MyRenderer extends DefaultTableCellRenderer {

		private BufferedImage image;
		private Graphics2D gg;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value instanceof IconEffectBoolMod) {
				if (Mapper.config.useChatFontSize())
					setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
				setText(null);
				setIcon(null);
			} else if (value instanceof IconEffectRingMod) {
				IconEffectRingMod rm = (IconEffectRingMod) value;
				// The swatch image and its graphics are created once per renderer and repainted
				// for each ring cell, and every ImageIcon wraps that same image.
				if (image == null) {
					image = Util.createCompatibleImage(rowHeight, rowHeight);
					gg = image.createGraphics();
				}
				gg.setPaint(rm.getColour());
				gg.fillRect(0, 0, rowHeight, rowHeight);
				ImageIcon icon = new ImageIcon(image);
				if (rm.isFilled())
					setText(Double.toString(rm.getRadius()) + ",  " + rm.getOpacityScaled()+"%,  " + rm.getBlurAmount());
				else
					setText(Double.toString(rm.getRadius()) + ",  " + rm.getOpacityScaled()+"%");
				setIcon(icon);
			} else {
				if (Mapper.config.useChatFontSize())
					setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
				setText(value.toString());
				setIcon(null);
			}
			//Set the background color depending on the selection state of
			//this cell and of the table.
			if (isSelected)
				setBackground(table.getSelectionBackground());
			else
				setBackground(table.getBackground());
			// While column 1 is the selected column, every cell in it gets a gray border, not just
			// the focused one.
			if (table.getSelectedColumn() == 1)
				setBorder(BorderFactory.createLineBorder(Color.gray));
			else
				setBorder(BorderFactory.createEmptyBorder());
			return this;
		}
	}

	/**
	 * Edits column 1 in place with one panel whose children are swapped per modifier type;
	 * radiusText is always present, and focus listeners end the edit when focus leaves the group
	 * of editor controls.
	 */
	class MyCellEditor extends AbstractCellEditor implements TableCellEditor {

		final JPanel p = new JPanel();
		JButton b;
		final JTextField radiusText = new JTextField();
		/**
		 * Opacity is edited as a percentage from 0 to 100 in steps of 0.5 and scaled by 0.01 when
		 * saved, so 75.5 is stored as 0.755; blur runs from 0 to 100 in steps of 2.
		 */
		final JSpinner opacitySpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 100.0, 0.5));
		final JSpinner blurSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 2));
		final JComboBox hpCombo = new JComboBox();
		/**
		 * Read once when the editor is built; the hit-point combo is used only when there are at
		 * least two fields.
		 */
		final HitPointField[] hpFields = Mapper.csp.getHPfields();
		private IconEffectBaseMod bm;

		public MyCellEditor() {
			radiusText.setToolTipText("The radius of the effect (in feet/metres)");
			radiusText.setBorder(BorderFactory.createLineBorder(Color.black));
			if (Mapper.config.useChatFontSize())
				radiusText.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
			radiusText.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					stopCellEditing();
					table.requestFocus();
				}
			});
			// Focus moving to the colour button, either spinner or the combo, or to any component
			// nested inside the spinners or combo, keeps the edit open; moving anywhere else,
			// including out of the window, commits it.
			radiusText.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent fe) {
					radiusText.selectAll();
					// Focus on the text field enables the colour button, which each fresh ring
					// edit starts with disabled.
					b.setEnabled(true);
				}
				public void focusLost(FocusEvent fe) {
					Component c = fe.getOppositeComponent();
					if (c != b && c != opacitySpinner && c != hpCombo && c != blurSpinner) {
						while (c != null && c.getParent() != null) {
							if (c == opacitySpinner || c == hpCombo || c == blurSpinner) return;
							c = c.getParent();
						}
						stopCellEditing();
					}
				}
			});
			opacitySpinner.setToolTipText("The opacity of the effect (0 = transparent, 100 = opaque)");

			if (Mapper.config.useChatFontSize())
				opacitySpinner.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
			JComponent editor = opacitySpinner.getEditor();
			if (editor instanceof JSpinner.DefaultEditor) {
				JTextField tf = ((JSpinner.DefaultEditor)editor).getTextField();
				// Enter in the spinner text commits the typed number, keeping the old value when
				// it fails to parse, and ends the edit.
				tf.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							opacitySpinner.commitEdit();
						} catch (ParseException pe) {}
						stopCellEditing();
					}
				});
				tf.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent fe) {	}
					public void focusLost(FocusEvent fe) {
						Component c = fe.getOppositeComponent();
						// Moving to any formatted text field, such as the other spinner's text,
						// keeps the edit open.
						if (c != b && c != radiusText && c != opacitySpinner && c != blurSpinner && !(c instanceof JFormattedTextField)) stopCellEditing();
					}
				});
			}
			opacitySpinner.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent fe) {
					b.setEnabled(true);
				}
				// Leaving the spinner for a component outside the editor group commits the pending
				// text first, so the typed value is not lost.
				public void focusLost(FocusEvent fe) {
					Component c = fe.getOppositeComponent();
					if (c != b && c != radiusText && c != blurSpinner && c != opacitySpinner) {
						try {
							opacitySpinner.commitEdit();
						} catch (ParseException pe) {
						}
						stopCellEditing();
					}
				}
			});

			blurSpinner.setToolTipText("The amount of blur to apply to the effect (0 = none)");
			if (Mapper.config.useChatFontSize())
				blurSpinner.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
			editor = blurSpinner.getEditor();
			if (editor instanceof JSpinner.DefaultEditor) {
				JTextField tf = ((JSpinner.DefaultEditor)editor).getTextField();
				tf.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							blurSpinner.commitEdit();
						} catch (ParseException pe) {}
						stopCellEditing();
					}
				});
				tf.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent fe) {	}
					public void focusLost(FocusEvent fe) {
						Component c = fe.getOppositeComponent();
						if (c != b && c != radiusText && c != opacitySpinner && c != blurSpinner && !(c instanceof JFormattedTextField)) stopCellEditing();
					}
				});
			}
			blurSpinner.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent fe) {
					b.setEnabled(true);
				}
				public void focusLost(FocusEvent fe) {
					Component c = fe.getOppositeComponent();
					if (c != b && c != radiusText && c != opacitySpinner && c != blurSpinner) {
						try {
							blurSpinner.commitEdit();
						} catch (ParseException pe) {
						}
						stopCellEditing();
					}
				}
			});

			// The colour button shows the shared swatch, and its disabled icon is the same image
			// so a disabled button still shows the colour.
			b = new MyButton(new ImageIcon(editImage));
			b.setDisabledIcon(new ImageIcon(editImage));
			b.setFocusPainted(false);
			b.setToolTipText("Click to set effect color");
			b.setMargin(new Insets(1, 1, 1, 1));
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Casts to IconEffectRingMod, the only type whose edit adds this button; a
					// chosen colour is stored at once, the swatch repainted and focus sent back to
					// the text field, while a cancelled chooser changes nothing.
					Color c = JColorChooser.showDialog(null, "Select Color", ((IconEffectRingMod)bm).getColour());
					if (c != null) {
						((IconEffectRingMod)bm).setColour(c);
						g2.setPaint(c);
						g2.fillRect(0,0,rowHeight,rowHeight);
						ImageIcon icon = new ImageIcon(editImage);
						b.setIcon(icon);
						b.setDisabledIcon(icon);
						radiusText.requestFocus();
					}
				}
			});

			hpCombo.setEditable(false);
			// With zero or one hit-point field the combo stays empty and gets no listener.
			if (hpFields.length > 1) {
				for (HitPointField hpf : hpFields) {
					hpCombo.addItem(hpf.getCurName());
				}
				hpCombo.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent fe) {	}
					public void focusLost(FocusEvent fe) {
						Component c = fe.getOppositeComponent();
						// Leaving the combo for anything but the text field commits the edit.
						if (c != radiusText) stopCellEditing();
					}
				});
			}

			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// Every optional child is removed and then re-added in a fixed order for this
			// modifier's type; removing a component that is not a child does nothing.
			bm = (IconEffectBaseMod) value;
			p.remove(b);
			p.remove(radiusText);
			p.remove(opacitySpinner);
			p.remove(blurSpinner);
			p.remove(hpCombo);

			if (bm instanceof IconEffectIntMod) {
				radiusText.setText(Integer.toString(((IconEffectIntMod)bm).getMod()));
			} else if (bm instanceof IconEffectHpMod) {
				IconEffectHpMod hpm = (IconEffectHpMod)bm;
				radiusText.setText(Integer.toString(hpm.getAmt()));
				// An HP modifier without a field gets the first field's current name, so the combo
				// has a selection when shown.
				if (hpFields.length > 1 && hpm.getHpField() == null)
					hpm.setHpField(hpFields[0].getCurName());
				hpCombo.setSelectedItem(hpm.getHpField());
			} else if (bm instanceof IconEffectBoolMod) {
				radiusText.setText(null);
			} else if (bm instanceof IconEffectDoubleMod) {
				radiusText.setText(Double.toString(((IconEffectDoubleMod)bm).getMod()));
			} else if (bm instanceof IconEffectStringMod) {
				radiusText.setText(((IconEffectStringMod)bm).getMod());
			} else if (bm instanceof IconEffectRingMod) {
				IconEffectRingMod rm = (IconEffectRingMod)bm;
				g2.setPaint(rm.getColour());
				g2.fillRect(0, 0, rowHeight, rowHeight);
				ImageIcon icon = new ImageIcon(editImage);
				b.setIcon(icon);
				radiusText.setText(Double.toString(rm.getRadius()));
				opacitySpinner.setValue(rm.getOpacityScaled());
				blurSpinner.setValue(rm.getBlurAmount());
				// The colour button starts disabled and is enabled by focus on the text field or
				// spinners, or by a 250 ms timer after a double click.
				b.setEnabled(false);
				p.add(b);
			}
			p.add(radiusText);
			if (bm instanceof IconEffectRingMod) {
				p.add(opacitySpinner);
				if (((IconEffectRingMod)bm).isFilled())
					p.add(blurSpinner);
			} else if (bm instanceof IconEffectHpMod && hpFields.length > 1) {
				p.add(hpCombo);
				hpCombo.setSelectedItem(((IconEffectHpMod) bm).getHpField());
			}
			// Child widths come from the column width: a 200-pixel column gives 50-pixel text and
			// spinners and a 66-pixel combo.
			int rh = table.getRowHeight();
			int cw = table.getColumnModel().getColumn(1).getWidth();
			radiusText.setSize(new Dimension(cw/4, rh));
			opacitySpinner.setSize(new Dimension(cw/4, rh));
			blurSpinner.setSize(new Dimension(cw/4, rh));
			hpCombo.setSize(new Dimension(cw/3, rh));
			p.setSize(new Dimension(cw, rh));
			Focuser.focus(radiusText);
			return p;
		}

		@Override
		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent)e;
				Object v = table.getValueAt(table.rowAtPoint(me.getPoint()), table.columnAtPoint(me.getPoint()));
				if (v instanceof IconEffectBoolMod) return false;
				boolean bb = me.getClickCount() >= 2;
				if (bb && v instanceof IconEffectRingMod) {
					Timer t = new Timer(250, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							b.setEnabled(true);
						}
					});
					t.setRepeats(false);
					t.start();
				}
				return bb;
			}
			return true;
		}

		/**
		 * Writes the editor's values back into the same modifier object and returns it; text that
		 * fails to parse leaves the old number in place, and bool modifiers come back unchanged.
		 */
		public Object getCellEditorValue() {
			if (bm instanceof IconEffectIntMod) {
				try {
					((IconEffectIntMod)bm).setMod(KInteger.parseInt(radiusText.getText()));
				} catch (NumberFormatException nfe) {}
			} else if (bm instanceof IconEffectHpMod) {
				try {
					((IconEffectHpMod)bm).setAmt(KInteger.parseInt(radiusText.getText()));
				} catch (NumberFormatException nfe) {}
				if (hpFields.length>1)
					((IconEffectHpMod)bm).setHpField((String) hpCombo.getSelectedItem());
			} else if (bm instanceof IconEffectDoubleMod) {
				try {
					((IconEffectDoubleMod)bm).setMod(KDouble.parseDouble(radiusText.getText()));
				} catch (NumberFormatException nfe) {}
			} else if (bm instanceof IconEffectStringMod) {
				((IconEffectStringMod)bm).setMod(radiusText.getText());
			} else if (bm instanceof IconEffectRingMod) {
				// Rings read their radius with Double.parseDouble, while the other numeric types
				// go through KInteger and KDouble.
				try {
					((IconEffectRingMod)bm).setRadius(Double.parseDouble(radiusText.getText()));
				} catch (NumberFormatException nfe) {}
				try {
					((IconEffectRingMod)bm).setOpacity((Double)opacitySpinner.getValue()*0.01);
				} catch (NumberFormatException nfe) {}
				try {
					((IconEffectRingMod)bm).setBlurAmount((Integer)blurSpinner.getValue());
				} catch (NumberFormatException nfe) {}
			}
			return bm;
		}
	}
}
