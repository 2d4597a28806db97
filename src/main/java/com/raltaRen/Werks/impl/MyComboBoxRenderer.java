/*
 * Renders combo box entries as HTML-wrapped text. Unselected entries get opaque white-on-black,
 * while selected entries keep the superclass selection colours.
 */
package com.raltaRen.Werks.impl;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class MyComboBoxRenderer extends BasicComboBoxRenderer
{
	@Override
	public Component getListCellRendererComponent (JList list,
						 Object value,
						 int index,
						 boolean isSelected,
						 boolean cellHasFocus)
	{
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		String v = null;
		if (value != null) v = value.toString(); //  value can be null

		if (v != null)
			{
				setText("<html>" + v + "</html>");
			}
		else
			{
				// A null value leaves the entry with no text rather than printing the word null.
				setText(null);
			}

		if (!isSelected)
			{
				setBackground(Color.black);
				setForeground(Color.white);
				setOpaque(true);
			}

		return this;
	}
}
