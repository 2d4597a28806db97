/*
 * Places a text field over the centre of a map display, searches the display's icons by name as
 * the user types, and centres the view on the first match. Every insert or removal reruns the
 * search on the full text. Enter, focus loss and Escape all end the session through abort, which
 * removes the field and then selects the found icon or returns focus to the display at its
 * starting centre. A scroll change listener keeps the field centred while the display scrolls.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Util;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class IconFind extends JTextField implements FocusListener, ChangeListener
{
	private MapDisplay md;
	private BaseIcon foundIcon;
	/**
	 * The centre of the view when the field opened; the view returns here when no icon matches.
	 */
	private Point p;

    private static boolean isMaster() { return Boolean.getBoolean("raltaRen.isMaster"); }


    protected void finalize () throws Throwable
    {
        foundIcon = null;
        md = null;
        p = null;
    }

	public IconFind (MapDisplay md)
	{
		super();
		this.md = md;
		// The prompt is set before the document listener is attached, so it is never searched;
		// focusGained selects it all, so typing replaces it.
		setText ("Name of Icon");
		setColumns (20);
		addFocusListener (this);
		
		Document d = getDocument();
		d.addDocumentListener (new DocumentListener() 
		{
			public void insertUpdate (DocumentEvent e) {
				try {
					findString (e.getDocument().getText( 0, e.getDocument().getLength()));
				} 
				catch (BadLocationException ble) { }
			}
			public void removeUpdate (DocumentEvent e) {
				try {
					findString (e.getDocument().getText( 0, e.getDocument().getLength()));
				} 
				catch (BadLocationException ble) { }
			}
			public void changedUpdate (DocumentEvent e) {}
		});
		
		addActionListener ( new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				abort();
			}
        });
        addKeyListener ( new KeyAdapter() {
            public void keyPressed (KeyEvent e) {
                int key = e.getKeyCode();
                if (key == KeyEvent.VK_ESCAPE)
                {
                    e.consume();
                    if (isMaster())
                        TopLevel.getInstance().clearOtherSelections(null,false, false);
                    else
                        ClientTop.getInstance().clearSelectedIcons();
                    // Escape forgets the match before abort, so abort recentres on the starting
                    // point instead of selecting an icon.
                    foundIcon = null;
                    abort();
                }
            }
        });

		// Index 0 puts the field in front of the display's other children.
		md.add (this, 0);
		md.addScrollChangeListener(this);
		
		Dimension d2 = getPreferredSize();
		// Set our location to the middle of the MapDisplay.
		
		Rectangle r = md.getViewRect();
		p = new Point(r.x + r.width/2,r.y + r.height/2);
		// For example, a view 800 wide at x=100 with a field 220 wide gives loff 290, placing the
		// field at x=390.
		int loff = (r.width - d2.width)/2;
		int toff = (r.height - d2.height)/2;
		
		setLocation (r.x + loff,r.y+toff);
		setBounds (r.x + loff, r.y+toff,d2.width, d2.height);
		
		Focuser.focus(this);
	}
	
	public void focusGained (FocusEvent e)
	{
		selectAll();
	}
	
	public void focusLost (FocusEvent e)
	{
		abort();
	}
	
	/**
	 * Recentres the field in the scrolled view using its current size; p keeps its original value.
	 */
	public void stateChanged (ChangeEvent e)
	{
		Rectangle r = md.getViewRect();
		Dimension s = getSize();
		
		int loff = (r.width - s.width)/2;
		int toff = (r.height - s.height)/2;
		setLocation (r.x + loff,r.y+toff);
	}
	
	public void dispose()
	{
		// Detaches without touching focus or selection, and a second call does nothing because md
		// is then null.
		if (md != null)
		{
			md.removeScrollChangeListener (this);
			md.remove (this);
			md = null;
			p = null;
		}
	}
	
	private void abort()
	{
		// md is set to null at the end, so later abort or dispose calls do nothing.
		if (md != null)
		{
			Rectangle r = getBounds();
			md.removeScrollChangeListener(this);
			md.remove (this);
			// The bounds are captured before removal so the map can repaint the area the field
			// covered.
			md.getMap().repaint(r);

			if (foundIcon != null)
			{
				foundIcon.requestFocus();
                if (isMaster())
                    TopLevel.getInstance().clearOtherSelections(foundIcon,false,false);
                else
                    ClientTop.getInstance().clearSelectedIcons();
				foundIcon.setSelected(true);
			}
			else
			{
				md.requestFocus();
				Util.centerOn (md,p,true);
			}
			md = null;
		}
	}
	
	private void findString (String s)
	{
		// Empty text clears the match and the selection and returns the view to the starting
		// centre.
		if (s==null || s.length() == 0)
		{
			foundIcon = null;
            if (isMaster())
                TopLevel.getInstance().clearOtherSelections(null,false,false);
            else
                ClientTop.getInstance().clearSelectedIcons();
			Util.centerOn (md,p,true);
			return;
		}

		s = s.toLowerCase();
						
		foundIcon = null;
		for (BaseIcon bi : md.getIcons())
		{
			// Hidden icons never match, and players also skip icons that aren't visible. The first
			// icon in getIcons order whose current name contains the text, ignoring case, wins;
			// for example, "orc" matches "Big Orc".
			if (!bi.isHidden() && (isMaster() || bi.isVisible())) {
    			if (bi.currentName().toLowerCase().indexOf(s) != -1)
    			{
    				foundIcon = bi;
			        Util.centerOn (bi, true);
    				return;
	    	   }
			}
		}
		
		// pick in middle if none found
		if (foundIcon == null)
		{
            if (isMaster())
                TopLevel.getInstance().clearOtherSelections(null,false,false);
            else
                ClientTop.getInstance().clearSelectedIcons();
			Util.centerOn (md,p,true);
		}
	}
}
