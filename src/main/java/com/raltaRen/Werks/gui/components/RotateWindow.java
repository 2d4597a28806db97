/*
 * Opens a dialog that sets icon rotation in degrees through a slider from 0 to 359 and a text
 * field. When the system property raltaRen.isMaster is true and the icon sits on a map, every
 * selected icon on that map is rotated and an undo entry is pushed first; otherwise only the given
 * icon changes. Slider moves apply at once and copy the number into the field, while Enter in the
 * field applies its value and closes the dialog. The position of the last closed dialog is reused
 * for the next one, and Escape also closes the dialog.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RotateWindow extends MyDialog {

    /**
     * Shared by all instances: closeDialog sets it, and the next dialog opens at that spot.
     */
    private static Point zLoc = null;
    private JSlider slider;
    private JTextField value;
    private ArrayList iconList;

    private static boolean isMaster() {
        // Boolean.getBoolean returns true only when the system property equals "true", ignoring
        // case.
        return Boolean.getBoolean("raltaRen.isMaster");
    }

    @Override
    protected void finalize()
            throws Throwable {
        slider = null;
        value = null;

        if (iconList != null) {
            iconList.clear();
            iconList = null;
        }

        super.finalize();
    }

    public RotateWindow(Frame parent, BaseIcon bi) {
        super(parent);

        // A null icon leaves the dialog empty, and it is never shown.
        if (bi == null) {
            return;
        }

        if (bi.getParentMap() != null) {

            if (isMaster()) {
                iconList = bi.getParentMap().getSelectedIconArray();
            } else {
                iconList = new ArrayList();
                iconList.add(bi);
            }

        } else {
            iconList = new ArrayList();
            iconList.add(bi);
        }

        if (isMaster()) {
            // Pushed once, before any rotation is applied, and it covers all the icons this dialog
            // will change.
            Mapper.undo.push(Undo.UT_IconRotation, iconList.toArray());
        }

        value = new JTextField(Integer.toString(bi.getRotation()), 4);

        value.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                try {
                    // Text that is not a number is ignored, and the dialog stays open.
                    setValue(false, KInteger.parseInt(value.getText()));
                    closeDialog();
                } catch (NumberFormatException nfe) {
                    return;
                }

            }
        });

        slider = new JSlider();
        slider.setPaintTicks(true);
        slider.setMinorTickSpacing(25);
        slider.setSnapToTicks(false);
        slider.setPaintLabels(false);
        slider.setPreferredSize(new Dimension(250, 30));
        slider.setMinimum(0);
        slider.setMaximum(359);
        // The starting value is set before the change listener is attached, so opening the dialog
        // rotates nothing.
        slider.setValue(bi.getRotation());

        slider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent evt) {
                setValue(true, slider.getValue());
            }
        });

        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        p.setBorder(BorderFactory.createEtchedBorder());
        p.add(slider);
        p.add(value);

        getContentPane()
                .add(p);

        pack();
        setTitle("Set Icon Rotation");

        if (zLoc != null) {
            setLocation(zLoc);
        } else if (parent != null) {
            setLocationRelativeTo(parent);
        } else {
            setLocationRelativeTo(Mapper.getFrame());
        }

        setVisible(true);
        slider.requestFocus();
    }

    /**
     * Applies the angle v to every icon in the list. from_slider also copies the angle into the
     * text field; the Enter path skips this because the text is already there.
     */
    private void setValue(boolean from_slider, int v) {
        Iterator it = iconList.iterator();

        if (from_slider) {
            value.setText(Integer.toString(v));
        }

        while (it.hasNext()) {
            BaseIcon tbi = (BaseIcon) it.next();
            tbi.setRotation(v, true);
        }
    }

    public void closeDialog() {
        zLoc = new Point(getLocation());
        setVisible(false);
        dispose();
    }

    @Override
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        };

        // Escape anywhere in the dialog calls closeDialog, so the position is saved in that case
        // too.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        JRootPane rp = new JRootPane();
        rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }
}
