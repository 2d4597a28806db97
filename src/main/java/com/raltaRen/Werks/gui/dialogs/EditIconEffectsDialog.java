/*
 * Shows an EffectList for editing in the lower half of a vertical split, with an HTML help text
 * above it, a filter field, OK and Cancel, and optionally a button that adds predefined global
 * effects through a separate picker dialog. Any table change sets the modified flag, which stops
 * Escape from closing the dialog. showDialog shows the dialog and reads the result once setVisible
 * returns. If OK was pressed, it normalizes every effect's duration and remaining, then disposes
 * the list. The divider position is kept in the shared property holder, so a later instance opens
 * with the same split.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.components.EffectList;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A dialog allowing the user to customize icon effects.
 */
public class EditIconEffectsDialog extends MyDialog implements ActionListener
{
    // MyDialog's shared store of client properties, which keeps the split position across dialogs.
    private static final AbstractButton c = propertyHolder;
    /**
     * accepted becomes true only when the OK action command arrives; include_globals is one of the
     * two conditions for showing the predefined-effects button.
     */
    private boolean accepted, include_globals;
    private EffectList effectList;
    private JSplitPane split;
    private FilterField ff;
    /**
     * The picker is kept between presses of the add button so it can be shown again rather than
     * rebuilt; it is cleared after an add or any other property change, and showDialog disposes
     * any picker still open.
     */
    private SelectFromListDialog selectDialog;
    /**
     * Set by every table model event of the list and never reset, so after the first edit only OK
     * or Cancel closes the dialog.
     */
    private boolean modified = false;

    protected void finalize() throws Throwable
    {
        split = null;
        effectList = null;
        ff = null;
        super.finalize();
    }

    /**
     * Dialog constructor
     */
    public EditIconEffectsDialog(Frame parent, String title, EffectList el)
    {
        this(parent, title, el, true);
    }

