package com.raltaRen.Werks.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a DotField cell in place: the cell's own DotField is the editor, so its action listeners
 * see the click, and a click on a dot ends the edit and hands the same DotField back to the
 * model.
 */
public class DotEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	private DotField df;
	
	public DotEditor(DotField df)
	{
		this.df = df;
	}
	
	public Component getTableCellEditorComponent(JTable table,Object value,boolean isSelected,int row,int column)
	{
		df.removeActionListener(this);
		if(value instanceof DotField)
			df = (DotField)value;
		df.addActionListener(this);
		
		// The same background DotRenderer uses for a cell being edited.
		df.setBackground(table.getSelectionBackground());
		Iterator it = df.uiList.iterator();
		while(it.hasNext())
			((JRadioButton)it.next()).setBackground(table.getSelectionBackground());
		return df;
	}
	
	public Object getCellEditorValue()
	{
		return df;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		stopCellEditing();
	}
}
