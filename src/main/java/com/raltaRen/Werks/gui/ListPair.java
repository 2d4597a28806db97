/*
 * Builds a two-column name/value table panel whose rows are {name, value} arrays in a MultiModel,
 * with a DotField as the value on each row that has a non-null dots entry. The anonymous KTable
 * subclass reads the per-row arrays rowClasses, rowEditors, rowColours and tooltips when it
 * renders, edits, colours or shows a tooltip, so those setters take effect the next time the table
 * asks. Model change events and DotField actions set the modified flag, which setValue and
 * clearValues also set and callers read or reset. setReadOnly and setEditable together decide
 * whether the table is enabled, and getValues and newGetValues read the value column back.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.Table;
import com.raltaRen.Werks.gui.components.KTable;
import com.raltaRen.Werks.gui.components.MyViewport;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.impl.MultiModel;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ListPair extends MyPanel implements ActionListener
{
        /**
         * Set true by model UPDATE/DELETE/INSERT events, DotField actions, setValue and
         * clearValues; only setModified clears it.
         */
        private boolean modified;
	private boolean editable=true;		// Is this component editable
	private JScrollPane	listScroll = new JScrollPane();
	private JTable table;
	private MultiModel tableModel;
	/**
	 * While true this overrides editable: setEditable(true) records the flag but leaves the table
	 * disabled.
	 */
	private boolean readOnly;

	/**
	 * Indexed by row; a non-null class makes that row's value cell use the table's default
	 * renderer for the class unless the column has its own renderer.
	 */
	private java.lang.Class[] rowClasses;
	/**
	 * Row index to a colour pair, first used as foreground and second as background; null means no
	 * row has an override.
	 */
	private HashMap<Integer, Pair<Color>> rowColours;
	/**
	 * Per-row editor for the value column, used in place of the normal column editor when
	 * non-null.
	 */
	private javax.swing.DefaultCellEditor[] rowEditors;
        /**
         * Tooltips for the name column, indexed by row and already wrapped in HTML by setTooltips.
         */
        private String[] tooltips;

