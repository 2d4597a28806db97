/*
 * A translucent overlay with a wait cursor that blocks input while shown. Show requests are
 * counted, and the first one registers this component as a global key-event listener. That
 * listener consumes key events whose source component lies in the window holding this overlay. The
 * last release unregisters it and hides the overlay.
 */
package com.raltaRen.Werks.gui.components;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class GlassComponent extends JComponent implements AWTEventListener
{
  private static final Color glassColour = new Color(38, 38, 165);
  private Window parentWindow;
  private int disableCount = 0;

  public GlassComponent()
  {
    super();
    // The empty mouse listener added below makes the overlay receive mouse events, so they do not
    // reach components underneath.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setOpaque(false);

    // Trap mouse clicks
    addMouseListener(new MouseAdapter() 
    {
    });
  }

  // Nested show requests are counted; the component is hidden again only
  // when every request has been released
  public final void setVisible(boolean b)
  {
    if (b)
    {
      disableCount++;

      // The owning window is looked up once and kept, so the component must already be in a window
      // on the first show request.
      if (parentWindow==null)
        parentWindow = SwingUtilities.windowForComponent(this);

      if (disableCount==1)
      {
        Toolkit.getDefaultToolkit().addAWTEventListener(this, java.awt.AWTEvent.KEY_EVENT_MASK); 
        super.setVisible(b);
      }
    }
    else
    {
      if (disableCount>0) disableCount--;
      if (disableCount==0)
      {
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        super.setVisible(b);
      }
    }
  }

  protected void paintComponent(Graphics g)
  {
    if (isVisible())
    {
      Graphics2D g2=(Graphics2D)g;
      AlphaComposite saveAC=(AlphaComposite)g2.getComposite();

      // The blue is filled at 25% opacity over whatever is painted beneath.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
      g2.setColor(glassColour);
      g2.fillRect(0, 0, getWidth(), getHeight());
      g2.setComposite(saveAC);
    }
  }

  public final void eventDispatched(java.awt.AWTEvent e)
  {
    if (e instanceof java.awt.event.KeyEvent && ((KeyEvent)e).getSource() instanceof java.awt.Component)
    {
      Window window = SwingUtilities.windowForComponent((Component)(((KeyEvent)e).getSource()));
      // Key events from other windows pass through untouched.
      if (window==parentWindow)
      {
        ((KeyEvent)e).consume();
      }
    }
    else if (e instanceof java.awt.event.MouseEvent && ((MouseEvent)e).getSource() instanceof Component)
    {
      ((MouseEvent)e).consume();	
    }
  }
}
