package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Small picture of the current map with the visible part outlined. Pressing or dragging in it
 * centres the map view on that point. Players see the obscured areas filled in, as on the map.
 */
public class MapThumbnail extends JPanel implements PropertyChangeListener
{
	private MapDisplay map;
	private int thumbWidth, thumbHeight;
	private ChangeListener listener;

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	public void dispose()
	{
		Mapper.getInstance().removePropertyChangeListener("CurrentMap", this);
		Mapper.getInstance().removePropertyChangeListener("MapObscure", this);
		Mapper.getInstance().removePropertyChangeListener("MapPlayerObscure", this);
		if (map != null) map.removeScrollChangeListener(listener);
		map = null;
	}

	public MapThumbnail()
	{
		this(150, 150);
	}

	public MapThumbnail(int w, int h)
	{
		thumbWidth = w;
		thumbHeight = h;
		setPreferredSize(new Dimension(w, h));
		Mapper.getInstance().addPropertyChangeListener("CurrentMap", this);
		Mapper.getInstance().addPropertyChangeListener("MapObscure", this);
		Mapper.getInstance().addPropertyChangeListener("MapPlayerObscure", this);
		// The view moves or the map is rescaled.
		listener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				repaint();
			}
		};
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				centerMap(e.getPoint());
			}
			public void mouseDragged(MouseEvent e) {
				centerMap(e.getPoint());
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		setMap(Mapper.getCurrentMap());
	}

	public int getThumbSize()
	{
		return thumbWidth;
	}

	private void setMap(MapDisplay md)
	{
		if (map != null) map.removeScrollChangeListener(listener);
		map = md;
		if (map != null) map.addScrollChangeListener(listener);
		repaint();
	}

	/**
	 * The current map's image, or null when there is nothing to show.
	 */
	private BufferedImage mapImage()
	{
		if (map == null || map.getMap() == null)
			return null;
		return map.getMap().getImage();
	}

	/**
	 * Transform from map image pixels to this component: the image scaled to fit the thumbnail
	 * size, keeping its aspect, and centred.
	 */
	private AffineTransform thumbTransform(BufferedImage img)
	{
		double f = Math.min((double)thumbWidth / img.getWidth(), (double)thumbHeight / img.getHeight());
		AffineTransform at = AffineTransform.getTranslateInstance((getWidth() - img.getWidth() * f) / 2, (getHeight() - img.getHeight() * f) / 2);
		at.scale(f, f);
		return at;
	}

	/**
	 * p is turned into map image pixels and then into view coordinates with the map's scale.
	 */
	private void centerMap(Point p)
	{
		BufferedImage img = mapImage();
		if (img == null)
			return;
		try {
			Point ip = new Point();
			thumbTransform(img).inverseTransform(p, ip);
			double s = map.getMap().getRawScale();
			Util.centerOn(map, new Point((int)Math.round(ip.x * s), (int)Math.round(ip.y * s)), false);
		}
		catch (NoninvertibleTransformException ex) {
		}
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		BufferedImage img = mapImage();
		if (img == null)
			return;
		MapBackground mb = map.getMap();
		AffineTransform at = thumbTransform(img);
		Graphics2D g2 = (Graphics2D)g.create();
		g2.transform(at);
		g2.drawImage(img, 0, 0, null);
		// The hidden areas are in image pixels, like the image, and are filled opaque for players.
		if (!Boolean.getBoolean("raltaRen.isMaster") && !Boolean.getBoolean("raltaRen.masterMode")) {
			if (mb.getObscurementOn() && mb.getHiddenArea() != null) {
				g2.setPaint(new Color(mb.getObscureColour().getRGB()));
				g2.fill(mb.getHiddenArea());
			}
			if (mb.getClientObscurementOn() && mb.getClientHiddenArea() != null) {
				g2.setPaint(new Color(mb.getClientObscureColour().getRGB()));
				g2.fill(mb.getClientHiddenArea());
			}
		}
		g2.dispose();
		// The view rectangle is in scaled map coordinates; it is outlined in component pixels.
		Rectangle vr = map.getViewRect();
		double s = mb.getRawScale();
		g2 = (Graphics2D)g.create();
		g2.setPaint(Color.yellow);
		g2.draw(at.createTransformedShape(new Rectangle2D.Double(vr.x / s, vr.y / s, vr.width / s, vr.height / s)));
		g2.dispose();
	}

	/**
	 * "CurrentMap" carries the new map; the obscure events only need a repaint.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("CurrentMap".equals(evt.getPropertyName()))
			setMap((MapDisplay)evt.getNewValue());
		else
			repaint();
	}
}
