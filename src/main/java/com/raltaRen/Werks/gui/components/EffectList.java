/*
 * A Swing panel that edits a list of effects in a sortable table, with a side mod list showing the
 * mods of the selected row. The table's rows come from an EffectModel wrapped in a TableSorter.
 * Buttons, a popup menu, Ctrl shortcuts and header drags all lead to the same add, duplicate,
 * delete, move, clear, load and save methods. editIndex is the shared state linking the table
 * selection to the mod list. setSelectedIndex writes the mod list back into the effect at the old
 * editIndex before loading the mods of the new row. Methods that change rows set editIndex to -1
 * first, so the selection events fired during the change write no mods into a shifted row.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.ModList;
import com.raltaRen.Werks.gui.TableSorter;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.EffectModel;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Stores a list of effects.
 *
 */
public class EffectList extends MyPanel implements PropertyChangeListener
{
	/**
	 * Releases the mod list and empties the sorter before dropping the references, then lets the
	 * superclass finalize.
	 */
	protected void finalize() throws Throwable
	{
		dispose();
		if (modList != null)
		{
			modList.dispose();
			modList = null;
		}
		listScroll = null;
		dummyIcon = null;
		biList = null;
		table = null;
		delButton = null;
		dupButton = null;
		if (tableModel != null)
		{
			tableModel.clear();
			tableModel = null;
		}
		super.finalize();
	}
	
	/**
	 * Only the side mod list is disposed here; the table and its model stay usable.
	 */
	public void dispose()
	{
		if (modList != null)
			modList.dispose();
	}
	
	/**
	 * Its preferred size doubles as this panel's reported size through getSize and setSize.
	 */
	private JScrollPane listScroll = new JScrollPane();
	private JTable table;
	private JButton delButton;
	private JButton dupButton;
	
	private TableSorter tableModel;
	/**
	 * Row index in tableModel whose mods are shown in modList, or -1 for none. It is held at -1
	 * while rows are inserted, removed or moved.
	 */
	private int editIndex = -1;
	
	private ModList modList;
	/**
	 * Offered as the "All" choice in the icon editor, and used as the default icon of new effects
	 * when biList is null or holds more than one icon.
	 */
	private BaseIcon dummyIcon = new BaseIcon("All", false);
	private ArrayList<BaseIcon> biList;

	/**
	 * When true, the popup menu gets a "Copy to global effects" item.
	 */
	private boolean allowCopyToGlobals;
	
