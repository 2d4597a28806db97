/*
 * Renders table values as a centred check box that is ticked only for a Boolean true. In a KTable,
 * the background starts from the second colour of the cell's colour pair when one exists. The cell
 * under the mouse sets doPaint so that paintComponent overlays a half-transparent tint.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTable;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Pair;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MyTableCheckCellRenderer extends KCheckBox implements TableCellRenderer
{
	private static final Color normalHighlight = new Color(195, 195, 123);

	private boolean doPaint;

	public MyTableCheckCellRenderer()
	{
		super();
		setHorizontalAlignment(KCheckBox.CENTER);
	}

	public Component getTableCellRendererComponent (JTable table,
							Object value,
							boolean isSelected,
							boolean hasFocus,
							int row,
							int column)
	{
		// Striping later darkens whichever base colour is chosen here, so a cell's own colour is
		// also darkened on even rows.
		Color bg = table.getBackground();
		if (table instanceof KTable)
			{
				KTable kt = (KTable) table;
				Pair<Color> colours = kt.getCellColour(row, column);
				doPaint = ((row == kt.getMouseRow()) && (column == kt.getMouseCol()));
				if (colours != null) bg = colours.getSecond();
			}
		else
			{
				doPaint = false;
			}

		// Allow for rows to have a different background shade
		if (isSelected || (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column)) bg = table.getSelectionBackground();
		else if (row % 2 == 0 && Mapper.config.useStripes()) bg = bg.darker();

		// A null or non-Boolean value shows an unticked box.
		setSelected((value != null && value instanceof Boolean && ((Boolean) value).booleanValue()));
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
				// SRC_ATOP at 0.5 blends the tint over what is already painted. The saved
				// composite is restored afterwards so that later painting with this Graphics is
				// not tinted.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.50f));

				g.setColor(normalHighlight);
				g.fillRect(0, 0, getSize().width, getSize().height);
				g2.setComposite(saveAC);
			}
	}
}
