/*
 * A borderless toggle button that steps through four states, 0, -1, -2 and -3, shown by a matching
 * normal and pressed icon pair. Each click moves one state down and wraps from -3 back to 0.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class FourStateButton 
    extends JToggleButton
{
    private int value = 0;

    public FourStateButton() {
        this( 0 );
    }
    
    public FourStateButton( int v ) {
        super();
        
        setBorderPainted( false );
        setHorizontalAlignment( SwingUtilities.LEFT );
        setValue( v );
        
        super.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
                // Decrementing from -3 gives -4, which wraps to 0, so clicks cycle 0, -1, -2, -3,
                // 0.
                value--;
                if( value < -3 ) value = 0;
                // The toggle is cleared after each click so the icon, not the selected look, shows
                // the state.
                setSelected( false );
                setStateIcon();
            }
        });
    }
    
    public int getValue() {
        return( value );
    }
    
    public void setValue( int v ) {
        // Out-of-range values are clamped: 5 becomes 0 and -7 becomes -3.
        if( v > 0 )
            v = 0;
        else if( v < -3 )
            v = -3;

        value = v;
        setStateIcon();
    }
    
    private void setStateIcon() {
        switch( value ) {
            case -3:                
                setIcon( ImageCache.getIcon("ts3n.gif"));
                setPressedIcon( ImageCache.getIcon("ts3s.gif"));
                break;
            case -2:
                setIcon( ImageCache.getIcon("ts2n.gif"));
                setPressedIcon( ImageCache.getIcon("ts2s.gif"));
                break;
            case -1:
                setIcon( ImageCache.getIcon("ts1n.gif"));
                setPressedIcon( ImageCache.getIcon("ts1s.gif"));
                break;
            case 0:
                setIcon( ImageCache.getIcon("ts0n.gif"));
                setPressedIcon( ImageCache.getIcon("ts0s.gif"));
                break;
        }
    }
}
