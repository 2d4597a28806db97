package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.EffectModel;
import com.raltaRen.Werks.impl.ModModel;
import com.raltaRen.Werks.impl.MultiModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a MultiModel, EffectModel or ModModel sorted on the column whose header was
 * last clicked; a second click on the same header reverses the order. Row arguments are view
 * rows and are passed on as the model rows they show. The model keeps its own order until
 * commitSort writes the shown order into it, so toArray gives the model order.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
	private TableModel tableModel;
	private int sortColumn = -1;
	private boolean ascending;
	/** Model row of each view row; null until needed again after a change. */
	private int[] viewToModel;
	
	public TableSorter(TableModel tm, final JTableHeader header)
	{
		tableModel = tm;
		tableModel.addTableModelListener(this);
		header.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int col = header.columnAtPoint(e.getPoint());
				if(col < 0)
					return;
				col = header.getColumnModel().getColumn(col).getModelIndex();
				ascending = col != sortColumn || !ascending;
				sortColumn = col;
				viewToModel = null;
				fireTableDataChanged();
			}
		});
	}
	
	public TableModel getTableModel()
	{
		return tableModel;
	}
	
	public int modelIndex(int row)
	{
		if(viewToModel == null)
		{
			Integer[] rows = new Integer[tableModel.getRowCount()];
			for(int i = 0; i < rows.length; i++)
				rows[i] = i;
			if(sortColumn >= 0)
				Arrays.sort(rows, (a, b) -> (ascending ? 1 : -1) * compare(tableModel.getValueAt(a, sortColumn), tableModel.getValueAt(b, sortColumn)));
			viewToModel = new int[rows.length];
			for(int i = 0; i < rows.length; i++)
				viewToModel[i] = rows[i];
		}
		// Rows outside the table (-1, or one past the end to append) pass through unchanged.
		return (row >= 0 && row < viewToModel.length) ? viewToModel[row] : row;
	}
	
	/** Nulls sort first; values of one Comparable class by their own order, others by text. */
	private static int compare(Object a, Object b)
	{
		if(a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		if(a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String))
			return ((Comparable)a).compareTo(b);
		return a.toString().compareToIgnoreCase(b.toString());
	}
	
	/**
	 * While sorted, the model's row numbers do not match the view, so a row update repaints every
	 * row (the selection stays) and an insert or delete reloads the table.
	 */
	public void tableChanged(TableModelEvent e)
	{
		viewToModel = null;
		if(sortColumn < 0 || e.getFirstRow() == TableModelEvent.HEADER_ROW)
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		else if(e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE)
			fireTableRowsUpdated(0, getRowCount() - 1);
		else
			fireTableDataChanged();
	}
	
	/** Puts the model rows into the shown order and drops the sort. */
	public void commitSort()
	{
		int[] order = new int[getRowCount()];
		for(int i = 0; i < order.length; i++)
			order[i] = modelIndex(i);
		sortColumn = -1;
		viewToModel = null;
		if(tableModel instanceof EffectModel)
			((EffectModel)tableModel).postSort(order);
		else if(tableModel instanceof ModModel)
			((ModModel)tableModel).postSort(order);
		else
		{
			MultiModel mm = (MultiModel)tableModel;
			Object[] o = mm.toArray();
			mm.clear();
			for(int i : order)
				mm.addElement(o[i]);
		}
		fireTableDataChanged();
	}
	
	public int getRowCount()
	{
		return tableModel.getRowCount();
	}
	
	public int getColumnCount()
	{
		return tableModel.getColumnCount();
	}
	
	public String getColumnName(int col)
	{
		return tableModel.getColumnName(col);
	}
	
	public Class getColumnClass(int col)
	{
		return tableModel.getColumnClass(col);
	}
	
	public boolean isCellEditable(int row, int col)
	{
		return tableModel.isCellEditable(modelIndex(row), col);
	}
	
	public Object getValueAt(int row, int col)
	{
		return tableModel.getValueAt(modelIndex(row), col);
	}
	
	public void setValueAt(Object v, int row, int col)
	{
		tableModel.setValueAt(v, modelIndex(row), col);
	}
	
	public Object[] getValueAt(int row)
	{
		return ((MultiModel)tableModel).getValueAt(modelIndex(row));
	}
	
	public IconEffect getValueAtRow(int row)
	{
		return ((EffectModel)tableModel).getValueAt(modelIndex(row));
	}
	
	public void setValueAt(Object[] v, int row)
	{
		((MultiModel)tableModel).setValueAt(v, modelIndex(row));
	}
	
	public void setValueAt(IconEffect v, int row)
	{
		((EffectModel)tableModel).setValueAt(v, modelIndex(row));
	}
	
	public void addRow(Object[] v)
	{
		((MultiModel)tableModel).addElement(v);
	}
	
	public void addRow(int row, Object[] v)
	{
		((MultiModel)tableModel).add(modelIndex(row), v);
	}
	
	public void addRow(int row, IconEffect v)
	{
		((EffectModel)tableModel).add(modelIndex(row), v);
	}
	
	public void addElement(IconEffect v)
	{
		((EffectModel)tableModel).addElement(v);
	}
	
	public Object removeRow(int row)
	{
		if(tableModel instanceof EffectModel)
			return ((EffectModel)tableModel).remove(modelIndex(row));
		return ((MultiModel)tableModel).remove(modelIndex(row));
	}
	
	public Object[] toArray()
	{
		if(tableModel instanceof EffectModel)
			return ((EffectModel)tableModel).toArray();
		return ((MultiModel)tableModel).toArray();
	}
	
	public void clear()
	{
		if(tableModel instanceof EffectModel)
			((EffectModel)tableModel).clear();
		else
			((MultiModel)tableModel).clear();
	}
	
	public void setView(boolean b)
	{
		((MultiModel)tableModel).setView(b);
	}
	
	public void invalidateViewData()
	{
		((MultiModel)tableModel).invalidateViewData();
	}
	
	public CharSheetDataList getDataList()
	{
		return ((MultiModel)tableModel).getDataList();
	}
	
	public void setDataList(CharSheetDataList al)
	{
		((MultiModel)tableModel).setDataList(al);
	}
	
	public CSParser getCSP()
	{
		return ((MultiModel)tableModel).getCSP();
	}
	
	public void setCSP(CSParser csp)
	{
		((MultiModel)tableModel).setCSP(csp);
	}
	
	public void setColumnClass(int col, Class c)
	{
		((MultiModel)tableModel).setColumnClass(col, c);
	}
	
	public void setColumnReadOnly(int col, boolean b)
	{
		((MultiModel)tableModel).setColumnReadOnly(col, b);
	}
}
