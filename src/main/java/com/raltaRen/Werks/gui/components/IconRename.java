/*
 * Opens an inline text field just below an icon for renaming it. Enter applies a non-empty name,
 * while Escape, focus loss or empty text just closes the field. A name is applied for the master,
 * with an undo entry, or when moveOK allows it, and every icon up the parentIcon chain is then
 * updated. The field follows the icon on scroll, and a null bi marks it closed.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IconRename extends JTextField implements FocusListener, ChangeListener {
  private BaseIcon bi;

  protected void finalize() throws Throwable {
    bi=null;
  }

  public IconRename(BaseIcon tbi) {
    bi=tbi;

    // Starts with the current name, which focusGained selects so typing replaces it.
    setText(bi.currentName());
    setColumns(10);
    addFocusListener(this);
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String name=getText();
        if (name==null || name.length()==0) {
          abort();
          return;
        }
    	
        if (Boolean.getBoolean("raltaRen.isMaster")) {
          Mapper.undo.push(Undo.UT_IconRename, bi);
          bi.setName(name);
          
          BaseIcon bbi=bi;
          
          // Updates the icon, then each parentIcon in turn, until the chain ends in null.
          while (bbi!=null) {
            bbi.updateIcon();
            bbi=bbi.parentIcon;
          }
        } else if (bi.moveOK()) {
          bi.setName(name);
          
          BaseIcon bbi=bi;
          
          while (bbi!=null) {
            bbi.updateIcon();
            bbi=bbi.parentIcon;
          }
        }
        
        // Closes the field whether or not the name was applied.
        abort();
      }
    });

    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        int key=e.getKeyCode();

        if (key==KeyEvent.VK_ESCAPE) {
          // Consumed so no other key listener also handles this Escape.
          e.consume();
          abort();
        }
      }

      public void keyTyped(KeyEvent e) {
      }
      
      public void keyReleased(KeyEvent e) {  
      }
    });
    
    MapDisplay md=bi.getParentMap();

    // Index 0 puts the field above the map's other children, at its preferred size, just below the
    // icon's bottom edge.
    md.add(this, 0);
    md.addScrollChangeListener(this);
    Dimension d=getPreferredSize();
    Dimension dd=bi.getSize();
    Point p=bi.getLocation();
    setLocation(p.x, p.y+dd.height);
    setBounds(p.x, p.y+dd.height, d.width, d.height);

    Focuser.focus(this);
  }

  public void focusGained(FocusEvent e) {
    selectAll();
  }

  public void focusLost(FocusEvent e) {
    abort();
  }
  
  /**
   * Keeps the field under the icon as the map scrolls.
   */
  public void stateChanged(ChangeEvent e) {
    Point p=bi.getLocation();
    Dimension dd=bi.getSize();
    setLocation(p.x, p.y+dd.height);
  }

  /**
   * Detaches the field without repainting; nulling bi makes later calls do nothing.
   */
  public void dispose() {
    if (bi!=null) {
      MapDisplay md=bi.getParentMap();

      md.removeScrollChangeListener(this);
      md.remove(this);
      bi=null;
    }
  }

  /**
   * Unlike dispose, this repaints the map over the field's old bounds, which are captured before
   * removal.
   */
  public void abort() {
    if (bi!=null) {
      Rectangle r=getBounds();
      MapDisplay md=bi.getParentMap();

      md.removeScrollChangeListener(this);
      md.remove(this);
      md.getMap().repaint(r);

      bi=null;
    }
  }
}
