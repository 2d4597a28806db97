/*
 * Modal dialog that shows a file path split at each '/' and lets the user choose a separator at
 * which to cut the path before export. initComponents builds one label per path component and one
 * toggle per separator, kept in three parallel lists where entry i holds that separator's
 * character index, the text before it and its toggle. toggleAction keeps the selected separators a
 * run starting from the first one and colours the components that will be dropped red. showDialog
 * blocks until OK or Cancel and, on OK, splits at the last selected separator; getPath and
 * getOldPath then return the kept and dropped parts.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class PathRemapDialog extends MyDialog {
    
    /**
     * path is the original. newPath starts as a copy and, after an accepted showDialog, holds the
     * part that is kept; oldPath holds the part cut off, or stays null.
     */
    private String path = null;
    private String newPath = null;
    private String oldPath = null;
    /**
     * Parallel lists with one entry per '/' in path, in left-to-right order.
     */
    private ArrayList indexList = new ArrayList();
    private ArrayList labelList = new ArrayList();
    private ArrayList toggleList = new ArrayList();
    /**
     * Set only by OK; closing the window or pressing Cancel leaves it false.
     */
    private boolean accepted = false;

    
    protected void finalize() throws Throwable {
        // Help the garbage collector
        path = null;
        newPath = null;
        oldPath = null;
        if (indexList != null) {
            indexList.clear();
            indexList = null;
        }
        if (labelList != null) {
            labelList.clear();
            labelList = null;
        }
        if (toggleList != null) {
            toggleList.clear();
            toggleList = null;
        }
        super.finalize();
    }

    public PathRemapDialog(JFrame parent, String path) {
        super(parent, true);
        this.path = path;
        newPath = new String(path);
        initComponents();
        setTitle("Remap Path for Export");
        pack();
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else {
            setLocationRelativeTo(Mapper.getFrame());
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the dialog.
     */
    private void initComponents()
    {
        addWindowListener(new java.awt.event.WindowAdapter() 
        {
            public void windowClosing(java.awt.event.WindowEvent evt) 
            {
                closeDialog();
            }
        });
       
        int labelStart = 0;
        
        JPanel panel = new JPanel(new BorderLayout());
        String text = "<HTML>";
        text += "<P>The path below lies outside of the data location.  <BR>";
        text += "As a result, importing this file will create a <BR>";
        text += "series of needless directories.  Select the point <BR>";
        text += "where the path should be truncated so that, on import, <BR>";
        text += "the fewest number of directories will be created.</P>";
        text += "<P>Path components in <FONT color=\"#FF0000\">red</FONT> will be";
        text += " removed from the file <BR>";
        text += "name on export.</P>";
        text += "</HTML>";
        
        JLabel label = new JLabel(text);
        panel.add(label, BorderLayout.CENTER);
        getContentPane().add(panel, BorderLayout.NORTH);

        panel = new JPanel();
        panel.setBorder(BorderFactory.createEtchedBorder());
        
        int slash;
        // Walk the path one '/' at a time. For example, "a/b/c/file.txt" gives the labels "a", "b"
        // and "c" with separators at indices 1, 3 and 5, and "file.txt" becomes the trailing label
        // after the loop. A path with no '/' gets no toggles.
        while ((slash = path.indexOf('/', labelStart)) != -1) {
            label = new JLabel(path.substring(labelStart, slash));
            // Labels are white under raltaRen.newRenderMode and black otherwise. toggleAction resets
            // colours by the same rule.
            if (Boolean.getBoolean("raltaRen.newRenderMode")) {
                label.setForeground(java.awt.Color.white);
            } else {
                label.setForeground(java.awt.Color.black);
            }

            // The toggle shows the platform separator, but the split position stored is always the
            // index of the '/' character.
            JToggleButton toggle = new MyToggleButton(File.separator);
            
            indexList.add(new Integer(slash));
            labelList.add(label);
            toggleList.add(toggle);

            labelStart = slash + 1;
            
            toggle.addActionListener(new java.awt.event.ActionListener() 
            {
                public void actionPerformed(java.awt.event.ActionEvent evt) 
                {
                    toggleAction(evt);
                }
            });
            
            panel.add(label);
            panel.add(toggle);
        }
        
        // The final component after the last '/' can never be removed, so it has no toggle and is
        // not in the lists.
        label = new JLabel(path.substring(labelStart));
        panel.add(label);
        
        getContentPane().add(panel, BorderLayout.CENTER);
        
        panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        JButton button = new MyButton("OK");
        button.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) 
            {
                okayAction();
            }
        });
        panel.add(button);
        
        button = new MyButton("Cancel");
        button.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) 
            {
                closeDialog();
            }
        });
        panel.add(button);
        
        getContentPane().add(panel, BorderLayout.SOUTH);
    }
    
    private void closeDialog()
    {
        setVisible(false);
        dispose();
    }
    
    private void okayAction()
    {
        accepted = true;
        closeDialog();
    }
    
    private void toggleAction(ActionEvent e)
    {
        JLabel label;
        // Walk the toggles up to the clicked one; if it was just selected, every earlier toggle
        // gets selected too. i ends as the clicked toggle's index.
        JToggleButton tb = (JToggleButton) e.getSource();
        
        Iterator it = toggleList.iterator();
        int i = 0;
        JToggleButton item = null;
        while (it.hasNext()) {
            item = (JToggleButton) it.next();
            if (tb.isSelected() && !item.isSelected()) {
                item.setSelected(true);
            }
            if (item == tb) {
                break;
            }
            ++i;
        }
        
        if (item == null) {     // Shouldn't be necessary!
            return;
        }

        // Labels up to the clicked separator turn red where their toggle is selected and back to
        // the normal colour otherwise. After a deselect, only the clicked separator's label
        // returns to normal, because the earlier toggles stay selected.
        int j;
        for (j = 0; j <= i; ++j) {      // Set path parents red
            label = (JLabel) labelList.get(j);
            item = (JToggleButton) toggleList.get(j);
            if (item.isSelected()) {
                label.setForeground(java.awt.Color.red);
            } else {
                if (Boolean.getBoolean("raltaRen.newRenderMode")) {
                    label.setForeground(java.awt.Color.white);
                } else {
                    label.setForeground(java.awt.Color.black);
                }
            }
            label.repaint();
        }
        for (; j < labelList.size(); ++j) {      // Deselect and reset the rest of path
            label = (JLabel) labelList.get(j);
            item = (JToggleButton) toggleList.get(j);
            if (item.isSelected()) {
                item.setSelected(false);
            }
            if (Boolean.getBoolean("raltaRen.newRenderMode")) {
                label.setForeground(java.awt.Color.white);
            } else {
                label.setForeground(java.awt.Color.black);
            }
            label.repaint();
        }
    }
    
    public String getOldPath() {
        return oldPath;
    }
    
    public String getPath()
    {
        return newPath;
    }
    
    public boolean showDialog()
    {
        // Main-window input is disabled while the dialog is up. The selection is read right after
        // setVisible returns, which relies on the dialog being modal.
        Mapper.getInstance().disableInput();
        setVisible(true);
        Mapper.getInstance().enableInput();
        
        if (accepted) {
            JToggleButton tb;
            Integer index;
            // Scan from the right so the last selected separator wins. For "a/b/c/file.txt" with
            // toggles 0 and 1 selected, index 3 gives oldPath "a/b" and newPath "c/file.txt". With
            // nothing selected, newPath stays the full path and oldPath stays null.
            for (int i = toggleList.size() - 1;i >= 0; --i) {      // Split at the last selected separator
                tb = (JToggleButton) toggleList.get(i);
                index = (Integer) indexList.get(i);
                if (tb.isSelected()) {
                    oldPath = newPath.substring(0, index.intValue());
                    newPath = newPath.substring(index.intValue() + 1);
                    break;
                }
            }
        }
        
        return accepted;
    }

}
