/*
 * Shows one integer as a titled column of rows, each a label with a ThreeStateButton. The value is
 * maxValue (twice the row count) plus the sum of the button values, so with three rows and buttons
 * at -2, -1 and 0 it is 6 - 3 = 3. Setting a value passes the remainder, v minus maxValue, down
 * the buttons in order; each button gets what is left after the values of the buttons before it
 * are subtracted. A change listener keeps the rows consistent: a negative button forces every
 * earlier row to -2, and any other value clears every later row.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.gui.components.ThreeStateButton;
import com.raltaRen.Werks.util.KInteger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BoxPanel extends MyPanel {

    ThreeStateButton[] buttons = null;
    private int maxValue = 0;
    private boolean modified = false;
    
    protected void finalize() throws Throwable {
    	buttons = null;
    	super.finalize();
    }

    /**
     * A null array means 0; otherwise the first element must be a String holding the number.
     */
    public BoxPanel(String title, Object[] labels, Object[] o) {
        this(title,
        		labels,
        		(o != null) ? KInteger.parseInt((String)o[0]) : 0);
    }

    public BoxPanel(String title, Object[] labels, int value) {
        super();
        if(title != null && title.length() > 0) {
            setBorder(new TitledBorder(title));
        }
        setLayout(new GridLayout(labels.length, 1));
        buttons = new ThreeStateButton[labels.length];
        // Twice the row count, added back in getValue so that all-zero buttons read as maxValue.
        maxValue = labels.length * 2;
        int v = (value - maxValue);
        for(int i = 0; i < labels.length; i++) {
            JPanel p = new JPanel(new BorderLayout());
            p.setBackground(Color.white);
            JLabel l = new JLabel((String)labels[i]);
            l.setForeground(Color.black);
            p.add(l, BorderLayout.WEST);
            buttons[i] = new ThreeStateButton(v);
            buttons[i].setBackground(Color.white);
            v -= buttons[i].getValue();
            // Finds the row whose button changed and sets modified even when the change came from
            // setValue.
            buttons[i].addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent evt) {
                    ThreeStateButton tsb = (ThreeStateButton)evt.getSource();
                    modified = true;
                    for(int i = 0; i < buttons.length; i++) {
                        if(buttons[i] == tsb) {
                            int vv = buttons[i].getValue();
                            int j = 0;
                            if(vv < 0) {
                                // negative value: set all preceding buttons to -2
                                while(j < i) {
                                    buttons[j++].setValue(-2);
                                }
                            } else {
                                // otherwise: clear all following buttons
                                for(j = i + 1; j < buttons.length; j++) {
                                    buttons[j].setValue(0);
                                }
                            }
                            break;
                        }
                    }
                }
            });
            p.add(buttons[i], BorderLayout.EAST);
            add(p);
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean b) {
        modified = b;
    }

    /**
     * Toggles only the buttons; the panel's own enabled state is left as it is.
     */
    public void setEnabled(boolean b) {
        if(buttons != null) {
            for(int i = 0; i < buttons.length; i++) {
                buttons[i].setEnabled(b);
            }
        }
    }

    public int getValue() {
        int v = maxValue;
        if(buttons != null) {
            for(int i = 0; i < buttons.length; i++) {
                v += buttons[i].getValue();
            }
        }
        return v;
    }

    /**
     * A null array or unparsable text sets 0.
     */
    public void setValue(Object[] o) {
        int v = 0;
        if(o != null) {
            try {
                v = KInteger.parseInt((String)o[0]);
            } catch(NumberFormatException e) { }
        }
        setValue(v);
    }

    /**
     * Distributes the same way as the constructor, so setValue(getValue()) hands each button the
     * total of its own value and those of the rows after it.
     */
    public void setValue(int v) {

        if(buttons != null) {
            int vv = (v - maxValue);
            for(int i = 0; i < buttons.length; i++) {
                buttons[i].setValue(vv);
                vv -= buttons[i].getValue();
            }
        }
    }

}