	/**
	 * The effect list al must not be null because it is iterated. bList may be null. The column
	 * setup reaches column index 7, so the model needs at least 8 columns.
	 */
	public EffectList(ArrayList<IconEffect> al, ArrayList<BaseIcon> bList)
	{
		biList = bList;
		setLayout(new BorderLayout());
		
		int[] sizes;
		// Widths are in units of 7 pixels. The first set sums to 68, giving 476 px; the second
		// sums to 67, giving 469 px.
		if (Mapper.csp.specialIconEffectHandling())
			sizes = new int[] {8,15,10,10,7,8,5,5}; // initial column sizes
		else
			sizes = new int[] {8,20,7,10,5,7,5,5};
		
		Vector<IconEffect> valueVector = new Vector<IconEffect>();
		for (IconEffect ie : al)
			valueVector.addElement(ie);
		EffectModel tm = new EffectModel(valueVector);
		// The tooltip is the string form of the cell under the pointer, so text cut off in a
		// narrow column can still be read.
		table = new KTable() // now do tool tips
        {
            public String getToolTipText(MouseEvent e)
            {
                Point tp = e.getPoint();
                int r = rowAtPoint(tp);
                int c = columnAtPoint(tp); // view index, getValueAt converts it
                if ((r >= 0) && (c >= 0))
                {
	                Object o = getValueAt(r,c);
	                if (o != null)
	                	return o.toString();
                }
                return null;
            }
        };
		tableModel = new TableSorter(tm, table.getTableHeader());
		table.setModel(tableModel);
		// A header drag reports its from and to positions to propertyChange, which turns the drag
		// into a single up or down move.
		table.addPropertyChangeListener("Reorder", this); // respect the drag
		
		if (Mapper.config.useChatFontSize())
			table.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
		// Field
		JTextField editText = new JTextField();
		editText.setBorder(BorderFactory.createLineBorder(Color.black));
		if (Mapper.config.useChatFontSize())
			editText.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
		editText.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent fe)
			{
				editText.selectAll();
			}
			public void focusLost(FocusEvent fe)
			{
				
			}
		});
		DefaultCellEditor dce = new DefaultCellEditor(editText);
		table.getColumnModel().getColumn(1).setCellEditor(dce);
		if (!Mapper.csp.specialIconEffectHandling())
		{
			table.getColumnModel().getColumn(2).setCellEditor(dce);
			table.getColumnModel().getColumn(3).setCellEditor(dce);
		}
		
		// Icon
		JComboBox editCombo = new JComboBox();
		editCombo.setEditable(false);
		if (Mapper.config.useChatFontSize())
			editCombo.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
		// With no icon list or with several icons, "All" is offered first. With exactly one icon
		// only that icon is offered, and an empty list leaves the combo empty.
		if (bList == null || bList.size() > 1)
			editCombo.addItem(dummyIcon);
		if (bList != null)
			for (BaseIcon bi : bList)
				editCombo.addItem(bi);
		dce = new DefaultCellEditor(editCombo);
		// Editing needs a double click, so a single click only selects the row.
		dce.setClickCountToStart(2);
		table.getColumnModel().getColumn(0).setCellEditor(dce);
		
		// Dropdowns for the special handling columns
		if (Mapper.csp.specialIconEffectHandling()) // Start on, which initiative, happen when
		{
			// Column 2 gets the end-behaviour choices. Column 3 gets the icons currently in
			// initiative, read once here, so the choices do not follow later initiative changes.
			editCombo = new JComboBox();
			editCombo.setEditable(false);
			if (Mapper.config.useChatFontSize())
				editCombo.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
			editCombo.addItem(IconEffect.EndBehavior.Start);
			editCombo.addItem(IconEffect.EndBehavior.End);
			editCombo.addItem(IconEffect.EndBehavior.Encounter);
			dce = new DefaultCellEditor(editCombo);
			dce.setClickCountToStart(2);
			table.getColumnModel().getColumn(2).setCellEditor(dce);
			
			editCombo = new JComboBox();
			editCombo.setEditable(false);
			if (Mapper.config.useChatFontSize())
				editCombo.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
			ArrayList<BaseIcon> ial;
			if (Mapper.roundPanel != null)
				ial = Mapper.roundPanel.getIconsInInit();
			else
				ial = new ArrayList<BaseIcon>();
			for (BaseIcon bi : ial)
				editCombo.addItem(bi);
			dce = new DefaultCellEditor(editCombo);
			dce.setClickCountToStart(2);
			table.getColumnModel().getColumn(3).setCellEditor(dce);
		}
		
		// Checkboxes
		JCheckBox cb = new KCheckBox();
		cb.setHorizontalAlignment(SwingConstants.CENTER);
		dce = new DefaultCellEditor(cb);
		table.getColumnModel().getColumn(4).setCellEditor(dce);
		
		cb = new KCheckBox();
		cb.setHorizontalAlignment(SwingConstants.CENTER);
		dce = new DefaultCellEditor(cb);
		table.getColumnModel().getColumn(5).setCellEditor(dce);
		
		cb = new KCheckBox();
		cb.setHorizontalAlignment(SwingConstants.CENTER);
		dce = new DefaultCellEditor(cb);
		table.getColumnModel().getColumn(6).setCellEditor(dce);

		// Show
		editCombo = new JComboBox();
		editCombo.setEditable(false);
		if (Mapper.config.useChatFontSize())
			editCombo.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
		editCombo.addItem(IconEffect.Show.YES);
		editCombo.addItem(IconEffect.Show.NO);
		editCombo.addItem(IconEffect.Show.DESC_ONLY);
		dce = new DefaultCellEditor(editCombo);
		dce.setClickCountToStart(2);
		table.getColumnModel().getColumn(7).setCellEditor(dce);

		// With single selection, the minimum selection index used by the listeners is the one
		// selected row.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setSurrendersFocusOnKeystroke(true);
				
		table.addMouseListener(new MouseAdapter()
										  {
											  // The press first syncs editIndex with the
											  // selection, then checks for a popup. All three
											  // events are checked because Swing platforms differ
											  // on which one reports the popup trigger.
											  public void mousePressed(MouseEvent e)
											  {
												  ListSelectionModel tlsm = table.getSelectionModel();
												  if (tlsm.isSelectionEmpty())
													  setSelectedIndex(-1);
												  else
													  setSelectedIndex(tlsm.getMinSelectionIndex());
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
										  }
			);
		
		table.addKeyListener(new KeyAdapter()
											 {
												 public void keyTyped(KeyEvent e)
												 {
												 }
												 public void keyPressed(KeyEvent e)
												 {
													 // Only Ctrl combinations are handled. Each consumed
													 // key runs the same action as the popup item that
													 // shows it as an accelerator.
													 if (!e.isControlDown())
														 return;
													 int key = e.getKeyCode();
													 switch (key)
													 {
													 case KeyEvent.VK_N: // new
														 e.consume(); newValue(); break;
													 case KeyEvent.VK_D: // delete
														 e.consume(); delValue(); break;
													 case KeyEvent.VK_X: // clear
														 e.consume(); clearValues(); break;
													 case KeyEvent.VK_UP: // move up
														 e.consume(); upAction(); break;
													 case KeyEvent.VK_DOWN: // move down
														 e.consume(); downAction(); break;
													}
												 }
												 public void keyReleased(KeyEvent e)
												 {
												 }
											 }
			);
		
		ListSelectionModel lsm = table.getSelectionModel();
       	lsm.addListSelectionListener(new ListSelectionListener()
        {
        	public void valueChanged(ListSelectionEvent e)
        	{
        		// Adjusting events are skipped, so a drag across rows saves and loads mods only
        		// once, for the final row.
        		if (e.getValueIsAdjusting())
        			return;
        		
        		ListSelectionModel tlsm = (ListSelectionModel)e.getSource();
				if (tlsm.isSelectionEmpty())
					setSelectedIndex(-1);
				else
					setSelectedIndex(tlsm.getMinSelectionIndex());
        	}
        });

		// column widths with the column model
        int total_col = 0;
		for (int i = 0; i < sizes.length; i++)
		{
			TableColumn col = table.getColumnModel().getColumn(i);
			// For example, a size of 8 gives a preferred width of 56 px; the running total sets
			// the scroll pane's width.
			col.setPreferredWidth(sizes[i]*7);
			total_col += sizes[i]*7;
		}

		MyViewport vp = new MyViewport();
		vp.setView(table);
		listScroll.setViewport(vp);
		vp.setBackground(ColourUtil.brighter((ColorUIResource)UIManager.get("Panel.background")));
		listScroll.getVerticalScrollBar().setUnitIncrement(12);
		// at least 10 rows tall plus 2 for growth, with 2 extra pixels so we don't get a useless scroll bar down the side
		int rc = table.getRowCount();
		if (rc < 10)
			rc = 10;
		// +50 for the vertical scroll bar
		listScroll.setPreferredSize(new Dimension(total_col+50,(table.getRowHeight()*(rc+2))+2));
		add(listScroll,BorderLayout.CENTER);
		
		if (Mapper.isMacUI)
			modList = new ModList(new int[] { 10, 25 }, new ArrayList<>()); // for mac ui we give some extra room
		else
			modList = new ModList(new int[] { 10, 20 }, new ArrayList<>());
		add(modList, BorderLayout.EAST);
		modList.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				// Passing the current index leaves the selection unchanged but still runs the
				// write-back step, so every mod edit is stored in the selected effect at once.
				setSelectedIndex(editIndex); // write the mod changes back to the selected effect
			}
		});
		
		JPanel p = new JPanel(new BorderLayout());
		JPanel pp = new JPanel();
		JButton b;
		b = new MyButton("New");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				newValue();
			}
		});
		pp.add(b);
		delButton = b = new MyButton("Delete");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				delValue();
			}
		});
		// Delete and Duplicate stay disabled until setSelectedIndex sees a valid row.
		b.setEnabled(false);
		pp.add(b);
		dupButton = b = new MyButton("Duplicate");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				dupValue();
			}
		});
		b.setEnabled(false);
		pp.add(b);
		pp.add(Box.createHorizontalStrut(50));
		b = new MyButton("Load");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				loadEffects();
			}
		});
		pp.add(b);
		b = new MyButton("Save");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				saveEffects();
			}
		});
		pp.add(b);
		p.add(pp,BorderLayout.WEST);
		add(p,BorderLayout.SOUTH);
		
		// This resets editIndex and empties the mod list, so the buttons and mod list start in the
		// no-selection state.
		clearControls(); // just to be safe
	}
	
	/**
	 * The listener is added to both the effect table and the mod list, so it hears edits to either
	 * one.
	 */
	public void addTableModelListener(TableModelListener l)
	{
		if (tableModel != null)
			tableModel.addTableModelListener(l);
		if (modList != null)
			modList.addTableModelListener(l);
	}
	
	public void setAllowCopyToGlobals(boolean b)
	{
		allowCopyToGlobals = b;
	}
	
	// force the preferred size
	public Dimension getSize()
	{
		return listScroll.getPreferredSize();
	}
	// force the preferred size
	public void setSize(Dimension d)
	{
		listScroll.setPreferredSize(d);
	}
	
	/**
	 * Items are appended to m when one is given, otherwise to a new menu. The accelerators are
	 * only shown; the keys themselves are handled by the table's key listener. Up is disabled on
	 * row 0 and Down on the last row.
	 */
	public JPopupMenu createPopupMenu(JPopupMenu m)
	{
		final JPopupMenu menu;
		if (m != null)
			menu = m;
		else
			menu = new JPopupMenu();
		
		JMenuItem item;
		menu.add(item = new JMenuItem("New"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, java.awt.Event.CTRL_MASK)); // dummy key
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {newValue();}
		});
		menu.add(item = new JMenuItem("Duplicate"));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {dupValue();}
		});
		menu.add(item = new JMenuItem("Delete"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, java.awt.Event.CTRL_MASK)); // dummy key
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {delValue();}
		});
		menu.add(item = new JMenuItem("Up"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, java.awt.Event.CTRL_MASK)); // dummy key
		item.setEnabled(editIndex != 0);
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {upAction();}
		});
		menu.add(item = new JMenuItem("Down"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, java.awt.Event.CTRL_MASK)); // dummy key
		item.setEnabled(editIndex != tableModel.getRowCount()-1);
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {downAction();}
		});
		menu.add(new MyMenuSeparator());
		menu.add(item = new JMenuItem("Commit sort"));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The selection is cleared before the sort is committed, so editIndex cannot point
				// at a row the commit has moved.
				clearControls();
				tableModel.commitSort();
			}
		});
		// copy to global effects
		if (allowCopyToGlobals)
		{
			menu.add(item = new JMenuItem("Copy to global effects"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The copy goes to the global effects with no start icon, is saved at once and
					// is then sent out with SendMsg.
					if (editIndex < 0 || editIndex >= tableModel.getRowCount())
						return;
					IconEffect ie = new IconEffect(tableModel.getValueAtRow(editIndex));
					ie.setStartOnIcon(null); // so it works on everything
					Mapper.csp.addEffect(ie); // now save back to disk
					Mapper.csp.saveEffects();
					SendMsg.effects(null); // tell the players too
				}
			});
		}
		menu.add(new MyMenuSeparator());
		menu.add(item = new JMenuItem("Clear"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, java.awt.Event.CTRL_MASK)); // dummy key
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {clearValues();}
		});

		menu.setInvoker(table);
		return menu;
	}

	private void handleMouse(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		// The row under the pointer is selected before the menu opens. The selection event then
		// updates editIndex, so the menu acts on that row.
		int ei = table.rowAtPoint(e.getPoint());
		if (ei == -1) // no row under the pointer
			return;
		// force the selected state to the popup item
		table.setRowSelectionInterval(ei, ei);
		Util.showMenu(e, createPopupMenu(null));
	}
	
  private void clearControls()
  {
		editIndex = -1;
 		table.clearSelection();

		modList.clearValues(false);
	}
	

  public void useRenderMode(boolean b)
  {
	  // The viewport is the MyViewport set in the constructor and gets this panel's texture before
	  // render mode is switched.
	  MyViewport mvp = (MyViewport)listScroll.getViewport();
	  mvp.setTexture(textureName);
	  mvp.useRenderMode(b);
	  super.useRenderMode(b);
  }

  public void setModel(TableModel tm)
  {
	  table.setModel(tm);
  }
  
	/**
	 * The mods are saved first, then the new row is loaded. Example: with editIndex 2, choosing
	 * row 5 stores the mod list into row 2 and then shows row 5's mods. Choosing the same row only
	 * saves.
	 */
	public void setSelectedIndex(int i)
	{
		if (editIndex != -1) // if old index is valid
		{
			IconEffect ie = tableModel.getValueAtRow(editIndex);
			if (ie != null) ie.setMods(modList.getValues());
		}
		if (i != editIndex)
		{
			editIndex = i;
			if (editIndex == -1)
				clearControls();
			else
			{
				IconEffect ie = tableModel.getValueAtRow(editIndex);
				if (ie != null) modList.setValues(ie.getMods()); 
			}
		}

		delButton.setEnabled(editIndex != -1);
		dupButton.setEnabled(editIndex != -1);
	}

	public int getSelectedIndex()
	{
 		return editIndex;
	}

	/**
	 * A null array leaves the list empty.
	 */
	public void setValues(IconEffect[] v)
	{
		tableModel.clear();
		clearControls();
		
		if (v == null)
			return;
		addValues(v);
	}
	
	public void addValue(IconEffect value)
	{
		if (value != null)
		{
			// An effect without a start icon gets the round panel's current icon, when a round
			// panel exists.
			if (value.getStartOnIcon() == null && Mapper.roundPanel != null)
				value.setStartOnIcon(Mapper.roundPanel.getCurrentIcon()); // if it doesn't have a valid start icon, put it in now
			tableModel.addElement(value);
			// Each add drops the selection and empties the mod list.
			clearControls();
		}
	}
	
	public void addValues(IconEffect[] value)
	{
		if (value == null)
			return;
		for (int i = 0; i < value.length; i++)
			addValue(value[i]);
	}
	
	public JTable getTable() {return table;}
	
	public IconEffect getValueAt(int row)
	{
	 	return tableModel.getValueAtRow(row);
	}
	
	public Object getValueAt(int row, int col)
	{
	 	return tableModel.getValueAt(row,col);
	}
	
	public IconEffect[] getValues()
	{
		return (IconEffect[]) tableModel.toArray();
	}
	
	public void setValue(int idx, IconEffect v)
	{
  		// Out-of-range indexes are ignored.
  		if ((idx < 0) || (idx >= tableModel.getRowCount()))
  			return;

		tableModel.setValueAt(v,idx);
  	}
	
	public void setValueAt(Object o, int row, int col)
	{
  		if ((row < 0) || (row >= tableModel.getRowCount()) || (col < 0) || (col >= tableModel.getColumnCount()))
  			return;
		tableModel.setValueAt(o,row,col);		
	 }

	private void newValue()
	{
		IconEffect ie = new IconEffect();
		// The icon is chosen by the same rule as the icon editor's choices: "All" for no list or
		// several icons, the single icon for a list of one, and none for an empty list.
		if (biList == null || biList.size() > 1)
			ie.setPbi(dummyIcon);
		else if (!biList.isEmpty())
			ie.setPbi(biList.get(0));
		if (Mapper.roundPanel != null)
			ie.setStartOnIcon(Mapper.roundPanel.getCurrentIcon());
		// With a row selected, the new effect is inserted at that index and pushes the selected
		// row down. Otherwise it is appended and the view scrolls to the bottom.
		// The insert moves the selection down a row; with editIndex -1 its event writes no mods.
		int ei = editIndex;
		editIndex = -1;
		if (ei != -1)
			tableModel.addRow(ei,ie);
		else
		{
			tableModel.addElement(ie);
			JScrollBar sb = listScroll.getVerticalScrollBar();
			sb.setValue(sb.getMaximum());
		}
		// While the list is sorted, the new effect shows where its values sort it.
		for (editIndex = 0; tableModel.getValueAtRow(editIndex) != ie; editIndex++);
		// The new effect starts with an empty mod list, and editing of its icon cell opens at
		// once.
		modList.setValues((ArrayList)null);
		table.changeSelection(editIndex, 0, false, false); // this works if the view has focus
		table.requestFocus(); // make sure the table reports that it has focus
		table.editCellAt(editIndex, 0);
	}
	
	private void dupValue()
	{
		// The selected effect gets the current mods before the copy is made. The copy is inserted
		// at the same index, pushing the original down, and the copy stays selected.
		int ei = editIndex;
		editIndex = -1;
		IconEffect o = tableModel.getValueAtRow(ei);
		o.setMods(modList.getValues()); // make sure any changes made since selection get back to the correct object
		IconEffect ie = new IconEffect(o);
		ie.setPbi(o.getPbi());
		tableModel.addRow(ei,ie);
		editIndex = ei;
		table.addRowSelectionInterval(ei,ei);
	}
	
	private void delValue()
	{
		if (editIndex != -1)
		{
			int ei = editIndex;
			editIndex = -1;
			// The row that moves into the deleted slot is selected, or the previous row if the
			// last row was deleted. Example: deleting row 2 of 3 leaves 2 rows, so row 1 is
			// selected. Deleting the only row leaves ei at -1, which clears the controls.
			tableModel.removeRow(ei);
			if (ei > tableModel.getRowCount()-1)
				ei--;
			if (ei >= 0)
			{
				table.addRowSelectionInterval(ei,ei); // should force the list event
				editIndex = ei;
			}
			else{clearControls();}
		}
	}

	private void clearValues()
	{
		// Anything other than OK, including closing the dialog, keeps the list.
		int r = JOptionPane.showConfirmDialog(this,"Delete every item in this list?","Clear List",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
		if (r != JOptionPane.OK_OPTION)
			return;
		tableModel.clear();
		clearControls();
	}

 	public void upAction()
 	{
  		if (editIndex <= 0)
  			return;
  	
		int ei = editIndex;
		// editIndex stays -1 during the remove and insert, so the selection events they fire
		// cannot write the mod list into a shifted row.
		editIndex = -1;
		IconEffect o = (IconEffect)tableModel.removeRow(ei);
		o.setMods(modList.getValues()); // make sure any changes made since selection get back to the correct object
		tableModel.addRow(ei-1,o);
		// While the list is sorted, the effect shows where its values sort it, not at ei-1.
		for (ei = 0; tableModel.getValueAtRow(ei) != o; ei++);
		editIndex = ei;
		table.addRowSelectionInterval(ei,ei);
	}

	public void downAction()
	{
		if (editIndex < 0 || editIndex >= tableModel.getRowCount()-1)
			return;
		
		int ei = editIndex;
		editIndex = -1;
		IconEffect o = (IconEffect)tableModel.removeRow(ei);
		o.setMods(modList.getValues()); // make sure any changes made since selection get back to the correct object
		// Indexes are counted after the removal. Example: moving row 2 of 4 leaves 3 rows, and 2 <
		// 2 is false, so it is appended at the end. Moving row 1 inserts it at 2.
		if (ei < tableModel.getRowCount()-1)
			tableModel.addRow(ei+1,o);
		else
			tableModel.addElement(o);
		// While the list is sorted, the effect shows where its values sort it, not at ei+1.
		for (ei = 0; tableModel.getValueAtRow(ei) != o; ei++);
		editIndex = ei;
		table.addRowSelectionInterval(ei,ei);
	}
	
	private void saveEffects()
	{
		File f;
		if (!Mapper.isMacUI)
		{
			JFileChooser chooser = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(new String[]{"xml"}, "XML Files");
			chooser.setFileFilter(filter);
			chooser.setDialogTitle("Save Effects");
			chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
			
			int rc = chooser.showDialog(this, "Save");
			if (rc != JFileChooser.APPROVE_OPTION)
				return;
			f = chooser.getSelectedFile();
		}
		else
		{
			f = FileUtil.macChooseFile("Save Effects", System.getProperty("user.dir"), null, false, new String[]{ ".xml" }, false, false); // f might be null
		}
		if (f == null)
			return;

		// The check ignores case, so "fx.XML" keeps its name while "fx" becomes "fx.xml".
		String s = f.toString().toLowerCase();
		if (!s.endsWith(".xml"))
			f = new File(f.toString()+".xml");
		if (f.exists() && !Mapper.isMacUI)
		{
			// Anything but Yes (0), a closed prompt too, keeps the file. On the Mac path this prompt
			// is not shown.
			if (JOptionPane.showConfirmDialog(this,"Overwrite existing file?","File Already Exists",JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
		}
		
		try
		{
			XMLUtil xml = new XMLUtil(f);
			xml.startXML();
			xml.startBlock("raltaren-werks-effects");
			((EffectModel)tableModel.getTableModel()).writeData(xml);
			xml.finishBlock();
			
			xml.finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, Mapper.res.getString("cdemsg2") + e.getMessage());
		}
	}
	private void loadEffects()
	{
		boolean do_clear = false;
    if (tableModel.getRowCount() > 0)
    {
			Object[] options = {"Append", "Replace", "Cancel"};
			Object[] message = new Object[1];
			message[0] = "The list is not empty.\nWhat would you like to do?";
			// The button order fixes the result: 0 appends, 1 replaces, and Cancel or a closed
			// dialog returns.
			int r = JOptionPane.showOptionDialog(this, message, "Import Behaviour", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (r == 1)
				do_clear = true;
			else if (r != 0)
				return;
    }

  	File f;		
  	if (!Mapper.isMacUI)
		{
  		JFileChooser chooser = new JFileChooser();
  		ExampleFileFilter  filter = new ExampleFileFilter(new String[]{"xml"}, "XML files");
  		chooser.addChoosableFileFilter(filter);
  		chooser.setFileFilter(filter);
  		chooser.setDialogTitle("Load Effects");
			chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
			
			int rc = chooser.showOpenDialog(this);
			if (rc != JFileChooser.APPROVE_OPTION)
				return;

			f = chooser.getSelectedFile();
  	}
  	else
  	{
			f = FileUtil.macChooseFile("Load Effects", System.getProperty("user.dir"), null, true, new String[]{ ".xml" }, false, false); // f might be null
  	}
		if (f == null || !f.exists() || !f.isFile())
			return;
		// The list is cleared only after a readable file is chosen, so cancelling the chooser
		// keeps the current rows.
		if (do_clear)
		{
			tableModel.clear();
			clearControls();
		}
		
		XMLReadUtil xml = new XMLReadUtil(f);
		String token;
		while ((token = xml.nextToken()) != null)
		{
			// Only the "raltaren-werks-effects" block is read; any other top-level token is skipped.
			if (token.equals("raltaren-werks-effects"))
			{
  			try
				{
					((EffectModel)tableModel.getTableModel()).readData(xml);
				}
  			catch (ParseException ex)
  			{
  				// A parse error stops the load; rows already read stay in the list.
  				JOptionPane.showMessageDialog(this,"Read error: " + ex.getMessage());
  				return;
  			}
			}
			else
				xml.tokenSkip(); // swallow unknown tokens
		}
		// When the reader reports itself invalid, an error is shown even if some rows were read.
		if (!xml.isValid())
  		JOptionPane.showMessageDialog(this,"Read error: could not find effect token");
		else
		{
			if (do_clear)
				clearControls();
		}
	}
	
	public void propertyChange(PropertyChangeEvent evt)
	{
		{
			// Only the direction is used. A drag from 2 to 5 moves the selected effect down by one
			// row.
			int from = (Integer)evt.getOldValue();
			int to = (Integer)evt.getNewValue();
			if (from < to)
				downAction();
			else
				upAction();
		}
	}
    
}
