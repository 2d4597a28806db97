/*
 * Holds the data of a character sheet bound to a BaseIcon and builds its Swing view: the panel
 * from Mapper.csp in the centre and a row of buttons below it. Editing starts with editAction,
 * which locks the sheet on the icon and copies dataList into editDataList as a snapshot; Commit
 * runs viewAction, which forwards the changes and refreshes the icon's bounds, caches and revealed
 * light areas. Most mutators change dataList and, while a snapshot exists, apply the same change
 * to editDataList. A master forwards by sending the sheet, while a player first sends the master a
 * text summary built by compareData. initUI must run before the edit and view actions because they
 * use the buttons it creates.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CharSheetData;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.Note;
import com.raltaRen.Werks.gui.components.IComp;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Not a Swing component itself: the visible part is the IComp built by initUI, and setLayout, add
 * and remove forward to it, so they need icomp to be set.
 */
public class CharSheet {

    private static final long serialVersionUID = 22750;
    /**
     * Icon the sheet belongs to; locking, image, size, light and the cached state flags are all
     * reached through it.
     */
    private BaseIcon bi;
    protected IComp icomp;
    protected JFrame parent;
    protected JPanel cs_panel;
    /**
     * True from a successful editAction until the next doView; handleTableMouse uses it to decide
     * whether the table's edit popup is offered.
     */
    private boolean editing;
    private JButton closeButton;
    private JToggleButton editToggle;
    private JButton revertButton;
    private JButton saveButton;
    private JButton loadButton;
    private JButton fragmentButton;
    private JButton saveForButton;
    private JPanel buttonPanel;
    // this is the one to save (source of truth)
    protected final CharSheetDataList dataList = new CharSheetDataList();
    // snapshot of the data taken when editing began
    protected final CharSheetDataList editDataList = new CharSheetDataList();
    /**
     * Icon size, light radius and threatened area recorded by doEdit; viewAction compares them
     * with the current values to decide what to refresh.
     */
    private double last_size;
    private double light_radius;
    private double last_threatened_area;
    /**
     * Set by setData and by a successful importFile, and cleared at the end of forwardCharSheet;
     * while it is set, the master fetches data for every entry and a player reports an import
     * instead of listing differences.
     */
    private boolean imported;
    /**
     * Static, so it is shared by all sheets: the folder of the last save, used as the start folder
     * for both import and save dialogs; before the first save, import falls back to the content
     * dir and save falls back to user.dir.
     */
    public static File csDir;

    /**
     * A player is anyone not started with the system property raltaRen.isMaster set to true.
     */
    private static boolean isPlayer() {
        // Boolean.getBoolean is false when the property is absent or not "true", so an unset
        // property means player.
        return !Boolean.getBoolean("raltaRen.isMaster");
    }

    @Override
    protected void finalize() throws Throwable {
        // dispose runs before the superclass finalizer, so collecting the object also empties both
        // data lists.
        dispose();
        super.finalize();
    }

    /**
     * Drops the icon, component and most button references and empties both lists; closeButton,
     * cs_panel and parent stay set. Afterwards bi and icomp are null, so most other methods need
     * setIcon and initUI again before use.
     */
    public void dispose() {
        bi = null;
        icomp = null;
        editToggle = null;
        revertButton = null;
        saveButton = null;
        saveForButton = null;
        loadButton = null;
        fragmentButton = null;
        // buttonPanel is null when initUI never got as far as building the button row.
        if (buttonPanel != null) {
            buttonPanel.removeAll();
            buttonPanel = null;
        }
        dataList.clear();
        editDataList.clear();
    }

    /**
     * Leaves dataList empty; content arrives later through setData or clone.
     */
    public CharSheet(BaseIcon bi) {
        this(bi, false);
    }

    /**
     * With init_storage, the list is filled with the entries allocated by Mapper.csp and bound to
     * the icon; otherwise it starts empty.
     */
    public CharSheet(BaseIcon bi, boolean init_storage) {
        this.bi = bi;
        if (init_storage) {
            dataList.addAll(Mapper.csp.allocateData());
            dataList.setBi(bi);
        }
    }

    /**
     * Unlike the copy constructor below, this one adds the entries of dl as given instead of
     * building copies through cloneData.
     */
    public CharSheet(BaseIcon bi, CharSheetDataList dl) {
        this.bi = bi;
        dataList.addAll(dl);
        dataList.setBi(bi);
    }

    /**
     * The entries are new CharSheetData objects built by the copy constructor through clone, and
     * they are then bound to the new icon.
     */
    public CharSheet(BaseIcon bi, CharSheet cs) {
        this.bi = bi;
        clone(cs);
        dataList.setBi(bi);
    }

