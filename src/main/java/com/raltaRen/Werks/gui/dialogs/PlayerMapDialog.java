/*
 * A frame that mirrors the current map view without the main window's controls. Its anonymous
 * panel paints the Mapper's current MapDisplay from that map's view position and draws the tracked
 * animation labels over it. Repaints come from two sources: Mapper property events (paint regions,
 * map changes, labels added or removed) and scroll changes of the shown map. The constructor
 * registers these listeners, and setVisible(false) removes them again and saves the frame bounds
 * under "PMDbounds" so the next instance opens at the same place. animList is shared between event
 * handlers and painting, so iteration over it holds the list's lock.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Show map view with less stuff to interfer (e.g. for players)
 */
public class PlayerMapDialog extends JFrame implements PropertyChangeListener, ChangeListener {
	private JPanel panel;
	private MapDisplay map;
	/**
	 * Filled and emptied by MapAddAnim and MapRemoveAnim events; painted iteration locks this list
	 * explicitly because synchronizedList does not guard iterators.
	 */
	private final List<MeasureLabel> animList=Collections.synchronizedList(new ArrayList<MeasureLabel>());
	@Override protected void finalize() throws java.lang.Throwable {
		// Unregisters the same five Mapper properties as setVisible(false) and drops references to
		// the panel, map and labels.
		Mapper.getInstance().removePropertyChangeListener("CurrentMap",this);
		Mapper.getInstance().removePropertyChangeListener("MapPaint",this);
		Mapper.getInstance().removePropertyChangeListener("MapPaintRegion",this);
		Mapper.getInstance().removePropertyChangeListener("MapAddAnim",this);
		Mapper.getInstance().removePropertyChangeListener("MapRemoveAnim",this);
		map=null;
		panel=null;
		animList.clear();
		super.finalize();
	}
	public PlayerMapDialog() {
		setTitle("Player Map View");
		setIconImage(ImageCache.getIcon("FrameIcon","frame2.gif").getImage());

		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent evt) {
				// Hiding first runs the overridden setVisible, which saves bounds and unregisters
				// listeners before the frame is disposed.
				setVisible(false);
				dispose();
			}
		});

		Mapper.setMenuBar(this,false);

		// Read before the panel exists so the frame can match the main view's size; with no view
		// rectangle it falls back to 600 by 600.
		final Rectangle r=Mapper.getViewRect();
		panel=new JPanel() {
			@Override protected void paintComponent(Graphics g) {
				MapDisplay md=Mapper.getCurrentMap();
				// The map is picked up at paint time, and the scroll listener moves from the old map
				// to the new one, so only the shown map's scrolls trigger repaints here.
				if (md!=map) {
					if (map!=null) map.removeScrollChangeListener(PlayerMapDialog.this);
					map=md;
					if (map!=null) map.addScrollChangeListener(PlayerMapDialog.this);
				}
				// The panel is cleared first; only that shows while there is no map, it is about to
				// be disposed, or it has no map content.
				super.paintComponent(g);
				if (map==null || map.aboutToDispose() || map.getMap()==null) return;
				Point p=map.getViewPosition();
				// The part of the map this panel shows: the view position and the panel's size.
				Rectangle vr=new Rectangle(p,getSize());
				// A copy keeps the translations below from leaking into the panel's own Graphics;
				// the finally block releases it even if painting throws.
				Graphics g2 = g.create();
				// Shifts map coordinates into panel coordinates: with the view at (100,50), map
				// point (100,50) lands at the panel's top left.
				g2.translate(-p.x,-p.y);
				try {
					map.getMap().paintMap(g2,vr,true);
					// show animation layers
					if (animList.size()>0) {
						// Labels are placed relative to the view, so the shift is undone and each
						// label is offset by location minus view: a label at (130,70) with view
						// (100,50) draws at (30,20), and the offset is reversed after each label.
						g2.translate(p.x,p.y);
						synchronized(animList) {
							for (MeasureLabel l : animList) {
								Point pp=l.getLocation();
								g2.translate(pp.x-p.x,pp.y-p.y);
								l.paintLabel(g2);
								g2.translate(-(pp.x-p.x),-(pp.y-p.y));
							}
						}
					}
				} finally {
					g2.dispose();
				}
			}
		};
		add(panel,BorderLayout.CENTER);
		pack();
		if (r!=null) setSize(r.width,r.height);
		else setSize(600,600);
	
		Mapper.getInstance().addPropertyChangeListener("CurrentMap",this);
		Mapper.getInstance().addPropertyChangeListener("MapPaint",this);
		Mapper.getInstance().addPropertyChangeListener("MapPaintRegion",this);
		Mapper.getInstance().addPropertyChangeListener("MapAddAnim",this);
		Mapper.getInstance().addPropertyChangeListener("MapRemoveAnim",this);

		// Picked up now so scrolls repaint even before the first paint.
		map=Mapper.getCurrentMap();
		if (map!=null) map.addScrollChangeListener(this);
		// location
		Object o=MyDialog.getPrivateClientProperty("PMDbounds");
		// Bounds stored by an earlier instance win over the size set above; otherwise the frame is
		// centred on the main frame.
		if (o!=null && o instanceof Rectangle)
			setBounds((Rectangle)o);
		else setLocationRelativeTo(Mapper.getFrame());
	}

	@Override public void setVisible(boolean b) {
		if (!b) {
			// Records the position before hiding so a later instance can restore it.
			setBounds();
			if (map!=null) map.removeScrollChangeListener(this);
			Mapper.removeMenuBar(getJMenuBar());
			Mapper.getInstance().removePropertyChangeListener("CurrentMap",this);
			Mapper.getInstance().removePropertyChangeListener("MapPaint",this);
			Mapper.getInstance().removePropertyChangeListener("MapPaintRegion",this);
			Mapper.getInstance().removePropertyChangeListener("MapAddAnim",this);
			Mapper.getInstance().removePropertyChangeListener("MapRemoveAnim",this);
		}
		super.setVisible(b);
	}

	public void setBounds() {
		MyDialog.putPrivateClientProperty("PMDbounds",getBounds());
	}

	/** Repaints on map paint events and tracks animation labels */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("MapPaint".equals(evt.getPropertyName())) {
			// The rectangle arrives in map coordinates and is shifted in place into panel
			// coordinates: (120,80,10,10) with view (100,50) repaints (20,30,10,10).
			Rectangle r=(Rectangle)evt.getNewValue();
			Point p=map.getViewPosition();
			r.translate(-p.x,-p.y);
			panel.repaint(r);
		} else if ("MapPaintRegion".equals(evt.getPropertyName())) {
			Rectangle r=(Rectangle)evt.getNewValue();
			Point p=map.getViewPosition();
			r.translate(-p.x,-p.y);
			panel.repaint(r);
		} else if ("MapAddAnim".equals(evt.getPropertyName())) {
			// Label changes only update the list; they appear on the next repaint.
			animList.add((MeasureLabel)evt.getNewValue());
		} else if ("MapRemoveAnim".equals(evt.getPropertyName())) {
			animList.remove((MeasureLabel)evt.getNewValue());
		} else panel.repaint();
	}

	/** MapDisplay's view changed */
	public void stateChanged(ChangeEvent e) {
		// A scroll moves the view, so the whole panel is redrawn.
		panel.repaint();
	}
}
