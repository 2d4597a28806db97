/*
 * Shows a toggle button that cycles an integer state through 0, -1 and -2, with a different image
 * set for each state. Each click steps the value down by one and wraps from -2 back to 0. The
 * button is deselected after every click, so only the icons show the state.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToggleButton;

public class ThreeStateButton extends JToggleButton {

    private int value = 0;

    public ThreeStateButton() {
        this(0);
    }

    public ThreeStateButton(int v) {
        setBorderPainted(false);
        setHorizontalAlignment(JButton.LEFT);
        setValue(v);

        addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Example: 0 goes to -1, then -2, and the next step to -3 wraps back to 0.
                value--;

                if (value < -2) {
                    value = 0;
                }

                setSelected(false);
                setStateIcon();
            }
        });
    }

    public int getValue() {
        return value;
    }

    /**
     * Clamps to the range -2 to 0, so 5 becomes 0 and -7 becomes -2.
     */
    public void setValue(int v) {
        if (v > 0) {
            v = 0;
        } else if (v < -2) {
            v = -2;
        }

        value = v;
        setStateIcon();
    }

    /**
     * Rollover-selected uses the plain rollover image, since selection is cleared after every
     * click.
     */
    private void setStateIcon() {
        switch (value) {
            case -2:
                setIcon(ImageCache.getIcon("ts2n.gif"));
                setPressedIcon(ImageCache.getIcon("ts2s.gif"));
                setRolloverIcon(ImageCache.getIcon("ts2nh.gif"));
                setRolloverSelectedIcon(ImageCache.getIcon("ts2nh.gif"));
                break;

            case -1:
                setIcon(ImageCache.getIcon("ts1n.gif"));
                setPressedIcon(ImageCache.getIcon("ts1s.gif"));
                setRolloverIcon(ImageCache.getIcon("ts1nh.gif"));
                setRolloverSelectedIcon(ImageCache.getIcon("ts1nh.gif"));
                break;

            case 0:
                setIcon(ImageCache.getIcon("ts0n.gif"));
                setPressedIcon(ImageCache.getIcon("ts0s.gif"));
                setRolloverIcon(ImageCache.getIcon("ts0nh.gif"));
                setRolloverSelectedIcon(ImageCache.getIcon("ts0nh.gif"));
                break;
        }
    }

}
