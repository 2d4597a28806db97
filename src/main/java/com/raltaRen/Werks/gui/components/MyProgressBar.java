/*
 * Progress bar that overrides paint, filling the completed part light blue and the rest either
 * dark blue with a shadowed, centred label or the plain background. paintBorder decides whether
 * the border is drawn afterwards.
 */
package com.raltaRen.Werks.gui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JProgressBar;

public class MyProgressBar extends JProgressBar {
        private Color darkblue = new Color(0,75,100);
	private Color lightblue = new Color(0,100,255);
        private Color tc = new Color(0,250,250);
        private Font f =  new Font("Arial", Font.BOLD, 10);
        
	public MyProgressBar() {
        	super();
	}

	public MyProgressBar (int orientation) {
		super (orientation);
	}
        
        public void paint(Graphics g) {
            Color bg = getBackground();
            Graphics2D g2 = ((Graphics2D)g);
            Dimension s = getSize();
            int height = s.height, width = s.width;
            // Example: 40% complete on a 200-pixel bar gives 80 filled pixels.
            int fraction = (int)(getPercentComplete()*width);
          
            g2.setPaint(lightblue);
            g2.fill(new Rectangle(0,0,fraction,height));
      
            if (paintString && progressString != null) {
                Font oldF = g2.getFont();
                g2.setPaint(darkblue);
                g2.fill(new Rectangle(fraction,0,width-fraction,height));
                g2.setFont(f);
                
                Rectangle2D sb = f.getStringBounds(progressString, g2.getFontRenderContext());
                int ds = (int)f.getLineMetrics(progressString, g2.getFontRenderContext()).getDescent();
                float fx, fy;
                
                // A label wider than the bar is left-aligned at x = 1 rather than being given a
                // negative offset.
                if (sb.getWidth() < width)
                    fx = (width - (int)sb.getWidth())/2;
                else
                    fx = 1.0f;
                // Baseline is the text height minus its descent plus half the spare height: text
                // 13 high with descent 3 in a 20-pixel bar gives 10 + 3 = 13.
                fy = ((int) sb.getHeight() - ds)  + ((height - (int) sb.getHeight()) / 2);
                g2.setPaint(Color.black);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The black copy offset by one pixel down and right is drawn first, so the cyan
                // text sits on top of it as a shadow.
                g2.drawString(progressString, fx+1.0f, fy+1.0f);
                g2.setPaint(tc);
                g2.drawString(progressString, fx, fy);
              g2.setFont(oldF);
              // Antialiasing is switched back off because this Graphics is the caller's own, not a
              // copy.
              g2.setRenderingHint(
            		    RenderingHints.KEY_ANTIALIASING,
            		    RenderingHints.VALUE_ANTIALIAS_OFF);
            } else {
          
              g2.setPaint(bg);
              g2.fill(new Rectangle(fraction,0,width-fraction,height));
            }
      
            if (paintBorder)
              paintBorder(g);
          }
}
