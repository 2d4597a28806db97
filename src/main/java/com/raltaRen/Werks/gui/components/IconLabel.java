package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows one icon's image with its name below it, the way the icon paints itself for remote
 * viewing. A null icon shows nothing. The image is scaled so its longer side is iconSize
 * (the toolbar icon size unless given).
 */
public class IconLabel extends JLabel implements PropertyChangeListener
{
	private BaseIcon bi;
	/** Paint the selected and mouse-over highlights. */
	private boolean allEnabled;
	/** A left click selects the icon (shift adds it to the selection). */
	private boolean selectable;
	private int iconSize;
	private boolean ignoreHideNames;
	private boolean mouseOver;

	@Override
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	public IconLabel(BaseIcon bi)
	{
		this(bi, true, true);
	}

	public IconLabel(BaseIcon bi, boolean allEnabled, boolean selectable)
	{
		this(bi, allEnabled, selectable, Mapper.config.getIOIconSize());
	}

	public IconLabel(BaseIcon bi, boolean allEnabled, boolean selectable, int iconSize)
	{
		this.bi = bi;
		this.allEnabled = allEnabled;
		this.selectable = selectable;
		this.iconSize = iconSize;
		Mapper.getInstance().addPropertyChangeListener("IconSelected", this);
		Mapper.getInstance().addPropertyChangeListener("IconChange", this);
		Mapper.getInstance().addPropertyChangeListener("IconCurrentImage", this);
		addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					mouseOver = true;
					repaint();
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					mouseOver = false;
					repaint();
				}

				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (IconLabel.this.selectable && IconLabel.this.bi != null && SwingUtilities.isLeftMouseButton(e))
						select(e.isShiftDown());
				}
			});
	}

	/**
	 * Selects the icon through the campaign tree, whose selection sets the icons' flags.
	 */
	private void select(boolean shifted)
	{
		if (Boolean.getBoolean("raltaRen.isMaster"))
		{
			TopLevel.getInstance().clearOtherSelections(bi, shifted, false);
			bi.setSelected(true);
			TopLevel.getInstance().selectNodeForIcon(bi);
		}
		else
		{
			if (!shifted)
				ClientTop.getInstance().clearSelectedIcons();
			ClientTop.getInstance().addSelectNodeForIcon(bi);
		}
	}

	public BaseIcon getBI()
	{
		return bi;
	}

	public void setBI(BaseIcon bi)
	{
		this.bi = bi;
		revalidate();
		repaint();
	}

	/**
	 * True draws the name even where the "hide names" preference would leave it out.
	 */
	public void setIgnoreHideNames(boolean b)
	{
		ignoreHideNames = b;
		repaint();
	}

	/**
	 * The label was taken out of its container: it stops following the icon's changes.
	 */
	public void removed()
	{
		Mapper.getInstance().removePropertyChangeListener("IconSelected", this);
		Mapper.getInstance().removePropertyChangeListener("IconChange", this);
		Mapper.getInstance().removePropertyChangeListener("IconCurrentImage", this);
	}

	public void dispose()
	{
		removed();
		bi = null;
	}

	/**
	 * Image size plus one line of the icon font for the name.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = (bi == null) ? new Dimension(iconSize, iconSize) : bi.computeScaledSize(iconSize);
		d.height += getFontMetrics(Mapper.iconFont).getHeight();
		return d;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if (bi == null)
			return;
		Dimension dim = bi.computeScaledSize(iconSize);
		Graphics2D g2 = (Graphics2D) g.create();
		// Centred across the label's width, at the top.
		g2.translate((getWidth() - dim.width) / 2, 0);
		bi.paintRemoteIcon(g2, dim, ignoreHideNames, allEnabled, false, mouseOver);
		g2.dispose();
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (bi != null && evt.getSource() == bi)
			repaint();
	}
}
