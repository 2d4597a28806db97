package com.raltaRen.Werks.gui.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;

/**
 * Flat button that shows its border and background only while the mouse is over it. Built with a
 * SwingConstants direction, it draws an arrow pointing that way instead of text.
 */
public class MyHighlightButton extends MyButton
{
	private int direction = -1;

	public MyHighlightButton(int direction)
	{
		super();
		this.direction = direction;
		setup();
	}

	public MyHighlightButton(String text)
	{
		super(text);
		setup();
	}

	private void setup()
	{
		setFocusPainted(false);
		setContentAreaFilled(false);
		setBorderPainted(false);
		addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					setContentAreaFilled(true);
					setBorderPainted(true);
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					setContentAreaFilled(false);
					setBorderPainted(false);
				}
			});
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (direction == -1)
			return;
		// The arrow is drawn pointing down and turned 45 degrees for each step the direction is
		// from SOUTH: WEST turns it 90, NORTH -180 and EAST -90.
		Graphics2D g2 = (Graphics2D) g.create();
		int w = getWidth(), h = getHeight();
		int s = Math.max(2, Math.min(w, h) / 4);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.rotate(Math.toRadians((direction - SwingConstants.SOUTH) * 45), w / 2.0, h / 2.0);
		g2.setColor(getForeground());
		g2.fill(new Polygon(new int[] {w / 2 - s, w / 2 + s, w / 2}, new int[] {h / 2 - s / 2, h / 2 - s / 2, h / 2 + s / 2}, 3));
		g2.dispose();
	}
}