    // clones the CharSheetData[] array as a CharSheetDataList
    public static CharSheetDataList cloneData(CharSheetData[] data) {
        // Both null and zero-length input give a new empty list rather than null.
        if (data == null || data.length == 0) {
            return new CharSheetDataList();
        }
        CharSheetDataList dlc = new CharSheetDataList();
        for (CharSheetData csd : data) {
            dlc.add(new CharSheetData(csd));
        }
        return dlc;
    }

    // clones the CharSheetDataList and returns it as a CharSheetData[] array
    public static CharSheetData[] cloneData(CharSheetDataList data) {
        // A null list gives an empty array; a list of three entries gives a three-element array of
        // copies.
        CharSheetDataList dlc = new CharSheetDataList();
        if (data != null) {
            for (CharSheetData csd : data) {
                dlc.add(new CharSheetData(csd));
            }
        }
        // always returns an array, even if the list is empty/null
        return dlc.toArray(new CharSheetData[0]);
    }

    /**
     * Replaces this sheet's entries with copies of cs's entries; turning cs.dataList into an array
     * first routes the call to the array overload of cloneData. Being final, the call from the
     * copy constructor cannot reach an override.
     */
    public final void clone(CharSheet cs) {
        dataList.clear();
        dataList.addAll(cloneData(cs.dataList.toArray(new CharSheetData[0])));
    }

    /**
     * Only replaces the icon reference; unlike the constructors, it does not call setBi on
     * dataList.
     */
    public void setIcon(BaseIcon bi) {
        this.bi = bi;
    }

    public IComp getComp() {
        return icomp;
    }

    public void setLayout(LayoutManager l) {
        icomp.setLayout(l);
    }

    public void add(Component c) {
        icomp.add(c);
    }

    public void add(Component c, String s) {
        icomp.add(c, s);
    }

    public void remove(Component c) {
        icomp.remove(c);
    }

    /**
     * Replaces the entries, marks the sheet as imported and forwards it at once, so a master
     * resends it and a player reports the import.
     */
    public void setData(CharSheetDataList al) {
        dataList.clear();
        dataList.addAll(al);
        imported = true;
        forwardCharSheet();
    }

    /**
     * Array form of setData; the array is wrapped with Arrays.asList and its elements are added to
     * dataList.
     */
    public void setData(CharSheetData[] al) {
        dataList.clear();
        dataList.addAll(Arrays.asList(al));
        imported = true;
        forwardCharSheet();
    }

    /**
     * While a snapshot exists it is returned instead of dataList, so callers see the state from
     * when editing began. A sheet with no entries has an empty snapshot, which counts as none.
     */
    public CharSheetDataList data() {
        if (editDataList.size() > 0) {
            return editDataList;
        }
        return dataList;
    }

    /**
     * Same pattern as the mutators below: dataList first, then editDataList only when a snapshot
     * exists, so a player's commit does not report these changes as differences.
     */
    public void setTempModTable(JComponent jc) {
        Mapper.csp.setTempModTable(dataList, jc);
        if (editDataList.size() > 0) {
            Mapper.csp.setTempModTable(editDataList, jc);
        }
    }

    public void setIconImage(ImageIcon ii) {
        Mapper.csp.setIconImage(dataList, ii);
        if (editDataList.size() > 0) {
            Mapper.csp.setIconImage(editDataList, ii);
        }
    }

    /**
     * The icon is passed only with dataList; the overload used for the snapshot takes none.
     */
    public void addNote(String title, String text, boolean master) {
        Mapper.csp.addNote(bi, dataList, title, text, master);
        if (editDataList.size() > 0) {
            Mapper.csp.addNote(editDataList, title, text, master);
        }
    }

    /**
     * The snapshot update passes null for the icon, so only the dataList update is tied to bi.
     */
    public void setCurrentXP(String xp) {
        Mapper.csp.setCurrentXP(bi, dataList, xp);
        if (editDataList.size() > 0) {
            Mapper.csp.setCurrentXP(null, editDataList, xp);
        }
    }

    public void applyDamage(int d, Object o) {
        // we don't call setBloodied and so forth 
        bi.bloodiedCached = bi.disabledCached = bi.deadCached = false;

        // The three cached flags on bi are reset before the change; setValue, viewAction and
        // importFile reset them in the same way.
        Mapper.csp.applyDamage(dataList, d, o);
        if (editDataList.size() > 0) {
            Mapper.csp.applyDamage(editDataList, d, o);
        }
    }

    /**
     * Unlike the other mutators, the first call receives bi rather than dataList.
     */
    public void setAltitude(int alt) {
        Mapper.csp.setAltitude(bi, alt);
        if (editDataList.size() > 0) {
            Mapper.csp.setAltitude(editDataList, alt);
        }
    }

    /**
     * Caches are cleared only after both lists hold the new size.
     */
    public void setSize(double size) {
        Mapper.csp.setIconSize(dataList, size);
        if (editDataList.size() > 0) {
            Mapper.csp.setIconSize(editDataList, size);
        }
        bi.clearAllCaches();
    }

