/*
 * Viewport that paints a texture over its normal background when both useRenderMode and the
 * raltaRen.newRenderMode system property are on. useRenderMode starts false, so the texture stays
 * hidden until it is enabled. The themed default texture is loaded in the constructor.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;

import javax.swing.JViewport;

public class MyViewport extends JViewport 
{

  private TexturePaint texture;
  private boolean newRenderMode = Boolean.getBoolean("raltaRen.newRenderMode");
  private boolean useRenderMode;

  protected void finalize() throws Throwable {
      texture = null;
      super.finalize();
  }

  public MyViewport () {
    super();
    setTexture("ViewportTexture","tex5.gif");  
  }

  public void useRenderMode(boolean b) {
    useRenderMode = b;
  }
  
  /**
   * A null or empty name reloads the themed default, and any other name is loaded under the
   * NotThemed key.
   */
  public void setTexture(String s) {
      if (s == null || s.length() == 0)
          setTexture("ViewportTexture","tex5.gif");  
      else
          setTexture("NotThemed", s);
  }

  public void setTexture(String key, String s) {
      try {
          // If loading throws, the exception is ignored and the previous texture stays in place.
          texture = ImageCache.getTexture(key, s);
      } catch (Exception ee) {
      }
  }
  
  public void paintComponent(Graphics g) {
      // The default background is painted first, and the texture, when used, fills the clip bounds
      // over it.
      super.paintComponent(g);
      boolean b = Boolean.getBoolean("raltaRen.newRenderMode");
      if (newRenderMode!=b) 
          newRenderMode = b;
      
      if (useRenderMode && newRenderMode && texture != null) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle cr = g2.getClipBounds();
        g2.setPaint(texture);
        g2.fillRect(cr.x,cr.y,cr.width,cr.height);
      } 
      
   } 
  
}
