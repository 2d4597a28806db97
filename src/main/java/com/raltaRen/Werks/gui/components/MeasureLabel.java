/*
 * Draws a translucent, rounded measurement label that can also paint a captured snapshot of itself
 * scaled about its centre. init gives every constructor the same hidden, non-opaque, themed look.
 * Call makeImage to capture the snapshot, setScale to zoom it and freeImage to go back to live
 * painting. While img is non-null, paintComponent draws the snapshot (or the icon, if one is set)
 * instead of the text.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class MeasureLabel extends JLabel 
{

    /**
     * Multiplies the configured chat transparency when the translucent composite is computed; the
     * default of 1 leaves that setting unchanged.
     */
    private float opacity = 1.0f;
    private BufferedImage img;
    /**
     * Starts at 0, so a snapshot is drawn at zero size until setScale gives a positive factor.
     */
    private float scale;

    protected void finalize() throws Throwable {
        img = null;
        super.finalize();
    }
    public MeasureLabel(ImageIcon icon) {
        super(icon);
        init();
    }

    public MeasureLabel(String s) {
		super(Util.format(s));
                init();
	}

    public MeasureLabel() {
            init();
    }

    private void init() {
            setOpaque(false);
            setBackground(Color.black);
            setForeground(ImageCache.getThemeColour("MeasuringColor", Color.yellow));
            setHorizontalAlignment(SwingConstants.LEFT);
            setVisible(false);
            setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
    }

	/**
	 * Gets the opacity.
	 * @return Returns a float
	 */
	public float getOpacity() {
		return opacity;
	}
	/**
	 * Sets the opacity.
	 * @param opacity The opacity to set
	 */
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}
	
	public void makeImage() {
            // Opaque only while capturing, so the snapshot's paintComponent skips the translucent
            // composite; the non-opaque state is restored straight after.
            setOpaque(true);
            img = FadingLabel.createImageFromComponent(this, false);
            setOpaque(false);
	}

    public void freeImage() {
        img = null;
    }
      
    public float getScale() {
            return scale;
    }

    public void setScale(float f) {
            scale = f;
            repaint();
    }
    
    public void paintLabel(Graphics g) {
            paintComponent(g);
    }
    
    protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            // The cast requires the incoming composite to be an AlphaComposite.
            float alpha = ((AlphaComposite)g2.getComposite()).getAlpha();
            Composite transAC = null;
            boolean has_icon = getIcon() != null;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (!isOpaque()) {
                // The alpha falls by the configured transparency scaled by opacity: with alpha
                // 1.0, chatTrans 80 and opacity 1 it is 1.0 - (1.0 - 0.8) = 0.8; the result is
                // clamped at 0.
                transAC = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.0f, alpha - (1.0f - Mapper.config.chatTrans()*0.01f*opacity)));
                g2.setComposite(transAC);
            }
            if (img != null) {
                Dimension s = getSize();
                // Example: size 100x40 at scale 0.5 gives 50x20, drawn at offset (25,10) so it
                // stays centred.
                int sw = (int)(s.getWidth()*scale);
                int sh = (int)(s.getHeight()*scale);
                int xo = (s.width-sw)/2;
                int yo = (s.height-sh)/2;
                if (has_icon)
                    g2.drawImage(((ImageIcon)getIcon()).getImage(),xo,yo,sw,sh,null);
                else
                    g2.drawImage(img,xo,yo,sw,sh,null);
                g2.dispose();
            } else {
                Dimension d = getSize();
                RoundRectangle2D.Double rr = null;
      
                if (!has_icon) {  // paint background without icon
                    // Width and height are reduced by 2 so the gray outline stays inside the
                    // component bounds.
                    rr = new RoundRectangle2D.Double(
                        0, 0, d.getWidth()-2, d.getHeight()-2, 10, 10);
                    g2.setPaint(getBackground());
                    g2.fill(rr);  
                    g2.setPaint(Color.gray);
                    g2.draw(rr);
                }
                super.paintComponent(g2);    // paint text
                // The gradient highlight is drawn only in this debug mode and only for text
                // labels; it covers the top half, or a wide oval when the rounded flag is set.
                if (Mapper.dhdebug && !has_icon) {
                    g2.setPaint(new GradientPaint(0, 0, new Color(255,255,255,20),
                    											 0, d.height, new Color(255,255,255,100)));
                    if (Mapper.dhrounded)
                        g2.fillOval(-(d.width/2), -(d.height/2), d.width*2, d.height);
                    else
                        g2.fillRect(2,2,d.width-4, d.height/2-2);
                }
                g2.dispose();
            }
    }

}
