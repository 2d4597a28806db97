/*
 * Tabbed pane that paints a themed background colour, a scaled background image and a logo when it
 * holds no tabs. The policy-dependent child count tested in paintComponent selects that case;
 * otherwise normal tab painting runs. The constructor loads both images and turns on render mode,
 * which makes the pane non-opaque so its custom painting shows through.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;

public class MyTabPane extends JTabbedPane {
    private ImageIcon bgImage = null;
    private ImageIcon logoImage = null;
    /**
     * Set to true by the constructor; it decides opacity whenever render mode is in use.
     */
    private boolean newRenderMode = false;
    private boolean useRenderMode = false;


    protected void finalize() throws Throwable {
        bgImage = null;
        logoImage = null;
    }

    public MyTabPane() {
        super();
        newRenderMode = true;
        setTexture("KWb.jpg");
        useRenderMode(true);
    }

    /**
     * With render mode on, the pane is opaque only if newRenderMode is false; with it off, the
     * pane is always opaque.
     */
    public void useRenderMode(boolean b) {
        useRenderMode = b;
        if (useRenderMode)
            setOpaque(!newRenderMode);
        else
            setOpaque(true);
    }

    /**
     * Each image loads in its own try, so a failure leaves only that field null and paintComponent
     * skips it.
     */
    private void setTexture(String s) {
        try {
                bgImage = ImageCache.getIcon("MainBackground", s);
        } catch (Exception ee) {
        	ee.printStackTrace();
        }
        try {
            logoImage = ImageCache.getIcon("KWlogo.png");
    } catch (Exception ee) {
    	ee.printStackTrace();
    }
    }

    public void paintComponent(Graphics g) {
        // The custom painting runs only for a scroll layout holding exactly 3 child components or
        // a wrap layout holding none; any other state falls through to the default tab painting.
        if (getTabLayoutPolicy()==JTabbedPane.SCROLL_TAB_LAYOUT && getComponentCount()==3 ||
            getTabLayoutPolicy()==JTabbedPane.WRAP_TAB_LAYOUT && getComponentCount()==0)
        {
            Graphics2D g2 = (Graphics2D)g;
    
            Dimension d = getSize();
            g2.setPaint(ImageCache.getThemeColour("MainBackgroundColor", Color.black));
            g2.fillRect(0,0,d.width, d.height);      
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            
            if (bgImage != null) {

                Dimension idim = new Dimension(bgImage.getIconWidth(), bgImage.getIconHeight());
                Dimension sdim  = new Dimension();
                double fac = 0;
                // In a landscape area the image is fitted to the height and then shrunk to the
                // width if too wide. Example: an 800x600 area with a 1000x300 image gives factor 2
                // and width 2000, so it is rescaled to 800x240 and centred at y = 180.
                if (d.width > d.height) {
                    int s_size = d.height;   // height of window, scaled
                    fac = (double)s_size/idim.height;
                    sdim.width = (int)(fac*idim.width);
                    sdim.height = s_size;
                    if (sdim.width > d.width) {
                        fac = (double)d.width/sdim.width;
                        sdim.width = d.width;
                        sdim.height = (int)(fac*sdim.height);
                    }
                } else {
                    int s_size = d.width;   // width of window, scaled
                    fac = (double)s_size/idim.width;
                    sdim.width = s_size;
                    sdim.height = (int)(fac*idim.height);
                    if (sdim.height > d.height) {
                        fac = (double)d.height/sdim.height;
                        sdim.width = (int)(fac*sdim.width);
                        sdim.height = d.height;
                    }
                }

                int xoff = Math.max(0, (d.width - sdim.width)/2);
                int yoff = Math.max(0, (d.height - sdim.height)/2);

                // Maps the whole source image onto the scaled destination rectangle starting at
                // the centring offsets.
                g2.drawImage(bgImage.getImage(),xoff, yoff,sdim.width+xoff, sdim.height+yoff,0,0,idim.width,idim.height,null);
            }
            // The logo uses the same fit-to-area scaling as the background image.
            if (logoImage != null) {
                Dimension idim = new Dimension(logoImage.getIconWidth(), logoImage.getIconHeight());
                Dimension sdim  = new Dimension();
                double fac = 0;
                if (d.width > d.height) {
                    int s_size = d.height;   // height of window, scaled
                    fac = (double)s_size/idim.height;
                    sdim.width = (int)(fac*idim.width);
                    sdim.height = s_size;
                    if (sdim.width > d.width) {
                        fac = (double)d.width/sdim.width;
                        sdim.width = d.width;
                        sdim.height = (int)(fac*sdim.height);
                    }
                } else {
                    int s_size = d.width;   // width of window, scaled
                    fac = (double)s_size/idim.width;
                    sdim.width = s_size;
                    sdim.height = (int)(fac*idim.height);
                    if (sdim.height > d.height) {
                        fac = (double)d.height/sdim.height;
                        sdim.width = (int)(fac*sdim.width);
                        sdim.height = d.height;
                    }
                }
                int xoff = Math.max(0, (d.width - sdim.width)/2);
                int yoff = Math.max(0, (d.height - sdim.height)/2);
                // When a background image is present, the logo is pinned to the top edge instead
                // of being centred vertically.
                if (bgImage != null)
                	yoff = 0;
                g2.drawImage(logoImage.getImage(),xoff, yoff,sdim.width+xoff, sdim.height+yoff,0,0,idim.width,idim.height,null);
            }
        } else
            super.paintComponent(g);
    }
}
