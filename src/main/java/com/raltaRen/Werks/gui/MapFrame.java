/*
 * Shows one MapDisplay in its own window and behaves differently when the raltaRen.isMaster system
 * property is true. In master mode, activating the window makes its map Mapper's current map, and
 * closing the window unloads the map. Otherwise, closing docks the map through ClientTop and
 * records that choice in the config. Window bounds come from TopLevel for the given map in master
 * mode, and from the shared Mapper.mapFrameBounds otherwise; dispose keeps that shared value
 * updated.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MapFrame extends MyFrame {
	private MapDisplay md;
	
	private static boolean isMaster() {
		return Boolean.getBoolean("raltaRen.isMaster");
	}
	
	protected void finalize() throws Throwable
	{
		md = null;
		
		super.finalize();
	}

	public void dispose()
	{
		// Saving the bounds here lets the next non-master frame reopen where this one was.
		Mapper.mapFrameBounds = getBounds();
		Mapper.removeMenuBar(getJMenuBar());
		
		super.dispose();
	}
	
	public MapFrame(MapDisplay md)
	{
		// md must be set before any setTitle call, because the override reads it.
		this.md = md;
		
		if (isMaster())
			setTitle("Map - "+md.getMapIcon().toString());
		else
			setTitle("Map - "+md.getName());
		setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
		
		Mapper.setMenuBar(this, true);
		
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent evt) {
				if (isMaster()) {
					// The previously current map stores its map point and clears its selection
					// before this frame's map takes over.
					MapDisplay tmd = Mapper.getCurrentMap();
					
					if (tmd != null) {
						tmd.setMapPoint();
						tmd.deselectAllBut(null);
					}
					
					Mapper.setCurrentMap(MapFrame.this.md);
				}
			}
			
			public void windowClosing(WindowEvent evt) {
				Mapper.removeMenuBar(getJMenuBar());
				
				if (isMaster()) {
					TopLevel.getInstance().unloadMap(MapFrame.this.md);
					setVisible(false);
					dispose();
				} else {
					MapFrame.this.md.setMapPoint();
					Mapper.config.setMapsDocked(true);
					Mapper.config.save();
					ClientTop.getInstance().dockMap();
				}
			}
		});
		
		getContentPane().add(md.getScrollComponent(), BorderLayout.CENTER);
		
		// pack lays out the content first; the size or bounds set below then override the packed
		// size. When no saved bounds exist, the frame is 600 by 400 and placed relative to
		// Mapper's frame.
		pack();
		
		if (isMaster()) {
			java.awt.Rectangle r = TopLevel.getInstance().getMapFrameBounds(md);
			if (r == null) {
				setSize(new Dimension(600, 400));
				setLocationRelativeTo(Mapper.getFrame());
			} else
				setBounds(r);
		} else if (Mapper.mapFrameBounds == null) {
			setSize(new Dimension(600, 400));
			setLocationRelativeTo(Mapper.getFrame());
		} else
			setBounds(Mapper.mapFrameBounds);
		
		setVisible(true);
	}
	
	/**
	 * The title argument is ignored: master frames always show the map icon's text and other
	 * frames just Map. So the name passed in the constructor never appears in non-master mode.
	 */
	public void setTitle(String title)
	{
		if (isMaster())
			super.setTitle("Map - "+md.getMapIcon().toString());
		else
			super.setTitle("Map");
	}
}
