/*
 * Button that opens its own popup menu directly below itself whenever it is clicked. The
 * constructor registers the button as its own action listener. Items passed to add go into the
 * popup, not into the button.
 */
package com.raltaRen.Werks.gui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class MyPopDownMenu extends MyHighlightButton implements ActionListener {
    private JPopupMenu menu;
    protected void finalize() throws Throwable {
        menu = null;
        super.finalize();
    }
    
    public MyPopDownMenu() {
        super(SwingConstants.SOUTH);
        addActionListener(this);
        menu = new JPopupMenu();
    }
	 
	public JMenuItem add(JMenuItem menuItem) {
		return menu.add(menuItem);
	}
        
        public void actionPerformed(ActionEvent e) {
            // A y offset equal to the button's height puts the menu's top edge on the button's
            // bottom edge.
            menu.show(this, 0, getHeight());
        }
}
