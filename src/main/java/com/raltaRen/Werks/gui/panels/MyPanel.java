/*
 * Panel that can fill its background with a tiled texture from ImageCache. The texture is painted
 * only when render mode is turned on through useRenderMode and the "raltaRen.newRenderMode" system
 * property is true. In that state the panel is made non-opaque, so the superclass paint leaves the
 * texture visible; paintComponent re-reads the property on each paint and keeps the opacity in
 * step.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.util.ImageCache;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.TexturePaint;

import javax.swing.JPanel;

public class MyPanel extends JPanel
{
	protected String textureName = null;
	/**
	 * When the default texture is loaded, textureName is set to null, so getTexture returns null
	 * for it.
	 */
	private static final String defaultTexture = "tex5.gif";
	private TexturePaint texture = null;

	private boolean newRenderMode = false;
	private boolean useRenderMode = false;

    @Override
    protected void finalize() throws Throwable {
		textureName = null;
		texture 	= null;
    }

    public MyPanel()
	{
		this(new FlowLayout());
	}

	public MyPanel(LayoutManager layout)
	{
		super(layout);
		newRenderMode = Boolean.getBoolean("raltaRen.newRenderMode");	
		setTexture("PanelTexture", defaultTexture);
	}

	public void useRenderMode(boolean renderMode)
	{
		useRenderMode = renderMode;
		if (useRenderMode)
			setOpaque(!newRenderMode);
		else 
			setOpaque(true);
	}

	public String getTexture()
	{
		return textureName;
	}

	/**
	 * Null or empty restores the default under the themed key; any other name is loaded under the
	 * key "NotThemed".
	 */
	public void setTexture(String name)
	{
		if (name == null || name.length() == 0)
			setTexture("PanelTexture", defaultTexture);
		else setTexture("NotThemed", name);
	}

	public void setTexture(String key, String name)
	{
		if (name == null || name.length() == 0) 
			return;
		
		// A failed load is ignored and the previous texture stays in use.
		try {
			texture = ImageCache.getTexture(key, name);
			if (!name.equals(defaultTexture))
				textureName = name;
			else
				textureName = null;
		}
		catch (Exception e) {
		};
	}

    public void paintComponent (Graphics g)
	{
		boolean renderMode = Boolean.getBoolean("raltaRen.newRenderMode");
		if (newRenderMode != renderMode) {
			newRenderMode = renderMode;
			if (useRenderMode)
				setOpaque(!newRenderMode);
		}

		if (useRenderMode && newRenderMode && texture != null) {
				Graphics2D g2 = (Graphics2D) g;
				// Only the clip rectangle is filled, so a partial repaint paints just the damaged
				// area.
				Rectangle cr = g2.getClipBounds();
				g2.setPaint(texture);
				g2.fillRect(cr.x, cr.y, cr.width, cr.height);
		}
		super.paintComponent(g);
    }
}
