/*
 * Provides a tabbed notes editor inside a scroll pane: a button row (Add, Rename, Insert Date,
 * Delete) and a search field sit above a JTabbedPane whose tabs each hold one MyEditPane. The tabs
 * and noteList are kept parallel, so tab i's editor is noteList entry i, and every path that adds
 * or removes a note changes both at the same index. A change listener on the tabs points the
 * FilterField at the selected editor. Notes load through setNotes as title/text pairs and save
 * through getNotes, while the modified flag records edits for the owner to read and clear.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NotePane extends JScrollPane
{
    private JButton addButton, renButton, dateButton, delButton;
    private JPanel notePanel;
    private JTabbedPane noteTab = new JTabbedPane();
    /**
     * Editors in tab order; the casts to MyEditPane elsewhere rely on it holding only the panes
     * added by addNote.
     */
    private ArrayList noteList = new ArrayList();
    /**
     * Owner used as the parent of the input and confirm dialogs.
     */
    private Component parent;
    private FilterField filterField;
    /**
     * Set by adds, renames, date inserts, deletes and any key press in an editor; only setModified
     * clears it.
     */
    private boolean modified = false;

    /**
     * Drops references to the components and empties the note list when the pane is collected.
     */
    @SuppressWarnings("nls")
    @Override
    protected void finalize() throws Throwable
    {
        filterField = null;

        addButton = null;
        renButton = null;
        dateButton = null;
        delButton = null;

        noteTab = null;

        if (noteList != null)
        {
            noteList.clear();
            noteList = null;
        }

        parent = null;
    }

    public NotePane(Component parent)
    {
        this(parent, null);
    }

    /**
     * Builds the UI first, because setNotes needs noteTab, noteList and filterField to exist; o
     * uses the same pair format as setNotes. Loading notes here leaves modified true, since
     * addNote sets it.
     */
    public NotePane(Component parent, Object[] o)
    {
        this.parent = parent;
        initComponents();

        if (o != null)
        {
            setNotes(o, true);
        }
    }

    @SuppressWarnings("nls")
    private void initComponents()
    {
        // Whenever the selected tab changes, including when a tab is added to an empty pane or the
        // last one is removed, the search field is retargeted to that tab's editor, or to null
        // when no tab is selected (index -1).
        noteTab.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (noteTab != null && noteTab.getSelectedIndex() > -1)
                {
                    filterField.setTextComponent((MyEditPane) noteList.get(noteTab.getSelectedIndex()));
                }
                else
                {
                    filterField.setTextComponent(null);
                }
            }
        });

        //use the configured chat font size for the tabs
        if (Mapper.config.useChatFontSize())
        {
            noteTab.setFont(new Font("Arial", Font.PLAIN, Mapper.config.getChatFontSize()));
        }

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

        addButton = new MyButton("Add");
        // The Mac client properties make the four buttons render as one segmented control; first,
        // middle, middle and last give each button's segment position.
        if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps())
        {
            addButton.setForeground(Color.white);
            addButton.putClientProperty("JButton.buttonType", "segmentedTextured");
            addButton.putClientProperty("JComponent.sizeVariant", "small");
            addButton.putClientProperty("JButton.segmentPosition", "first");
        }

        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String r = (String) JOptionPane.showInputDialog(parent, "Title for this note:", "New Note",
                    JOptionPane.PLAIN_MESSAGE, null, null, null);
                // A cancelled dialog returns null and adds nothing; an empty title is accepted.
                // addNote selects the new tab, so the search field is wired to the new editor and
                // enabled because at least one note now exists.
                if (r != null)
                {
                    addNote(false, r, null);
                    filterField.setTextComponent((MyEditPane) noteList.get(noteTab.getSelectedIndex()));
                    filterField.setEnabled(true);
                }
            }
        });
        p.add(addButton);

        renButton = new MyButton("Rename");
        if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps())
        {
            renButton.setForeground(Color.white);
            renButton.putClientProperty("JButton.buttonType", "segmentedTextured");
            renButton.putClientProperty("JComponent.sizeVariant", "small");
            renButton.putClientProperty("JButton.segmentPosition", "middle");
        }

        renButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (noteTab.getTabCount() <= 0)
                {
                    return;
                }

                // The current title is offered as the initial value; cancelling leaves both the
                // title and the modified flag untouched.
                String r = (String) JOptionPane.showInputDialog(parent, "Enter new title:", "Rename Note",
                    JOptionPane.PLAIN_MESSAGE, null, null, noteTab.getTitleAt(noteTab.getSelectedIndex()));
                if (r == null)
                {
                    return;
                }

                noteTab.setTitleAt(noteTab.getSelectedIndex(), r);
                modified = true;
            }
        });
        p.add(renButton);

        dateButton = new MyButton("Insert Date");
        if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps())
        {
            dateButton.setForeground(Color.white);
            dateButton.putClientProperty("JButton.buttonType", "segmentedTextured");
            dateButton.putClientProperty("JComponent.sizeVariant", "small");
            dateButton.putClientProperty("JButton.segmentPosition", "middle");
        }

        dateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (noteTab.getTabCount() <= 0)
                {
                    return;
                }

                // Inserts the header from getDate at the caret and returns focus to the editor so
                // typing continues below it.
                MyEditPane ta = (MyEditPane) noteList.get(noteTab.getSelectedIndex());
                if (ta != null)
                {
                    ta.insert(getDate(), ta.getCaretPosition());
                    modified = true;
                    ta.requestFocus();
                }
            }
        });
        p.add(dateButton);

        delButton = new MyButton("Delete");
        if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps())
        {
            delButton.setForeground(Color.white);
            delButton.putClientProperty("JButton.buttonType", "segmentedTextured");
            delButton.putClientProperty("JComponent.sizeVariant", "small");
            delButton.putClientProperty("JButton.segmentPosition", "last");
        }

        delButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (noteTab.getTabCount() <= 0)
                {
                    return;
                }

                int r = JOptionPane.showConfirmDialog(parent, "Permanently delete this note?", "Delete Note",
                    JOptionPane.YES_NO_OPTION);
                if (r != JOptionPane.YES_OPTION)
                {
                    return;
                }

                // remove(int) removes by index, keeping noteList aligned with the tabs. Removing
                // the tab fires the change listener before the list entry is gone, so the search
                // field is set again below once both are removed; with no tabs left it is
                // disabled.
                int i = noteTab.getSelectedIndex();
                noteTab.removeTabAt(i);
                noteList.remove(i);
                if (noteTab.getTabCount() > 0)
                {
                    filterField.setTextComponent((MyEditPane) noteList.get(noteTab.getSelectedIndex()));
                }
                else
                {
                    filterField.setEnabled(false);
                }

                modified = true;
            }
        });
        p.add(delButton);

        //create filter field and search label
        JPanel ppp = new JPanel(new BorderLayout());
        ppp.add(new JLabel("Search: "), BorderLayout.WEST);
        filterField = new FilterField(20);
        // During construction no tabs exist yet, so the field starts disabled; setNotes and the
        // Add button enable it later.
        if (noteTab.getTabCount() > 0)
        {
            filterField.setTextComponent((MyEditPane) noteList.get(noteTab.getSelectedIndex()));
        }
        else
        {
            filterField.setEnabled(false);
        }
        ppp.add(filterField, BorderLayout.CENTER);

        notePanel = new JPanel(new BorderLayout());
        JPanel pp = new JPanel(new BorderLayout());
        pp.add(p, BorderLayout.WEST);
        pp.add(ppp, BorderLayout.EAST);
        notePanel.add(pp, BorderLayout.NORTH);
        notePanel.add(noteTab, BorderLayout.CENTER);

        // The whole panel, buttons and tabs together, scrolls as one view of this scroll pane.
        setViewportView(notePanel);
    }

    public final boolean isModified()
    {
        return modified;
    }

    public final void setModified(boolean b)
    {
        modified = b;
    }

    /**
     * Header line for the Insert Date button. With raltaRen.calendar set to "Day 3" it gives "====
     * Day 3 (Real: <date>) ====\n"; unset or empty gives "==== <date> ====\n".
     */
    @SuppressWarnings("nls")
    private String getDate()
    {
        String real_date = new Date().toString();

        // Any non-empty raltaRen.calendar value is used verbatim and the real date moves into
        // parentheses after it.
        String cal_date = System.getProperty("raltaRen.calendar");
        if (cal_date != null && cal_date.length() > 0)
        {
            real_date = " (Real: " + real_date + ")";
        }
        else
        {
            cal_date = "";
        }

        return ("==== " + cal_date + real_date + " ====\n");
    }

    /**
     * Add note to text pane
     *
     * @param title title text
     * @param text note text
     */
    public final void addNote(String title, String text)
    {
        addNote(false, title, text);
    }

    /**
     * Add a new note.  It is automatically set modified.
     *
     * @param from_disk true if note from disk, false if manual
     * @param title the title for the note
     * @param text the note text
     */
    @SuppressWarnings("nls")
    public final void addNote(boolean from_disk, String title, String text)
    {
        // Each note gets its own panel wrapping a scrolled MyEditPane at a preferred 300 by 200,
        // with black disabled text so notes stay readable after setEnabled(false).
        JPanel np = new JPanel();
        MyEditPane nta = new MyEditPane();
        JScrollPane nsp = new JScrollPane(nta);
        np.setLayout(new BorderLayout());
        nta.setDisabledTextColor(Color.black);
        nsp.setPreferredSize(new Dimension(300, 200));
        np.add(nsp, BorderLayout.CENTER);
        modified = true;

        // Any key press marks the pane modified, including keys that change no text.
        nta.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                modified = true;
            }
        });

        // The editor must be in noteList before addTab: adding the first tab selects it and fires
        // the change listener, which reads noteList at the selected index.
        noteList.add(nta);
        // Notes from disk go through readDocument; manual ones go through setText with the raw
        // text, which the Add button passes as null.
        if (from_disk)
        {
            nta.readDocument(text);
        }
        else
        {
            nta.setText(text);
        }

        // tc is the tab count before adding, which is the new tab's index: with two notes, tc is 2
        // and the new tab becomes index 2 and is selected.
        int tc = noteTab.getTabCount();
        noteTab.addTab(title, np);
        noteTab.setSelectedIndex(tc);
        nta.requestFocus();
    }

    /**
     * Enables or disables the buttons and every editor without calling super.setEnabled; the
     * search field is not changed here.
     */
    @Override
    public void setEnabled(boolean b)
    {
        addButton.setEnabled(b);
        renButton.setEnabled(b);
        dateButton.setEnabled(b);
        delButton.setEnabled(b);

        for (int i = 0; i < noteList.size(); i++)
        {
            ((MyEditPane) noteList.get(i)).setEnabled(b);
        }
    }

    /**
     * Each element of o must be an Object[] of {String title, String text}, with text in the form
     * readDocument accepts. With do_clear false the notes are appended after the existing ones.
     * After a non-null load the search field is enabled exactly when at least one tab exists.
     */
    public void setNotes(Object[] o, boolean do_clear)
    {
        if (do_clear)
        {
            noteList.clear();
            noteTab.removeAll();
        }

        if (o == null)
        {
            return;
        }

        for (int i = 0; i < o.length; i++)
        {
            Object[] oo = (Object[]) o[i];
            addNote(true, (String) oo[0], (String) oo[1]);
        }

        filterField.setEnabled((noteTab.getTabCount() > 0));
    }

    /**
     * Get all notes as title/text pairs.  Returns null if there are no notes.
     *
     * @return notes
     */
    @SuppressWarnings("nls")
    public Object[] getNotes()
    {
        if (noteList.size() == 0)
        {
            return null;
        }

        // Each entry pairs tab i's title with noteList entry i's document as HTML, relying on the
        // parallel order of tabs and list.
        Object[] o = new Object[noteList.size()];
        for (int i = 0; i < o.length; i++)
        {
            o[i] = new Object[]{
                noteTab.getTitleAt(i), //title
                ((MyEditPane) noteList.get(i)).getDocAsHTML() //text
            };
        }

        return o;
    }
}
