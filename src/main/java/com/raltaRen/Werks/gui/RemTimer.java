/*
 * On construction, registers with Mapper for EndMeasure property events. When an event arrives
 * whose new value is this instance's map display, it unregisters, calls the action listener once
 * with command "RemTimer", and clears its references. Events for other maps leave it listening.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.util.Mapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

/**
 * Wait for the <code>EndMeasure</code> property to fire for this map, and
 * then invoke <code>listener.actionPerformed()</code>.
 */
public class RemTimer implements PropertyChangeListener {
    private MapDisplay md;
    private JLabel label;
    private ActionListener listener;

    private void dispose() {
        md = null;
        label = null;
        listener = null;
    }

    public RemTimer(MapDisplay map, ActionListener actionListener) {
        md = map;
        label = md.measureLabel;
        listener = actionListener;

        Mapper.getInstance().addPropertyChangeListener("EndMeasure", this);
    }

    public JLabel getLabel() {
        return label;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Identity comparison, so only the very same MapDisplay object triggers.
        if (md == (MapDisplay) evt.getNewValue()) {
            Mapper.getInstance().removePropertyChangeListener("EndMeasure", this);

            if (listener != null)
                listener.actionPerformed(new ActionEvent(this, hashCode(), "RemTimer"));

            dispose();
        }
    }
}