    public EditIconEffectsDialog(Frame parent, String title, EffectList el, boolean include_globals)
    {
        super(parent, true);
        setTitle(title);
        this.effectList = el;
        this.include_globals = include_globals;
        // The listener is registered before initComponents, so effects added from the picker also
        // count as modifications.
        effectList.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                modified = true;
            }
        });

        initComponents();
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * The listener reads modified when Escape is pressed, not when it is registered; an Escape
     * close leaves accepted false and does not store the split position.
     */
    protected JRootPane createRootPane()
    {
        // Escape closes the dialog only while nothing has been modified
        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!modified)
                    closeDialog();
            }
        };
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        JRootPane rp = new JRootPane();
        rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }

    /**
     * clearFind is called before dispose; ff is assigned only in initComponents, after the help
     * text loads.
     */
    private void closeDialog()
    {
        setVisible(false);
        ff.clearFind();
        dispose();
    }

    /**
     * Displays the dialog so the user can edit the list.
     *
     * @return true if the user accepted the changes.
     */
    public boolean showDialog()
    {
        Mapper.getInstance().disableInput();    // disable all other input to mapper
        setVisible(true);
        Mapper.getInstance().enableInput();   // enable input to mapper
        // The picker is a separate window and can still be open after this dialog closes, so it is
        // hidden, disposed and released here.
        if (selectDialog != null)
        {
            selectDialog.setVisible(false);
            selectDialog.dispose();
            selectDialog = null;
        }

        if (accepted)
        {
            // Clamp each parsed duration to at least -1. For any duration above -1, keep remaining
            // within [0, duration]: with duration 5, a remaining of 8 becomes 5 and -2 becomes 0.
            // At exactly -1, remaining is stored as parsed. A limited remaining's text is set to
            // match, since the text is what gets saved and copied.
            IconEffect[] o = effectList.getValues();
            double duration, remaining;
            for (IconEffect ie : o)
            {
                duration = IconEffect.parseDuration(ie.getStringDuration());
                remaining = IconEffect.parseDuration(ie.getStringRemaining());
                if (duration < -1.0)
                    duration = -1.0;
                if (duration > -1.0)
                {
                    if (remaining > duration)
                    {
                        remaining = duration;
                        ie.setStringRemaining(ie.getStringDuration());
                    }
                    else if (remaining < 0)
                    {
                        remaining = 0;
                        ie.setStringRemaining("0");
                    }
                }
                // Only the numeric fields take the clamped duration; the duration text is left as
                // entered, so a duration of -3 is stored as -1 while its text still reads -3.
                ie.setDuration(duration);
                ie.setRemaining(remaining);
            }
        }
        // The list is disposed on both OK and Cancel, after its values have been read.
        effectList.dispose();
        return accepted;
    }

    /**
     * Initialize the components on the dialog.
     */
    private void initComponents()
    {
        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        split.setOneTouchExpandable(true);
        add(split, BorderLayout.CENTER);

        JTextPane ta = new JTextPane();
        HTMLEditorKit kit = new HTMLEditorKit();
        ta.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument) ta.getStyledDocument();
        ta.setEditable(false);
        try
        {
            // The help resource is picked by specialIconEffectHandling. If the insert throws, the
            // trace is printed and the method returns early, so the list, filter and buttons are
            // not added.
            if (Mapper.csp.specialIconEffectHandling())
                kit.insertHTML(doc, 0, Mapper.res.getString("eeDef2"), 0, 0, HTML.Tag.BODY);
            else
                kit.insertHTML(doc, 0, Mapper.res.getString("eeDef1"), 0, 0, HTML.Tag.BODY);
            // Moving the caret to 0 makes the scroll pane show the top of the help text.
            ta.setCaretPosition(0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        JScrollPane sp = new JScrollPane(ta);
        sp.setPreferredSize(new Dimension(400, 120));
        split.setTopComponent(sp);

        JPanel mainPanel = new JPanel(new BorderLayout());
        split.setBottomComponent(mainPanel);
        mainPanel.add(effectList, BorderLayout.CENTER);

        JPanel northPanel = new JPanel(new BorderLayout());
        mainPanel.add(northPanel, BorderLayout.NORTH);

        // The button appears only when include_globals is set and at least one global effect
        // exists.
        if (include_globals && Mapper.csp.effects().size() > 0)
        {
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            p.setBorder(BorderFactory.createRaisedBevelBorder());
            JButton b = new JButton("Add predefined effect(s)");
            b.setMnemonic(KeyEvent.VK_A);
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A second press reuses the open picker, showing it and giving it focus,
                    // instead of creating another one.
                    if (selectDialog != null)
                    {
                        selectDialog.setVisible(true);
                        selectDialog.receiveFocus();
                        return;
                    }
                    List list = setupGlobalEffects();
                    selectDialog = new SelectFromListDialog(EditIconEffectsDialog.this,
                            false, "Select global effects", list);
                    selectDialog.addPropertyChangeListener(new PropertyChangeListener()
                    {
                        public void propertyChange(PropertyChangeEvent evt)
                        {
                            // On AddItem, a new IconEffect built from the selected one goes into
                            // the list, while the recent count is bumped on the selected global
                            // effect itself. The picker then closes, so each press adds one
                            // effect. Any other property name only drops the reference.
                            if ("AddItem".equals(evt.getPropertyName()))
                            {
                                IconEffect ie = (IconEffect) evt.getNewValue();
                                if (ie != null)
                                {
                                    final IconEffect copy =
                                            new IconEffect(ie);
                                    effectList.addValue(copy);
                                    ie.bumpRecentCount();
                                    Mapper.csp.saveEffects();   // make sure changes are
                                    selectDialog.setVisible(false);   // committed to file
                                    selectDialog.dispose();
                                    selectDialog = null;
                                }
                            }
                            else
                                selectDialog = null;
                        }
                    });
                    selectDialog.setVisible(true);
                }
            });
            p.add(b);
            northPanel.add(p, BorderLayout.WEST);
        }
        JPanel p = new JPanel();
        ff = new FilterField(15);
        p.add(ff);
        northPanel.add(p, BorderLayout.EAST);
        // The filter works on the effect list's table.
        ff.setTable(effectList.getTable());

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        JButton cb = new JButton("Cancel");
        // OK takes Cancel's preferred size so both buttons have the same width.
        Dimension ps = cb.getPreferredSize();
        cb.setActionCommand("cancel");
        cb.addActionListener(this);

        JButton ob = new JButton("OK");
        ob.setPreferredSize(ps);
        ob.setActionCommand("ok");
        ob.addActionListener(this);

        bottomPanel.add(ob);
        bottomPanel.add(cb);

        // The divider is restored only after both components are in the split. The instanceof
        // check matches because actionPerformed stores the location as an autoboxed Integer.
        Object o = c.getClientProperty("EIFSplitPos");
        if (o != null && o instanceof Integer)
            split.setDividerLocation(((Integer) o).intValue());
    }

    /**
     * Setup the global effects list used to add predefined effects to the effect list.
     *
     * @return List of global effects
     */
    private List setupGlobalEffects()
    {
        // The array holds the same effect objects as the global collection, so clearing
        // start-on-icon here changes the global effects themselves.
        IconEffect[] globalEffects = Mapper.csp.effects().toArray(new IconEffect[0]);
        IconEffect ie;
        for (int i = 0; i < globalEffects.length; i++)
        {
            ie = globalEffects[i];
            ie.setStartOnIcon(null);
        }
        // The sort uses IconEffect's natural ordering. The returned list is a fixed-size view of
        // this array.
        Arrays.sort(globalEffects);
        return Arrays.asList(globalEffects);
    }

    /**
     * Called when OK or Cancel button is pressed.
     *
     * @param e Describes the event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Both OK and Cancel store the divider location; only the "ok" command sets accepted.
        accepted = "ok".equals(e.getActionCommand());
        c.putClientProperty("EIFSplitPos", split.getDividerLocation());
        closeDialog();
    }
}
