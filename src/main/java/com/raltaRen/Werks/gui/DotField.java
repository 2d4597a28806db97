/*
 * An integer rating shown as a grid of radio buttons, where the first v buttons are selected, v is
 * kept between min and total, and total is the button count. The value changes through setValue,
 * setMax or clone, or when a button is clicked; handleButton then reselects the buttons and passes
 * an ActionEvent to listeners added with addActionListener. Every change sets the modified flag,
 * which callers read and reset, and DotRenderer recolours the buttons through the public uiList.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.KRadioButton;
import com.raltaRen.Werks.util.KInteger;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.EventListenerList;

public class DotField extends JPanel
{
	long id = System.currentTimeMillis();
	
	private int total = 0;
	private int min   = 0;
	private int v     = 0;
	
	/**
	 * Buttons in display order; the button at index i is selected exactly when i < v.
	 */
	public ArrayList uiList = new ArrayList();
	
	private boolean editable = true;
	
	private EventListenerList myListenerList = new EventListenerList();
	
	private boolean modified = false;
	
	protected void finalize()
	throws Throwable
	{
		if(uiList != null)
		{
			uiList.clear();
			uiList = null;
		}
		myListenerList = null;
	}
	
	/**
	 * Use this constructor if min is identical to value
	 * @param t total
	 * @param m min
	 */
	public DotField(int t,int m)
	{
		this(t,m,m);
	}
	
	public DotField(int t)
	{
		this(t,0,0);
	}
	
	public DotField()
	{
		this(0,0,0);
	}
	
	/**
	 * Clamps min to 0 to total, and v to min to total; for example (5, 2, 7) gives total 5, min 2
	 * and v 2.
	 */
	public DotField(int t,int m,int v)
	{
		if(t > 0)
			total = t;
		else
			t = 0;
		
		if(m >= 0 && m <= total)
			min = m;
		else
			min = 0;
			
		if(v >= min && v <= total)
			this.v = v;
		else
			this.v = min;
		
		// Fixed rows with columns derived from the count; for example total 15 gives 2 rows of 8
		// columns.
		setLayout(new GridLayout((total / 11) + 1,0));
		// The raltaRen.newRenderMode system property makes the panel and its buttons transparent.
		if(Boolean.getBoolean("raltaRen.newRenderMode"))
			setOpaque(false);
		else
			setOpaque(true);
		for(int i = 0; i < total; ++i)
		{
			JRadioButton rb = new KRadioButton();
			if(Boolean.getBoolean("raltaRen.newRenderMode"))
				rb.setOpaque(false);
			rb.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					handleButton(evt);
				}
			});
			rb.setSelected(i < this.v);
			uiList.add(rb);
			add(rb);
		}
	}
	
	public void clone(DotField df)
	{
		// Copies total, min and value from df but keeps this field's own modified flag.
		boolean wasModified = modified;
		setMax(df.total);
		min = df.min;
		setValue(df.v);
		modified = wasModified;
	}
	
	public void setEditable(boolean b)
	{
		if(b == editable)
			return;
		
		editable = b;
		Iterator it = uiList.iterator();
		while(it.hasNext())
		{
			JRadioButton rb = (JRadioButton)it.next();
			rb.setEnabled(editable);
		}
	}
	
	public String toString()
	{
		return Integer.toString(v);		
	}
	
	public Object getValue()
	{
		// Returns null for zero, while toString returns "0".
		if(v > 0)
			return Integer.toString(v);
		else
			return null;
	}
	
	public Object getMin()
	{
		return Integer.toString(min);
	}
	
	public Object getMax()
	{
		return Integer.toString(total);
	}
	
	public int getIntValue()
	{
		return v;
	}
	
	public int getIntMin()
	{
		return min;
	}
	
	public int getIntMax()
	{
		return total;
	}
	
	public void setValue(Object o[])
	{
		if(o == null || o.length <= 0)
			setValue(0);
		else
			setValue(o[0]);
	}
	
	/**
	 * An unparsable string leaves the value unchanged, but modified is still set, as it is for any
	 * other type.
	 */
	public void setValue(Object o)
	{
		if(o instanceof String)
		{
			try
			{
				int i = KInteger.parseInt((String)o);
				setValue(i);
			}
			catch(NumberFormatException ex)
			{
			}
		}
		else if(o instanceof DotField)
		{
			DotField df = (DotField)o;
			setMax(df.total);
			min = df.min;
			setValue(df.v);
		}
		modified = true;
	}
	
	public void setValue(int i)
	{
		// Clamps to the range, for example min 1 and total 5 turn 9 into 5.
		if(i < min)
			i = min;
		else if(i > total)
			i = total;
		
		v = i;
		Iterator it = uiList.iterator();
		i = 0;
		while(it.hasNext())
		{
			JRadioButton rb = (JRadioButton)it.next();
			rb.setSelected(i < v);
			++i;
		}
		modified = true;
	}
	
	public void setMax(int m)
	{
		// min and v are lowered first so they stay within the new total.
		if(min > m)
			min = m;
		if(v > m)
			v = m;
		if(m < total)
		{
			// Removes buttons from the end, so the remaining ones keep their indexes.
			ListIterator it = uiList.listIterator(uiList.size());
			while(it.hasPrevious() && total > m)
			{
				remove((JComponent)it.previous());
				it.remove();
				--total;
			}

			invalidate();
			validate();
			repaint();
		}
		else if(m > total)
		{
			while(total < m)
			{
				// New buttons start unselected, which matches v because their indexes are at least
				// the old total and so not below v.
				JRadioButton rb = new KRadioButton();
				if(Boolean.getBoolean("raltaRen.newRenderMode"))
					rb.setOpaque(false);
				rb.setEnabled(editable);
				rb.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						handleButton(evt);
					}
				});
				uiList.add(rb);
				add(rb);
				++total;
			}

			invalidate();
			validate();
			repaint();
		}
		modified = true;
	}
	
	private void handleButton(java.awt.event.ActionEvent evt)
	{
		JRadioButton trb = (JRadioButton)evt.getSource();
		int idx = uiList.indexOf(trb);
		Iterator it = uiList.iterator();
		int vv = 0;
		// Clicking the button at index idx sets v to idx + 1 if it became selected, otherwise to
		// idx. For example, deselecting index 2 gives 2 and selecting index 4 gives 5, and v is
		// then raised to min.
		if(trb.isSelected())
			v = idx + 1;
		else
			v = idx;
		if(v < min)
			v = min;
		
		modified = true;
		
		while(it.hasNext())
		{
			JRadioButton jrb = (JRadioButton)it.next();
			jrb.setSelected(vv < v);
			++vv;
		}
		
		fireActionPerformed(evt);
	}
	
	public void addActionListener(ActionListener l)
	{
		myListenerList.add(ActionListener.class,l);
	}
	
	public void removeActionListener(ActionListener l)
	{
		if(l != null)
			myListenerList.remove(ActionListener.class,l);
	}
	
	protected void fireActionPerformed(ActionEvent event)
	{
		Object[] listeners = myListenerList.getListenerList();
		ActionEvent e = null;
		
		// The listener array holds (class, listener) pairs, walked from the end. One event with
		// this field as its source is built lazily and shared, and its command defaults to
		// "Fired".
		for(int i = listeners.length-2;i >= 0;i -= 2)
		{
			if(listeners[i] == ActionListener.class)
			{
				if(e == null)
				{
					String actionCommand = event.getActionCommand();
					if(actionCommand == null)
						actionCommand = "Fired";
					
					e = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,
						actionCommand,event.getModifiers());
				}
				
				((ActionListener)listeners[i+1]).actionPerformed(e);
			}
		}
	}
	
	public boolean isModified()
	{
		return modified;
	}
	
	public void setModified(boolean b)
	{
		modified = b;
	}
}
