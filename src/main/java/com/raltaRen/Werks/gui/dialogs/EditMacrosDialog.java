/*
 * Edits twelve F-key chat macros for each combination of the Shift, Ctrl and Alt toggles. The
 * macros array from the config holds blocks of twelve, and a block's start is the sum of the
 * selected modifiers' weights (Shift 12, Ctrl 24, Alt 48); Shift plus Ctrl gives 36 and all three
 * give 84, so the array is indexed up to 95. Each toggle press writes the fields back into the
 * block at last_mod and loads the block for the new combination. On OK, showDialog flushes the
 * fields once more and hands the whole array back to the config.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * A dialog allowing the user to customize macros.
 */
public class EditMacrosDialog extends MyDialog implements ActionListener
{
    private boolean accepted = false;
    /**
     * Field i shows macros[i + last_mod], labelled F(i+1).
     */
    private JTextField[] tf = new JTextField[12];
    private JToggleButton noneTB, shiftTB, ctrlTB, altTB;
    private String macros[];
    /**
     * Start of the block now shown in the fields; 0 matches the None toggle, which starts
     * selected.
     */
    private int last_mod = 0;

    protected void finalize() throws Throwable
    {
        tf = null;
        super.finalize();
    }

    /**
     * Creates new dialog.
     *
     * @param parent The parent window to this dialog.
     */
    public EditMacrosDialog(Frame parent)
    {
        super(parent, true);
        setTitle("Edit Chat Macros");
        initComponents();
        pack();
        // Without a parent, the dialog is centered on the main frame.
        if (parent != null)
            setLocationRelativeTo(parent);
        else
            setLocationRelativeTo(Mapper.getFrame());
    }

    /**
     * Initialize the components on the dialog.
     */
    private void initComponents()
    {
        // Closing the window acts like Cancel, so accepted stays false.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                closeDialog();
            }
        });
        // Every edit is written into the array returned here, which showDialog passes back to
        // setMacros.
        macros = Mapper.config.getMacros();
        JPanel p = new JPanel();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(p, BorderLayout.NORTH);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(new JLabel("Modifier: "));
        noneTB = new MyToggleButton("None", true);
        noneTB.addActionListener(this);
        p.add(noneTB);
        shiftTB = new MyToggleButton("Shift");
        shiftTB.addActionListener(this);
        p.add(shiftTB);
        ctrlTB = new MyToggleButton("Ctrl");
        ctrlTB.addActionListener(this);
        p.add(ctrlTB);
        altTB = new MyToggleButton("Alt");
        altTB.addActionListener(this);
        p.add(altTB);

        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        getContentPane().add(p, BorderLayout.CENTER);
        for (int i = 0; i < 12; i++)
        {
            JPanel p2 = new JPanel();
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
            // The leading space on F1 to F9 lines them up with the two-digit labels.
            if (i < 9)
                p2.add(new JLabel(" F" + (i + 1)));  // to get nice alignment
            else
                p2.add(new JLabel("F" + (i + 1)));
            // The fields open on the unmodified block at offset 0.
            tf[i] = new JTextField(macros[i], 30);
            p2.add(tf[i]);
            p.add(p2);
        }

        p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        JButton b = new MyButton("OK");
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                okayAction();
            }
        });
        p.add(b);
        // Enter triggers OK through the default button.
        getRootPane().setDefaultButton(b);
        b = new MyButton("Cancel");
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeDialog();
            }
        });
        p.add(b);
        getContentPane().add(p, BorderLayout.SOUTH);
    }

    /**
     * Stores the current fields and switches to the macro set of the selected modifiers.
     * A null event only stores the current fields.
     */
    public void actionPerformed(ActionEvent e)
    {
        // The fields are stored into the old block before any toggle state is read, so switching
        // modifiers never loses typed text.
        JToggleButton tb = null;
        boolean desel_none;
        int m = 0;
        desel_none = false;
        for (int i = 0; i < 12; i++)
            macros[i + last_mod] = tf[i].getText();
        if (e != null)
            tb = (JToggleButton) e.getSource();
        // Pressing None clears every modifier and forces None on, even if the click had just
        // deselected it.
        if (tb == noneTB)
        {
            shiftTB.setSelected(false);
            ctrlTB.setSelected(false);
            altTB.setSelected(false);
            noneTB.setSelected(true);
        }
        // The weights add up; Shift plus Alt selects the block starting at 60.
        if (shiftTB.isSelected())
        {
            desel_none = true;
            m += 12;
        }
        if (ctrlTB.isSelected())
        {
            desel_none = true;
            m += 24;
        }
        if (altTB.isSelected())
        {
            desel_none = true;
            m += 48;
        }
        // A null event only stores the fields, leaving the toggles, last_mod and field texts
        // unchanged.
        if (e != null)
        {
            // None shows as selected exactly when no modifier is selected.
            noneTB.setSelected(!desel_none);
            last_mod = m;
            for (int i = 0; i < 12; i++)
                tf[i].setText(macros[i + m]);
            tf[0].requestFocus();   // reset cursor
        }
    }

    protected JRootPane createRootPane()
    {
        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog();
            }
        };
        // Escape fires on key release and closes without accepting.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        JRootPane rp = new JRootPane();
        rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }

    private void okayAction()
    {
        closeDialog();
        accepted = true;
    }

    private void closeDialog()
    {
        setVisible(false);
        dispose();
    }

    /**
     * Displays the dialog so the user can edit the macros.
     *
     * @return true if the user accepted the changes.
     */
    public boolean showDialog()
    {
        Mapper.getInstance().disableInput();    // disable all other input
        setVisible(true);
        Mapper.getInstance().enableInput();     // enable input
        if (accepted)
        {
            // The final store writes the visible fields into the block at last_mod before the
            // array goes to the config.
            actionPerformed(null);  // force actionPerformed so any current work saved
            Mapper.config.setMacros(macros);
        }
        return accepted;
    }
}
