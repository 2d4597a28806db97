/*
 * Shows a table of rows, each an Object[], beside a pop-down menu and Ctrl-key shortcuts that add,
 * copy, paste, delete, move, clear, import, export and commit the sort of rows. The constructor
 * puts each cell whose column has a dots entry inside a DotField and builds a MultiModel wrapped
 * in a TableSorter. The KTable displays that sorter, and every row operation here goes through it,
 * while getValues and getValueAt(row, col) take the DotFields back out. Selection sets editIndex
 * through setSelectedIndex, which in turn enables the menu items. Copy and paste pass rows through
 * the Table given to setTable. Import reads XML or tab-separated text, and export writes the same
 * XML layout.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.Table;
import com.raltaRen.Werks.gui.components.KTable;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyPopDownMenu;
import com.raltaRen.Werks.gui.components.MyViewport;
import com.raltaRen.Werks.gui.dialogs.DataListDialog;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.impl.MultiModel;
import com.raltaRen.Werks.impl.MyTableCellRenderer;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Pair;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * List with buttons for new, delete item in list.
 */

public class MultiList extends MyPanel implements ActionListener
{
    /**
     * Set by the model listener on every insert, update or delete, and by each edit method here;
     * only setModified clears it.
     */
    private boolean modified = false;
    /**
     * Decides whether the table and the menu items are enabled and whether the button panel is
     * shown; setReadOnly flips it for a moment so that setEditable does not return early.
     */
    private boolean editable = true;
    private JScrollPane listScroll = new JScrollPane();
    private JTable table;
    private Table defTable;
    private TableSorter tableModel;
    private MyPanel buttonPanel = new MyPanel();
    /**
     * dnewButton exists only when a non-empty dataList is given, so it can be null; the others are
     * always created in the constructor.
     */
    private JMenuItem dnewButton, newButton, delButton, clearButton, upButton, downButton, copyButton, pasteButton, importButton, exportButton, descButton;

    /**
     * Row that new, delete, duplicate, paste and move act on. The selection listener, a popup
     * trigger over a row, or setSelectedIndex sets it.
     */
    private int editIndex = -1; // -1 = no selection...
    /**
     * Number of column names; a tab-separated import line is split into at most this many fields.
     */
    private int valueWidth = 0;
    /**
     * One entry per column: Object[]{Integer, Integer} passed to the DotField constructor, or null
     * for a plain column. When the whole array is null, no cell is wrapped.
     */
    private Object[] dots;

    /**
     * Once a caller adds its own mouse listener, handleMouse stops showing the built-in popup.
     */
    private boolean externalMouse = false;
    /**
     * Once a caller adds its own selection listener, the internal one ignores every event, so
     * editIndex and the menu items follow selection only if the caller calls setSelectedIndex.
     */
    private boolean externalTableListener = false;
    private ArrayList dataList = null;

    /**
     * Folder the file choosers open in; it moves to the parent of each file imported or exported.
     */
    private File ioFile = new File(System.getProperty("user.dir"));

    /**
     * Values per column for new rows when dots is null, and for null cells copied by dupRow;
     * setDefaultValues keeps them only when the length equals the column count.
     */
    private Object[] defaultValues = null;

    /**
     * Header tooltips, indexed by model column.
     */
    private String[] tooltips = null;
    private boolean readOnly;
    /**
     * Foreground and background pair per column index, read by getCellColour and by the local
     * renderer; null means default colours.
     */
    private HashMap<Integer, Pair<Color>> colColours;
    /**
     * Drawn around a focused cell that the model reports as editable.
     */
    private static final Border border = BorderFactory.createLineBorder(Color.YELLOW, 1);

    /**
     * Removes this panel as listener from each menu item that has it and drops references before
     * the superclass finalizer runs; descButton gets no listener from this class, so it is only
     * nulled.
     */
    @Override
    protected void finalize() throws Throwable
    {
	listScroll = null;
	table = null;
	defTable = null;
	buttonPanel = null;

	if(dnewButton != null)
	{
	    dnewButton.removeActionListener(this);
	    dnewButton = null;
	}
	if(newButton != null)
	{
	    newButton.removeActionListener(this);
	    newButton = null;
	}
	if(delButton != null)
	{
	    delButton.removeActionListener(this);
	    delButton = null;
	}
	if(clearButton != null)
	{
	    clearButton.removeActionListener(this);
	    clearButton = null;
	}
	if(upButton != null)
	{
	    upButton.removeActionListener(this);
	    upButton = null;
	}
	if(downButton != null)
	{
	    downButton.removeActionListener(this);
	    downButton = null;
	}
	if(copyButton != null)
	{
	    copyButton.removeActionListener(this);
	    copyButton = null;
	}
	if(pasteButton != null)
	{
	    pasteButton.removeActionListener(this);
	    pasteButton = null;
	}
	if(importButton != null)
	{
	    importButton.removeActionListener(this);
	    importButton = null;
	}
	if(exportButton != null)
	{
	    exportButton.removeActionListener(this);
	    exportButton = null;
	}

	descButton = null;

	defaultValues = null;
	tableModel = null;
	dataList = null;
	tooltips = null;

	colColours = null;

	super.finalize();
    }

    /**
     * "new MultiList(names, sizes, values)"
     */
    public MultiList(String[] names, int[] sizes, Object[] values)
    {
	// Plain text columns with no data list.
	this(names, sizes, null, values);
    }

    /**
     * "new MultiList(names, sizes, dots, values)"
     */
    public MultiList(String[] names, int[] sizes, Object[] dots, Object[] values)
    {
	// Same as the full constructor with no data list, so no "New (data)" item is added.
	this(names, sizes, dots, values, null);
    }

