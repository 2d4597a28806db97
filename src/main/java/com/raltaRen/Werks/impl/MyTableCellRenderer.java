/*
 * Renders table cells as HTML text with a matching tooltip, picks a background for each cell, and
 * tints the cell under the mouse. getTableCellRendererComponent sets doPaint from the KTable mouse
 * row and column. paintComponent runs afterwards on this same component and reads that flag to
 * overlay a half-transparent highlight.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.gui.components.KTable;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MyTableCellRenderer extends DefaultTableCellRenderer
{
	private static final Color normalHighlight = new Color(195, 195, 123);

	/**
	 * Reset on every render call and read by the paint that follows, because one renderer instance
	 * serves every cell.
	 */
	private boolean doPaint;

	public MyTableCellRenderer()
	{
	}

	@Override
	public Component getTableCellRendererComponent (JTable table,
							Object value,
							boolean isSelected,
							boolean hasFocus,
							int row,
							int col)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		if (table instanceof KTable)
			{
				KTable kt = (KTable) table;
				doPaint = ((row == kt.getMouseRow()) && (col == kt.getMouseCol()));
			}
		else
			{
				doPaint = false;
			}

		String v = null;
		if (value != null) v = value.toString(); //  value can be null

		// Allow for rows to have a different background shade
		Color bg;
		// Unselected cells that are not being edited get the table background, darkened on even
		// rows such as 0, 2 and 4 when stripes are on. All other cells use the selection
		// background.
		if (!isSelected && (!table.isEditing() || table.getEditingRow() != row || table.getEditingColumn() != col))
			{
				if (row % 2 == 0 && Mapper.config.useStripes()) bg = table.getBackground().darker();
				else bg = table.getBackground();
			}
		else
			{
				bg = table.getSelectionBackground();
			}

		if (v != null)
			{
				String s = "<html>" + v + "</html>";
				setText(s);
				setToolTipText(s);
			}
		else
			{
				setText(null);
				setToolTipText(null);
			}

		setBackground(bg);
		setOpaque(true);

		return this;
	}

	@Override
	protected void paintComponent (Graphics g)
	{
		super.paintComponent(g);
		if (doPaint)
			{
				Graphics2D g2 = (Graphics2D) g;
				Composite saveAC = g2.getComposite();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.50f));

				g.setColor(normalHighlight);
				g.fillRect(0, 0, getSize().width, getSize().height);
				g2.setComposite(saveAC);
			}
	}
}
