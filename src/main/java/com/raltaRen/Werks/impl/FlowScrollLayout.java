package com.raltaRen.Werks.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

/**
 * A left-aligned FlowLayout for the view of a scroll pane: rows wrap at the width of the scroll
 * pane's viewport, and the container's preferred size is set to that width and the height of its
 * rows, so the scroll pane scrolls down instead of across. Hidden components take no room.
 */
public class FlowScrollLayout extends FlowLayout
{
	private JScrollPane scrollPane;

	public FlowScrollLayout(JScrollPane sp)
	{
		super(FlowLayout.LEFT);
		scrollPane = sp;
	}

	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		synchronized (target.getTreeLock())
		{
			// Rows break where FlowLayout.layoutContainer breaks them at this width.
			int width = scrollPane.getViewport().getWidth();
			Insets in = target.getInsets();
			int maxWidth = width - (in.left + in.right + getHgap() * 2);
			int x = 0, rowHeight = 0, height = in.top + in.bottom + getVgap() * 2;
			for (Component c : target.getComponents())
			{
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				if (x == 0 || x + d.width <= maxWidth)
				{
					if (x > 0)
						x += getHgap();
					x += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
				else
				{
					height += rowHeight + getVgap();
					x = d.width;
					rowHeight = d.height;
				}
			}
			return new Dimension(width, height + rowHeight);
		}
	}

	/**
	 * The container's own preferred size (CampaignFrame sets one) would hide the layout's, so it is
	 * replaced here; a change makes the scroll pane lay out its view again.
	 */
	@Override
	public void layoutContainer(Container target)
	{
		Dimension d = preferredLayoutSize(target);
		if (!d.equals(target.getPreferredSize()))
		{
			target.setPreferredSize(d);
			scrollPane.revalidate();
		}
		super.layoutContainer(target);
	}
}
