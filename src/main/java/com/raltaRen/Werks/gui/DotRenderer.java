/*
 * Renders a table cell by returning the DotField stored in the cell itself, after recolouring it.
 * Selected or currently edited cells get the selection colour, even rows get a brighter background
 * when stripes are on, and other rows get the table background. Each radio button is recoloured
 * too, since the buttons paint their own background.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class DotRenderer implements TableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table,Object o,boolean isSelected,boolean hasFocus,int row,int column)
	{
		DotField df = (DotField)o;
		
		Color bg;
		if(isSelected || (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column))
			bg = table.getSelectionBackground();
		else if(row % 2 == 0 && Mapper.config.useStripes())
			bg = table.getBackground().brighter();
		else
			bg = table.getBackground();
		
		df.setBackground(bg);
		Iterator it = df.uiList.iterator();
		while(it.hasNext())
		{
			JRadioButton rb = (JRadioButton)it.next();
			rb.setBackground(bg);
		}
		return df;
	}
}