@Override
	protected void finalize() throws Throwable
	{
		listScroll = null;
		rowColours = null;
		if(tableModel!=null)
		{
			tableModel.clear();
			tableModel=null;
		}
		table = null;
		rowClasses=null;
		rowEditors=null;
                tooltips=null;
		super.finalize();
	}

	/**
	 * Passes no dots, so every value cell is plain and rows past the end of values get "".
	 */
	public ListPair(String[] names, Object[] values, int sizes[])
	{
		this(names, values, null, sizes);
	}

	/**
	 * Each non-null dots[i] must be an Object[] whose first two elements are Integers for the
	 * DotField constructor; sizes holds preferred widths for the columns in order, so it can have
	 * at most two entries.
	 */
	public ListPair(String[] names, Object[] values, Object[] dots, int sizes[])
	{
		setLayout(new BorderLayout());
		Vector<String> nameVector = new Vector<String>();
		Vector valueVector = new Vector();

		nameVector.addElement("Name");
		nameVector.addElement("Value");

		for (int i=0; i<names.length; i++)
		{
			if (dots != null)
			{
				// rowClasses is created here at names.length so the setRowClass calls below fill
				// an array of the right size.
				Object[] ii = (Object[])dots[i];
				if(rowClasses==null)
					rowClasses=new Class[names.length];
				if (ii != null)
				{
					DotField df = new DotField(((Integer)ii[0]).intValue(), ((Integer)ii[1]).intValue());
					if (values!=null)
					{
						df.setValue(values[i]);
					}
					valueVector.addElement(new Object[] {names[i], df});
					// The panel listens to each DotField so that changing its dots marks the panel
					// modified.
					df.addActionListener(this);
				}
				else
					valueVector.addElement(new Object[] {names[i], (values!=null)? values[i] : ""});
			}
			else
			{
				// Without dots a short or null values array is allowed; rows past its end get "".
				valueVector.addElement(new Object[] {names[i], ((values != null) && (values.length > i))? values[i] : ""});
			}
		}

		tableModel = new MultiModel(nameVector, valueVector);
		table = new KTable(tableModel)
		{
                    // The name column shows its configured tooltip; any String cell otherwise
                    // shows its own text as the tooltip.
                    public String getToolTipText(MouseEvent e)
                    {
                        java.awt.Point tp = e.getPoint();
                        int r = rowAtPoint(tp);
                        int c = convertColumnIndexToModel(columnAtPoint(tp));

                        if (r < 0 || c < 0)
                            return null;

                        if (c == 0 && tooltips != null && tooltips[r] != null)
                            return tooltips[r];

                        Object o = getValueAt(r, c);
                        if (o instanceof String)
                            return (String) o;

                        return null;
                    }
                    
			public com.raltaRen.Werks.util.Pair<Color> getCellColour(int row, int col)
			{
				if(rowColours!=null)
					return rowColours.get(row);
				else
					return null;
			}
			// Only value-column cells of rows with a class use the per-row lookup, which is how
			// DotField rows reach DotRenderer; all other cells use the normal per-column lookup.
			public javax.swing.table.TableCellRenderer getCellRenderer(int row, int column)
			{
				if(convertColumnIndexToModel(column)>0 && rowClasses!=null && rowClasses[row]!=null)
				{
					javax.swing.table.TableColumn tableColumn = getColumnModel().getColumn(column);
					javax.swing.table.TableCellRenderer renderer = tableColumn.getCellRenderer();

					if (renderer == null)
					{
						renderer=getDefaultRenderer(rowClasses[row]);
					}
					return renderer;
				}
				else
					return super.getCellRenderer(row, column);
			}
			public javax.swing.table.TableCellEditor getCellEditor(int row, int column)
			{
				if(convertColumnIndexToModel(column)>0 && rowEditors!=null && rowEditors[row]!=null)
				{
					return rowEditors[row];
				}
				else
					return super.getCellEditor(row, column);
			}
		};

		// Names cannot be edited; only column 1 takes input.
		tableModel.setColumnReadOnly(0, true);

		if (Mapper.config.useChatFontSize())
        {
			table.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
        }

		table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

		// Typing while a cell is selected moves focus into the editor, so keystrokes reach it
		// directly.
		table.setSurrendersFocusOnKeystroke(true);

		tableModel.addTableModelListener(new TableModelListener()
			{
				public void tableChanged(TableModelEvent e)
				{
					int type = e.getType();
					if ((type == TableModelEvent.UPDATE)
					|| (type == TableModelEvent.DELETE)
					|| (type == TableModelEvent.INSERT))
					{
						modified = true;
					}
				}
			}
		);

		int i=0;

		// With dots, every dot row is typed DotField, so the DotField renderer and editor registered
		// below are used per row.
		if(dots!=null)
			for(;i<names.length;i++)
				if(dots[i]!=null)
					setRowClass(i, DotField.class);

		// MyLocalTableCellRenderer applies row colours and stripes to String-class cells; the
		// DotEditor wraps its own DotField instance.
		table.setDefaultRenderer(DotField.class, new DotRenderer());
                table.setDefaultRenderer(String.class, new MyLocalTableCellRenderer());
		table.setDefaultEditor(DotField.class, new DotEditor(new DotField()));

		MyViewport vp = new MyViewport();
		vp.setView(table);
		listScroll.setViewport(vp);

		if (Mapper.config.useChatFontSize())
			table.setRowHeight(Mapper.config.getChatFontSize() + 4);
		int rm=table.getRowMargin();
		int rh=table.getRowHeight();
		// Height estimate of 35 plus one row height and margin per row; for example 3 rows with rh
		// 16 and rm 1 give 35+3*17=86.
		int theight=35+names.length*(rh+rm);
		if(dots!=null)
		{
			// With dots the estimate restarts at 35+rh, and each DotField row adds its preferred
			// height plus margin and gets that as its own row height, while other rows add rh+rm.
			theight=35+rh;
			for(i=0;i<names.length;i++)
			{
				Object o=tableModel.getValueAt(i, 1);
				if(o instanceof DotField)
				{
					DotField df = (DotField)o;
					if(df!=null)
					{
						Dimension dd = df.getPreferredSize();
						theight+=(dd.height+rm);
						table.setRowHeight(i, dd.height);
					}
				}
				else
				{
					theight+=(rh+rm);
				}
			}
			if(Mapper.config.useChatFontSize() && (rh < Mapper.config.getChatFontSize() + 4))
				table.setRowHeight(Mapper.config.getChatFontSize() + 4);
		}

		// Preferred width is half the scroll pane's own preferred width, narrowed below to the sum
		// of sizes if that is smaller; for example 400 becomes 200, and sizes {80,60} then give
		// 140.
		Dimension dd=listScroll.getPreferredSize();
		dd.width/=2;
		dd.height=theight;
		listScroll.setPreferredSize(dd);

		int twidth=0;
		for (i=0; i<sizes.length; i++)
		{
			javax.swing.table.TableColumn col = table.getColumnModel().getColumn(i);
			col.setPreferredWidth(sizes[i]);
			twidth+=sizes[i];
		}
		if(twidth<dd.width)
		{
			dd.width=twidth;
			listScroll.setPreferredSize(dd);
		}

		add(listScroll, BorderLayout.CENTER);
	}

	public void invalidateViewData()
	{
		tableModel.invalidateViewData();
	}

	public void setDataList(CharSheetDataList dataList)
	{
		tableModel.setDataList(dataList);
	}

	public CharSheetDataList getDataList()
	{
		return tableModel.getDataList();
	}

	public void setCSP(CSParser parser)
	{
		tableModel.setCSP(parser);
	}

	public CSParser getCSP()
	{
		return tableModel.getCSP();
	}

	/**
	 * The array is sized to the row count on first use, and out-of-range rows are ignored.
	 */
	public void setRowClass(int row, java.lang.Class rowClass)
	{
		if(rowClasses==null)
			rowClasses=new Class[tableModel.getRowCount()];
		if(row>=0 && row<tableModel.getRowCount())
			rowClasses[row]=rowClass;
	}
	/**
	 * Same sizing and range rules as setRowClass; only DefaultCellEditor instances can be set per
	 * row.
	 */
	public void setCellEditor(int row, javax.swing.DefaultCellEditor editor)
	{
		if(rowEditors==null)
			rowEditors=new javax.swing.DefaultCellEditor[tableModel.getRowCount()];
		if(row>=0 && row<tableModel.getRowCount())
			rowEditors[row]=editor;
	}
	/**
	 * Per-row read-only state kept by the model, separate from the whole-table readOnly flag.
	 */
	public void setReadOnly(int row, boolean flag)
	{
		tableModel.setRowReadOnly(row, flag);
	}

	public void setTable(Table definition)
	{
		tableModel.setTable(definition);
	}

        /**
         * Null or empty clears all tooltips; otherwise the given array is changed in place and
         * kept, with each entry not already starting with <HTML (any case) wrapped, so "Strength"
         * becomes "<HTML><CENTER>Strength</CENTER></HTML>".
         */
        public void setTooltips(String[] s)
        {
            if (s == null || s.length == 0)
                tooltips = null;
            else
                {
                    for (int i = 0; i < s.length; i++)
                        if (s[i] != null && !s[i].toUpperCase().startsWith("<HTML"))
                            s[i] = "<HTML><CENTER>" + s[i] + "</CENTER></HTML>";
                    tooltips = s;
                }

            }

	public void useRenderMode(boolean renderMode)
	{
		MyViewport mvp=(MyViewport)listScroll.getViewport();
		// The viewport takes the panel's inherited texture before the render mode is applied to
		// it.
		mvp.setTexture(textureName);
		mvp.useRenderMode(renderMode);
		super.useRenderMode(renderMode);
	}

	/**
	 * Leaving read-only while editable sets editable false so setEditable(true) gets past its
	 * no-change check and re-enables the table; entering read-only while editable disables it;
	 * when not editable only the flag changes.
	 */
	public void setReadOnly(boolean flag)
	{
		if (flag == readOnly)
			return;

		readOnly = flag;
		if (editable && !readOnly)
		{
			editable = false;
			setEditable(true);
		}
		else if (editable && readOnly)
		{
			table.setEnabled(false);
			tableModel.setView(true);
			table.clearSelection();
		}
	}

	/**
	 * Turning editable on while readOnly only records the flag; the table stays disabled until
	 * setReadOnly(false).
	 */
	public void setEditable(boolean flag)
	{
		if (flag == editable)
			return;

		editable = flag;
		if (readOnly && editable)
		{
			return;
		}

		table.setEnabled(editable);
		tableModel.setView(!flag);
		if (!editable)
		{
			table.clearSelection();
		}
	}

	/**
	 * Returns the value column as stored, so DotField rows yield the DotField itself.
	 */
	public Object[] getValues()
	{
		Object[] o = tableModel.toArray();
		Object[] oo = new Object[o.length];
		for (int i=0; i<o.length; i++)
		{
			oo[i] = ((Object[])o[i])[1];
		}
		return oo;
	}

    /**
     * DotFields are replaced by their value, cast to String, and null or empty String cells stay
     * null; for example {"", DotField holding "", 5} gives [null, "", 5], but returns null when no
     * row holds a non-empty value.
     */
    public Object[] newGetValues()
    {
        Object[] o = tableModel.toArray();
        Object[] oo = new Object[o.length];
        boolean empty = true;
        for (int i = 0; i < o.length; i++)
        {
            Object xo = ((Object[]) o[i])[1];
            if (xo != null)
            {
                if (xo instanceof DotField)
                {
                    oo[i] = ((DotField) xo).getValue();
                    if (oo[i] != null && ((String) oo[i]).length() > 0)
                        empty = false;
                }
                else if ((xo instanceof String && ((String)xo).length() > 0) || !(xo instanceof String))
                {
                    oo[i] = xo;
                    empty = false;
                }
            }
        }

        if (empty)
            return null;
        else
            return oo;
    }

	/**
	 * String cells go through the model, which fires events, DotFields are set to 0, and cells of
	 * other types keep their value; modified is set in every case.
	 */
	public void clearValues()
	{
		Object[] o = tableModel.toArray();
		for (int i=0; i<o.length; i++)
		{
			Object[] oo=(Object[])o[i];
			if(oo[1] instanceof String)
				tableModel.setValueAt("", i, 1);
			else if(oo[1] instanceof DotField)
				((DotField)oo[1]).setValue(0);
		}
		modified=true;
	}

	/**
	 * Indices outside the model are ignored; otherwise null becomes "" for String and untyped
	 * rows, FALSE for Boolean rows and 0 for DotField rows.
	 */
	public void setValue(int idx, Object value)
	{
		if(idx>=0 && idx<tableModel.size())
		{
			java.lang.Class c=null;
			if(rowClasses!=null)
				c=rowClasses[idx];
			if (c != null)
			{
				if(String.class==c)
				{
					if(value!=null)
						tableModel.setValueAt(value, idx, 1);
					else
						tableModel.setValueAt("", idx, 1);
				}
				else if(Boolean.class==c)
				{
					if(value!=null)
						tableModel.setValueAt(value, idx, 1);
					else
						tableModel.setValueAt(Boolean.FALSE, idx, 1);
				}
				else if(DotField.class==c)
				{
					DotField df = (DotField)tableModel.getValueAt(idx, 1);
					if(df!=null)
					{
						if(value!=null)
							df.setValue(value);
						else
							df.setValue(0);
						// The DotField changes in place, so this event makes the table repaint the
						// cell and the model listener mark the panel modified.
						tableModel.fireTableCellUpdated(idx, 1);
					}
				}
			}
			else
			{
				if(value!=null)
					tableModel.setValueAt(value, idx, 1);
				else
					tableModel.setValueAt("", idx, 1);
			}
			// Also reached for rows whose class is some other type, which keep their value but are
			// still marked modified.
			modified=true;
		}
	}
	/**
	 * Null or empty drops every override; otherwise entries are merged in, replacing rows already
	 * present and keeping all others.
	 */
	public void setRowColours(Set<Map.Entry<Integer, Pair<Color>>> colours)
	{
		if((colours==null)||(colours.size()==0))
		{
			rowColours=null;
			return;
		}

		if(rowColours==null)
			rowColours=new HashMap<Integer, Pair<Color>>();

		for(Map.Entry<Integer, Pair<Color>> e : colours)
			rowColours.put(e.getKey(), e.getValue());
	}

        public boolean isModified()
          {
             return modified;
           }

         public void setModified(boolean b)
         {
             modified = b;
         }
