/*
 * Shows a non-modal information message. The text is laid out 220 pixels wide, the look and feel's
 * information icon sits on the left and a Close button at the bottom right. The dialog opens at
 * once at the parent's top-right corner and plays a sound through the master or player top level;
 * Close and Escape both hide and dispose it.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.MyButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.IconUIResource;
import javax.swing.text.View;

/**
 *  Dialog box for informational messages.
 *
 */
public class MsgDialog extends MyDialog
{
   private static boolean isMaster() { return Boolean.getBoolean("raltaRen.isMaster"); }

   /**
    *  Constructor
    *
    *  @param  parent  The Frame from which this is called
    *  @param  title   The title to be displayed on the dialog box
    *  @param  msg     The message to be displayed
    */
   public MsgDialog(Frame parent, String title, String msg)
   {
      super(parent, title, false);
      setLayout(new BorderLayout());
      // The window cannot take focus while it is being shown, so the parent keeps focus; it is
      // made focusable again after setVisible.
      setFocusableWindowState(false);
      JLabel l = new JLabel(msg);
      // msg must be HTML, because getPreferredSize reads the HTML view that Swing stores on the
      // label.
      l.setPreferredSize(getPreferredSize(l, true, 220));
      add(l, BorderLayout.CENTER);
      JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      JButton b = new MyButton("Close");
      b.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setVisible(false);
            dispose();
         }
      });
      p.add(b);
      // The look and feel may supply the icon as an IconUIResource, used as is, or as an
      // ImageIcon, scaled so its longer side is 32 pixels; any other type gets no icon.
      Object o = UIManager.get("OptionPane.informationIcon");
      if (o instanceof IconUIResource)
      {
         add(new JLabel((IconUIResource)o), BorderLayout.WEST);
      }
      else if (o instanceof ImageIcon)
      {
         ImageIcon ticon = (ImageIcon)o;
         ImageIcon ii;
         if (ticon.getIconWidth() > ticon.getIconHeight())
            ii = new ImageIcon(ticon.getImage().getScaledInstance(32, -1, Image.SCALE_DEFAULT));
         else
            ii = new ImageIcon(ticon.getImage().getScaledInstance(-1, 32, Image.SCALE_DEFAULT));
         add(new JLabel(ii), BorderLayout.WEST);
      }
      add(p, BorderLayout.SOUTH);
      pack();
      Rectangle r = parent.getBounds();
      Dimension d = getPreferredSize();
      // Aligns the right edges and the tops: a parent at x 100 with width 800 and a 300-wide
      // dialog give x 600.
      setLocation(r.x + (r.width - d.width), r.y);
      setVisible(true);
      setFocusableWindowState(true);
 		if (isMaster())
         TopLevel.getInstance().playSound(false, "sounds/efx_exp.wav");
      else
         ClientTop.getInstance().playSound("sounds/efx_exp.wav");
   }

   /**
    * Fixes one axis of the label's HTML view at prefSize, leaves the other at 0 and returns the
    * spans the view then prefers, rounded up. With width true and 220, text wraps at 220 and the
    * height grows with the line count; a span of 219.3 becomes 220.
    */
   public static Dimension getPreferredSize(JLabel l, boolean width, int prefSize)
   {
      View view = (View)l.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
      view.setSize(width ? (float)prefSize : 0, width ? 0 : (float)prefSize);
      float w = view.getPreferredSpan(View.X_AXIS);
      float h = view.getPreferredSpan(View.Y_AXIS);
      return new Dimension((int)Math.ceil(w), (int)Math.ceil(h));
   }

   /*
    * This allows the dialog to be closed with the escape key
    */
   protected JRootPane createRootPane()
   {
      ActionListener actionListener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setVisible(false);
            dispose();
         }
      };
      // The true argument makes Escape act on key release rather than on press.
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
      JRootPane rp = new JRootPane();
      rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
      return rp;
   }
}
