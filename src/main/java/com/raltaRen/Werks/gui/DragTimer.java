/*
 * A Swing timer bound to a map display that also holds that display's measure label, so a caller
 * can briefly flash the label white.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.icons.BaseIcon;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

	public class DragTimer extends Timer
	{
		@Override
		protected void finalize() throws Throwable
		{
			bi = null;
			label = null;
			md = null;
		}
		
		private MapDisplay md;
		private BaseIcon bi;
		private JLabel label;
		
		public DragTimer(MapDisplay md, int delay, final ActionListener listener)
		{
			super(delay, listener);
			this.md = md;
			// The label is taken from the display once, here, so flash() always targets the label
			// that existed at construction.
			label = md.measureLabel;
		}
		public BaseIcon getIcon()
		{
			return bi;
		}
		
		/**
		 * briefly flash the background of the drag label white
		 */
		public void flash()
		{
			label.setBackground(Color.white);
			label.repaint();
			// A separate one-shot 50 ms timer restores black; the white shows only until it fires.
			Timer t = new Timer(50, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					label.setBackground(Color.black);
					label.repaint();
				}
			});
			t.setRepeats(false);
			t.start();
		}
	};
