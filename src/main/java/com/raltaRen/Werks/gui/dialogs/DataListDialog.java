/*
 * Lets the user browse the MultiList's data categories and add chosen rows to it as new values.
 * initComponents copies each category's first-field strings into dataList, one String array per
 * category, in the same order as the combo box names. cur_idx and cur_list track the category
 * shown in the KList. Selecting an entry finds the full row in ml.getDataList() by its first field
 * and renders it into infoPane, with Descriptions text in descPane; addEntry repeats that lookup
 * and passes converted values to ml.addValue. In player mode a description listener is registered
 * with Descriptions and removed again by closeDialog or finalize.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.KList;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 *  A dialog for adding selected values from the data list to the multilist.
 */
public class DataListDialog extends MyDialog
{
    /**
     * Source of the categories, column names and column classes, and the target that addEntry adds
     * rows to.
     */
    private MultiList      ml;

    /**
     * One String array per category, holding entry[0] of each row in entry order, so index k here
     * matches index k of both the combo box and ml.getDataList().
     */
    private ArrayList      dataList;
    private JList          list;
    /**
     * The array currently shown in the list, taken from dataList at cur_idx.
     */
    private Object[]       cur_list;
    private JTextPane      infoPane;
    private JTextPane      descPane;
    private FilterField    findField;

    /**
     * Index of the selected category, shared by the list listener and addEntry to pick the
     * matching pair from ml.getDataList().
     */
    private int            cur_idx        = -1;

    /**
     * Created only in player mode and otherwise left null.
     */
    private PropertyChangeListener descListener;
    
    /**
     * Player mode is the default and is off only when the system property "raltaRen.isMaster" is set
     * to "true".
     */
    private static boolean isPlayer()
    {
        // Boolean.getBoolean is true only when the property's value equals "true" ignoring case,
        // so any other value or an unset property means player mode.
        return !Boolean.getBoolean("raltaRen.isMaster");
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Drops references and unregisters the description listener if one was created.
        ml = null;
        dataList = null;
        list = null;
        cur_list = null;
        if(descListener != null)
        {
            Descriptions.removeDescriptionListener(descListener);
            descListener = null;
        }
    }
    
    public DataListDialog(Container parent, MultiList ml)
    {
        // The parent must be a Frame or this cast throws ClassCastException; the true flag makes
        // the dialog modal.
        super((Frame)parent, true);
        dataList = new ArrayList();
        this.ml = ml;
        initComponents();
        pack();
        setLocationRelativeTo(parent);
        // findField only exists after initComponents, so this focus request must come after it.
        findField.requestFocus();
    }