/**
 * Called by the DotFields registered in the constructor.
 */
public void actionPerformed(ActionEvent e)
{
    modified=true;
}


/**
 * An inner class so it reads the panel's rowColours for each row it paints.
 */
class MyLocalTableCellRenderer extends com.raltaRen.Werks.impl.MyTableCellRenderer
{
    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		java.awt.Color fg, bg;
		com.raltaRen.Werks.util.Pair<Color> colours=null;

		if(rowColours!=null)
			colours=rowColours.get(row);

		// Selected cells and the cell being edited use the selection colours and ignore row
		// overrides.
		if (isSelected||(table.isEditing() && table.getEditingRow()==row && table.getEditingColumn()==column))
		{
			fg = table.getSelectionForeground();
			bg = table.getSelectionBackground();
		}
		else
		{
			// With stripes on, even rows take a darker background, so a row 2 override background
			// is drawn as its darker() shade.
			if (((row%2)==0) && Mapper.config.useStripes())
			{
				if((colours!=null)&&(colours.getFirst()!=null))
					fg = colours.getFirst();
				else
					fg = table.getForeground();
				if((colours!=null)&&(colours.getSecond()!=null))
					bg = colours.getSecond().darker();
				else
					bg = table.getBackground().darker();
			}
			else
			{
				if((colours!=null)&&(colours.getFirst()!=null))
					fg = colours.getFirst();
				else
					fg = table.getForeground();
				if((colours!=null)&&(colours.getSecond()!=null))
					bg = colours.getSecond();
				else
				bg = table.getBackground();
			}
		}

		setForeground(fg);
		setBackground(bg);

		// Only focused value-column cells get the yellow focus border.
		if (hasFocus && column>0)
			setBorder(border);
		else
			setBorder(noFocusBorder);

		setOpaque(true);

		return this;
    }

} 

	private static final javax.swing.border.Border border=BorderFactory.createLineBorder(Color.YELLOW,1);

}
