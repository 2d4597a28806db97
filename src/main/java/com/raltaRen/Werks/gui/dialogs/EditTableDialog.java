/*
 * Shows the given components in a vertically scrolling stack with OK and Cancel, and reports only
 * whether OK was pressed; the components themselves hold the edits. The dialog's bounds are
 * remembered in a class-wide property holder under "Bounds" plus the type key. They are restored
 * when a dialog is built and saved on every close.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A dialog for editing character sheet table data.
 */
public class EditTableDialog extends MyDialog
{
    /**
     * One holder shared by all instances, so bounds stored for a type apply to every later dialog
     * with the same type.
     */
    private static final AbstractButton c = new AbstractButton() {};      // for client props
    private boolean accepted;
    private String type;

    protected void finalize() throws Throwable
    {
        type = null;
        super.finalize();
    }

    /**
     * A missing, non-Rectangle or all-zero saved value centers the dialog on the main frame; any
     * other saved rectangle sets both position and size.
     */
    private void positionDialog()
    {
        final Object o = c.getClientProperty("Bounds" + type);
        if (o != null && o instanceof Rectangle)
        {
            Rectangle r = (Rectangle) o;
            if (r.x == 0 && r.y == 0 && r.width == 0 && r.height == 0)
                setLocationRelativeTo(Mapper.getFrame());
            else
                setBounds((Rectangle) o);
        }
        else
            setLocationRelativeTo(Mapper.getFrame());
    }

    private void saveDialogPosition()
    {
        c.putClientProperty("Bounds" + type, getBounds());
    }

    /**
     * Dialog constructor.
     *
     * @param al A list of components displayed upon construction.
     * @param type Key under which the dialog bounds are remembered.
     */
    public EditTableDialog(ArrayList<JComponent> al, String type)
    {
        super(Mapper.getFrame(), true);
        this.type = type;
        // The screen size is taken from the first component in the list only.
        Rectangle r=null;
        setTitle("Edit Character Sheet Tables");
        setResizable(true);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                closeDialog(evt);
            }
        });
        JPanel p = new JPanel();
        JScrollPane sp = new JScrollPane(p);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        add(sp, BorderLayout.CENTER);
        for (JComponent j : al)
        {
            if ( r == null )
                r = Util.getScreenSize(j);
            p.add(j);
        }
        Dimension d = p.getPreferredSize();
        // 20 pixels of padding are added to the preferred size before it is capped.
        d.width += 20;
        d.height += 20;
        // The width is capped at the screen width and the height at half the screen height; on a
        // 1080-pixel-high screen, a 900-pixel panel gets a 540-pixel viewport.
        if (d.width > r.width)
            d.width = r.width;
        if (d.height > r.height / 2)
            d.height = r.height / 2;
        sp.setPreferredSize(d);
        // Each scroll-arrow step moves 25 pixels.
        sp.getVerticalScrollBar().setUnitIncrement(25);

        p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton b = new MyButton("OK");
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                accepted = true;
                closeDialog((WindowEvent) null);
            }
        });
        p.add(b);
        b = new MyButton("Cancel");
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog((WindowEvent) null);
            }
        });
        p.add(b);
        add(p, BorderLayout.SOUTH);
        // pack runs first so centering uses the packed size; restored bounds replace that size.
        pack();
        positionDialog();
    }

    private void closeDialog(WindowEvent evt)
    {
        // OK, Cancel and closing the window all pass through here, so the bounds are saved on
        // every close.
        saveDialogPosition();
        setVisible(false);
        dispose();
    }

    /**
     * Displays the dialog so the user can edit the tables.
     *
     * @return true if the user accepted the changes.
     */
    public boolean showDialog()
    {
        // accepted is read once setVisible returns.
        setVisible(true);
        return accepted;
    }
}
