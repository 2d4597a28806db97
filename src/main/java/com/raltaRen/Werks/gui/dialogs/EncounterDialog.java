/*
 * Shows a dialog that edits a copy of an EncounterIcon: its name, an optional sound file, an HTML
 * description, and a table of NPCs, each with a count expression and random hit point expressions.
 * The constructor copies the icon and builds the panels, and createNpcInfo fills the table from
 * the icon's saved NPC entries and then from the rest of the NPC tree. Row i of data always
 * describes element i of npcList, and okayAction relies on that pairing when it writes the saved
 * entries back. showDialog returns accepted, and callers read the edited copy through
 * getEncounter.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.WavPreviewer;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class EncounterDialog extends MyDialog
{
    /**
     * Set to true only by okayAction, so closing the window or pressing Cancel leaves it false.
     */
    private boolean accepted = false;
    /**
     * Holds the copy made in the constructor, so edits never reach the icon passed in unless the
     * caller takes this copy.
     */
    private EncounterIcon ei = null;
    private JTextField nameText;
    private JTextField soundText;
    private JTextArea descText;
    /**
     * Holds one BaseIcon per table row, in the same order as the rows of data.
     */
    private ArrayList npcList = new ArrayList();
    /**
     * Holds the table rows: column 0 is the NPC name, column 1 the count expression, and the later
     * columns the hit point expressions. It is null when there are no NPC rows.
     */
    private Object[][] data = null;
    private JTable npcTable;

    protected void finalize() throws Throwable
    {
        ei = null;
        nameText = null;
        soundText = null;
        descText = null;

        if (npcList != null)
        {
            npcList.clear();
            npcList = null;
        }

        data = null;

        super.finalize();
    }

    public EncounterDialog(Frame parent, EncounterIcon encounterIcon, String title)
    {
        // The true argument is passed to MyDialog, which showDialog relies on to block until the
        // dialog closes.
        super(parent, true);

        ei = new EncounterIcon(encounterIcon);
        initComponents();
        setTitle(title);
        pack();

        // With no parent, the dialog is centred on the application's main frame instead.
        if (parent != null)
            setLocationRelativeTo(parent);
        else
            setLocationRelativeTo(Mapper.getFrame());
    }

    private void initComponents()
    {
        /** Closes the dialog */
        addWindowListener(new WindowAdapter()
        {
            // Closing the window acts like Cancel: nothing is written to the copy and accepted
            // stays false.
            public void windowClosing(WindowEvent evt)
            {
                closeDialog();
            }
        });

        // The top panel stacks one row after another (name, sound, description label and area, NPC
        // label, help text), the centre holds the NPC table, and the south holds the buttons.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        getContentPane().add(p, BorderLayout.NORTH);

        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p.add(p1);

        p1.add(new JLabel("Name: ", JLabel.RIGHT));
        nameText = new JTextField(ei.currentName(), 15);
        nameText.setToolTipText("A short name for this encounter");
        p1.add(nameText);

        p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p.add(p1);

        p1.add(new JLabel("Sound File: ", JLabel.RIGHT));
        soundText = new JTextField(ei.getSound(), 15);
        soundText.setToolTipText("An optional sound to play when the encounter is launched");
        p1.add(soundText);

        JButton b = new MyButton("Set...", ImageCache.getIcon("OpenFileIcon", "open.gif"));
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) { setSound(); }
        });
        p1.add(b);

        p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p.add(p1);

        p1.add(new JLabel("Description of Encounter (HTML allowed)"));

        p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p.add(p1);

        descText = new JTextArea(5, 30);
        descText.setText(ei.getDesc());
        descText.setLineWrap(true);
        descText.setWrapStyleWord(true);
        p1.add(new JScrollPane(descText));

        p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p.add(p1);

        p1.add(new JLabel("NPCs In This Encounter"));

        p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p.add(p1);

        // The help text ends with closing BODY and HTML tags but has no opening ones; insertHTML
        // below places it under the document's existing BODY.
        String str = "<P>The NPCs listed below are taken from the NPC \"well\" ";
        str += "in your Campaign tree.  To include one or more in this ";
        str += "encounter, enter an expression in the <b># Expression</b> ";
        str += "column.</P>";

        str += "<P>This expression can be a fixed number (like \"5\") or ";
        str += "a full expression (like \"3d4+2\").  Note that enclosing ";
        str += "the expression in curly braces is optional.</P>";

        str += "<P>The <b>Random HP Expr.</b> column allows you to enter an ";
        str += "expression for assigning a random number of hit points ";
        str += "to the icons created for the encounter.  Again, this can ";
        str += "be a fixed number, or a full expression.</P></BODY></HTML>";

        JTextPane ta = new JTextPane();
        HTMLEditorKit kit = new HTMLEditorKit();
        ta.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument)ta.getStyledDocument();
        ta.setEditable(false);

        // If the HTML insert fails, the method returns early, so the NPC table and the OK and
        // Cancel buttons are never added.
        try
        {
            kit.insertHTML(doc, 0, str, 0, 0, HTML.Tag.BODY);
            // Moving the caret to 0 keeps the help pane scrolled to the top.
            ta.setCaretPosition(0);
        }

        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }

        JScrollPane sp = new JScrollPane(ta);
        sp.setPreferredSize(new Dimension(500, 180));
        p1.add(sp);

        getContentPane().add(createNpcInfo(), BorderLayout.CENTER);

        p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        b = new MyButton("OK");
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) { okayAction(); }
        });
        p.add(b);

        b = new MyButton("Cancel");
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) { closeDialog(); }
        });
        p.add(b);

        getContentPane().add(p, BorderLayout.SOUTH);
    }

    /**
     * Lets the user pick an audio file with a Swing chooser, or with FileUtil.macChooseFile on the
     * Mac UI. Only a file inside the content directory is kept: its parent becomes the new sound
     * directory and the field shows the path with the content prefix stripped.
     */
    void setSound()
    {
        File f;
        boolean ss = Mapper.config.sendSounds();

        // Sending sounds is off while the chooser is open, and the saved value in ss is put back
        // when the chooser closes.
        Mapper.config.setSendSounds(false);

        if (!Mapper.isMacUI)
        {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[]{"au", "mp3", "ogg", "wav"}, "Audio files");
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setAccessory(new WavPreviewer(chooser));
            chooser.setDialogTitle("Select Sound File");

            // set the current directory:
            f = new File(Mapper.config.getSoundDir());

            // Falls back to the content directory when the saved sound directory no longer exists.
            if (f.exists())
                chooser.setCurrentDirectory(f);
            else
                chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));

            // The shared directory listener is attached only while the chooser is open and removed
            // right after it closes.
            chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            int retval = chooser.showOpenDialog(this);

            chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            // On cancel, the send-sounds flag is restored before the early return, and the sound
            // field stays unchanged.
            if (retval != JFileChooser.APPROVE_OPTION)
            {
                Mapper.config.setSendSounds(ss);
                return;
            }

            f = chooser.getSelectedFile();
        }

        else
        {
            f = FileUtil.macChooseFile("Select Sound File",
                 Mapper.config.getSoundDir(), null, true, new String[] {".au", ".mp3", ".ogg", ".wav"}, true, false);
        }

        Mapper.config.setSendSounds(ss);

        // A null file from either chooser path is ignored.
        if (f != null)
        {
            // A file outside the content directory gets an error message, and the sound field
            // keeps its old value.
            if (FileUtil.withinContent(f))
            {
                Mapper.config.setSoundDir(f.getParent());
                soundText.setText(FileUtil.stripContent(f.getPath()));
            }

            else
            {
                // Let the user know wassup
                JOptionPane.showMessageDialog(this, Mapper.res.getString("dlErr"));
            }
        }
    }

    /**
     * Builds the NPC table in two passes. First come the icon's saved entries, each an Object[] of
     * a Long icon id, a count string and a String[] of hit point expressions; entries whose id is
     * no longer found in the tree are dropped. Then every other mutable NPC in the NPC tree is
     * added with blank values. For example, if A is saved with "2" and the tree holds A and B, the
     * rows are A with "2" and B with blank fields.
     */
    private JScrollPane createNpcInfo()
    {
        TopLevel tl = TopLevel.getInstance();
        HitPointField[] hpf = Mapper.csp.getHPfields();

        Object[] o = ei.getNpcList();
        ArrayList nameList = new ArrayList();

        if (o != null && o.length > 0)
        {
            for (int i = 0; i < o.length; i++)
            {
                Object[] oo = (Object[])o[i];
                BaseIcon bi = tl.findIconInTree((Long)oo[0]);
                String ns = (String)oo[1];
                String[] rs = (String[])oo[2];

                if (bi != null)
                {
                    // The row width follows the saved expression array, not the current number of
                    // hit point fields.
                    Object[] ooo = new Object[2 + rs.length];
                    ooo[0] = bi.currentName();
                    ooo[1] = ns;

                    for (int j = 0; j < rs.length; j++)
                        ooo[2 + j] = rs[j];

                    npcList.add(bi);
                    nameList.add(ooo);
                }
            }
        }

        // Walks the NPC subtree node by node from its root through getNextNode until it returns
        // null.
        for (BaseIcon bi = tl.getRootForType(BaseIcon.T_NPC); bi != null; bi = (BaseIcon)bi.getNextNode())
        {
            // The contains check keeps an NPC that is already listed by the first pass from being
            // added a second time.
            if (bi.isMutable() && bi.isNPC() && !npcList.contains(bi))
            {
                npcList.add(bi);
                String hds = Mapper.csp.getHitDice(bi.charSheetData());
                Object[] oo = new Object[2 + hpf.length];

                oo[0] = bi.currentName();
                oo[1] = new String();

                for (int j = 0; j < hpf.length; j++)
                {
                    // Only the first hit point column is prefilled, with the NPC's hit dice when
                    // the character sheet gives them.
                    if (hds != null && j == 0)
                        oo[2 + j] = hds;
                    else
                        oo[2 + j] = new String();
                }

                nameList.add(oo);
            }
        }

        TitledBorder border = new TitledBorder("NPCs In This Encounter");
        Font borderFont = new Font("Times New Roman", Font.PLAIN, 18);
        border.setTitleFont(borderFont);
        border.setTitleColor(Color.black);

        final String[] names;

        names = new String[2 + hpf.length];
        names[0] = "NPC";
        names[1] = "# Expr";

        for (int i = 0; i < hpf.length; i++)
            names[2 + i] = "Random " + hpf[i].getMaxName() + " Expr";

        // Copies the rows into data in list order, which keeps row i matched to npcList element i.
        if (nameList.size() > 0)
        {
            data = new Object[nameList.size()][2 + hpf.length];
            Iterator it = nameList.iterator();
            int i = 0;

            while (it.hasNext())
                data[i++] = (Object[])(it.next());
        }

        else
            data = null;

        // The model reads the data field directly, and setValueAt writes into the same row arrays,
        // so okayAction sees every committed edit. The NPC name column is read-only.
        TableModel dataModel = new AbstractTableModel()
        {
            public int getColumnCount() { return names.length; }
            public int getRowCount() { if (data != null) return(data.length); else return 0; }
            public Object getValueAt(int row, int col) { if (data != null) return data[row][col]; else return null; }
            public String getColumnName(int column) { return names[column]; }
            // The column class is taken from row 0, so it depends on there being at least one row.
            public Class getColumnClass(int c) { return getValueAt(0, c).getClass(); }
            public boolean isCellEditable(int row, int col) { if (data != null) return (col != 0); else return false; }
            public void setValueAt(Object aValue, int row, int column) { data[row][column] = aValue; }
        };

        npcTable = new JTable(dataModel);
        JScrollPane sp = new JScrollPane(npcTable);
        Dimension dd = sp.getPreferredSize();
        // Shrinks the table view to a third of its preferred height, with at least 80 pixels. For
        // example, 450 gives 150, and 200 gives 80 because 66 is below the floor.
        sp.setPreferredSize(new Dimension(dd.width, Math.max(dd.height / 3, 80)));

        return sp;
    }

    private void okayAction()
    {
        // Stops an edit that is still open, so the value typed into the cell reaches data before
        // it is read.
        if (npcTable.isEditing())
            npcTable.getCellEditor().stopCellEditing();

        String s = nameText.getText();

        // An empty name keeps the dialog open and changes nothing.
        if (s == null || s.length() == 0)
        {
            JOptionPane.showMessageDialog(this, "A name must be supplied.");
            return;
        }

        ei.setName(s);
        ei.setDesc(descText.getText());
        ei.setSound(soundText.getText());

        // The saved expression arrays take their length from the current number of hit point
        // fields.
        int nhp = Mapper.csp.countHPfields();
        Iterator it = npcList.iterator();
        ArrayList nlist = new ArrayList();
        int i = 0;

        // Index i walks data in step with npcList. Only rows with a non-empty count expression are
        // saved, so rows A "2" and B "" save A alone, as its id, "2" and its hit point
        // expressions.
        while (it.hasNext())
        {
            BaseIcon bi = (BaseIcon)it.next();
            Object[] o = data[i++];
            s = (String)o[1];

            if (s != null && s.length() > 0)
            {
                String[] ns = new String[nhp];

                for (int j = 0; j < nhp; j++)
                    ns[j] = (String)o[2 + j];

                nlist.add(new Object[] {new Long(bi.getId()), s, ns});
            }
        }

        // Replaces the icon's whole NPC list, so NPCs whose count was cleared are dropped from the
        // encounter.
        ei.setNpcList(nlist.toArray());
        accepted = true;
        closeDialog();
    }

    /** Closes the dialog */
    private void closeDialog()
    {
        // Used by OK, Cancel and window closing alike. Whether the result counts as accepted
        // depends only on the flag set earlier.
        setVisible(false);
        dispose();
    }

    /** Shows the dialog.
     * @return true if the data was accepted
     */
    public boolean showDialog()
    {
        // Main-window input is disabled while the dialog is visible and enabled again once
        // setVisible returns, after the dialog has closed.
        Mapper.getInstance().disableInput();
        setVisible(true);
        Mapper.getInstance().enableInput();

        return accepted;
    }

    /**
     * Get the encounter being edited
     *
     * @return the EncounterIcon we're editing
     */
    public EncounterIcon getEncounter() { return ei; }
}
