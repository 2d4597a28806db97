/*
 * Mirrors a slider's current integer value into the label passed to the constructor, updating the
 * label text on each change event.
 */
package com.raltaRen.Werks.impl;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SliderListener implements ChangeListener
{
	JLabel label;

	@Override
	protected void finalize () throws Throwable
	{
		label = null;
		super.finalize();
	}

	public SliderListener (JLabel l)
	{
		label = l;
	}

	public void stateChanged (ChangeEvent e)
	{
		JSlider s1 = (JSlider) e.getSource();
		label.setText(Integer.toString(s1.getValue()));
	}
}