    /*
     * Trap the ESCAPE key to close the window.
     */
    @Override
    protected JRootPane createRootPane()
    {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent)
            {
                closeDialog();
            }
        };
        // Fires on key press rather than release.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        JRootPane rootPane = new JRootPane();
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child has focus.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

    private void initComponents()
    {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                // Routing the window close through closeDialog ensures the description listener is
                // removed as well.
                closeDialog();
            }
        });
        setTitle("Add Item(s) From Data List");

        JPanel panel;
        JScrollPane scrollPane;
        getContentPane().setLayout(new BorderLayout());
        panel = new JPanel(new BorderLayout());
        getContentPane().add(panel, BorderLayout.WEST);
        
        // Each element is an Object[] pair: pair[0] is the category name and pair[1] an ArrayList
        // of String[] rows. For example, a category "Weapons" with rows {"Sword",..} and
        // {"Axe",..} yields names[k] = "Weapons" and dataList entry {"Sword","Axe"}.
        ArrayList allData = ml.getDataList();
        Iterator iter = allData.iterator();
        int i=0, j;
        String names[] = new String[allData.size()];
        while (iter.hasNext())
        {
            final Object pair[] = (Object[])iter.next();
            ArrayList entries = (ArrayList)pair[1];
            Iterator i2 = entries.iterator();
            String row[]= new String[entries.size()];
            names[i++] = (String)pair[0];
            j=0;
            while (i2.hasNext())
            {
                String[] entry = (String[])i2.next();
                row[j++] = entry[0];
            }
            dataList.add(row);
        }
        // Create comboBox
        final JComboBox comboBox = new JComboBox(names);
        comboBox.setEditable(false);
        panel.add(comboBox, BorderLayout.NORTH);
        comboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Switching category swaps the list contents, re-points the filter at the list and
                // reapplies the current filter text to the new data.
                JComboBox cb = (JComboBox)e.getSource();
                cur_idx = cb.getSelectedIndex();
                // A selected index of -1 means no category, so the list is left unchanged.
                if(cur_idx > -1)
                {
                    cur_list = (Object[])dataList.get(cur_idx);
                    list.setListData(cur_list);
                    findField.setList(list);
                    findField.refind();
                    findField.requestFocus();
                }
            }
        });

        if(isPlayer())
        {
            descListener = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Setting a fresh kit also gives the pane a new empty document, so the
                    // description is inserted at offset 0 into a blank pane rather than appended.
                    HTMLEditorKit kit = new HTMLEditorKit();
                    descPane.setEditorKit(kit);
                    HTMLDocument doc = (HTMLDocument)descPane.getStyledDocument();
                    try
                    {
                        // The event's new value is the entry name to describe; any insertion
                        // failure is ignored and leaves the pane as it stands.
                        kit.insertHTML(doc, 0, Descriptions.getDesc(
                                                (String)evt.getNewValue()),
                                       0, 0, HTML.Tag.BODY);
                        descPane.setCaretPosition(0);
                    }
                    catch(Exception e)
                    {
                    }
                }
            };
            Descriptions.addDescriptionListener(descListener);
        }
        
        // Starts on the first category, so the data list must hold at least one pair or get(0)
        // throws.
        cur_idx = 0;
        cur_list = (Object[])dataList.get(cur_idx);
        list = new KList(cur_list);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A final alias so the anonymous listener can reach the list.
        final JList theList = list;
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                // Ignores intermediate drag events and events with no changed range.
                if (e.getValueIsAdjusting()) return;
                int lo = e.getFirstIndex();
                if (lo == -1) return;
                // An empty selection clears both panes.
                if (theList.getSelectedIndex() == -1)
                {
                    infoPane.setText(null);
                    descPane.setText(null);
                    return;
                }
                // Finds the full row whose first field equals the selected text; with duplicate
                // first fields the earliest row wins.
                ArrayList allData = ml.getDataList();
                Object pair[]   = (Object[])allData.get(cur_idx);
                ArrayList entries = (ArrayList)pair[1];
                Iterator iter = entries.iterator();
                String text = (String)theList.getSelectedValue();
                boolean found = false;
                String row[] = null;
                while (iter.hasNext())
                {
                    row = (String[])iter.next();
                    if(row[0].equals(text))
                    {
                        found = true;
                        break;
                    }
                    row = null;
                }
                if(!found) return;
                String desc = Descriptions.getDesc(row[0]);
                String[] names  = ml.getNames();
                int    n;
                String istr    = "";
                // Builds one bold label line per column name, so row must have at least as many
                // fields as there are names. With names {"Name","Cost"} and row {"Sword","15"}
                // this gives "<b>Name</b>: Sword<br><b>Cost</b>: 15<br>".
                for(n=0; n<names.length;++n)
                {
                    istr = istr+"<b>"+names[n]+"</b>: "
                            +row[n]+"<br>";
                }

                // insert html info into display
                HTMLEditorKit kit = new HTMLEditorKit();
                infoPane.setEditorKit(kit);
                HTMLDocument doc = (HTMLDocument)infoPane.getStyledDocument();
                try
                {
                    kit.insertHTML(doc, 0, istr, 0, 0, HTML.Tag.BODY);
                    infoPane.setCaretPosition(0);
                }
                catch(Exception ex)
                {
                    // If the info insert fails, the description pane is not updated.
                    return;
                }

                // insert description into display
                if(desc != null)
                {
                    kit = new HTMLEditorKit();
                    descPane.setEditorKit(kit);
                    doc = (HTMLDocument)descPane.getStyledDocument();
                    try
                    {
                        kit.insertHTML(doc, 0, desc, 0, 0, HTML.Tag.BODY);
                        descPane.setCaretPosition(0);
                    }
                    catch(Exception ex)
                    {
                        return;
                    }
                }
                else descPane.setText("No description available.");
            }
        });
        // Only release is handled: every release returns focus to the find field so typing keeps
        // filtering, and a double click also adds the entry.
        list.addMouseListener(new MouseAdapter() {
            @Override
                    public void mousePressed(MouseEvent m) {;}
            @Override
            public void mouseClicked(MouseEvent m) {;}
            @Override
            public void mouseReleased(MouseEvent m)
            {
                findField.requestFocus();
                if(m.getClickCount() > 1) addEntry();
            }
        });
        scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(new Dimension(300, 300));
        panel.add(scrollPane, BorderLayout.CENTER);

        panel = new JPanel(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        JPanel subPanel = new JPanel(new BorderLayout());
        panel.add(subPanel, BorderLayout.NORTH);
        subPanel.add(new JLabel("Information", JLabel.LEFT), BorderLayout.NORTH);
        infoPane = new JTextPane();
        infoPane.setEditable(false);
        scrollPane = new JScrollPane(infoPane);
        scrollPane.setPreferredSize(new Dimension(500, 180));
        subPanel.add(scrollPane, BorderLayout.CENTER);
        subPanel = new JPanel(new BorderLayout());
        panel.add(subPanel, BorderLayout.SOUTH);
        subPanel.add(new JLabel("Description", JLabel.LEFT), BorderLayout.NORTH);
        descPane = new JTextPane();
        descPane.setEditable(false);
        scrollPane = new JScrollPane(descPane);
        scrollPane.setPreferredSize(new Dimension(500, 180));
        subPanel.add(scrollPane, BorderLayout.CENTER);

        // controls at bottom
        JButton  button;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        getContentPane().add(panel, BorderLayout.SOUTH);
        {
            JLabel find = new JLabel("Find: ");
            panel.add(find);
            // The field filters the list it is bound to; capping its maximum size at its preferred
            // size stops BoxLayout from stretching it across the row.
            findField = new FilterField(20);
            findField.setList(list);
            findField.setMaximumSize(findField.getPreferredSize());
            panel.add(findField);

            button = new MyButton("Clear");
            button.setToolTipText("Clear the find entry field");
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    findField.setText(null);
                    findField.requestFocus();
                }
            });
            panel.add(button);
        }
        // A fixed gap separating the find controls from the Add and Done buttons.
        panel.add(Box.createHorizontalStrut(160));

        button = new MyButton("Add");
        button.setDisplayedMnemonicIndex(0);
        button.setMnemonic(KeyEvent.VK_A);
        // The platform check changes only the tooltip text, not the mnemonic.
        if(Mapper.isMac)
            button.setToolTipText("Add the selected item to the character sheet  (Cmd-A)");
        else
            button.setToolTipText("Add the selected item to the character sheet  (Alt-A)");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addEntry();
                findField.requestFocus();
            }
        });
        panel.add(button);
        button = new MyButton("Done");
        button.setToolTipText("Close the dialog");
        button.setDisplayedMnemonicIndex(0);
        button.setMnemonic(KeyEvent.VK_D);
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog();
            }
        });
        panel.add(button);
    }
    
    private void addEntry()
    {
        // Does nothing when no entry is selected.
        if (list.getSelectedIndex() > -1)
        {
            ArrayList allData = ml.getDataList();
            Object pair[]   = (Object[])allData.get(cur_idx);
            ArrayList entries = (ArrayList)pair[1];
            Iterator iter = entries.iterator();
            String text = (String)list.getSelectedValue();
            boolean found = false;
            String row[] = null;
            while (iter.hasNext())
            {
                row = (String[])iter.next();
                if(row[0].equals(text))
                {
                    found = true;
                    break;
                }
                row = null;
            }
            if(!found) return;
            // Values has one slot per row field; null fields stay null.
            Object[] values = new Object[row.length];
            for(int i=0; i < row.length; ++i)
                if(row[i]!=null)
                {
                    // Each field is converted by its column's class: a Boolean column gets
                    // Boolean.valueOf, which is TRUE only for "true" ignoring case, and every
                    // other column gets a new String copy.
                    if(Boolean.class.equals(ml.getColumnClass(i)))
                        values[i] = Boolean.valueOf(row[i]);
                    else
                        values[i] = new String(row[i]);
                }
	    ml.addValue(values);
        }
        return;
    }
    
    private void closeDialog()
    {
        // Hides the dialog, unregisters the listener so Descriptions stops updating descPane, then
        // releases the window's resources.
        setVisible(false);
        Descriptions.removeDescriptionListener(descListener);
        dispose();
    }
}
