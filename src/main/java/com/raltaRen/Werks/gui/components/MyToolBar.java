/*
 * Toolbar painted either as a translucent rounded panel or tiled with a themed texture, depending
 * on the raltaRen.newRenderMode system property and on whether it is floating. The constructor
 * turns the texture icon into a TexturePaint. paintComponent re-reads the property on every paint
 * and resets opacity, so a change to the property takes effect on the next repaint.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class MyToolBar extends JToolBar
{

  private TexturePaint texture;
  private boolean newRenderMode;
  private boolean floating;

  public MyToolBar (String name, int orient) {
    super(name, orient);
    ImageIcon img = ImageCache.getIcon("ToolbarTexture","steel.gif");
    newRenderMode = Boolean.getBoolean("raltaRen.newRenderMode");
    setOpaque(!newRenderMode);
    if (img != null) {  
      // The icon is copied into a compatible BufferedImage because TexturePaint needs a
      // BufferedImage, and the tile size equals the icon size.
      BufferedImage bi = Util.createCompatibleImage(img.getIconWidth(), img.getIconHeight());
      Graphics2D g2 = bi.createGraphics();
      g2.drawImage(img.getImage(), 0, 0, null);
      g2.dispose();
      texture = new TexturePaint(bi, new Rectangle(0,0,img.getIconWidth(),img.getIconHeight()));
    }
  }
  
  public MyToolBar (String name) {
	  this(name, SwingConstants.HORIZONTAL);
  }
  
  public boolean isFloating() {
	  return floating;
  }
  
  public void setFloating(boolean floating) {
	  this.floating = floating;	  
	  // A floating toolbar is resized to its preferred size whenever floating is switched on.
	  if (floating) {
		  setSize(getPreferredSize());
	  }
  }

  public void paintComponent(Graphics g) {
	boolean b = Boolean.getBoolean("raltaRen.newRenderMode");
	if (newRenderMode != b) {
		newRenderMode = b;
		setOpaque(!newRenderMode);
	}

	// Floating forces non-opaque so the rounded translucent panel is drawn; otherwise opacity
	// follows the render-mode flag.
	if (floating) {
		setOpaque(false);
	} else {
		setOpaque(!newRenderMode);
	}
	  
    // The textured fill is used only when docked, in the new render mode and with a texture
    // loaded; any other case gets the rounded panel or default painting.
    if (floating || !newRenderMode || texture == null) {
        Dimension d = getSize();
        RoundRectangle2D.Double rr = null;
        rr = new RoundRectangle2D.Double(0,
                                         0,
                                         d.getWidth()-1, d.getHeight()-1, 10, 10);
                            
        if (!isOpaque()) {
          Graphics2D g2 = (Graphics2D) g;
          AlphaComposite saveAC = (AlphaComposite) g2.getComposite();
          // The fill alpha is the current alpha minus 0.25 (1.0 becomes 0.75), clamped at 0.
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.0f, saveAC.getAlpha()-0.25f)));
          if (Boolean.getBoolean("raltaRen.newRenderMode"))
            g2.setPaint(ImageCache.getThemeColour("DicePanelBackground", Color.black));
          else
            g2.setPaint(Color.white);
          g2.fill(rr);
          // The saved composite is restored before the yellow outline, so the outline is drawn at
          // the original alpha.
          g2.setComposite(saveAC);
          g2.setPaint(Color.yellow);
          g2.draw(rr);
          
        }else
          super.paintComponent(g);
      
      } else {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle cr = g2.getClipBounds();
        g2.setPaint(texture);
        // Only the clip bounds are filled, so a partial repaint tiles just the damaged area.
        g2.fillRect(cr.x,cr.y,cr.width,cr.height);
      }
  }
  
}
