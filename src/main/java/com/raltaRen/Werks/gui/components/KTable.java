/*
 * A JTable that tracks the hovered cell for its renderers through getMouseRow and getMouseCol, and
 * lets the user drag a row one step at a time to reorder it. The move is applied according to the
 * model type underneath an optional TableSorter. The constructor installs the custom renderers for
 * Object and Boolean cells.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.TableSorter;
import com.raltaRen.Werks.impl.EffectModel;
import com.raltaRen.Werks.impl.ModModel;
import com.raltaRen.Werks.impl.MultiModel;
import com.raltaRen.Werks.impl.MyTableCellRenderer;
import com.raltaRen.Werks.impl.MyTableCheckCellRenderer;
import com.raltaRen.Werks.util.Pair;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class KTable extends JTable
{
	/**
	 * Property fired for EffectModel and ModModel tables, whose rows the table does not move
	 * itself. The old and new values are view rows.
	 */
	public static final String	ReorderProperty	= "Reorder";
	private int					from;
	protected int				mouseRow		= -1;
	protected int				mouseCol		= -1;

	/**
	 * When true, hover tracking covers every cell, not just editable ones.
	 */
	private boolean				ignoreEditable;

	public KTable()
	{
		this(null);
	}

	public KTable(TableModel tm)
	{
		super(tm);
		addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					from = getSelectedRow();
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					if ((mouseRow != -1) && (mouseCol != -1))
						repaint(getCellRect(mouseRow, mouseCol, true));
					mouseRow = -1;
					mouseCol = -1;
				}
			});
		addMouseMotionListener(new MouseMotionListener()
			{
				public void mouseDragged(MouseEvent e)
				{
					int to = rowAtPoint(e.getPoint());
					// Only adjacent moves are applied. A jump from row 3 to row 5 in one event is
					// ignored.
					if ((to == from) || (from == -1) || !(Math.abs(from - to) == 1))
						return;
					TableModel tm = getModel();
					int mFrom = from, mTo = to;
					// A TableSorter is unwrapped so the move is applied to the model underneath, on
					// the model rows that the view rows show.
					if (tm instanceof TableSorter)
					{
						mFrom = ((TableSorter) tm).modelIndex(from);
						mTo = ((TableSorter) tm).modelIndex(to);
						tm = ((TableSorter) tm).getTableModel();
					}
					if ((tm instanceof EffectModel) || (tm instanceof ModModel))
						firePropertyChange(ReorderProperty, from, to);
					else if (tm instanceof DefaultTableModel)
					{
						((DefaultTableModel) tm).moveRow(mFrom, mFrom, mTo);
					}
					else if (tm instanceof MultiModel)
					{
						Object o = ((MultiModel) tm).remove(mFrom);
						((MultiModel) tm).add(mTo, o);
					}

					// The selection is kept on the moved row so the next drag step starts from it.
					from = to;

					getSelectionModel().clearSelection();
					getSelectionModel().setSelectionInterval(from, from);
					mouseMoved(e);
				}

				public void mouseMoved(MouseEvent e)
				{
					if (!isEnabled())
						return;

					int row = rowAtPoint(e.getPoint());
					// mouseCol holds a model column index.
					int col = convertColumnIndexToModel(columnAtPoint(e.getPoint()));

					if ((row != mouseRow) || (col != mouseCol))
					{
						if (ignoreEditable || isCellEditable(row, col))
						{
							// The old hover cell is repainted before the new one, so both update.
							repaint(getCellRect(mouseRow, mouseCol, true));
							mouseRow = row;
							mouseCol = col;
							repaint(getCellRect(mouseRow, mouseCol, true));
						}
						else
						{
							repaint(getCellRect(mouseRow, mouseCol, true));
							mouseRow = -1;
							mouseCol = -1;
						}
					}
				}
			});
		setDefaultRenderer(Object.class, new MyTableCellRenderer());
		setDefaultRenderer(Boolean.class, new MyTableCheckCellRenderer());
	}
	/**
	 * No colour pair by default.
	 */
	public Pair<Color> getCellColour(int row, int col)
	{
		return null;
	}

	public int getMouseRow()
	{
		return mouseRow;
	}

	public int getMouseCol()
	{
		return mouseCol;
	}

	public void setIgnoreEditable(boolean ignoreEditable)
	{
		this.ignoreEditable = ignoreEditable;
	}
}
