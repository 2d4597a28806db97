package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A "sliders to adjust HP values" pane. The HP sliders track the relevant
 * fields in the icon's CharSheetData map, so the sliders reflect changes to
 * those fields once valuesChanged is called.
 */
public class AdjustHPpane extends JPanel {

    private JTextField[] atfs = null;
    private JLabel[] als = null;
    private JSlider[] amtSliders = null;
    private JButton setButton = null;
    private BaseIcon parent = null;
    private int[] cur = null;
    private int[] max = null;
    private int num_sliders = 0;
    private boolean enabled = true;
    private boolean being_set = false;
    private static final NumberFormat numberFormat =
            NumberFormat.getPercentInstance();

    @Override
    protected void finalize() throws Throwable {
        atfs = null;
        als = null;
        amtSliders = null;
        setButton = null;
        parent = null;
    }

    /**
     * Calls AdjustHPpane(bi, true)
     * @param bi
     */
    public AdjustHPpane(BaseIcon bi) {
        this(bi, true);
    }

    /**
     * Constructs the AdjustHPpane using a BoxLayout. If !use_set, no Set
     * button is created. If no hit point maximum is defined, no Set button is
     * created either.
     *
     * @param bi
     * @param use_set - whether to use a set button.
     */
    public AdjustHPpane(BaseIcon bi, boolean use_set) {
        parent = bi;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        HitPointField[] hpf = Mapper.csp.getHPfields();
        atfs = new JTextField[hpf.length];
        als = new JLabel[hpf.length];
        amtSliders = new JSlider[hpf.length];
        cur = new int[hpf.length];
        max = new int[hpf.length];
        int dt = Mapper.csp.getDeadThreshold(bi);
        boolean have_max = false;
        // Arrays are sized to every HP field so index i matches hpf[i], but a field whose max
        // field is present and empty is skipped and keeps null slider, text field and label
        // entries.
        for (int i = 0; i < hpf.length; i++) {
            String scur = Mapper.csp.getValue(parent.charSheetData(),
                    hpf[i].getCurField());
            try {
                // An unparsable current value leaves cur[i] at its default of 0.
                cur[i] = KInteger.parseInt(scur);
            } catch (NumberFormatException nfe) {
            }
            if (hpf[i].getMaxField() != null) {
                String smax = Mapper.csp.getValue(parent.charSheetData(),
                        hpf[i].getMaxField());
                if (smax == null || smax.length() == 0) {
                    continue;
                }
                try {
                    max[i] = KInteger.parseInt(smax);
                } catch (NumberFormatException nfe) {
                }
            } else {
                max[i] = hpf[i].getMaxValue();
            }
            // Only reached once a slider is about to be built, so the Set button appears only if
            // at least one field has a maximum.
            have_max = true;
            JPanel p = new JPanel(new BorderLayout());
            JPanel pp = new JPanel();
            p.setOpaque(false);
            pp.setOpaque(false);
            pp.setLayout(new BoxLayout(pp,BoxLayout.X_AXIS));
            pp.add(new JLabel(hpf[i].getCurName()));
            // The range is widened to hold the current value, so an out-of-range value is never
            // clamped. With a dead threshold of -10, current -15 and maximum 30, the slider runs
            // from -15 to 30.
            amtSliders[i] =
                    new JSlider(Math.min(dt, cur[i]), Math.max(cur[i], max[i]),
                    cur[i]);
            Dimension d = amtSliders[i].getPreferredSize();
            // Only the width is fixed; the preferred height is kept.
            d.width = 100;
            amtSliders[i].setPreferredSize(d);
            ++num_sliders;
            amtSliders[i].setOpaque(false);
            amtSliders[i].setPaintLabels(true);
            amtSliders[i].addChangeListener(new ChangeListener() {

                public void stateChanged(ChangeEvent evt) {
                    JSlider slider = (JSlider) evt.getSource();
                    int v = slider.getValue();
                    for (int j = 0; j < amtSliders.length; j++) {
                        if (amtSliders[j] == slider) {
                            // The stored current value is re-read from the map on every move
                            // rather than taken from cur[j], so the adjustment is relative to what
                            // the map holds now.
                            HitPointField[] thpf = Mapper.csp.getHPfields();
                            int tcur = 0;
                            String tscur = Mapper.csp.getValue(parent.
                                    charSheetData(),
                                    thpf[j].getCurField());
                            try {
                                tcur = KInteger.parseInt(tscur);
                            } catch (NumberFormatException nfe) {
                            }
                            // v becomes the adjustment, not the position. With a stored current of
                            // 20 and the slider at 14, the text field shows -6 and the label shows
                            // 14 against the slider maximum.
                            v -= tcur;
                            atfs[j].setText(Integer.toString(v));
                            als[j].setText(AdjustHPpane.this.padValue(
                                    tcur + v,
                                    slider.getMaximum()));
                            break;
                        }
                    }
                }
            });
            pp.add(amtSliders[i]);
            JPanel ppp2 = new JPanel();
            ppp2.setLayout(new BoxLayout(ppp2,BoxLayout.X_AXIS));
            ppp2.setOpaque(false);
            JPanel ppp = new JPanel(new BorderLayout());
            ppp.setOpaque(false);
            atfs[i] = new JTextField(3);
            als[i] = new JLabel(padValue(cur[i], amtSliders[i].getMaximum()));
            als[i].setBorder(BorderFactory.createEtchedBorder());
            als[i].setToolTipText("Adjusted current value");
            // Capping the maximum size keeps BoxLayout from stretching the text field across the
            // row.
            atfs[i].setMaximumSize(atfs[i].getPreferredSize());
            atfs[i].setToolTipText("Adjustment amount");
            ppp2.add(atfs[i]);
            ppp2.add(als[i]);
            ppp.add(ppp2, BorderLayout.NORTH);
            pp.add(ppp);
            p.add(pp,BorderLayout.CENTER);
            add(p);
        }
        if (use_set && have_max) {
            setButton = new MyButton("Set");
            setButton.setToolTipText("Apply the adjustment" +
                    (hpf.length > 1 ? "(s)" : ""));
            setButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    int[] adj = new int[atfs.length];
                    // Lets valueAdjusting report true while the adjustments are read and applied.
                    being_set = true;
                    for (int j = 0; j < atfs.length; ++j) {
                        // Skipped fields have no text field.
                        if (atfs[j] != null) {
                            try {
                                // Unparsable text counts as no adjustment.
                                adj[j] = KInteger.parseInt(atfs[j].getText());
                            } catch (NumberFormatException ex) {
                                adj[j] = 0;
                            }
                            atfs[j].setText(null);
                        }
                    }
                    // Reads the system property; when it is true the adjustment is applied to the
                    // icon here, otherwise it is sent as a message.
                    if (Boolean.getBoolean("raltaRen.isMaster")) {
                        parent.adjustCurHP(null, adj, null);
                    } else {
                        SendMsg.adjustHitPoints(null, parent, adj);
                    }
                    being_set = false;
                }
            });
            add(setButton);
        }
    }

    /**
     * Sets up this panel to behave for the passed BaseIcon. The passed
     * BaseIcon REPLACES any previously assigned. A null icon disables the
     * panel.
     * 
     * @param bi
     */
    public void setIcon(BaseIcon bi) {
        // The icon is replaced even when null, so later calls use the new value.
        parent = bi;
        if (bi == null) {
            this.setEnabled(false);
            return;
        }
        HitPointField[] hpf = Mapper.csp.getHPfields();
        for (int j = 0; j < amtSliders.length; j++) {
            String scur = Mapper.csp.getValue(parent.charSheetData(),
                    hpf[j].getCurField());
            try {
                cur[j] = KInteger.parseInt(scur);
            } catch (NumberFormatException nfe) {
            }
            if (hpf[j].getMaxField() != null) {
                String smax = Mapper.csp.getValue(parent.charSheetData(),
                        hpf[j].getMaxField());
                if (smax == null || smax.length() == 0) {
                    // An empty maximum leaves max[j] and the slider as they were.
                    continue;
                }
                try {
                    max[j] = KInteger.parseInt(smax);
                } catch (NumberFormatException nfe) {
                }
            } else {
                max[j] = hpf[j].getMaxValue();
            }
            // fields without a maximum at construction have no slider
            if (amtSliders[j] != null) {
                amtSliders[j].setMinimum(Math.min(
                        Mapper.csp.getDeadThreshold(bi), cur[j]));
                amtSliders[j].setMaximum(Math.max(cur[j], max[j]));
                amtSliders[j].setValue(cur[j]);
            }
        }
    }

    /**
     * Returns the number of HP fields we know how to affect.
     *
     * @return the number of HP fields we know how to affect. Note this set by
     * constructor and never changes!
     */
    public int numHPs() {
        // Counts only fields that got a slider, which can be fewer than the HP fields.
        return num_sliders;
    }

    /**
     * Identifies if a Set is in progress or any of my sliders is still being
     * adjusted.
     *
     * @return true if we are currently in mid-transaction changing our own
     * fields
     */
    public boolean valueAdjusting() {
        if (being_set) {
            return true;
        }
        for (int j = 0; j < amtSliders.length; ++j) {

            if (amtSliders[j] != null && amtSliders[j].getValueIsAdjusting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identifies if this panel is active.
     *
     * @return whether the sliders may be manipulated.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * If the desired new state is different from the current state, set the
     * sliders, text fields and Set button to the desired state. Missing
     * sliders are skipped.
     *
     * @see javax.swing.JSlider#setEnabled
     * @see javax.swing.JTextField#setEnabled
     * @see javax.swing.JButton#setEnabled
     * @see #isEnabled()
     * @param b - the desired sliders' new state
     */
    @Override
    public void setEnabled(boolean b) {
        // No change means the components are left alone.
        if (b == enabled) {
            return;
        }
        for (int j = 0; j < amtSliders.length; ++j) {
            if (amtSliders[j] != null) {
                amtSliders[j].setEnabled(b);
                atfs[j].setEnabled(b);
            }
            // setButton is null when no Set button was built.
            if (setButton != null) {
                setButton.setEnabled(b);
            }
        }
        enabled = b;
    }

    /**
     * Pokes at the current values in the parent's map and if any differ from
     * the values last seen, the sliders are updated to match.
     *
     * @see #setIcon(BaseIcon)
     * @return whether the set of sliders no longer fits the fields and the
     * pane needs to be rebuilt
     */
    public boolean valuesChanged() {
        HitPointField[] thpf = Mapper.csp.getHPfields();
        // Bounded by both lengths, so a field list shorter than the arrays is not overrun.
        for (int j = 0;
                j < amtSliders.length && j < thpf.length;
                ++j) {
             String tscur = Mapper.csp.getValue(parent.charSheetData(),
                     thpf[j].getCurField());
            // Unparsable values count as 0, matching the constructor.
            int tcur=0, tmax=0;
            try {
                tcur = KInteger.parseInt(tscur);
            } catch (NumberFormatException nfe) {
            }
            if (thpf[j].getMaxField() != null) {
                String tsmax = Mapper.csp.getValue(parent.charSheetData(),
                        thpf[j].getMaxField());
                if (tsmax == null || tsmax.length() == 0) {
                    // A field that had a slider has lost its maximum, so the pane no longer fits.
                    if (amtSliders[j] != null) {  // slider exists but max is gone
                        return true;
                    }
                    continue;
                }
                try {
                    tmax = KInteger.parseInt(tsmax);
                } catch (NumberFormatException nfe) {
                }
            } else {
                tmax = thpf[j].getMaxValue();
            }
            // Compares against the values last stored by the constructor, setIcon or an earlier
            // call.
            if (tcur != cur[j] || tmax != max[j]) {
                // A field that changed but was skipped at construction now needs a slider.
                if (amtSliders[j] == null) {  // no slider to update
                    return true;
                }
                if (tmax != max[j]) {
                    max[j] = tmax;
                    amtSliders[j].setMaximum(tmax);
                }
                if (tcur != cur[j]) {
                    cur[j] = tcur;
                    amtSliders[j].setValue(tcur);
                }
            }
        }
        return false;
    }

    /**
     * Reports the current set of adjustments. The order of values corresponds
     * to the order the sliders are shown in the pane. A null adjustment is
     * taken to be zero but no attempt is made to fix the contents of the JText
     * they would be coming from.
     *
     * @return the set of adjustments corresponding to their amounts.
     */
    public int[] getAdjustments() {
        int[] adj = new int[atfs.length];
        for (int i = 0; i < atfs.length; ++i) {
            try {
                // Entries for fields without a slider are null and are caught below, giving 0.
                adj[i] = KInteger.parseInt(atfs[i].getText());
            } catch (NumberFormatException ex) {
                adj[i] = 0;
            } catch (NullPointerException ex) {
                adj[i] = 0;
            }
        }
        return adj;
    }

    /**
     * Internal method for building the JLabel text describing a slider's
     * adjusted value: the signed value in 4 digits followed by its percentage
     * of the maximum.
     *
     * @param v - the adjusted current value.
     * @param max - the maximum value.
     * @return the formatted text
     */
    private String padValue(int v, int max) {
        // The value gets a forced sign in four columns and the percentage of max in four. In an
        // English locale, v of 15 and max of 30 give " +15 ( 50%)".
        return String.format(" %+4d (%4s)",v,numberFormat.format( (double) v/max));
    }
}
