/*
 * Builds a Swing panel that lists every pending hit-point change of one icon and turns the user's
 * edits into per-field amounts. The constructor makes one row per PendingDamage. A row holds an
 * editable amount and a multiplier field with preset buttons. It also holds sliders that split the
 * amount across several hit-point fields when the entry names more than one, and check boxes for
 * non-zero damage reduction values. Each row's widgets are kept in a PendingDamagePanel so
 * getDamage can read them back, apply the multiplier and any selected reductions, and return
 * amounts ordered like Mapper.csp.getHPfields(). The drs and amtReduced arrays are filled by the
 * constructor and changed by getDamage, so reduceAmount and hasDamageReduction reflect the last
 * getDamage call.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.def.DamageReduction;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ApplyDamagePanel extends JPanel
{
    /**
     * drs holds the parsed reduction value for each DR list entry, in list order. amtReduced sums,
     * per hit-point field index, the reduction that getDamage actually absorbed.
     */
    private int[] drs, amtReduced;
    /**
     * Holds one entry per pending damage, in the order the rows were added. getDamage walks it to
     * read the widgets back.
     */
    private ArrayList<PendingDamagePanel> pendingDamagePanelList = new ArrayList<PendingDamagePanel>();
    private BaseIcon parent;

    protected void finalize() throws Throwable
    {
        dispose();
        super.finalize();
    }

    /**
     * Drops all references. Afterwards getDamage fails on the null list, so call it only while the
     * panel is still in use.
     */
    public void dispose()
    {
        drs = null;
        parent = null;
        amtReduced = null;
        pendingDamagePanelList = null;
    }

    public ApplyDamagePanel(BaseIcon bi)
    {
        // Delegates with opaque widgets.
        this(bi, true);
    }

    /**
     * make_opaque is applied to the scroll pane, its viewport and every container, so a non-opaque
     * panel shows the background beneath it. Rows are built from bi.getPendingHP() as it stands
     * when the constructor runs.
     */
    public ApplyDamagePanel(BaseIcon bi, boolean make_opaque)
    {
        // Preferred size of the first row. After the loop it sizes the scroll pane when there are
        // more than five rows.
        Dimension one_size = null;
        parent = bi;
        setLayout(new BorderLayout());
        setOpaque(make_opaque);
        JPanel pane = new JPanel();
        pane.setOpaque(make_opaque);
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        JScrollPane sp = new JScrollPane(pane);
        sp.setOpaque(make_opaque);
        sp.getViewport().setOpaque(make_opaque);
        add(sp, BorderLayout.NORTH);
        setBorder(BorderFactory.createTitledBorder(bi.currentName()+" ("+Mapper.csp.getCurMaxHPs(bi.charSheetData())+")"));
        PendingDamage[] pending = bi.getPendingHP();
        for (PendingDamage pd : pending)
        {
            PendingDamagePanel pdp = new PendingDamagePanel();
            pdp.pd = pd;
            pendingDamagePanelList.add(pdp);
            JPanel p2 = new JPanel(new BorderLayout());
            p2.setOpaque(make_opaque);
            JPanel pp3 = new JPanel(new BorderLayout());
            pp3.setOpaque(make_opaque);
            JPanel p3 = new JPanel(new SpringLayout());
            p3.setOpaque(make_opaque);
            pp3.add(p3, BorderLayout.NORTH);
            // Empty when the entry has no damage-field list, which leaves the parenthesised field
            // names out of the label.
            String fname = getDamageFieldName(pd);
            JLabel ll;
            if (fname.length() == 0) ll = new JLabel(pd.getInflictor()+": ", SwingConstants.RIGHT);
            else ll = new JLabel(pd.getInflictor()+" ("+fname+"): ", SwingConstants.RIGHT);
            ll.setOpaque(make_opaque);
            p2.add(ll, BorderLayout.WEST);
            JTextField tf = new JTextField(Integer.toString(pd.getDmg()), 4);
            // Pinning the maximum to the preferred size keeps the four-column field from
            // stretching.
            tf.setMaximumSize(tf.getPreferredSize());
            p3.add(tf);
            pdp.amountField = tf;

            JTextField atf = new JTextField(4);
            atf.setMaximumSize(atf.getPreferredSize());
            atf.setToolTipText("Adjustment multiplier");
            pdp.multField = atf;
            JButton b = new MyButton("x0");
            // The small size variant is set only on a Mac with a Java version above the tested
            // value and when MyProps reports Apple properties. Elsewhere the buttons keep their
            // normal size.
            if ((Mapper.isMac) && (Mapper.javaVersion>1.5012) && (MyProps.hasAppleProps())) b.putClientProperty("JComponent.sizeVariant", "small");
            b.setToolTipText("Discard the value");
            b.setMargin(new Insets(0,0,0,0));
            // Final copy so the anonymous listeners can capture it. The buttons only write the
            // multiplier text, which getDamage parses later.
            final JTextField ftf = atf;
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ftf.setText("0.0");
                }
            });
            p3.add(b);
            b = new MyButton("1/2");
            if ((Mapper.isMac) && (Mapper.javaVersion>1.5012) && (MyProps.hasAppleProps())) b.putClientProperty("JComponent.sizeVariant", "small");
            b.setToolTipText("Halve the value");
            b.setMargin(new Insets(0,0,0,0));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ftf.setText("0.5");
                }
            });
            p3.add(b);
            b = new MyButton("x2");
            if ((Mapper.isMac) && (Mapper.javaVersion>1.5012) && (MyProps.hasAppleProps())) b.putClientProperty("JComponent.sizeVariant", "small");
            b.setToolTipText("Double the value");
            b.setMargin(new Insets(0,0,0,0));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ftf.setText("2.0");
                }
            });
            p3.add(b);
            b = new MyButton("x3");
            if ((Mapper.isMac) && (Mapper.javaVersion>1.5012) && (MyProps.hasAppleProps())) b.putClientProperty("JComponent.sizeVariant", "small");
            b.setToolTipText("Triple the value");
            b.setMargin(new Insets(0,0,0,0));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ftf.setText("3.0");
                }
            });
            p3.add(b);
            p3.add(atf);
            // Lays out the amount field, the four buttons and the multiplier field in a single row
            // with 3-pixel horizontal gaps.
            SpringUtilities.makeCompactGrid(p3, 1, p3.getComponentCount(),3,0, 3,2);
            p2.add(pp3, BorderLayout.CENTER);

            JPanel panel = null;
            JPanel pp = null;
            // Sliders are built only when the damage names more than one field. With a single
            // field the typed amount is used directly.
            if ((pd.getDmg_list() != null) && (pd.getDmg_list().length > 1))
            {
                final PendingDamagePanel fpdp = pdp;
                // Single-element holder so the text-field listener can update the total that the
                // slider listeners read. It keeps the signed value, and the sliders use its
                // absolute value.
                final Object[] dmgO = new Object[1];
                tf.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt)
                    {
                        JTextField tf = (JTextField) evt.getSource();
                        int ndmg = 0;
                        try
                        {
                            // Unparsable text leaves the total at zero.
                            ndmg = KInteger.parseInt(tf.getText());
                        }
                        catch (Exception e)
                        {
                        }
                        dmgO[0] = new Integer(ndmg);
                        ndmg = Math.abs(ndmg);
                        Iterator itt = fpdp.amountSlidersList.iterator();
                        Iterator itt2 = fpdp.amountLabelList.iterator();
                        while (itt.hasNext())
                        {
                            JSlider js = (JSlider) itt.next();
                            int v = js.getValue();
                            // Each slider gets what its own old value leaves, spread over the
                            // other sliders. With two sliders, a total of 10 and an old value of
                            // 4, it becomes (10 - 4) / 1 = 6.
                            int amt = (ndmg - v) / (fpdp.amountSlidersList.size() - 1);
                            // The maximum is moved to the new total before the value is set, so
                            // the slider's range can hold the new share.
                            js.setMaximum(ndmg);
                            js.setValue(amt);
                            ((JLabel) itt2.next()).setText(Integer.toString(amt));
                        }
                    }
                });

                dmgO[0] = new Integer(pd.getDmg());
                panel = new JPanel(new BorderLayout());
                panel.setOpaque(make_opaque);
                panel.add(new JLabel("Apply damage to..."), BorderLayout.NORTH);
                pp = new JPanel();
                pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
                pp.setOpaque(make_opaque);

                final PendingDamagePanel ppdp = pdp;
                // Guards against re-entry. setValue on the other sliders fires their own
                // listeners, which would otherwise redistribute again and recurse.
                final boolean[] sliding = new boolean[1];
                panel.add(pp, BorderLayout.CENTER);
                for (int j = 0; j < pd.getDmg_list().length; j++)
                {
                    Field ff = null;
                    // A damage list entry is either a Field or an Object[] whose element 1 is the
                    // Field. The same test appears in getDamage and getDamageFieldName.
                    if (pd.getDmg_list()[j] instanceof Object[])
                        ff = (Field) ((Object[]) pd.getDmg_list()[j])[1];
                    else ff = (Field) pd.getDmg_list()[j];

                    JPanel p = new JPanel();
                    p.setOpaque(make_opaque);
                    int dmg = pd.getDmg();
                    dmg = Math.abs(dmg);
                    p.add(new JLabel(ff.name));
                    JLabel amtlabel = new JLabel();
                    amtlabel.setPreferredSize(new Dimension(30,20));
                    amtlabel.setBorder(BorderFactory.createEtchedBorder());
                    JSlider js;
                    // The first field starts with the whole amount and the others with zero, so
                    // the sliders initially sum to the total.
                    if (j == 0)
                    {
                        js = new JSlider(JSlider.HORIZONTAL, 0, dmg, dmg);
                        amtlabel.setText(Integer.toString(dmg));
                    }
                    else
                    {
                        js = new JSlider(JSlider.HORIZONTAL, 0, dmg, 0);
                        amtlabel.setText(Integer.toString(0));
                    }
                    js.setOpaque(make_opaque);
                    ppdp.amountSlidersList.add(js);
                    ppdp.amountLabelList.add(amtlabel);
                    p.add(js);
                    p.add(amtlabel);
                    js.setPaintLabels(true);

                    js.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent evt)
                        {
                            JSlider slider = (JSlider) evt.getSource();
                            if (sliding[0]) return;
                            sliding[0] = true;
                            int v = slider.getValue();
                            int ddmg = Math.abs(((Integer) dmgO[0]).intValue());
                            Iterator itt = ppdp.amountSlidersList.iterator();
                            Iterator itt2 = ppdp.amountLabelList.iterator();
                            while (itt.hasNext())
                            {
                                JSlider jss = (JSlider) itt.next();
                                JLabel tl = (JLabel) itt2.next();
                                if (jss != slider)
                                {
                                    // Every other slider gets an equal share of what this one
                                    // leaves. With three sliders and a total of 10, moving one to
                                    // 4 sets each of the others to (10 - 4) / 2 = 3. Integer
                                    // division can leave the sum short of the total.
                                    int amt = (ddmg - v) / (ppdp.amountSlidersList.size() - 1);
                                    jss.setValue(amt);
                                    tl.setText(Integer.toString(amt));
                                }
                                else tl.setText(Integer.toString(v));
                            }
                            sliding[0] = false;
                        }
                    });
                    pp.add(p);
                }
            }
            else if (pd.getDr_list() != null)
            {
                // Without sliders, a row container is still needed to hold the reduction check
                // boxes.
                pp = new JPanel();
                pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
                pp.setOpaque(make_opaque);
            }
            if ((pd.getDr_list() != null) && (pd.getDr_list().length > 0))
            {
                // Reallocated for each entry that carries a DR list. amtReduced is indexed by
                // hit-point field, not by DR entry.
                drs = new int[pd.getDr_list().length];
                amtReduced = new int[Mapper.csp.getHPfields().length];
                for (int j = 0; j < drs.length; j++)
                {
                    DamageReduction dr = (DamageReduction) pd.getDr_list()[j];
                    String sv = Mapper.csp.getValue(bi.charSheetData(), dr);

                    // When the whole text does not parse, the leading run of digits is used. Text
                    // like 5/x gives 5, and text starting with a non-digit gives 0.
                    try
                    { drs[j] = KInteger.parseInt(sv); }
                    catch (NumberFormatException exx)
                    {
                        int jj;
                        for (jj = 0; jj < sv.length(); jj++)
                        {
                            if (!Character.isDigit(sv.charAt(jj)))
                                break;
                        }
                        if (jj > 0)
                        {
                            try
                            { drs[j] = KInteger.parseInt(sv.substring(0, jj)); }
                            catch (NumberFormatException exxx)
                            { drs[j] = 0; }
                        }
                        else
                            drs[j] = 0;
                    }
                    // A zero reduction gets a hidden, unselected check box, so drChecksList stays
                    // index-aligned with drs and the DR list. getDamage passes over it because it
                    // is never selected.
                    if (drs[j] == 0)
                    {
                        pdp.drChecksList.add(new JCheckBox());
                    }
                    else
                    {
                        JPanel p = new JPanel();
                        p.setOpaque(make_opaque);
                        JCheckBox jcb = new KCheckBox("Apply " + dr.field.name + " " + drs[j]);
                        // The initial check state comes from the auto-apply setting in the
                        // configuration.
                        jcb.setSelected(Mapper.config.autoApplyDamage());
                        jcb.setOpaque(false);
                        pdp.drChecksList.add(jcb);
                        p.add(jcb);
                        pp.add(p);
                    }
                }
            }
            if ((pd.getDmg_list() != null) && (pd.getDmg_list().length > 1)) p2.add(panel, BorderLayout.SOUTH);
            else if (pp != null) p2.add(pp, BorderLayout.SOUTH);
            // Fixing the minimum and maximum to the preferred size keeps rows from stretching in
            // the vertical BoxLayout.
            p2.setMaximumSize(p2.getPreferredSize());
            p2.setMinimumSize(p2.getPreferredSize());
            if (one_size == null) one_size = p2.getPreferredSize();
            pane.add(p2);
        }
        // With more than five rows, the scroll pane is sized to five times the first row's height
        // and 50 pixels wider than that row.
        if (pending.length > 5)
        {
            sp.setPreferredSize(new Dimension(one_size.width + 50,
                                              one_size.height * 5));
        }
    }

    public BaseIcon getIcon() { return parent; }

    /**
     * Returns one amount per hit-point field in Mapper.csp.getHPfields() order, or {0} when there
     * are no rows. Each still-pending entry's amount is read from its widgets, scaled by the
     * multiplier, reduced by the selected DR check boxes and added to its field. Reducible DR is
     * also lowered on the character sheet and added to amtReduced, so a second call applies those
     * changes again.
     */
    public int[] getDamage()
    {
        if (pendingDamagePanelList.size() == 0) return new int[]{0};
        int tdmg = 0;

        HitPointField[] hpf = Mapper.csp.getHPfields();
        HPAdjustment[] dmga = new HPAdjustment[hpf.length];
        for (int i = 0; i < hpf.length; i++)
        {
            // Every field starts at zero, so fields that receive no damage return 0.
            dmga[i] = new HPAdjustment(hpf[i].getCurField(), 0);
        }

        // Rows whose PendingDamage is no longer among the icon's pending entries, compared by
        // identity, are skipped.
        PendingDamage[] cpd = parent.getPendingHP();
        for (PendingDamagePanel pdp : pendingDamagePanelList)
        {
            boolean found = false;
            for (PendingDamage tpd : cpd)
            {
                if (tpd == pdp.pd)
                {
                    found = true;
                    break;
                }
            }

            if (found)
            {
                PendingDamage pd = pdp.pd;
                int i, k = 0;
                if (pd.getDmg_list() != null)
                {
                    Field ff;
                    Object[] dmg_list = pd.getDmg_list();
                    for (i = 0; i < dmg_list.length; i++)
                    {
                        if (dmg_list[i] instanceof Object[])
                            ff = (Field) ((Object[]) dmg_list[i])[1];
                        else ff = (Field) dmg_list[i];
                        // look for the hit-point field of this entry, retrying the same entry with the next field
                        if (hpf[k].getCurField() != ff)
                        {
                            k++;
                            if (k >= hpf.length) break;
                            i--;
                            continue;
                        }
                        int dmg, vdmg = 0;
                        try
                        {
                            // An unparsable amount leaves vdmg at 0. vdmg still supplies the sign
                            // used below.
                            vdmg = KInteger.parseInt(pdp.amountField.getText());
                        }
                        catch (NumberFormatException e)
                        { }
                        double mult;
                        try
                        {
                            mult = Double.parseDouble(pdp.multField.getText());
                        }
                        catch (NumberFormatException e)
                        { mult = 1.0; }
                        // Slider i belongs to list entry i, because the constructor added one
                        // slider per entry in list order. A single-entry list has no sliders, so
                        // the typed amount is used.
                        if (pdp.amountSlidersList.size() > 0)
                            dmg = ((JSlider) pdp.amountSlidersList.get(i)).getValue();
                        else dmg = vdmg;
                        // Slider values start non-negative, so when the typed total is negative
                        // the slider share is negated and rounded toward zero. Typed -8, slider 5
                        // and multiplier 0.5 give ceil(-2.5) = -2; a positive total with slider 5
                        // gives floor(2.5) = 2.
                        if ((vdmg < 0) && (dmg > 0))
                            dmg = (int) Math.ceil(-dmg * mult);
                        else dmg = (int) Math.floor(dmg * mult);

                        if (dmga[k] == null) dmga[k] = new HPAdjustment(ff, dmg);
                        else dmga[k].adjustAmount(dmg);

                        // Reduction applies only when Mapper.csp.isDamage accepts the amount.
                        // Other amounts pass through unchanged.
                        if ((pd.getDr_list() != null) && (Mapper.csp.isDamage(dmg)))
                        {
                            Iterator dit = pdp.drChecksList.iterator();
                            int jj = 0;
                            while (dit.hasNext())
                            {
                                JCheckBox cb = (JCheckBox) dit.next();
                                if (cb.isSelected())
                                {
                                    int ad = 0;
                                    // Damage is treated as negative here. An amount of -7 with DR
                                    // 3 becomes -4 and absorbs 3. An amount of -2 with DR 3 would
                                    // pass zero, so it becomes 0 and absorbs 2.
                                    if (dmga[k].getAmount() + drs[jj] > 0)
                                    {
                                        ad = Math.abs(dmga[k].getAmount());
                                        dmga[k].setAmount(0);
                                    }
                                    else
                                    {
                                        ad = drs[jj];
                                        dmga[k].adjustAmount(drs[jj]);
                                    }
                                    Object o = pd.getDr_list()[jj];
                                    // A reducible reduction is used up by what it absorbed. The
                                    // new value is written to the character sheet and to the
                                    // icon's effect.
                                    if (Mapper.csp.reducableDR(o))
                                    {
                                        drs[jj] = drs[jj] - ad;
                                        Mapper.csp.reduceDR(parent.charSheetData(), o, drs[jj]);
                                        parent.adjustReducableEffect(o, drs[jj]);
                                    }
                                    // Absorbed amounts add up per hit-point field index for
                                    // reduceAmount.
                                    amtReduced[k] += ad;
                                }
                                jj++;
                            }
                        }
                        // The field search restarts from the first hit-point field for the next
                        // list entry.
                        k = 0;
                    }
                }
                else
                {
                    int dmg;
                    try
                    {
                        dmg = KInteger.parseInt(pdp.amountField.getText());
                    }
                    catch (NumberFormatException e)
                    { dmg = 0; }
                    double mult;
                    try
                    {
                        mult = Double.parseDouble(pdp.multField.getText());
                    }
                    catch (NumberFormatException e)
                    { mult = 1.0; }
                    // Rounds toward zero both ways: -7 with multiplier 0.5 gives -3, and 7 gives
                    // 3.
                    if (dmg < 0)
                        dmg = (int) Math.ceil(dmg * mult);
                    else dmg = (int) Math.floor(dmg * mult);
                    // tdmg is this entry's amount after multiplier and DR. It is added to the first
                    // HP field.
                    tdmg = dmg;
                    if ((pd.getDr_list() != null) && (Mapper.csp.isDamage(tdmg)))
                    {
                        Object[] dr_list = pd.getDr_list();
                        Iterator dit = pdp.drChecksList.iterator();
                        int jj = 0;
                        while (dit.hasNext())
                        {
                            JCheckBox cb = (JCheckBox) dit.next();
                            if (cb.isSelected())
                            {
                                int ad = 0;
                                // Same absorption rule as the multi-field branch, applied to the
                                // single total.
                                if (tdmg + drs[jj] > 0)
                                {
                                    ad = Math.abs(tdmg);
                                    tdmg = 0;
                                }
                                else
                                {
                                    ad = drs[jj];
                                    tdmg += drs[jj];
                                }
                                if (Mapper.csp.reducableDR(dr_list[jj]))
                                {
                                    drs[jj] = drs[jj] - ad;
                                    Mapper.csp.reduceDR(parent.charSheetData(), dr_list[jj], drs[jj]);
                                    parent.adjustReducableEffect(dr_list[jj], drs[jj]);
                                }
                                // Absorption is recorded at index 0, matching the field that
                                // receives this amount.
                                amtReduced[0] += ad;
                            }
                            jj++;
                        }
                    }
                    dmga[k].adjustAmount(tdmg);
                }
            }
        }
        return orderDamage(dmga);
    }

    /**
     * Copies each adjustment's amount into the slot of the hit-point field whose current Field is
     * the same object. Slots with no match stay 0. With a single field it returns only hpa[0]'s
     * amount.
     */
    private int[] orderDamage(HPAdjustment[] hpa)
    {
        int[] d = new int[hpa.length];
        HitPointField[] hpf = Mapper.csp.getHPfields();
        int i, j;
        if (hpf.length > 1)
        {
            for (i = 0; i < hpf.length; i++)
            {
                for (j = 0; j < hpa.length; j++)
                {
                    if ((hpa[j] != null) && (hpa[j].getField() == hpf[i].getCurField()))
                    {
                        d[i] = hpa[j].getAmount();
                        break;
                    }
                }
            }
        }
        else
        {
            d = new int[1];
            d[0] = hpa[0].getAmount();
        }
        return d;
    }

    /**
     * Per-field absorption totals from getDamage. The value is null if no pending entry had a DR
     * list.
     */
    public int[] reduceAmount() { return amtReduced; }

    /**
     * True when any parsed reduction value is non-zero. getDamage lowers reducible values, so the
     * answer can change after it runs.
     */
    public boolean hasDamageReduction()
    {
        if ((drs != null) && (drs.length > 0))
        {
            for (int i : drs)
            {
                if (i != 0) return true;
            }
        }
        return false;
    }

    /**
     * Joins the entry's field names with commas, cutting each at its first colon, so Body: Main
     * becomes Body.
     */
    private String getDamageFieldName(PendingDamage pd)
    {
        int i;
        StringBuilder sb = new StringBuilder();
        Field ff;
        Object[] dmg_list = pd.getDmg_list();
        if (dmg_list == null) return "";
        for (i = 0; i < dmg_list.length; i++)
        {
            if (dmg_list[i] instanceof Object[])
                ff = (Field) ((Object[]) dmg_list[i])[1];
            else ff = (Field) dmg_list[i];
            sb.append(ff.name.replaceAll(":.*", ""));
            if (i < dmg_list.length - 1) sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Pairs a hit-point Field with a running amount. getDamage adds to it, and DR absorption can
     * reset it to zero.
     */
    class HPAdjustment
    {
        private Field hpField;
        private int amt;

        protected void finalize()
        {
            hpField = null;
        }

        public HPAdjustment(Field f, int amt)
        {
            hpField = f;
            this.amt = amt;
        }

        public Field getField()
        {
            return hpField;
        }

        public int getAmount()
        {
            return amt;
        }

        public void setAmount(int i)
        {
            amt = i;
        }

        public void adjustAmount(int delta)
        {
            amt += delta;
        }
    }

    /**
     * Holds one row's widgets and its PendingDamage. The three lists are raw and hold JSlider,
     * JLabel and JCheckBox objects.
     */
    class PendingDamagePanel
    {
        PendingDamage pd;
        JTextField amountField;
        JTextField multField;
        /**
         * A slider and the label at the same index in amountLabelList belong together, one pair
         * per damage field.
         */
        ArrayList amountSlidersList = new ArrayList();
        ArrayList amountLabelList = new ArrayList();
        /**
         * Holds one check box per DR list entry, hidden ones for zero values included, so each
         * index matches drs.
         */
        ArrayList drChecksList = new ArrayList();
    }
}