    /**
     * @param	names
     *			column names
     * @param	sizes
     *			initial column widths
     * @param	dots
     *			Object[][] for columns of dots(Object[max, preset]), null for
     *			columns of plain text
     * @param	values
     *			table values, Object[][] (and Object[] for dots)
     * @param	dataList
     *			CharDatas for creating new table data
     */
    public MultiList(String[] names, int[] sizes, Object[] dots, Object[] values, ArrayList dataList)
    {
	// Rows are copied into a Vector, with DotField wrapping where dots has an entry, then the
	// model, table, listeners, renderers, sizes and menu are set up in that order.
	setLayout(new BorderLayout());

	Vector<String> nameVector = new Vector<String>();
	Vector<Object[]> valueVector = new Vector<Object[]>();

	this.dots = dots;
	this.dataList = dataList;

	valueWidth = names.length;

	int i;
	for(i=0; i < names.length; i++)
	    nameVector.addElement(names[i]);

	// A null values array gives an empty table.
	if(values != null)
	    for(i=0; i < values.length; i++)
	    {
		if(dots != null)
		{
		    // dots[jj] is read for every cell of every row, so dots needs an entry for each column
		    // a row holds.
		    Object[] o = (Object[])values[i];
		    Object[] oo = new Object[o.length];
		    for(int jj = 0; jj < o.length; jj++)
		    {
			Object[] ii = (Object[])dots[jj];
			if(ii != null)
			{
			    // For example a dots entry {5, 2} builds DotField(5, 2), whose value is then set
			    // from the cell.
			    DotField df = new DotField(((Integer)ii[0]).intValue(), ((Integer)ii[1]).intValue());
			    df.setValue(o[jj]);
			    oo[jj] = df;
			}
			else
			    oo[jj] = o[jj];
		    }
		    valueVector.addElement(oo);
		}
		else
		    valueVector.addElement((Object[])values[i]);
	    }

	MultiModel tm = new MultiModel(nameVector, valueVector);
	// Column colours apply to every row of a column; with no colours set, null is returned for
	// every cell.
	table = new KTable()
	{
	    @Override
            public Pair<Color> getCellColour(int row, int col)
	    {
		if(colColours != null)
		    return colColours.get(col);
		else
		    return null;
	    }
	};

	JTableHeader header = new JTableHeader(table.getColumnModel())
	{
	    @Override
            public String getToolTipText(MouseEvent e)
	    {
		// The view column is changed to a model column so a dragged column keeps its tooltip;
		// columnAtPoint gives -1 outside any column, which stays negative and yields no tooltip.
		int c = getTable().convertColumnIndexToModel(columnAtPoint(e.getPoint()));
		if(c >= 0 && tooltips != null)
		    return tooltips[c];
		else
		    return null;
	    }
	};
	table.setTableHeader(header);
	// The table shows the sorter, not the MultiModel, and tableModel keeps the sorter for all
	// later row operations.
	tableModel = new TableSorter(tm, header);
	table.setModel(tableModel);
	// With dots, every column is given the DotField class, including columns whose dots entry is
	// null.
	if(dots != null)
	    for(i=0; i < names.length; i++)
		setColumnClass(i, DotField.class);

	if(Mapper.config.useChatFontSize())
	    table.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));

	// Typing in a cell moves focus into its editor, so keystrokes land in the editor component.
	table.setSurrendersFocusOnKeystroke(true);

	// Press, click and release all go to handleMouse because isPopupTrigger is true on press on
	// some platforms and on release on others.
	table.addMouseListener(new MouseAdapter()
	{
	    @Override
            public void mousePressed(MouseEvent e)
	    {
		handleMouse(e);
	    }

	    @Override
            public void mouseClicked(MouseEvent e)
	    {
		handleMouse(e);
	    }

	    @Override
            public void mouseReleased(MouseEvent e)
	    {
		handleMouse(e);
	    }
	});

	table.addKeyListener(new KeyAdapter()
	{
	    @Override
            public void keyTyped(KeyEvent e)
	    {
	    }

	    @Override
            public void keyPressed(KeyEvent e)
	    {
		// Only Ctrl combinations are handled; consume keeps the table's own key bindings from also
		// acting on them.
		if(!e.isControlDown())
		    return;

		int key = e.getKeyCode();
		switch(key)
		{
		    case KeyEvent.VK_N:
			e.consume();
			newValue();
			break;

		    case KeyEvent.VK_C:
			e.consume();
			copyValue();
			break;

		    case KeyEvent.VK_V:
			e.consume();
			pasteValue();
			break;

		    case KeyEvent.VK_D:
			e.consume();
			delValue();
			break;

		    case KeyEvent.VK_UP:
			e.consume();
			upAction();
			break;

		    case KeyEvent.VK_DOWN:
			e.consume();
			downAction();
			break;

		    case KeyEvent.VK_X:
			// Ctrl-X clears the whole list, after the confirm dialog in clearValues.
			e.consume();
			clearValues();
			break;

		}
	    }

	    @Override
            public void keyReleased(KeyEvent e)
	    {
	    }
	});

	tableModel.addTableModelListener(new TableModelListener()
	{
	    @Override
            public void tableChanged(TableModelEvent e)
	    {
		int type = e.getType();
		// Only row deletes, updates and inserts mark the list modified.
		if(type == TableModelEvent.DELETE ||
		   type == TableModelEvent.UPDATE ||
		   type == TableModelEvent.INSERT)
		{
		    modified = true;
		}
	    }
	});

	ListSelectionModel lsm = table.getSelectionModel();
	lsm.addListSelectionListener(new ListSelectionListener()
	{
	    @Override
            public void valueChanged(ListSelectionEvent e)
	    {
		// Adjusting events are skipped so a drag selection updates editIndex once, at its end.
		if(e.getValueIsAdjusting() || externalTableListener)
		    return;

		ListSelectionModel tlsm = (ListSelectionModel)e.getSource();
		if(tlsm.isSelectionEmpty())
		{
		    setSelectedIndex(-1);
		}
		else
		{
		    // With several rows selected, the lowest selected row becomes editIndex.
		    setSelectedIndex(tlsm.getMinSelectionIndex());
		}
	    }
	});

	// DotField cells get the dot renderer and editor; String cells get the local renderer with
	// column colours and stripes.
	table.setDefaultRenderer(DotField.class, new DotRenderer());
	table.setDefaultRenderer(String.class, new MyLocalTableCellRenderer());
	table.setDefaultEditor(DotField.class, new DotEditor(new DotField()));

	int total_col = 0;
	for(i=0; i < sizes.length; i++)
	{
	    TableColumn col = table.getColumnModel().getColumn(i);
	    // Sizes are in units of seven pixels: sizes {10, 20} give widths 70 and 140 and a
	    // preferred total of 210; sizes must not have more entries than there are columns.
	    col.setPreferredWidth(sizes[i] * 7);
	    total_col += (sizes[i] * 7);
	}

	MyViewport vp = new MyViewport();
	vp.setView(table);
	listScroll.setViewport(vp);
	listScroll.getVerticalScrollBar().setUnitIncrement(12);

	// With dots the row height becomes the tallest preferred DotField height, never below the
	// table's default height.
	if(dots != null)
	{
	    int rh = table.getRowHeight();
	    Iterator it = valueVector.iterator();
	    while(it.hasNext())
	    {
		Object[] o = (Object[])it.next();
		for(int ij = 0; ij < o.length; ij++)
		{
		    if(!(o[ij] instanceof DotField))
			continue;

		    DotField df = (DotField)o[ij];
		    Dimension dd = df.getPreferredSize();
		    if(dd.height > rh)
			rh = dd.height;
		}
	    }

	    // With the chat font size in use, the row height is at least that size plus 4: a size of
	    // 12 gives at least 16.
	    if(Mapper.config.useChatFontSize() && rh < Mapper.config.getChatFontSize() + 4)
		table.setRowHeight(Mapper.config.getChatFontSize() + 4);
	    else
		table.setRowHeight(rh);
	}
	else if(Mapper.config.useChatFontSize())
	{
	    table.setRowHeight(Mapper.config.getChatFontSize() + 4);
	}

	// Height is the header plus rowHeight + 4 per row, for at most 15 rows: rowHeight 16 with 20
	// rows gives header + 300, and longer lists scroll.
	listScroll.setPreferredSize(new Dimension(total_col, table.getTableHeader().getPreferredSize().height +
		(table.getRowHeight() + 4) * Math.min(15, table.getRowCount())));
	add(listScroll, BorderLayout.CENTER);
	table.getRowMargin();

	buttonPanel.setLayout(new BorderLayout());
	MyPopDownMenu pdm = new MyPopDownMenu();

	// "New (data)" appears only when there is a data list with at least one entry.
	if(dataList != null && dataList.size() > 0)
	{
	    dnewButton =  new JMenuItem("New (data)", ImageCache.getIcon("MultiListDataNew", "lp_dnew.gif"));
	    dnewButton.setToolTipText("New item(s) from data list");
	    dnewButton.setActionCommand("NewData");
	    dnewButton.addActionListener(this);
	    pdm.add(dnewButton);
	}
	newButton =  new JMenuItem("New", ImageCache.getIcon("MultiListNew", "lp_new.gif"));
	newButton.setToolTipText("New item  (Ctrl-N)");
	newButton.setActionCommand("New");
	newButton.addActionListener(this);
	pdm.add(newButton);

	copyButton =  new JMenuItem("Copy", ImageCache.getIcon("MultiListCopy", "lp_copy.gif"));
	copyButton.setToolTipText("Copy item(s)  (Ctrl-C)");
	copyButton.setActionCommand("Copy");
	copyButton.addActionListener(this);
	pdm.add(copyButton);

	pasteButton =  new JMenuItem("Paste", ImageCache.getIcon("MultiListPaste", "lp_paste.gif"));
	pasteButton.setToolTipText("Paste item(s)  (Ctrl-V)");
	pasteButton.setActionCommand("Paste");
	pasteButton.addActionListener(this);
	pdm.add(pasteButton);

	delButton =  new JMenuItem("Delete", ImageCache.getIcon("MultiListDelete", "lp_delete.gif"));
	delButton.setToolTipText("Delete item  (Ctrl-D)");
	delButton.setActionCommand("Delete");
	delButton.addActionListener(this);
	pdm.add(delButton);

	upButton =  new JMenuItem("Up", ImageCache.getIcon("MultiListUp", "lp_up.gif"));
	upButton.setToolTipText("Move up  (Ctrl-Up)");
	upButton.setActionCommand("Up");
	upButton.addActionListener(this);
	pdm.add(upButton);

	downButton =  new JMenuItem("Down", ImageCache.getIcon("MultiListDown", "lp_down.gif"));
	downButton.setToolTipText("Move down  (Ctrl-Down)");
	downButton.setActionCommand("Down");
	downButton.addActionListener(this);
	pdm.add(downButton);

	clearButton =  new JMenuItem("Clear", ImageCache.getIcon("MultiListClear", "lp_clear.gif"));
	clearButton.setToolTipText("Clear list  (Ctrl-X)");
	clearButton.setActionCommand("Clear");
	clearButton.addActionListener(this);
	pdm.add(clearButton);

	importButton =  new JMenuItem("Import", ImageCache.getIcon("MultiListImport", "lp_import.gif"));
	importButton.setToolTipText("Import file");
	importButton.setActionCommand("Import");
	importButton.addActionListener(this);
	pdm.add(importButton);

	exportButton =  new JMenuItem("Export", ImageCache.getIcon("MultiListExport", "lp_export.gif"));
	exportButton.setToolTipText("Export to file");
	exportButton.setActionCommand("Export");
	exportButton.addActionListener(this);
	pdm.add(exportButton);

	// Starts disabled with no handler from this class; addDescHandler and setDescButtonEnabled
	// give it behaviour.
	descButton =  new JMenuItem("Description", ImageCache.getIcon("InfoIcon", "info.png"));
	descButton.setToolTipText("Display description");
	descButton.setEnabled(false);
	pdm.add(descButton);

	// Commit is kept in no field, so clearControls and setEditable never disable it.
	JMenuItem b =  new JMenuItem("Commit", ImageCache.getIcon("StampIcon", "stamp.png"));
	b.setToolTipText("Commit the current sorting.");
	b.setActionCommand("Commit");
	b.addActionListener(this);
	pdm.add(b);

	buttonPanel.add(pdm, BorderLayout.NORTH);
	add(buttonPanel, BorderLayout.EAST);

	// Needs every menu item built first, because it sets their starting enabled states.
	clearControls();
    }

    public void addTableModelListener(TableModelListener tml)
    {
	this.tableModel.addTableModelListener(tml);
    }

    public void removeTableModelListener(TableModelListener tml)
    {
	this.tableModel.removeTableModelListener(tml);
    }

    /**
     * Set Table (used for storing copy data)
     * @param t
     */
    public void setTable(Table t)
    {
	// The same Table goes to the MultiModel too; copy stays disabled and copyValue does nothing
	// until one is set.
	defTable = t;
	((MultiModel)tableModel.getTableModel()).setTable(t);
    }

    public void invalidateViewData()
    {
	tableModel.invalidateViewData();
    }

    /**
     * Set tooltips (null is delete tooltips)
     * @param	s
     *		tooltips
     */
    public void setTooltips(String[] s)
    {
	// A null or empty array removes every tooltip.
	if(s == null || s.length == 0)
	{
	    tooltips = null;
	    return;
	}
	for(int i=0; i < s.length; i++)
	{
	    // Tips are wrapped in centred HTML unless they already start with "<HTML" in any case:
	    // "Name" becomes "<HTML><CENTER>Name</CENTER></HTML>". The array passed in is changed in
	    // place.
	    if(s[i] != null && !s[i].toUpperCase().startsWith("<HTML"))
		s[i] = "<HTML><CENTER>" + s[i] +  "</CENTER></HTML>";
	}
	tooltips = s;
    }

    /**
     * Return names of columns
     * @return	String[], column names
     */
    public String[] getNames()
    {
	String[] s = new String[tableModel.getColumnCount()];
	for(int i=0; i < s.length; i++)
	    s[i] = tableModel.getColumnName(i);
	return s;
    }

    /*
     * getSize()
     */
    @Override
    public Dimension getSize()
    {
	// Returns the preferred size of the scroll pane, not the panel's laid-out size.
	return listScroll.getPreferredSize();
    }

    /*
     * setSize(...)
     */
    @Override
    public void setSize(Dimension d)
    {
	// Changes only the preferred size of the scroll pane; layout applies it on the next validate.
	listScroll.setPreferredSize(d);
    }

    /*
     * getDataList()
     */
    public ArrayList getDataList() { return dataList; }

    /**
     * createPopupMenu(JPopupMenu)
     * @param	m
     *			menu, or null
     * @return	popup menu
     */
    public JPopupMenu createPopupMenu(JPopupMenu m)
    {
	// Items are appended to the given menu or to a new one. Their enabled states follow the menu
	// items on the panel, with the added conditions below, and their accelerators show the same
	// Ctrl keys the key listener handles.
	JPopupMenu menu;
	if(m != null)
	    menu = m;
	else
	    menu = new JPopupMenu();

	JMenuItem item;
	menu.add(item = new JMenuItem("New"));
	item.setEnabled(editable);
	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
	item.addActionListener(new ActionListener()
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		newValue();
	    }
	});
	menu.add(item = new JMenuItem("Copy"));
	// Copy needs a Table to hold the copied rows.
	item.setEnabled(copyButton.isEnabled() && defTable != null);
	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
	item.addActionListener(new ActionListener()
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		copyValue();
	    }
	});
	menu.add(item = new JMenuItem("Paste"));
	// Paste needs a Table that already holds copied rows.
	item.setEnabled(pasteButton.isEnabled() && defTable != null && defTable.hasCopyItems());
	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
	item.addActionListener(new ActionListener()
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		pasteValue();
	    }
	});
	menu.add(item = new JMenuItem("Delete"));
	item.setEnabled(delButton.isEnabled());
	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK));
	item.addActionListener(new ActionListener()
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		delValue();
	    }
	});
	// Duplicate is offered only when no column holds DotFields, and only with exactly one row
	// selected.
	if(dots == null)
	{
	    menu.add(item = new JMenuItem("Duplicate"));
	    item.setEnabled(editable && (table.getSelectedRowCount() == 1));
	    item.addActionListener(new ActionListener()
	    {
		@Override
                public void actionPerformed(ActionEvent e)
		{
		    dupValue();
		}
	    });
	}
	menu.add(item = new JMenuItem("Up"));
	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_MASK));
	item.setEnabled(upButton.isEnabled() && (table.getSelectedRowCount() == 1));
	item.addActionListener(new ActionListener()
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		upAction();
	    }
	});
	menu.add(item = new JMenuItem("Down"));
	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK));
	item.setEnabled(downButton.isEnabled() && (table.getSelectedRowCount() == 1));
	item.addActionListener(new ActionListener()
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		downAction();
	    }
	});
	menu.add(new MyMenuSeparator());

	// Commit sort clears the selection first, the same as the Commit item on the panel.
	menu.add(item = new JMenuItem("Commit sort"));
	item.addActionListener(new ActionListener()
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		clearControls();
		tableModel.commitSort();
	    }
	});
	menu.add(new MyMenuSeparator());
	menu.add(item = new JMenuItem("Clear"));
	item.setEnabled(clearButton.isEnabled());
	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
	item.addActionListener(new ActionListener()
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		clearValues();
	    }
	});
	menu.setInvoker(table);
	return menu;
    }

    /**
     * Shows the popup menu on a popup trigger over a row.
     */
    private void handleMouse(MouseEvent e)
    {
	// The popup shows only when editable and no outside mouse listener has been added. A right
	// click sets editIndex to the row under the pointer even if that row is not selected; a click
	// below the last row shows nothing.
	if(editable && !externalMouse && e.isPopupTrigger())
	{
	    // right click...
	    editIndex = table.rowAtPoint(e.getPoint());
	    if(editIndex == -1) return;
	    Util.showMenu(e, this.createPopupMenu(null));
	}
    }

    /**
     * clearControls()
     */
    private void clearControls()
    {
	// Resets the items that depend on selection and sets editIndex to -1. clearSelection can fire
	// the selection listener, which calls back here through setSelectedIndex(-1); by then nothing
	// is selected, so the second clearSelection fires nothing.
	delButton.setEnabled(false);
	copyButton.setEnabled(false);
	// Paste stays available with nothing selected; the rows then go to the end.
	pasteButton.setEnabled(defTable != null && defTable.hasCopyItems());
	upButton.setEnabled(false);
	downButton.setEnabled(false);
	editIndex = -1;
	table.clearSelection();
	clearButton.setEnabled(tableModel.getRowCount() > 0 && editable);
	exportButton.setEnabled(tableModel.getRowCount() > 0 && editable);
	descButton.setEnabled(false);
    }

    /**
     *   useRenderMode(boolean)
     */
    @Override
    public void useRenderMode(boolean b)
    {
	// The viewport takes the panel's texture name before the render mode is switched, then the
	// button panel and the panel itself follow.
	MyViewport mvp = (MyViewport)listScroll.getViewport();
	mvp.setTexture(textureName);
	mvp.useRenderMode(b);

	buttonPanel.useRenderMode(b);

	super.useRenderMode(b);
    }

    /**
     * addTableMouseListener(MouseAdapter)
     * @param	ma
     *		MouseAdapter
     */
    public void addTableMouseListener(MouseAdapter ma)
    {
	externalMouse = true;
	// Turns off the built-in right-click popup for good.
	table.addMouseListener(ma);
    }

    /**
     * addTableListener(ListSelectionListener)
     * @param	lsl
     *		ListSelectionListener
     */
    public void addTableListener(ListSelectionListener lsl)
    {
	externalTableListener = true;
	// Turns off internal selection tracking for good; see externalTableListener.
	table.getSelectionModel().addListSelectionListener(lsl);
    }

    /**
     * addDescHandler(ActionListener)
     * @param	al
     *		ActionListener
     */
    public void addDescHandler(ActionListener al)
    {
	descButton.addActionListener(al);
    }

    /**
     * setDescButtonEnabled(boolean)
     * @param	b
     *		button enabled?
     */
    public void setDescButtonEnabled(boolean b)
    {
	descButton.setEnabled(b);
    }

    /**
     * setModel(TableModel)
     * @param	tm
     *			TableModel for internal table.
     */
    public void setModel(TableModel tm)
    {
	// Only the table's model changes; tableModel still holds the sorter, so the other methods here
	// keep working on the sorter.
	table.setModel(tm);
    }

    public Class getColumnClass(int c) { return tableModel.getColumnClass(c); }

    public void setColumnClass(int c, Class cl) { tableModel.setColumnClass(c, cl); }

    /**
     * Set a column to ReadOnly
     */
    public void setReadOnly(int c, boolean b) { tableModel.setColumnReadOnly(c, b); }

    public TableColumnModel getColumnModel() { return table.getColumnModel(); }

    /**
     * setSelectedIndex(int)
     */
    public void setSelectedIndex(int i)
    {
	// With a row given, delete is enabled and copy needs a Table. Up and down need exactly one
	// selected row: with 5 rows and index 4, up is enabled and down is not, since 4 < 4 fails.
	editIndex = i;

	// Disable selection-dependent buttons when nothing is selected...
	if(editIndex == -1)
	{
	    clearControls();
	}
	else
	{
	    // Likewise, if there is, enable everything...
	    delButton.setEnabled(true);
	    copyButton.setEnabled(defTable != null);
	    pasteButton.setEnabled(defTable != null && defTable.hasCopyItems());
	    upButton.setEnabled(editIndex > 0 && table.getSelectedRowCount() == 1);
	    downButton.setEnabled(editIndex < tableModel.getRowCount()-1 && table.getSelectedRowCount() == 1);
	}
    }

    /**
     * getSelectedIndex()
     */
    public int getSelectedIndex() { return editIndex; }

    /*
     * Default values for new Object[]{...}
     */
    public void setDefaultValues(Object[] o)
    {
	// A wrong length clears the defaults instead of keeping a part; a right length copies the
	// array but not its elements.
	if(o == null || o.length != tableModel.getColumnCount())
	{
	    defaultValues = null;
	    return;
	}

	defaultValues = new Object[o.length];
	for(int i=0; i < o.length; i++)
	    defaultValues[i] = o[i];
    }

    /**
     * Set view-only
     */
    public void setReadOnly(boolean b)
    {
	// Returns at once if nothing changes. When editable, setEditable is called after the field is
	// flipped by hand so its b == editable check passes. Going read-only, setEditable(false) hides
	// the panel and editable is then set back to true, so leaving read-only can bring the panel
	// back. When not editable, only the flag changes.
	if(b == readOnly)
	    return;

	readOnly = b;
	if(editable && !readOnly)
	{
	    editable = false;
	    this.setEditable(true);
	}
	else if(editable && readOnly)
	{
	    this.setEditable(false);
	    editable = true;
	}
    }

    /**
     * setEditable(boolean)
     */
    public void setEditable(boolean b)
    {
	// Turning editing on while read-only only records the flag, and setReadOnly(false) applies it
	// later. Otherwise the menu items, the table, the model's view mode and the selection are
	// reset, and the button panel is removed or added, before a revalidate and repaint.
	if(b == editable)
	    return;

	editable = b;
	if(readOnly && editable)
	    return;

	if(dnewButton != null)
	    dnewButton.setEnabled(editable && dataList != null && dataList.size() > 0);
	newButton.setEnabled(editable);
	importButton.setEnabled(editable);
	exportButton.setEnabled(tableModel.getRowCount() > 0 && editable);
	clearButton.setEnabled(tableModel.getRowCount() > 0 && editable);

	table.setEnabled(editable);
	tableModel.setView(!b);
	clearControls();

	if(!editable)
	    this.remove(buttonPanel);
	else
	    add(buttonPanel, BorderLayout.EAST);

	invalidate();
	validate();
	repaint();
    }

    /**
     * New entries are merged into the current map, replacing colours for the same column; a null
     * or empty set removes all colours.
     */
    public void setColumnColours(Set<Map.Entry<Integer, Pair<Color>>> colours)
    {
	if(colours != null && !colours.isEmpty())
	{
	    if(colColours == null)
		colColours = new HashMap<Integer, Pair<Color>>();
	    for(Map.Entry<Integer, Pair<Color>> e : colours)
	    {
		colColours.put(e.getKey(), e.getValue());
	    }
	}
	else
	    colColours = null;
    }

    /**
     * Return a reference (NOT A COPY!) of TableSorter's underlying dataList.
     *
     * @return
     *	list of CharData objects (NOT A COPY!).
     */
    public CharSheetDataList getCharDataList() { return tableModel.getDataList(); }

    /**
     * Set a new dataList
     * @param al
     */
    public void setDataList(CharSheetDataList al)
    {
	tableModel.setDataList(al);
    }

    public void setCSP(CSParser csp)
    {
        tableModel.setCSP(csp);
    }
    
    public CSParser getCSP()
    {
        return tableModel.getCSP();
    }
    
    /**
     * Initialise/Clear everything and adds the input values
     * @param	v
     *		input values (or null to clear)
     */
    public void setValues(Object[] v)
    {
	// Clears, marks modified and adds the rows. Both paths revalidate the parent, so the panel
	// must already be inside a container.
	tableModel.clear();
	clearControls();
	modified = true;
	if(v == null)
	{
	    Dimension d = listScroll.getPreferredSize();
	    d.height = table.getTableHeader().getPreferredSize().height + (table.getRowHeight() + 4) *
							Math.min(15, table.getRowCount());
	    listScroll.setPreferredSize(d);
	    getParent().invalidate();
	    getParent().validate();
	    return;
	}
	addValues(v);
    }

    /**
     * addValue(Object[])
     * @param	value
     *			single value object array to add to the list.
     */
    public void addValue(Object[] value)
    {
	// A null or empty row is ignored. clearControls runs after each add, so the selection is
	// dropped, and the parent is revalidated while there are fewer than 15 rows.
	if(value == null || value.length <= 0)
	    return;

	if(dots != null)
	{
	    // With dots, each entry is wrapped in a DotField when its column has a dots entry.
	    Object[] o = value;
	    // Wrapped the same way as in the constructor, so dots needs an entry for each cell of the
	    // row.
	    Object[] oo = new Object[o.length];
	    for(int jj = 0; jj < o.length; jj++)
	    {
		Object[] ii = (Object[])dots[jj];
		if(ii != null)
		{
		    DotField df = new DotField(((Integer)ii[0]).intValue(), ((Integer)ii[1]).intValue());
		    df.setValue(o[jj]);
		    oo[jj] = df;
		}
		else
		    oo[jj] = o[jj];
	    }
	    tableModel.addRow(oo);
	}
	else
	    tableModel.addRow(value);

	modified = true;
	clearControls();
	if(tableModel.getRowCount() < 15)
	{
	    Dimension d = listScroll.getPreferredSize();
	    d.height = table.getTableHeader().getPreferredSize().height + (table.getRowHeight() + 4) *
							Math.min(15, table.getRowCount());
	    listScroll.setPreferredSize(d);
	    getParent().invalidate();
	    getParent().validate();
	}
    }

    /**
     * addValues(Object[][])
     * @param	value
     *			rows (each an Object[]) to add to the list.
     */
    public void addValues(Object[] value)
    {
	// Every element must be an Object[] row. The height is recomputed and the parent revalidated
	// even when nothing is added.
	if(value != null && value.length > 0)
	{
	    for(int i=0; i < value.length; i++)
		addValue((Object[])value[i]);
	    modified = true;
	}
	Dimension d = listScroll.getPreferredSize();
	d.height = table.getTableHeader().getPreferredSize().height + (table.getRowHeight() + 4) *
						    Math.min(15, table.getRowCount());
	listScroll.setPreferredSize(d);
	getParent().invalidate();
	getParent().validate();
    }

    /*
     * getTableModel()
     */
    public AbstractTableModel getTableModel() { return tableModel; }

    /*
     * Returns the internal table.
     */
    public JTable getTable() { return table; }

    /**
     * getValueAt(row)
     * @param	row
     *			index in list
     * @return	Object[], values, or null.
     */
    public Object getValueAt(int row)
    {
	// Returns the stored row, with DotFields still wrapped.
	return tableModel.getValueAt(row);
    }

    /**
     * @param	row
     *			index in list
     * @param	col
     *			column in list
     * @return	Object[], values, or null.
     */
    public Object getValueAt(int row, int col)
    {
	Object o = tableModel.getValueAt(row, col);
	// A DotField cell gives its inner value, so callers get the same kind of value they passed in.
	if(o instanceof DotField)
	    return ((DotField)o).getValue();
	else
	    return o;
    }

    /**
     * getValues()
     * @return	Object[][], values, or null.
     */
    public Object[] getValues()
    {
	// With dots, each row becomes a new array whose DotField cells are replaced by their values;
	// without dots, the sorter's array is returned as is.
	if(dots != null)
	{
	    Object[] o = tableModel.toArray();
	    Object[] xo = new Object[o.length];
	    for(int i=0; i < o.length; i++)
	    {
		Object[] s = (Object[])o[i];
		Object[] oo = new Object[s.length];
		for(int jj = 0; jj < s.length; jj++)
		{
		    Object[] ii = (Object[])dots[jj];
		    if(ii != null)
			oo[jj] = ((DotField)s[jj]).getValue();
		    else
			oo[jj] = s[jj];
		}
		xo[i] = oo;
	    }
	    return xo;
	}
	else
	{
	    return tableModel.toArray();
	}
    }

    /**
     * setValue(idx, Object[])
     * @param	idx
     *			index in list
     * @param	v
     *			new values
     */
    public void setValue(int idx, Object[] v)
    {
	// A row index out of range is ignored. With dots, each cell goes through setValueAt, which
	// also skips columns past the last one.
	if(idx < 0 || idx >= tableModel.getRowCount())
	    return;

	if(dots != null)
	{
	    for(int i=0; i < v.length; i++)
		setValueAt(v[i], idx, i);
	}
	else
	{
	    tableModel.setValueAt(v, idx);
	}
	modified = true;
    }

    /**
     * setValueAt(Object, row, col)
     */
    public void setValueAt(Object o, int row, int col)
    {
	if(row < 0 || row >= tableModel.getRowCount() || col < 0 || col >= tableModel.getColumnCount())
	    return;

	// The stored object in a dots column is the DotField itself, so its value is changed in place
	// and a cell update is fired by hand so the view redraws.
	if(DotField.class == getColumnClass(col) && dots != null && dots[col] != null)
	{
	    DotField df = (DotField)tableModel.getValueAt(row, col);
	    if(df != null)
	    {
		df.setValue(o);
		tableModel.fireTableCellUpdated(row, col);
	    }
	}
	else
	    tableModel.setValueAt(o, row, col);
	modified = true;
    }

    /**
     * newValue()
     */
    private void newValue()
    {
	// With dots, the new row holds fresh DotFields and empty strings and is inserted at editIndex
	// when a row is selected.
	if(dots != null)
	{
	    Object[] s = new Object[tableModel.getColumnCount()];
	    for(int i=0; i < s.length; i++)
	    {
		Object[] ii = (Object[])dots[i];
		if(ii != null)
		{
		    DotField df = new DotField(((Integer)ii[0]).intValue(), ((Integer)ii[1]).intValue());
		    s[i] = df;
		}
		else
		    s[i] = new String();
	    }

	    if(editIndex != -1)
		tableModel.addRow(editIndex, s);
	    else
		tableModel.addRow(s);
	}
	else
	{
	    // Without dots, each cell takes its default value, or FALSE for Boolean columns, or an
	    // empty string.
	    Object[] s = new Object[tableModel.getColumnCount()];
	    for(int i=0; i < s.length; i++)
	    {
		if(defaultValues != null && defaultValues[i] != null)
		{
		    s[i] = defaultValues[i];
		}
		else
		{
		    Class c = tableModel.getColumnClass(i);
		    if(c == Boolean.class)
			s[i] = Boolean.FALSE;
		    else
			s[i] = new String();
		}
	    }

	    // Inserted at editIndex unless the last row is selected. With 3 rows and editIndex 2,
	    // editIndex becomes -1, the row is appended as index 3, and the block below selects it and
	    // scrolls to the bottom.
	    if(editIndex != -1 && editIndex < tableModel.getRowCount()-1)
		tableModel.addRow(editIndex, s);
	    else
	    {
		if(editIndex == tableModel.getRowCount()-1)
		    editIndex = -1;
		tableModel.addRow(s);
	    }
	}
	if(tableModel.getRowCount() < 15)
	{
	    Dimension d = listScroll.getPreferredSize();
	    d.height = table.getTableHeader().getPreferredSize().height + (table.getRowHeight() + 4) *
								Math.min(15, table.getRowCount());
	    listScroll.setPreferredSize(d);
	    getParent().invalidate();
	    getParent().validate();
	}

	// An appended row is always the last one, so editIndex points there and the scroll pane moves
	// to the end to show it.
	if(editIndex == -1)
	{
	    editIndex = tableModel.getRowCount() - 1;
	    JScrollBar sb = listScroll.getVerticalScrollBar();
	    sb.setValue(sb.getMaximum());
	}
	// Selecting the row fires the selection listener, and editing starts in its first column so
	// the user can type at once.
	table.changeSelection(editIndex, 0, false, false);
	table.requestFocus();
	table.editCellAt(editIndex, 0);

	delButton.setEnabled(true);
	clearButton.setEnabled(true);
	exportButton.setEnabled(true);
	modified = true;
    }

    /**
     * delValue()
     */
    private void delValue()
    {
	// Removes every row from the first to the last selected, selected or not, by removing the
	// first index again and again as later rows shift up: a selection of 2..4 calls removeRow(2)
	// three times.
	if(editIndex != -1)
	{
	    int saveEI = editIndex;
	    int min_idx = table.getSelectionModel().getMinSelectionIndex();
	    int max_idx = table.getSelectionModel().getMaxSelectionIndex();
	    for(int i=min_idx; i <= max_idx; i++)
		tableModel.removeRow(min_idx);

	    // The saved index is kept, but lowered to the new last row if it is past the end; an empty
	    // list gives -1, which runs clearControls.
	    if(saveEI > tableModel.getRowCount()-1)
		setSelectedIndex(tableModel.getRowCount() - 1);
	    else
		setSelectedIndex(saveEI);

	    if(editIndex != -1)
		table.changeSelection(editIndex, 0, false, false);
	    modified = true;
	}
    }

    /**
     * Duplicate a row in the list
     * @param	data
     *		one row of Object data
     * @return	Object[]
     */
    private Object[] dupRow(Object[] data)
    {
	// A null or empty row gives null. data must have at least as many entries as there are
	// columns.
	if(data == null || data.length == 0)
	    return null;

	Object[] s = new Object[tableModel.getColumnCount()];
	for(int i=0; i < s.length; i++)
	{
	    // Null cells take the default value, FALSE for Boolean columns, or an empty string; other
	    // cells keep the same references, not copies.
	    if(data[i] == null)
	    {
		if(defaultValues != null && defaultValues[i] != null)
		{
		    s[i] = defaultValues[i];
		}
		else if(tableModel.getColumnClass(i) == Boolean.class)
		{
		    s[i] = Boolean.FALSE;
		}
		else
		{
		    s[i] = new String();
		}
	    }
	    else if(data[i] instanceof String)
	    {
		s[i] = (String)data[i];
	    }
	    else
		s[i] = data[i];
	}
	return s;
    }

    /**
     * Duplicate selected row
     *
     * @param	row
     * @returns	Object[]
     */
    private Object[] dupRow(int row)
    {
	return dupRow(tableModel.getValueAt(row));
    }

    /**
     * "copyValue" current table item.
     */
    private void copyValue()
    {
	// Copies rows from the first to the last selected index as duplicated arrays; nothing happens
	// with no selection or no Table.
	if(table.getSelectedRowCount() == 0 || defTable == null)
	    return;

	int min = table.getSelectionModel().getMinSelectionIndex();
	int max = table.getSelectionModel().getMaxSelectionIndex();
	Object[] o = new Object[max-min+1];
	for(int i=min, j=0; i <= max; i++, j++)
	    o[j] = dupRow(i);

	defTable.setCopyData(o);
    }

    private void pasteValue()
    {
	if(defTable == null)
	    return;

	// Each copied row is inserted at editIndex, which then moves down one, so the rows keep their
	// order: editIndex 2 with three rows puts them at 2, 3 and 4 and leaves editIndex at 5. With
	// no selection they go to the end.
	Object[] o = defTable.getCopyData();
	if(o != null && o.length > 0)
	{
	    for(Object oo: o)
	    {
		Object[] n = (Object[])oo;
		if(editIndex != -1)
		{
		    tableModel.addRow(editIndex, n);
		    editIndex++;
		}
		else
		    tableModel.addRow(n);
	    }
	    modified = true;
	}
    }

    /**
     * dupValue()
     */
    private void dupValue()
    {
	// Inserts a duplicate of the editIndex row at editIndex; an empty row falls back to newValue.
	if(editIndex != -1)
	{
	    // Null fields are replaced with defaults, if any
	    Object[] s = dupRow(editIndex);
	    if(s == null)
	    {
		newValue();
		return;
	    }

	    if(editIndex != -1)
	    {
		tableModel.addRow(editIndex, s);
	    }
	    else
		tableModel.addRow(s);
	    if(tableModel.getRowCount() < 15)
	    {
		Dimension d = listScroll.getPreferredSize();
		d.height = table.getTableHeader().getPreferredSize().height + (table.getRowHeight() + 4) *
							    Math.min(15, table.getRowCount());
		listScroll.setPreferredSize(d);
		getParent().invalidate();
		getParent().validate();
	    }
	    modified = true;
	}
    }

    /**
     * clearValues()
     */
    private void clearValues()
    {
	// The dialog is centred on the focused component; only OK clears.
	int r = JOptionPane.showConfirmDialog(FocusManager.getCurrentManager().getFocusOwner(), "Delete every item in this list?", "Clear List", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	if(r == JOptionPane.OK_OPTION) // OK
	{
	    tableModel.clear();
	    clearControls();
	    modified = true;
	}
    }

    /**
     * upAction()
     */
    private void upAction()
    {
	// The first row cannot move up. The row is taken out and put back one place higher, and the
	// new place is added to the selection.
	if(editIndex <= 0)
	    return;

	int ei = editIndex;
	Object o = tableModel.removeRow(ei);
	tableModel.addRow(ei - 1, (Object[])o);
	table.addRowSelectionInterval(ei-1, ei-1);
	modified = true;
    }

    /**
     * downAction()
     */
    private void downAction()
    {
	// The last row cannot move down. After removal there is one row fewer: with 4 rows and ei 2,
	// the new count is 3, so ei + 1 = 3 falls to the end and the row is appended as index 3.
	if(editIndex < 0 || editIndex >= tableModel.getRowCount() - 1)
	    return;

	int ei = editIndex;
	Object o = tableModel.removeRow(ei);
	if(ei+1 >= tableModel.getRowCount())
	    tableModel.addRow((Object[])o);
	else
	    tableModel.addRow(ei+1, (Object[])o);
	table.addRowSelectionInterval(ei+1, ei+1);
	modified = true;
    }

    /**
     * importAction()
     */
    private void importAction()
    {
	// With rows present, the user picks Append (0), Replace (1) or Cancel. Closing the dialog
	// returns -1 and cancels. Replace clears only after a file has been chosen.
	boolean do_clear = false;
	if(tableModel.getRowCount() > 0)
	{
	    // warn against overwriting
	    Object[] options = {"Append", "Replace", "Cancel"};
	    Object[] message = new Object[1];
	    message[0] = "This list is not empty.\nWhat would you like to do?";
	    int r = JOptionPane.showOptionDialog(FocusManager.getCurrentManager().getFocusOwner(), message, "Import Behaviour",
			    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
			    null, options, options[0]);
	    if(r == 1)
		do_clear = true;
	    else if(r != 0)
		return;
	}

	File f;
	// The Mac chooser also accepts .xml files, while the standard chooser filters for .txt.
	if(!Mapper.isMacUI)
	{
	    JFileChooser chooser = new JFileChooser();

	    // Filter out all but plain text files...
	    ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"}, "Text files");
	    chooser.addChoosableFileFilter(filter);
	    chooser.setFileFilter(filter);
	    chooser.setDialogTitle("Import List");
	    chooser.setCurrentDirectory(ioFile);

	    // Load the file
	    int rc = chooser.showOpenDialog(getTopLevelAncestor());
	    if(rc != JFileChooser.APPROVE_OPTION)
		return;

	    f = chooser.getSelectedFile();
	}
	else
	    f = FileUtil.macChooseFile("Import List", ioFile, null, true, new String[] {".txt", ".xml"}, false, false);
	if(f == null)
	    return;

	if(do_clear)
	{
	    tableModel.clear();
	    clearControls();
	    modified = true;
	}
	ioFile = f.getParentFile();

	// Any name ending in "xml" is read as XML in the export layout. Tags are matched to column
	// names with spaces turned into underscores, unknown tags are skipped, and missing cells
	// become FALSE or "".
	if(f.getName().endsWith("xml"))
	{
	    XMLReadUtil xml = new XMLReadUtil(f);
	    String token;

	    String[] colNames = new String[tableModel.getColumnCount()];
	    for(int i=0; i < tableModel.getColumnCount(); i++)
		colNames[i] = tableModel.getColumnName(i).replace(' ', '_');

	    while((token = xml.nextToken()) != null)
	    {
		if(token.equals("multi-list"))
		{
		    xml.pushXMLBuffer();
		    while((token = xml.nextToken()) != null)
		    {
			if(token.equals("row"))
			{
			    Object[] v = new Object[tableModel.getColumnCount()];
			    xml.pushXMLBuffer();
			    while((token = xml.nextToken()) != null)
			    {
				boolean token_used = false;
				for(int i=0; i < colNames.length; i++)
				{
				    if(colNames[i].equals(token))
				    {
					if(tableModel.getColumnClass(i) == Boolean.class)
					    v[i] = Boolean.valueOf(xml.tokenValue());
					else
					    v[i] = xml.tokenValue();
					token_used = true;
					break;
				    }
				}
				if(!token_used)
				    xml.tokenSkip();
			    }
			    // A parser error ends the loops, and the error string is shown below.
			    if(!xml.isValid())
				break;

			    xml.popXMLBuffer();
			    for(int i=0; i < v.length; i++)
			    {
				if(v[i] == null)
				{
				    if(tableModel.getColumnClass(i) == Boolean.class)
					v[i] = Boolean.FALSE;
				    else
					v[i] = "";
				}
			    }
			    addValue(v);
			}
			else
			{
			    xml.tokenSkip();
			}
		    }
		    if(!xml.isValid())
			break;

		    xml.popXMLBuffer();
		}
	    }
	    if(!xml.isValid())
	    {
		JOptionPane.showMessageDialog(this, "Error reading file: " + xml.getErrorString());
	    }
	}
	else
	{
	    // Lines that are empty or start with '#' are skipped, and the rest are split on tabs. With
	    // columns String, Boolean, String, "Sword\ttrue" gives {"Sword", TRUE, ""}. Text past
	    // valueWidth fields is dropped.
	    BufferedReader br = null;
	    try
	    {
		br = new BufferedReader(new FileReader(f));
		String str;
		while((str = br.readLine()) != null)
		{
		    if(str.startsWith("#") || str.length() == 0)
			continue;

		    Object[] s = new Object[valueWidth];
		    // Tab-separated text format
		    int lidx = 0;
		    int idx;
		    int i = 0;
		    while((idx = str.indexOf('\t', lidx)) > -1 && i < valueWidth)
		    {
			s[i] = str.substring(lidx, idx);
			Class c = tableModel.getColumnClass(i);
			// Boolean.valueOf gives TRUE only for "true" in any case; any other text gives FALSE.
			if(c == Boolean.class)
			    s[i] = Boolean.valueOf((String)s[i]);
			i++;
			lidx = idx+1;
		    }
		    if(i < valueWidth)
		    {
			s[i] = str.substring(lidx);
			Class c = tableModel.getColumnClass(i);
			if(c == Boolean.class)
			    s[i] = Boolean.valueOf((String)s[i]);
			i++;
			for(; i < valueWidth; i++)
			{
			    c = tableModel.getColumnClass(i);
			    if(c == Boolean.class)
				s[i] = false;
			    else
				s[i] = new String();
			}
		    }
		    addValue(s);
		}
		br.close();
	    }
	    catch(Exception e)
	    {
		JOptionPane.showMessageDialog(this, "Error reading file: " + e);
		e.printStackTrace();
	    }
	    finally
	    {
		if(br != null)
		{
		    try
		    {
			br.close();
		    }
		    catch(Exception ex)
		    {
		    }
		}
	    }
	}

	// Resets the items again after Replace, since the imported rows change the row count.
	if(do_clear)
	    clearControls();
    }

    /**
     * exportAction()
     */
    private void exportAction()
    {
	// Writes the rows as XML. A name without ".xml" gets it added, and the overwrite prompt
	// appears on the standard chooser, or on a Mac only when the name was changed.
	File f;
	if(!Mapper.isMacUI)
	{
	    JFileChooser chooser = new JFileChooser();

	    // Filter out all but plain text files...
	    ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"}, "Text files");
	    chooser.addChoosableFileFilter(filter);
	    chooser.setFileFilter(filter);
	    chooser.setDialogTitle("Export List");
	    chooser.setCurrentDirectory(ioFile);

	    // Choose the target file
	    int rc = chooser.showDialog(this, "Save");
	    if(rc != JFileChooser.APPROVE_OPTION)
		return;

	    f = chooser.getSelectedFile();
	}
	else
	    f = FileUtil.macChooseFile("Export List", ioFile, null, false, new String[] {".xml"}, false, false);
	if(f == null)
	    return;

	boolean file_renamed = false;
	if(!f.getName().endsWith(".xml"))
	{
	    f = new File(f.getAbsolutePath() + ".xml");
	    file_renamed = true;
	}
	if(f.exists() && (!Mapper.isMacUI || file_renamed))
	{
	    int r = JOptionPane.showConfirmDialog(FocusManager.getCurrentManager().getFocusOwner(),
		    "Overwrite existing file?", "File Exists", JOptionPane.OK_CANCEL_OPTION,
		    JOptionPane.PLAIN_MESSAGE);
	    if(r != JOptionPane.OK_OPTION)
	    {
		return;
	    }
	}
	ioFile = f.getParentFile();

	try
	{
	    String[] colNames = new String[tableModel.getColumnCount()];
	    Object[] v = getValues();
	    // An empty list writes nothing and shows no message.
	    if(v == null || v.length == 0)
		return;

	    for(int i=0; i < tableModel.getColumnCount(); i++)
		    colNames[i] = tableModel.getColumnName(i).replace(' ', '_');

	    // Layout: a multi-list block holding one row block per row, each with one tag per column
	    // named after the column with spaces as underscores, and values taken from getValues with
	    // DotFields unwrapped.
	    XMLUtil xml = new XMLUtil(f);
	    xml.startXML();
	    xml.startBlock("multi-list");
	    for(int i=0; i < v.length; i++)
	    {
		Object[] row = (Object[])v[i];
		if(row == null || row.length <= 0)
		    continue;

		xml.startBlock("row");
		for(int j=0; j < colNames.length; j++)
		{
		    xml.addTag(colNames[j], row[j]);
		}
		xml.finishBlock();
	    }
	    xml.finishBlock();
	    xml.finish();

	    JOptionPane.showMessageDialog(this, "List exported");
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    JOptionPane.showMessageDialog(this, "Error saving file: " + e);
	}
    }

    /**
     * descAction()
     */
    protected void descAction() { }

    /**
     * isModified()
     */
    public boolean isModified() { return modified; }

    /*
     * setModified(boolean)
     */
    public void setModified(boolean b) { modified = b; }

    @Override
    public void actionPerformed(ActionEvent e)
    {
	// Dispatches on the action commands set in the constructor. "NewData" opens the data-list
	// dialog on the top-level frame, or on the main frame when the panel is not inside a Frame.
	String cmd = e.getActionCommand();
	if("NewData".equals(cmd))
	{
	    final Container c = this.getTopLevelAncestor();
	    if(c instanceof Frame)
		(new DataListDialog(c, this)).setVisible(true);
	    else
		(new DataListDialog(Mapper.getFrame(), this)).setVisible(true);
	}
	else if("New".equals(cmd))
	{
	    newValue();
	}
	else if("Copy".equals(cmd))
	{
	    copyValue();
	}
	else if("Paste".equals(cmd))
	{
	    pasteValue();
	}
	else if("Delete".equals(cmd))
	{
	    delValue();
	}
	else if("Up".equals(cmd))
	{
	    upAction();
	}
	else if("Down".equals(cmd))
	{
	    downAction();
	}
	else if("Clear".equals(cmd))
	{
	    clearValues();
	}
	else if("Import".equals(cmd))
	{
	    importAction();
	}
	else if("Export".equals(cmd))
	{
	    exportAction();
	}
	else if("Commit".equals(cmd))
	{
	    clearControls();
	    tableModel.commitSort();
	}
    }

    /**
     * Draws String cells. Selected cells and the cell being edited use the selection colours.
     * Other cells use their column's colours or the table defaults, with even rows (0, 2, ...)
     * darkened when stripes are turned on.
     */
    class MyLocalTableCellRenderer extends MyTableCellRenderer
    {
	@Override
	public Component getTableCellRendererComponent(JTable table,  Object value,
						     boolean isSelected,
						     boolean hasFocus,
						     int row, int column)
	{
	    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    Color fg, bg;
	    Pair<Color> colours = null;
	    if(MultiList.this.colColours != null)
		colours = MultiList.this.colColours.get(column);

	    if(isSelected || (table.isEditing() && table.getEditingRow() == row &&
			             table.getEditingColumn() == column))
	    {
		fg = table.getSelectionForeground();
		bg = table.getSelectionBackground();
	    }
	    else
	    {
		if(row %2 == 0 && Mapper.config.useStripes())
		{
		    if(colours != null && colours.getFirst() != null)
			fg = colours.getFirst();
		    else
			fg = table.getForeground();
		    if(colours != null && colours.getSecond() != null)
			bg = colours.getSecond().darker();
		    else
			bg = table.getBackground().darker();
		}
		else
		{
		    if(colours != null && colours.getFirst() != null)
			fg = colours.getFirst();
		    else
			fg = table.getForeground();
		    if(colours != null && colours.getSecond() != null)
			bg = colours.getSecond();
		    else
			bg = table.getBackground();
		}
	    }
	    setForeground(fg);
	    setBackground(bg);

	    // Only a focused cell that the sorter reports as editable gets the yellow border.
	    if(hasFocus && tableModel.isCellEditable(row, column))
	    {
		setBorder(border);
	    }
	    else
	    {
		setBorder(noFocusBorder);
	    }

	    setOpaque(true);
	    return this;
	}
    }
}
