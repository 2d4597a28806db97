/*
 * Toggle button whose constructors pass straight through to JToggleButton.
 */
package com.raltaRen.Werks.gui.components;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class MyToggleButton extends JToggleButton 
{

  public MyToggleButton () {
    super();
  }
  
  public MyToggleButton (Icon icon) {
    super(icon);
  }

  public MyToggleButton (String s) {
    // The text-only form explicitly starts unselected.
    super(s, false);
  }

  public MyToggleButton (String s, ImageIcon ii) {
    super(s, ii);
  }

  public MyToggleButton (String s, boolean b) {
    super(s, b);
  }
  
}