    /**
     * Resets bounds_set and clears the caches after both lists are updated; removeMods does the
     * same in the opposite order.
     */
    public void applyMods(ArrayList<IconEffectBaseMod> al) {
        Mapper.csp.applyModifiers(dataList, al);
        if (editDataList.size() > 0) {
            Mapper.csp.applyModifiers(editDataList, al);
        }

        bi.bounds_set = false;
        bi.clearAllCaches();
    }

    public void removeMods(ArrayList<IconEffectBaseMod> al) {
        Mapper.csp.removeModifiers(dataList, al);
        if (editDataList.size() > 0) {
            Mapper.csp.removeModifiers(editDataList, al);
        }

        bi.clearAllCaches();
        bi.bounds_set = false;
    }

    /**
     * Resets the cached flags on bi, then stores v for the key o in both lists.
     */
    public void setValue(Object o, String v) {
        bi.bloodiedCached = bi.disabledCached = bi.deadCached = false;
        Mapper.csp.setValue(dataList, o, v);
        if (editDataList.size() > 0) {
            Mapper.csp.setValue(editDataList, o, v);
        }
    }

    /**
     * For each entry whose UI is a MultiList, this attaches a mouse listener for context menus, a
     * selection listener that tracks the selected row and the description button, and the action
     * for that button. It is private and called only from initUI, and each call adds the handlers
     * again.
     */
    private void createCustomListeners() {
        // Iteration holds the dataList lock, the same lock that revertAction and forwardCharSheet
        // take.
        synchronized (dataList) {
            for (final CharSheetData csd : dataList) {
                JComponent jc = csd.getUI();
                if (jc != null) {
                    if (jc instanceof MultiList) {
                        final MultiList ml = (MultiList) jc;
                        // hook into context-sensitive menus

                        ml.addTableMouseListener(new MouseAdapter() {

                            @Override
                            public void mousePressed(MouseEvent e) {
                                handleTableMouse(ml, e);
                            }

                            @Override
                            public void mouseClicked(MouseEvent e) {
                                handleTableMouse(ml, e);
                            }

                            @Override
                            public void mouseReleased(MouseEvent e) {
                                handleTableMouse(ml, e);
                            }
                        });

                        // hook into the selection listener
                        ml.addTableListener(new ListSelectionListener() {

                            @Override
                            public void valueChanged(ListSelectionEvent e) {
                                // Intermediate events during a drag are skipped; only the final
                                // selection is handled.
                                if (e.getValueIsAdjusting()) {
                                    return;
                                }

                                // enable/disable the description button
                                ListSelectionModel tlsm = (ListSelectionModel) e.getSource();
                                if (tlsm.isSelectionEmpty()) {
                                    // An index of -1 records that nothing is selected; the
                                    // description action reads this index.
                                    ml.setSelectedIndex(-1);
                                } else {
                                    int min_idx = tlsm.getMinSelectionIndex();
                                    int max_idx = tlsm.getMaxSelectionIndex();
                                    // For a range, the first row becomes the selected index, but
                                    // the button is enabled only for a single row whose
                                    // first-column text has a description: rows 2..2 may enable
                                    // it, while rows 2..5 always disable it.
                                    ml.setSelectedIndex(min_idx);
                                    if (min_idx == max_idx) {
                                        ml.setDescButtonEnabled(min_idx != -1 && Descriptions.findDesc((String) ml.getValueAt(min_idx, 0)));
                                    } else {
                                        ml.setDescButtonEnabled(false);
                                    }
                                }

                            }
                        });

                        // hook into the description handler
                        ml.addDescHandler(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent evt) {
                                // Uses the index stored by the selection listener. When no
                                // description text is found, players call addDescriptionListener
                                // with null and masters do nothing.
                                int i = ml.getSelectedIndex();
                                String key = (String) ml.getValueAt(i, 0);
                                String desc = Descriptions.getDesc(key);
                                if (desc != null) {
                                    Descriptions.showDesc(Mapper.getFrame(), key);
                                } else if (isPlayer()) {
                                    Descriptions.addDescriptionListener(null);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Builds the visible sheet: an IComp parented to bi, the pane from Mapper.csp in the centre
     * and the button row to the south, then switches to view mode. If createPane fails, it returns
     * before any button is created.
     */
    public final void initUI() {
        icomp = new IComp();
        icomp.setCompParent(bi);

        icomp.addComponentListener(new ComponentListener() {

            @Override
            public void componentResized(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // Hiding the component during an edit clicks the toggle, which runs viewAction and
                // commits the edits rather than discarding them.
                if (editToggle != null && editToggle.isSelected()) {
                    editToggle.doClick();
                }
            }
        });
        parent = Mapper.getFrame();
        setLayout(new BorderLayout());

        // the center component
        cs_panel = Mapper.csp.createPane(dataList);
        // A null pane stops setup here; the error text comes from Mapper.csp.
        if (cs_panel == null) {
            System.out.println("Error creating char sheet: " + Mapper.csp.getErrorString());
            return;
        }
        if (Mapper.config.newRenderMode()) {
            cs_panel.setBackground(Color.black);
        }

        // icon
        ImageIcon ii = bi.getImage();
        // The image is loaded on demand when the icon has none yet.
        if (ii == null) {
            bi.loadImage();
            ii = bi.getImage();
        }
        Mapper.csp.setIconImage(dataList, ii);

        add(cs_panel, BorderLayout.CENTER);

        buttonPanel = new JPanel();
        // GridLayout with no arguments puts all buttons in one row of equal-width cells.
        buttonPanel.setLayout(new GridLayout());
        // close
        closeButton = new MyButton("Close");
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.setToolTipText("Close the character sheet");
        closeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Closing is handed to bi.removeCharSheet.
                bi.removeCharSheet();
            }
        });
        buttonPanel.add(closeButton);

        // edit/commit
        editToggle = new MyToggleButton("Edit");
        editToggle.setMargin(new Insets(0, 0, 0, 0));
        editToggle.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The choice follows the editing flag, not the toggle's selected state; editAction
                // can refuse and reset the toggle itself.
                if (!editing) {
                    editAction();
                } else {
                    viewAction();
                }
            }
        });
        buttonPanel.add(editToggle);
        // revert
        revertButton = new MyButton("Revert");
        revertButton.setMargin(new Insets(0, 0, 0, 0));
        revertButton.setToolTipText("Revert to the state when editing began");
        revertButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                revertAction();
            }
        });
        buttonPanel.add(revertButton);
        // load
        loadButton = new MyButton("Import/Load...");
        loadButton.setMargin(new Insets(0, 0, 0, 0));
        // These buttons start enabled unless isDemo3 is set, but the doView call at the end of
        // initUI disables all of them, and doEdit enables them again.
        loadButton.setEnabled(!Mapper.isDemo3());
        loadButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                importFile();
            }
        });
        buttonPanel.add(loadButton);
        // import fragment
        fragmentButton = new MyButton("Import Fragment...");
        fragmentButton.setMargin(new Insets(0, 0, 0, 0));
        fragmentButton.setEnabled(!Mapper.isDemo3());
        fragmentButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // importFile reads this process-wide property for its dialog title, and the
                // property is cleared right after, so it applies only to this one import.
                System.setProperty("raltaRen.addToSheet", "true");
                importFile();
                System.clearProperty("raltaRen.addToSheet");
            }
        });
        buttonPanel.add(fragmentButton);
        // save
        saveButton = new MyButton("Save...");
        saveButton.setMargin(new Insets(0, 0, 0, 0));
        saveButton.setEnabled(!Mapper.isDemo3());
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                saveFile(false);
            }
        });
        buttonPanel.add(saveButton);
        // save for print
        saveForButton = new MyButton("Save for print...");
        saveForButton.setMargin(new Insets(0, 0, 0, 0));
        saveForButton.setEnabled(!Mapper.isDemo3());
        saveForButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                saveFile(true);
            }
        });
        buttonPanel.add(saveForButton);
        add(buttonPanel, BorderLayout.SOUTH);

        createCustomListeners();

        doView();
    }

    /**
     * Undoes the UI part of initUI: empties the button row, removes it from icomp and nulls most
     * UI references, while buttonPanel, closeButton and revertButton stay set. It does nothing
     * when no button row was ever built.
     */
    public final void freeUI() {
        if (buttonPanel == null) {
            return;
        }
        buttonPanel.removeAll();
        if (icomp != null) {
            remove(buttonPanel);
        }
        editToggle = null;
        saveButton = null;
        saveForButton = null;
        loadButton = null;
        fragmentButton = null;
        cs_panel = null;
        icomp = null;
    }

    /**
     * Shows a popup for the row under the pointer. When the row's first-column text has a
     * description, the menu holds a Show description item. While editing, the MultiList builds its
     * own menu around that one, receiving null when there is no description. In view mode with no
     * description, nothing is shown.
     */
    private void handleTableMouse(final MultiList ml, MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int idx = ml.getTable().rowAtPoint(e.getPoint());
        // A point below the last row gives -1.
        if (idx == -1) {
            return;
        }
        final String ss = (String) ml.getValueAt(idx, 0);
        JPopupMenu menu = null;
        if (Descriptions.findDesc(ss)) {
            final String fss = ss;
            menu = new JPopupMenu();
            JMenuItem item;
            menu.add(item = new JMenuItem("Show description"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    String desc = Descriptions.getDesc(fss);
                    if (desc != null) {
                        Descriptions.showDesc(Mapper.getFrame(), fss);
                    } else if (isPlayer()) {
                        Descriptions.addDescriptionListener(null);
                    }
                }
            });
            // The separator is added only in edit mode, where createPopupMenu adds more items to
            // this menu.
            if (editing) {
                menu.add(new MyMenuSeparator());
            }
        }
        if (editing) {
            Util.showMenu(e, ml.createPopupMenu(menu));
        } else if (menu != null) {
            Util.showMenu(e, menu);
        }
    }

    /**
     * The two iterators advance together, so entry n of the snapshot restores entry n of dataList;
     * doEdit builds the snapshot as copies in the same order. With an empty snapshot the loop does
     * nothing, and the modified flags and edit mode are left unchanged.
     */
    public void revertAction() {
        synchronized (dataList) {
            Iterator<CharSheetData> editIt = editDataList.iterator();
            Iterator<CharSheetData> dataIt = dataList.iterator();
            while (editIt.hasNext()) {
                CharSheetData csd = editIt.next();
                CharSheetData dataCsd = dataIt.next();
                if (dataCsd.isModified()) {
                    dataCsd.setData(csd.getData());
                }
            }
        }
    }

    /**
     * The lock on bi is taken first. If it cannot be taken, the toggle is put back to its Edit
     * state and the holder named by getCharacterSheetLocker is shown. On success, Close stays
     * disabled until viewAction enables it again.
     */
    public void editAction() {
        if (!bi.lockCharacterSheet()) {
            String s = bi.getCharacterSheetLocker();
            editing = false;
            editToggle.setSelected(false);
            editToggle.setText("Edit");
            editToggle.setToolTipText(null);
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Could not lock character sheet for editing:\n" + s);
        } else {
            closeButton.setEnabled(false);
            doEdit();
        }
    }

    /**
     * Ends an edit: releases the lock and enables Close again. When Mapper.csp reports no
     * modification, it only drops the snapshot and returns to view mode. Otherwise it forwards the
     * sheet, returns to view mode, refreshes the icon's geometry and light areas, and clears the
     * modified flags.
     */
    public final void viewAction() {
        bi.unlockCharacterSheet();
        bi.bloodiedCached = bi.disabledCached = bi.deadCached = false;
        if (Boolean.getBoolean("raltaRen.isMaster")) {
            // destroy the edit list, since the master doesn't use it
            editDataList.clear();
        }
        // since Commit is a toggle, we need to completely handle the end of an edit
        closeButton.setEnabled(true);

        // let's not worry if there's no change
        if (!Mapper.csp.isModified(dataList)) {
            // destroy the edit list, since we're not overwriting anything
            editDataList.clear();
            doView();
            return;
        }

        forwardCharSheet();

        doView();

        // Exact comparison with the values recorded by doEdit: a size change from 1.0 to 2.0
        // resets bounds and repaints, while caches are cleared only when the threatened area
        // changed.
        if (bi.getIconSize() != last_size || bi.getThreatenedArea() != last_threatened_area) {
            bi.bounds_set = false;
            if (bi.getThreatenedArea() != last_threatened_area) {
                bi.clearAllCaches();
            }
            bi.repaintFull();
        }

        MapDisplay map = bi.getParentMap();
        // Runs only while client obscuring is on: the old radius's brush is passed with false and
        // the new radius's brush with true, and a radius of 0 skips its call, so going from 0 to
        // 20 makes only the second call.
        if (bi.getLightRadius() != light_radius && map != null && map.getMap().client_obscure_on) {
            if (light_radius > 0) {
                map.getMap().revealClientArea(bi.getLightBrush(light_radius), false, false);
            }
            if (bi.getLightRadius() > 0) {
                map.getMap().revealClientArea(bi.getLightBrush(), true, false);
            }
        }
        // Flags are cleared last, after forwardCharSheet and compareData have read them.
        Mapper.csp.clearModified(bi.charSheetData());
    }

    /**
     * Publishes the sheet after a change. A master stores the icon's sound file, sends the sheet
     * and fetches data for the entries that need it. A player sends the master a summary, drops
     * the snapshot and then sends the sheet. Both paths clear imported, rebuild the dice list and
     * tip, and post IconChange.
     */
    public void forwardCharSheet() {
        if (Boolean.getBoolean("raltaRen.isMaster")) {
            String sf = bi.getSoundFile();
            if (sf != null && sf.length() > 0) {
                Mapper.csp.setSoundFile(bi.charSheetData(), FileUtil.stripContent(sf));
            }
            // send the character sheet, which may have changed from the commit
            SendMsg.charSheet(null, bi);

            // fetch the data of every modified entry (all of them after an import)
            synchronized (dataList) {
                for (CharSheetData csd : dataList) {
                    if (!csd.isModified() && !imported) {
                        continue;
                    }
                    csd.getData();
                }
            }
        } else {
            StringBuilder sb = new StringBuilder("Character sheet for " + bi.currentName()
                    + " modified: ");
            // Each modified entry is paired by position with its snapshot twin; compareData
            // returns an empty string when there is nothing to report, so such entries add no
            // text.
            if (!imported) {
                synchronized (dataList) {
                    Iterator it = dataList.iterator();
                    Iterator eit = null;
                    if (editDataList.size() > 0) {
                        eit = editDataList.iterator();
                    }
                    while (it.hasNext()) {
                        CharSheetData csd = (CharSheetData) it.next();
                        CharSheetData ecsd = (CharSheetData) eit.next();
                        if (csd.isModified()) {
                            sb.append(compareData(csd, ecsd));
                        }
                    }
                }
            } else {
                sb.append("character sheet imported.");
            }
            // send to master
            ChatMsg msg = new ChatMsg();
            msg.setIcon(bi);
            msg.setSpecial(true);
            msg.setMasterMsg(sb.toString());
            msg.setToMaster(true);
            // The summary travels as a ChatMsg bound to the icon and flagged for the master.
            msg.send();

            // set back to real list by destroying edit list
            editDataList.clear();
            // send the char sheet
            SendMsg.charSheet(null, bi);
        }

        imported = false;

        // rebuild the dice list
        bi.rebuildDiceList();

        // update tip
        bi.setTipText();

        // The IconChange notification goes through Util.runOnDispatchThread instead of being fired
        // from the calling thread.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Mapper.getInstance().firePropertyChange(bi, "IconChange");
            }
        };
        Util.runOnDispatchThread(r);
    }

    /**
     * Builds readable text describing how the live entry ncsd differs from its snapshot ocsd.
     * Array rows are matched by their first element and report CHANGED or DELETED; named plain
     * values are compared by index; unnamed values are matched by equality. New rows that found no
     * partner are reported as ADDED. Notes report only ADDED or CHANGED as a whole.
     */
    private String compareData(CharSheetData ncsd, CharSheetData ocsd) {
        Object[] n_o = ncsd.getData();
        Object[] o_o = ocsd.getData();

        boolean[] b = null;
        boolean list_pair = false;
        boolean did_something = false;

        StringBuilder sb = new StringBuilder();

        if (n_o != null) {
            // b holds one flag per new row, marking rows that matched an old one; it stays null
            // only when the new data is null, and every use below is reached only with non-null
            // new data.
            b = new boolean[n_o.length];
        }
        // Missing or empty old data means everything new is ADDED, for example "<table> - ADDED:
        // Sword, 1.  "; if both sides are empty, the result is an empty string.
        if (o_o == null || o_o.length == 0) {
            if (n_o == null || n_o.length == 0) {
                return "";
            }
            sb.append(Mapper.csp.getTableName(ncsd.getParent())).append(" - ");
            if (ncsd.getParent() != null && ncsd.getParent() instanceof Note) {
                if (ncsd.getParent() instanceof Note) {
                    sb.append("ADDED.  ");
                }
            } else {
                for (int i = 0; i < n_o.length; i++) {
                    sb.append("ADDED: ");
                    if (n_o[i] instanceof String[] || n_o[i] instanceof Object[]) {
                        Object[] s = (Object[]) n_o[i];
                        for (int j = 0; j < s.length; j++) {
                            sb.append(s[j]);
                            if (j < s.length - 1) {
                                sb.append(", ");
                            } else {
                                sb.append(".  ");
                            }
                        }
                    } else if (n_o[i] instanceof String) {
                        sb.append(n_o[i]).append(".  ");
                    }
                }
            }
            did_something = true;
        } else {
            sb.append(Mapper.csp.getTableName(ncsd.getParent())).append(" - ");
            // Notes are not compared field by field; any modified note yields CHANGED.
            if (ncsd.getParent() != null && ncsd.getParent() instanceof Note) {
                if (ncsd.getParent() instanceof Note) {
                    sb.append("CHANGED.  ");
                    did_something = true;
                }
            } else {
                Object[] s, ns;
                for (int i = 0; i < o_o.length; i++) {
                    if ((o_o[i] instanceof String[]) || (o_o[i] instanceof Object[])) {
                        s = (Object[]) o_o[i];
                        int found = -1;
                        if (n_o != null) {
                            for (int j = 0; j < n_o.length; j++) {
                                if (n_o[j] instanceof Object[]) {
                                    ns = (Object[]) n_o[j];
                                    // Rows are keyed by their first element: old {"Sword","1"} and
                                    // new {"Sword","2"} match, and the loop below reports
                                    // "CHANGED: Sword -- <field 1 name>: 2 (1)".
                                    if (ns[0] != null && ns[0].equals(s[0])) {
                                        found = j;
                                        b[j] = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (found > -1) {
                            ns = (Object[]) n_o[found];
                            for (int j = 1; j < s.length; j++) {
                                // Index 0 is the key, so comparison starts at 1; a change from
                                // null to a value counts as changed, while null to null counts as
                                // equal.
                                if ((s[j] != null && !s[j].equals(ns[j])) || (s[j] == null && ns[j] != null)) {
                                    sb.append("CHANGED: ").append(s[0]).append(" -- ").append(Mapper.
                                            csp.getFieldName(ocsd.getParent(),
                                                    i, j)).append(": ").append(ns[j]).append(" (").
                                            append(s[j]).append(")");
                                    did_something = true;
                                    if (j < s.length - 1) {
                                        sb.append(", ");
                                    } else {
                                        sb.append(".  ");
                                    }
                                }
                            }
                        } else {
                            // An old row whose key is absent from the new data is listed in full
                            // as DELETED.
                            sb.append("DELETED: ");
                            did_something = true;
                            for (int j = 0; j < s.length; j++) {
                                sb.append(s[j]);
                                if (j < s.length - 1) {
                                    sb.append(", ");
                                } else {
                                    sb.append(".  ");
                                }
                            }
                        }
                    } else {
                        String fn = Mapper.csp.getFieldName(ocsd.getParent(), i);
                        // A non-empty field name from Mapper.csp makes this a named value that is
                        // compared with the new value at the same index.
                        list_pair = (fn != null && fn.length() > 0);
                        if (list_pair) {
                            // Index i must exist in the new data and at least one side must be
                            // non-null; for example, old "12" and new "14" give "<field>:
                            // CHANGED: 14 (12).  ".
                            if (n_o != null && n_o.length > i && (o_o[i] != null || n_o[i] != null)) {
                                try {
                                    if ((o_o[i] != null && !o_o[i].equals(n_o[i])) || (n_o[i] != null && !n_o[i].
                                            equals(o_o[i]))) {
                                        sb.append(fn).append(":  CHANGED: ").
                                                append(n_o[i]).append(" (").append(o_o[i]).append(").  ");
                                        did_something = true;
                                    }
                                } catch (NullPointerException exx) {
                                    if (n_o != null) {
                                        sb.append(fn).append(":  CHANGED: ").
                                                append(n_o[i]).append(" (" + null + ").  ");
                                        did_something = true;
                                    }
                                }
                            }
                        } else {
                            // unnamed field: report it as deleted if the value is no longer present
                            int found = -1;
                            // Unnamed values are matched by equality anywhere in the new array, so
                            // a pure reorder is not reported, and several equal old values can
                            // match the same new slot.
                            if (o_o[i] != null && n_o != null) {
                                for (int j = 0; j < n_o.length; j++) {
                                    if (o_o[i].equals(n_o[j])) {
                                        found = j;
                                        b[j] = true;
                                        break;
                                    }
                                }
                            }
                            if (found <= -1) {
                                sb.append("DELETED: ").append(o_o[i]).append(".  ");
                                did_something = true;
                            }
                        }
                    }
                }
            }
            // list_pair keeps its value from the last plain old value examined. Added rows are
            // reported only when that value was unnamed and the new data holds strings or string
            // arrays, and then every new row not marked in b is ADDED.
            if (!list_pair && n_o != null && n_o.length > 0 && (n_o[0] instanceof String[] || n_o[0] instanceof String)) {
                for (int j = 0; j < n_o.length; j++) {
                    if (!b[j]) {
                        sb.append("ADDED: ");
                        did_something = true;
                        if (n_o[j] instanceof String[] || n_o[j] instanceof Object[]) {
                            Object[] s = (Object[]) n_o[j];
                            for (int k = 0; k < s.length; k++) {
                                sb.append(s[k]);
                                if (k < s.length - 1) {
                                    sb.append(", ");
                                } else {
                                    sb.append(".  ");
                                }
                            }
                        } else if (n_o[j] instanceof String) {
                            sb.append(n_o[j]).append(".  ");
                        }
                    }
                }
            }

        }
        // With nothing recorded, an empty string is returned, dropping the table-name prefix
        // already in sb.
        if (did_something) {
            return sb.toString();
        }
        return "";
    }

    /**
     * Switches to read-only: Mapper.csp disables the entry editors, every button except Close and
     * the toggle is disabled, and the toggle is reset to Edit. The snapshot and the lock are left
     * for viewAction to handle.
     */
    private void doView() {
        editing = false;
        Mapper.csp.setEnabled(dataList, false);
        editToggle.setSelected(false);
        editToggle.setText("Edit");
        editToggle.setToolTipText(null);
        revertButton.setEnabled(false);
        loadButton.setEnabled(false);
        fragmentButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveForButton.setEnabled(false);
    }

    /**
     * The snapshot is made of new entries built by cloneData from dataList, and size, light radius
     * and threatened area are recorded for viewAction. File buttons are enabled only when neither
     * isDemo2 nor isDemo is set.
     */
    private void doEdit() {
        editing = true;
        editDataList.clear();
        editDataList.addAll(cloneData(dataList.toArray(new CharSheetData[0])));
        last_size = bi.getIconSize();
        light_radius = bi.getLightRadius();
        last_threatened_area = bi.getThreatenedArea();
        Mapper.csp.setEnabled(dataList, true);
        editToggle.setText("Commit");
        editToggle.setToolTipText("Save edits and return to view mode");
        revertButton.setEnabled(true);
        if (!Mapper.isDemo2() && !Mapper.isDemo()) {
            loadButton.setEnabled(true);
            fragmentButton.setEnabled(true);
            saveButton.setEnabled(true);
            saveForButton.setEnabled(true);
        }
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Asks for an XML file, through a Swing chooser or FileUtil.macChooseFile under the Mac UI,
     * and reads it into dataList through Mapper.csp. On success it resets the cached flags and
     * sets imported; it does not call forwardCharSheet itself.
     */
    public final void importFile() {
        if (Mapper.isDemo2()) {
            return;
        }

        File f;
        String title = "Import XML";
        if (Boolean.getBoolean("raltaRen.addToSheet")) {
            title += " Fragment";
        }
        // create the file chooser dialog if we're on a non-mac system
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[]{"xml"}, "XML Files");
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(title);

            // Starts in the folder of the last save, or in the configured content directory before
            // any save.
            if (csDir != null) {
                chooser.setCurrentDirectory(csDir);
            } else {
                chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            }

            int rc = chooser.showOpenDialog(Mapper.getFrame());
            // Under isDemo the dialog is still shown, but the chosen file is ignored.
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo()) {
                return;
            }
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(title, csDir, null, true, new String[]{".xml"}, false, true);
        }
        if (f == null) {
            return;
        }
        // readData writes into dataList directly, never into the snapshot.
        if (!Mapper.csp.readData(dataList, f.toString())) {
            JOptionPane.showMessageDialog(Mapper.getFrame(),
                    "Error reading file:  " + Mapper.csp.getErrorString());
        } else {
            // we don't call setBloodied and so forth 
            bi.bloodiedCached = bi.disabledCached = bi.deadCached = false;
            imported = true;
        }
    }

    /**
     * Writes the live dataList as HTML when the lower-cased name ends in .html or .htm, otherwise
     * as XML, and appends .xml to a name with neither ending: "hero" becomes "hero.xml", while
     * "Hero.HTM" is written as HTML. for_print is passed through to the writer.
     */
    protected void saveFile(boolean for_print) {
        File f;
        // create the file chooser dialog if we're on a non-mac system
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[]{"xml", "html"}, "XML/HTML Files");
            chooser.setFileFilter(filter);
            chooser.setDialogTitle("Save Character Sheet as XML or HTML");
            chooser.setSelectedFile(new File(bi.currentName() + ".xml"));
            if (csDir != null) {
                chooser.setCurrentDirectory(csDir);
            } else {
                chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
            }
            // The approve button reads "Save", and the dialog is parented to the sheet's
            // component.
            int rc = chooser.showDialog(icomp, "Save");
            if (rc != JFileChooser.APPROVE_OPTION) {
                return;
            }
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile("Save Character Sheet as XML/HTML", csDir, bi.currentName() + ".xml", false, new String[]{".xml", ".html"}, false, false);
        }
        if (f == null) {
            return;
        }
        String s = f.toString().toLowerCase();
        // csDir is updated before the overwrite check, so even a declined overwrite changes where
        // the next dialog starts.
        csDir = f.getParentFile();
        // confirm overwriting an existing file
        if (f.exists() && !Mapper.isMacUI) {
            int rc = JOptionPane.showConfirmDialog(icomp,
                    "Overwrite existing file?", "File Already Exists",
                    JOptionPane.YES_NO_OPTION);
            if (rc == JOptionPane.NO_OPTION) {
                return;
            }
        }
        // Masters set the export image name, with backslashes turned into forward slashes, before
        // the file is written.
        if (Boolean.getBoolean("raltaRen.isMaster")) {
            Mapper.csp.setExportImage(bi.getImageName().replace('\\',
                    '/'));
        }
        if ((s.endsWith(".html") || s.endsWith(".htm"))) {
            Mapper.csp.writeHTML(dataList, f.toString(), for_print);
        } else {
            if (s.endsWith(".xml")) {
                Mapper.csp.writeData(dataList, f.toString(), for_print);
            } else {
                Mapper.csp.writeData(dataList, f.toString() + ".xml", for_print);
            }
        }
    }
}
