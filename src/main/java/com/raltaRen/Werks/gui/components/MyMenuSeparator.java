/*
 * Popup menu separator subclass that adds no behaviour to its parent.
 */
package com.raltaRen.Werks.gui.components;

import javax.swing.JPopupMenu;

public class MyMenuSeparator  extends JPopupMenu.Separator {
}
