/*
 * Shows a small popup holding a MapThumbnail and a ZoomWindow in the main frame's popup layer,
 * centred on the mouse pointer, and removes it with a fade. It listens to the Mapper "CurrentMap"
 * property to keep the current MapDisplay. setVisible(false) sets going_away and starts a
 * FadingLabelGlobal that calls animationFinished when done, and a dispose arriving during the fade
 * only sets dispose_pending, so animationFinished finishes it afterwards.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.FadingLabelGlobal;
import com.raltaRen.Werks.impl.AnimationListener;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class MTWindow extends JPanel implements PropertyChangeListener, AnimationListener
{
	@Override
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	public void dispose()
	{
		// The listener is removed on every call, even when the rest of the disposal is deferred.
		Mapper.getInstance().removePropertyChangeListener("CurrentMap", this );
		if(going_away)
		{
			dispose_pending = true;
			return;
		}
		mapDisplay = null;
		if(zoomWindow!=null)
		{
			zoomWindow.dispose();
			zoomWindow=null;
		}
		if(thumbnail!=null)
		{
			thumbnail.dispose();
			thumbnail=null;
		}
	}

	private MapDisplay mapDisplay;
	private MapThumbnail thumbnail;
	private ZoomWindow zoomWindow;
	/**
	 * setVisible does nothing until the constructor has built the children and set this.
	 */
	private boolean valid=false;
	private boolean going_away;
	private boolean dispose_pending;
	
	public MTWindow()
	{
		super();

		Mapper.getInstance().addPropertyChangeListener("CurrentMap", this);

		setOpaque(false);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		thumbnail=new MapThumbnail(150, 150);
		thumbnail.setBackground(java.awt.Color.black);
		thumbnail.setOpaque(false);
		zoomWindow=new ZoomWindow();
		zoomWindow.setBackground(java.awt.Color.black);
		zoomWindow.setOpaque(false);
		add(thumbnail, BorderLayout.CENTER);
		add(zoomWindow, BorderLayout.EAST);
		valid=true;
		invalidate();
		validate();
		setSize(getPreferredSize());
		// Hiding through super first lets setVisible(true) below see the panel invisible, so
		// animationFinished adds and places it.
		super.setVisible(false);
		setMap(Mapper.getCurrentMap());
		setVisible(true);
	}
	
	public void setVisible(boolean visible)
	{
		if(!valid)
			return;
		if(!visible)
		{
			going_away=true;
			// Passing this as listener makes the fader call animationFinished, which ends
			// going_away.
			FadingLabelGlobal fader=new FadingLabelGlobal(this, false, this);
			Mapper.getFrame().getLayeredPane().remove(this);
			fader.start();
			super.setVisible(false);
		}
		else
		{
			going_away=false;
			animationFinished();
		}
	}

	public void animationFinished()
	{
		if(!going_away && !isVisible())
		{
			JFrame frame=Mapper.getFrame();
			frame.getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
			Dimension size=getSize();
			java.awt.Point mloc=java.awt.MouseInfo.getPointerInfo().getLocation();
			mloc.x-=frame.getX();
			mloc.y-=frame.getY();
			// The pointer is converted to frame coordinates, then the popup is centred on it and
			// clamped to the frame; for example a 300-wide popup at pointer x 750 in an 800-wide
			// frame gives x 600, then 800-300=500.
			int x=Math.max(0, mloc.x-(size.width/2));
			int y=Math.max(0, mloc.y-(size.height/2));
			if(x+size.width>frame.getWidth())
				x=frame.getWidth()-size.width;
			if(y+size.height>frame.getHeight())
				y=frame.getHeight()-size.height;
			setBounds(0, 0, size.width, size.height);
			setLocation(new java.awt.Point(x,y));
			super.setVisible(true);
		}
		else if(going_away)
		{
			going_away=false;
			if(dispose_pending)
				dispose();
		}
	}
	
	private void setMap(MapDisplay mapDisplay)
	{
		this.mapDisplay=mapDisplay;
	}
	
	protected void paintComponent(java.awt.Graphics g)
	{
		java.awt.Graphics2D g2=(java.awt.Graphics2D)g;
		Dimension size=getSize();
		// Two pixels smaller than the panel so the yellow outline stays inside the painted area.
		java.awt.geom.RoundRectangle2D.Double roundRect=new RoundRectangle2D.Double(0, 0, size.getWidth()-2, size.getHeight()-2, 10, 10);
		g2.setPaint(java.awt.Color.black);
		g2.fill(roundRect);
		g2.setPaint(java.awt.Color.yellow);
		g2.draw(roundRect);
	}

	public void propertyChange(java.beans.PropertyChangeEvent evt)
	{
		// The new "CurrentMap" value must be a MapDisplay or null.
		setMap((MapDisplay)evt.getNewValue());
	}
}
