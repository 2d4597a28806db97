/*
 * Builds a vertical zoom control with a plus button, a slider and a minus button, all driving the
 * MapDisplay that Mapper reports under "CurrentMap". setMap rebinds on each change of that
 * property and hooks a scroll listener that keeps the slider equal to the map's scale. Every zoom
 * path first calls init, which records an anchor point in unscaled map coordinates. Each path then
 * rescales that anchor by the current raw scale, hands it to Mapper and calls scaleMap.
 * animateZoom, updateAnimateZoom and finishAnimateZoom form a start, step and end sequence sharing
 * zoomAnimator and animateEndPoint. Targets are clamped between the map's minimum scale and
 * MaxZoom.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.proc.ZoomAnimator;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ZoomWindow extends JPanel implements	
	PropertyChangeListener
{
	/**
	 * DefaultZoom is the step in percentage points used by the plus and minus buttons; MaxZoom is
	 * the upper clamp in zoom and updateAnimateZoom.
	 */
	public static final int DefaultZoom = 10, MaxZoom = 5000;
	
	private JSlider slider;
	private JButton minusButton, plusButton;
	private MapDisplay map;
	private Point map_point;
	/**
	 * Set around programmatic setValue calls so the slider listener skips the event it causes;
	 * that listener clears the flag itself.
	 */
	private boolean listener_suspended=false;
	/**
	 * True once init has captured the drag anchor; the zoom paths reset it so the next gesture
	 * captures a fresh anchor.
	 */
	private boolean init_done=false;
	private ChangeListener listener;
	private ZoomAnimator zoomAnimator;
	/**
	 * Anchor in current-scale pixels during an animated zoom toward a point; null when zooming
	 * around map_point.
	 */
	private Point animateEndPoint;
	
	/**
	 * A player unless the system property raltaRen.isMaster is "true".
	 */
	private static boolean isPlayer() { return !Boolean.getBoolean("raltaRen.isMaster"); }
	
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
	
	/**
	 * After this runs, the listeners return early because slider and map are null.
	 */
	public void dispose()
	{
		Mapper.getInstance().removePropertyChangeListener("CurrentMap", this);
		if (map != null) map.removeScrollChangeListener(listener);
		slider = null;
		minusButton = plusButton = null;
		map = null;
		map_point = null;
		listener = null;
		zoomAnimator = null;
		animateEndPoint = null;
	}

	public ZoomWindow()
	{
		Mapper.getInstance().addPropertyChangeListener("CurrentMap", this);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Resyncs the slider when the map's scale changed elsewhere, for example through the
		// buttons. It does nothing while the user is dragging.
		listener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (slider == null || slider.getValueIsAdjusting()) return;
				if (map==null) return;
				MapBackground mb = map.getMap();
				if (mb == null) return;
				if (slider.getValue() != mb.getScale())
				{
					listener_suspended = true;
					slider.setValue(mb.getScale());
					listener_suspended = false;
				}
			}
		};
		
		slider = new JSlider(JSlider.VERTICAL);
		slider.setOpaque(false);
		slider.setFocusable(false);
		slider.setPaintTicks(false);
		slider.setSnapToTicks(false);
		slider.setPaintLabels(false);
		slider.setPreferredSize(new Dimension(30, 65));
		slider.setMinimum(25);
		slider.setMaximum(2500);
		slider.setValue(25);
		slider.setEnabled(false);

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				// A suspended event is consumed here and the flag is cleared, so only one event is
				// skipped.
				if (map == null || listener_suspended)
				{
					listener_suspended = false;
					return;
				}

				if (!init_done) init();
				MapBackground mb = map.getMap();
				int v = slider.getValue();
				Mapper.getInstance().setStatusText("Map zoom: "+v+"%");
				// Releasing the drag applies the final value through finish; while dragging, the
				// map is rescaled live.
				if (!slider.getValueIsAdjusting())
				{
					finish();
					return;
				}
				Mapper.getInstance().zoom_active = true;
				if (v < mb.getMinScale()) v = mb.getMinScale();
				Point p = new Point();
				// map_point is unscaled, so multiplying by the raw scale gives the current pixel:
				// (200,100) at 1.5 becomes (300,150).
				p.x = (int)Math.round(mb.getRawScale()*map_point.x);
				p.y = (int)Math.round(mb.getRawScale()*map_point.y);
				Mapper.getInstance().setMapPoint(p);
				map.scaleMap(mb.getScale(), v);
			}
		});
		
		setBorder(BorderFactory.createEtchedBorder());
		
		plusButton = new MyButton(ImageCache.getIcon("ZoomPlusN", "zoom_plus.gif"));
		plusButton.setFocusable(false);
		plusButton.setRolloverIcon(ImageCache.getIcon("ZoomPlusH", "zoom_plus.gif"));
		plusButton.setPressedIcon(ImageCache.getIcon("ZoomPlusP", "zoom_plus_p.gif"));
		plusButton.setFocusPainted(false);
		plusButton.setContentAreaFilled(false);
		plusButton.setBorderPainted(false);
		plusButton.setMargin(new Insets(0,0,0,0));
		plusButton.setAlignmentX(JButton.CENTER_ALIGNMENT);

		plusButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoom(DefaultZoom);
			}
		});
		plusButton.setToolTipText("Increase zoom level");
		plusButton.setEnabled(false);
		add(plusButton);

		add(slider);
		
		minusButton = new MyButton(ImageCache.getIcon("ZoomMinusN", "zoom_minus.gif"));
		minusButton.setFocusable(false);
		minusButton.setRolloverIcon(ImageCache.getIcon("ZoomMinusH", "zoom_minus.gif"));
		minusButton.setPressedIcon(ImageCache.getIcon("ZoomMinusP", "zoom_minus_p.gif"));
		minusButton.setFocusPainted(false);
		minusButton.setContentAreaFilled(false);
		minusButton.setBorderPainted(false);
		minusButton.setMargin(new Insets(0,0,0,0));
		minusButton.setAlignmentX(JButton.CENTER_ALIGNMENT);

		minusButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoom(-DefaultZoom);
			}
		});
		minusButton.setToolTipText("Decrease zoom level");
		minusButton.setEnabled(false);
		add(minusButton);

		setMap(Mapper.getCurrentMap());
	}

	public void setBackground(Color bg)
	{
		super.setBackground(bg);
		if (slider != null) slider.setBackground(bg);
		if (minusButton != null) minusButton.setBackground(bg);
		if (plusButton != null) plusButton.setBackground(bg);
	}

	public void setOpaque(boolean isOpaque)
	{
		super.setOpaque(isOpaque);
		if (slider != null) slider.setOpaque(isOpaque);
		if (minusButton != null) minusButton.setOpaque(isOpaque);
		if (plusButton != null) plusButton.setOpaque(isOpaque);
	}

	/**
	 * Controls are enabled only when a map exists. Resetting to 25 without a map is harmless
	 * because the slider listener returns when map is null.
	 */
	private void setMap(MapDisplay md)
	{
		if (map != null) map.removeScrollChangeListener(listener);
		map = md;
		slider.setEnabled(map != null);
		minusButton.setEnabled(map != null);
		plusButton.setEnabled(map != null);
		if (map != null) {
			map.addScrollChangeListener(listener);
			listener_suspended = true;
			slider.setValue(map.getMap().getScale());
			listener_suspended = false;
		}
		else
			slider.setValue(25);
	}

	/**
	 * Converts an absolute scale into a delta: a target of 150 at a current scale of 100 calls
	 * zoom(50).
	 */
	public void setZoom(int v)
	{
		if (map != null) {
			zoom(v - map.getMap().getScale());
		}
	}
	
	/**
	 * A running animation is only retargeted. Otherwise, with cp given, the point is divided by
	 * the target raw scale: cp.x 300, raw 1.0 and amt 50 give sx 200 and p.x 200, which is kept as
	 * animateEndPoint.
	 */
	public synchronized void animateZoom(int amt, Point cp)
	{
		if (zoomAnimator != null && zoomAnimator.isRunning())
		{
			zoomAnimator.updateTargetZoom(amt);
		}
		else
		{
			init();
			if (map==null) return;
			
			MapBackground mb = map.getMap();
			Point p = new Point();
			if (cp == null) {
				p.x = (int)Math.round(mb.getRawScale()*map_point.x);
				p.y = (int)Math.round(mb.getRawScale()*map_point.y);
			}
			else {
				double sx = cp.getX()/(mb.getRawScale()+amt*.01);
				double sy = cp.getY()/(mb.getRawScale()+amt*.01);
				p.x = (int)Math.round(mb.getRawScale()*sx);
				p.y = (int)Math.round(mb.getRawScale()*sy);
				animateEndPoint = p;
			}
			Mapper.getInstance().setMapPoint(p);
			zoomAnimator = new ZoomAnimator(this, amt, cp);
			zoomAnimator.start();
		}
	}
	/**
	 * The step is clamped: scale 100 plus 10 gives 110. With an end point of 200 at raw scale 1.0,
	 * the new point is 110*0.01*200 = 220, and it is stored so the next step rescales from there.
	 */
	public synchronized void updateAnimateZoom(int amt)
	{
		if (map==null) return;
		
		MapBackground mb = map.getMap();
		int v = Math.max(mb.getMinScale(), Math.min(mb.getScale()+amt, MaxZoom));
		if (mb.getScale() != v)
		{
			if (animateEndPoint == null)
				map.scaleMap(mb.getScale(), v);
			else {
				Point p = new Point();
				double sx = animateEndPoint.getX()/mb.getRawScale();
				double sy = animateEndPoint.getY()/mb.getRawScale();
				p.x = (int)Math.round(v*.01*sx);
				p.y = (int)Math.round(v*.01*sy);
				map.scaleMap(mb.getScale(), v, p);
				animateEndPoint = p;
			}
		}
	}
	/**
	 * Clears animation state and init_done so a later zoom recaptures its anchor, then passes cp
	 * to Util.centerOn when one is given.
	 */
	public synchronized void finishAnimateZoom(Point cp)
	{
		if (map != null)
			Mapper.getInstance().setStatusText("Map zoom: "+map.getMap().getScale()+"%");
		zoomAnimator = null;
		animateEndPoint = null;
		init_done = false;
		Mapper.getInstance().zoom_active = false;
		if (cp!=null)
			Util.centerOn(map, cp, true, 300);
	}

	/**
	 * Clamps the target and returns early when it equals the current scale: scale 30 minus 10 with
	 * a minimum of 25 becomes 25.
	 */
	public void zoom(int amt)
	{
		init();
		if (map==null) return;

		MapBackground mb = map.getMap();
		int v = Math.max(mb.getMinScale(), Math.min(mb.getScale()+amt, MaxZoom));
		if (mb.getScale() == v) return;
		Mapper.getInstance().setStatusText("Map zoom: "+v+"%");
		Point p = new Point();
		p.x = (int)Math.round(mb.getRawScale()*map_point.x);
		p.y = (int)Math.round(mb.getRawScale()*map_point.y);
		Mapper.getInstance().setMapPoint(p);
		map.scaleMap(mb.getScale(), v);
		Mapper.getInstance().zoom_active = false;
		init_done = false;
	}

	/**
	 * A mouseX of -1 makes it fall back to Mapper's own map point. Dividing by the raw scale
	 * stores the anchor unscaled: mouse (300,150) at raw scale 1.5 becomes (200,100). It also
	 * deselects the zoom toggle on ClientTop or TopLevel, chosen by isPlayer.
	 */
	private void init() {
		if (map==null) return;
		MapBackground mb = map.getMap();
		init_done = true;
		if (map.mouseX != -1) {
			map_point = new Point(map.mouseX, map.mouseY);
			Mapper.getInstance().setMapPoint(map_point);
		}
		else
		{
			Mapper.getInstance().setMapPoint();
			map_point = new Point(Mapper.getInstance().getMapPoint());
		}
		map_point.x = (int)Math.round(map_point.x/mb.getRawScale());
		map_point.y = (int)Math.round(map_point.y/mb.getRawScale());
		if (isPlayer())
			ClientTop.getInstance().zoomToggle.setSelected(false);
		else
			TopLevel.getInstance().zoomToggle.setSelected(false);
	}
	/**
	 * Uses the slider value, raised to the map's minimum scale, as the final scale.
	 */
	public void finish() {
		if (map==null) return;
		MapBackground mb = map.getMap();
		Mapper.getInstance().zoom_active = false;
		int ms = Math.max(mb.getMinScale(), slider.getValue());
		Point p = new Point();
		p.x = (int)Math.round(mb.getRawScale()*map_point.x);
		p.y = (int)Math.round(mb.getRawScale()*map_point.y);
		Mapper.getInstance().setMapPoint(p);
		map.scaleMap(mb.getScale(), ms);
		init_done = false;
	}

	/**
	 * The new value is cast to MapDisplay; null disables the controls.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		setMap((MapDisplay)evt.getNewValue());
	}
}
