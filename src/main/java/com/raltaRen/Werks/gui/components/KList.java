/*
 * A JList backed by a DefaultListModel that highlights the row under the mouse and, when
 * reordering is allowed, lets the user drag the selected item to a new position. The mouse
 * listener records the start index, and the motion listener moves elements and tracks the hover
 * row. MyListRenderer paints a translucent overlay on that row. The drag code casts the model to
 * DefaultListModel, so any model set later must be one.
 */
package com.raltaRen.Werks.gui.components;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;

public class KList extends JList
{
	/**
	 * Index of the item being dragged. It is taken at mouse press and advanced after each move
	 * step.
	 */
	private int					from;

	private boolean				reorderAllowed;
	/**
	 * Row under the mouse, or -1 when none.
	 */
	private int					mouseRow		= -1;

	private final static Color	normalHighlight	= new Color(195, 195, 123);
	public KList()
	{
		super(new DefaultListModel());
		setup();
	}
	@SuppressWarnings("unchecked")
	public KList(DefaultListModel lm)
	{
		super(lm);
		setup();
	}
	public KList(Object[] data)
	{
		super(new DefaultListModel());
		DefaultListModel dlm = (DefaultListModel) getModel();
		for (Object o : data)
			dlm.addElement(o);
		setup();
	}

	/**
	 * Replaces the whole model with a fresh DefaultListModel so the drag code's casts still hold.
	 */
	@SuppressWarnings("unchecked")
	public void setListData(Object[] data)
	{
		DefaultListModel dlm = new DefaultListModel();
		for (Object o : data)
			dlm.addElement(o);
		setModel(dlm);
	}

	public void setReorderAllowed(boolean b)
	{
		reorderAllowed = b;
	}

	private void setup()
	{
		addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					from = getSelectedIndex();
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					// The whole list is repainted to clear the highlight once the pointer leaves.
					if (mouseRow != -1)
					{
						Rectangle r = getCellBounds(mouseRow, mouseRow);
						if (r != null)
							repaint();
						mouseRow = -1;
					}
				}
			});
		addMouseMotionListener(new MouseMotionListener()
			{
				public void mouseDragged(MouseEvent e)
				{
					if (!reorderAllowed)
						return;
					// Relies on the selection having already followed the pointer. With from=2 and
					// to=4, the element removed at 2 is reinserted at 4.
					int to = getSelectedIndex();
					if (to == from)
						return;
					Object o = ((DefaultListModel) getModel()).remove(from);
					((DefaultListModel) getModel()).add(to, o);
					from = to;
					mouseMoved(e);
				}

				public void mouseMoved(MouseEvent e)
				{
					if (!isEnabled())
						return;
					int row = locationToIndex(e.getPoint());

					if (row != mouseRow)
					{
						// -1 is mapped to 0 so getCellBounds gets a valid range covering both
						// rows. A null result, as on an empty list, makes repaint throw, which is
						// swallowed.
						int oldRow = mouseRow != -1 ? mouseRow : 0;
						int newRow = row != -1 ? row : 0;
						mouseRow = row;
						try
						{
							repaint(getCellBounds(oldRow, newRow));
						}
						catch (NullPointerException ex)
						{
						}
					}
				}
			});

		setCellRenderer(new MyListRenderer());
	}

	class MyListRenderer extends DefaultListCellRenderer
	{
		private boolean	doPaint;
		public Component getListCellRendererComponent(JList list, Object value, int idx, boolean isSelected, boolean hasFocus)
		{
			super.getListCellRendererComponent(list, value, idx, isSelected, hasFocus);
			// The renderer is shared across cells, so the hover flag is reset for each cell it
			// renders.
			doPaint = idx == mouseRow;
			return this;
		}

		protected void paintComponent(Graphics g)
		{
			// Forces the renderer enabled so cells never paint in the disabled style.
			if (!isEnabled())
				setEnabled(true);

			super.paintComponent(g);

			if (doPaint)
			{
				Graphics2D g2 = (Graphics2D) g;
				Composite saveAC = g2.getComposite();
				// A 50% overlay of normalHighlight over the painted cell.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .5f));
				g.setColor(normalHighlight);
				g.fillRect(0, 0, getSize().width, getSize().height);
				g2.setComposite(saveAC);
			}
		}
	}
}
