package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class ClientTop extends MyFrame implements KeyListener {
    public static String ClientTitle;

    protected Mapper mapper = Mapper.getInstance();
    JMenuItem editNotesItem;
    JMenuItem viewNotesItem;
    JMenuItem viewMsgsItem;
    public MapDisplay map;
    public JTabbedPane mapPane = new MyTabPane();
    public DnDJTree cTree;
    final CampaignTreeModel ctm = new CampaignTreeModel(null, false);
    public JTextArea msgText = new JTextArea();
    public JTextArea noteText = new JTextArea();
    JToggleButton zoomToggle;
    /**
     * Scale saved when zooming out, restored when the zoom toggle is cleared.
     */
    int cur_scale;
    public ClientWorker clientClient;
    private boolean isAway;

    /**
     * Matches by equals against every selected tree path. A null icon or an empty selection gives
     * false.
     */
    public final boolean iconSelectedInTree(BaseIcon obi) {
        if (obi == null)
            return false;
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
                if (bi != null && bi.equals(obi))
                    return true;
            }
        }
        return false;
    }

    /**
     * Playable icons on the current map come first, then every tree node not already in the list.
     * Duplicates are detected with equals.
     */
    public ArrayList<BaseIcon> getIcons() {
        ArrayList<BaseIcon> list = new ArrayList<BaseIcon>();
        if (map != null) {
            for (BaseIcon bi : map.getIcons()) {
                if (bi.isPlayableIcon())
                    list.add(bi);
            }
        }
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (!list.contains(bi))
                list.add(bi);
        }
        return list;
    }

    public ArrayList<BaseIcon> getClients() {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        BaseIcon bi = null;
        try {
            bi = (BaseIcon) ctm.getRoot();
        } catch (Exception ex) {
        }
        // Collects only the unbroken run of players starting at the root and following siblings.
        // It stops at the first non-player. If getRoot throws, the list is empty.
        for (; bi != null && bi.isPlayer(); bi = (BaseIcon) bi.getNextSibling())
            al.add(bi);
        return al;
    }

    public final void dockMaps() {
        if (map != null)
            map.dockMap();
    }

    private void dockCharSheets() {
        Runnable r = new Runnable() {
            public void run() {
                // Matching icons are gathered first, so the tree walk finishes before any sheet is
                // docked.
                java.util.List<BaseIcon> al = new ArrayList<BaseIcon>();
                for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                    if (bi.diceOK() && bi.displayCharSheet())
                        al.add(bi);
                }
                for (BaseIcon tbi : al) {
                    tbi.dockCharSheet();
                }
            }
        };
        Util.runOnDispatchThread(r);
    }

    private void newNoteAction() {
        if (!SendMsg.isMasterConnectionValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to master!");
            return;
        }
        Object[] message = new Object[3];
        JTextArea txt = new JTextArea();
        JScrollPane sp = new JScrollPane();
        String m1 = "Enter a new note:";
        KCheckBox cb = new KCheckBox("Issue note as chat message");
        txt.setLineWrap(true);
        txt.setDragEnabled(true);
        txt.setWrapStyleWord(true);
        txt.setRows(10);
        txt.setColumns(60);
        sp.getViewport().add(txt, null);
        message[0] = m1;
        message[1] = sp;
        message[2] = cb;
        // A message type of -1 is JOptionPane.PLAIN_MESSAGE, which shows no icon.
        int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message,
                "Create New Note", JOptionPane.OK_CANCEL_OPTION, -1);
        // An empty note is still sent. The optional chat copy goes to both master and players.
        if (r == JOptionPane.OK_OPTION && txt.getText() != null) {
            SendMsg.note(txt.getText());
            if (cb.isSelected()) {
                ChatMsg msg = new ChatMsg();
                msg.setMasterMsg("Player note: " + txt.getText());
                msg.setToMaster(true);
                msg.setToPlayers(true);
                msg.send();
            }
        }
    }

    public final void viewDice() {
        if (!SendMsg.isMasterConnectionValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to master!");
            return;
        }
        Object[] options = {"Close"};
        Object[] message = new Object[2];
        JTextField[] tf = new JTextField[10];
        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
        // Shows the ten custom dice slots, 0 to 9, read-only.
        for (int i = 0; i < 10; i++) {
            JPanel p2 = new JPanel();
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
            p2.add(new JLabel(Integer.toString(i) + ": "));
            tf[i] = new JTextField(Mapper.config.getDie(i), 30);
            tf[i].setEditable(false);
            p2.add(tf[i]);
            p1.add(p2);
        }
        message[0] = "View Custom Dice";
        message[1] = p1;

        KOptionPane.showOptionDialog(Mapper.getFrame(), message,
                "View Dice",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]);
    }

    private void editNoteAction() {
        if (!SendMsg.isMasterConnectionValid())
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to a master!");
        else
            SendMsg.lockNote();
    }

    public final void noteActions(final int note_type) {
        if (!SendMsg.isMasterConnectionValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to a master!");
            return;
        }

        // Opens one note window. note_type 0 edits player notes, 1 views them and 2 views
        // messages. Any other value gives an untitled, empty window that behaves like view mode.
        final JFrame frame = new MyFrame() {
            // Escape closes the window and releases the note lock
            protected JRootPane createRootPane() {
                ActionListener actionListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SendMsg.unlockNote();
                        Mapper.removeMenuBar(getJMenuBar());
                        editNotesItem.setEnabled(true);
                        viewNotesItem.setEnabled(true);
                        viewMsgsItem.setEnabled(true);
                        setVisible(false);
                        dispose();
                    }
                };
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
                JRootPane rp = new JRootPane();
                rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
                return rp;
            }
        };
        final JPanel pp = new JPanel(new BorderLayout());
        JPanel p, b;
        JPanel pane = new JPanel(new BorderLayout());
        final JTextArea txt = new JTextArea();
        JScrollPane sp = new JScrollPane();
        String title = null;
        Mapper.setMenuBar(frame, false);

        switch (note_type) {
            case 0:
                title = "Edit Player Notes";
                txt.setText(noteText.getText());
                break;

            case 1:
                title = "View Player Notes";
                txt.setText(noteText.getText());
                txt.setEditable(false);
                break;

            case 2:
                title = "View Messages";
                txt.setText(msgText.getText());
                txt.setEditable(false);
                break;

            default:
                break;
        }

        txt.setDragEnabled(true);
        // The three note menu items stay disabled while this window is open, so only one note
        // window exists at a time. Every close path turns them back on.
        editNotesItem.setEnabled(false);
        viewNotesItem.setEnabled(false);
        viewMsgsItem.setEnabled(false);
        frame.setTitle(title);
        frame.getContentPane().add(pane, null);
        // Closing from the window frame releases the note lock in every mode, as Escape does.
        frame.addWindowListener(new WindowAdapter() {
            // Intercept user use of system-menu close
            public void windowClosing(WindowEvent evt) {
                SendMsg.unlockNote();
                Mapper.removeMenuBar(frame.getJMenuBar());
                editNotesItem.setEnabled(true);
                viewNotesItem.setEnabled(true);
                viewMsgsItem.setEnabled(true);
                frame.dispose();
            }
        });
        txt.setLineWrap(true);
        txt.setWrapStyleWord(true);
        txt.setRows(20);
        txt.setColumns(60);
        sp.getViewport().add(txt, null);
        pp.add(sp, BorderLayout.CENTER);

        p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        FilterField ff = new FilterField(20);
        ff.setTextComponent(txt);
        p.add(ff);
        JButton b1 = new MyButton("Save...");
        b1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File f;
                if (!Mapper.isMacUI) {
                    JFileChooser chooser = new JFileChooser();

                    ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"},
                            "Text files");
                    ExampleFileView fileView = new ExampleFileView();

                    chooser.setFileView(fileView);
                    chooser.addChoosableFileFilter(filter);
                    chooser.setFileFilter(filter);
                    chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
                    chooser.setDialogTitle("Save " + ((note_type == 2) ? "messages" : "notes"));
                    int retval = chooser.showDialog(frame, Mapper.res.getString("saveMsg"));

                    if (retval != JFileChooser.APPROVE_OPTION)
                        return;
                    f = chooser.getSelectedFile();
                } else {
                    f = FileUtil.macChooseFile("Save " + ((note_type == 2) ? "message" : "notes"),
                            null, false, new String[]{".txt"}, false, false);
                }
                if (f == null)
                    return;
                // Ensures a .txt extension. println adds a trailing line separator to the saved
                // text.
                if (!f.getPath().endsWith(".txt"))
                    f = new File(f.getPath() + ".txt");
                try {
                    PrintStream ps = new PrintStream(new FileOutputStream(f));

                    ps.println(txt.getText());
                    ps.flush();
                    ps.close();
                }
                catch (Exception ex) {
                    JOptionPane.showMessageDialog(frame, "Error saving file: " + ex);
                }
            }
        });
        p.add(b1);
        pp.add(p, BorderLayout.SOUTH);
        pane.add(pp, BorderLayout.CENTER);

        b = new JPanel(true);
        pane.add(b, BorderLayout.SOUTH);
        if (note_type == 0) {
            JButton button = (JButton) b.add(new MyButton("OK"));

            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // OK sends the edited text first and releases the lock afterwards.
                    SendMsg.replaceNote(txt.getText());

                    SendMsg.unlockNote();
                    frame.setVisible(false);
                    Mapper.removeMenuBar(frame.getJMenuBar());
                    editNotesItem.setEnabled(true);
                    viewNotesItem.setEnabled(true);
                    viewMsgsItem.setEnabled(true);
                }
            });
            button = (JButton) b.add(new MyButton("Cancel"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SendMsg.unlockNote();
                    frame.setVisible(false);
                    Mapper.removeMenuBar(frame.getJMenuBar());
                    frame.dispose();
                    editNotesItem.setEnabled(true);
                    viewNotesItem.setEnabled(true);
                    viewMsgsItem.setEnabled(true);
                }
            });
        }
        else {
            // View modes close without sending an unlock.
            JButton button = (JButton) b.add(new MyButton("Close"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    frame.setVisible(false);
                    Mapper.removeMenuBar(frame.getJMenuBar());
                    frame.dispose();
                    editNotesItem.setEnabled(true);
                    viewNotesItem.setEnabled(true);
                    viewMsgsItem.setEnabled(true);
                }
            });
        }
        frame.pack();
        frame.setLocationRelativeTo(this);
        frame.setVisible(true);
    }

    public final void zoomAction() {
        if (!SendMsg.isMasterConnectionValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to master!");
            // The toggle is reset so the button never shows a zoom that did not happen.
            zoomToggle.setSelected(false);
            return;
        }
        if (map == null) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "No map to zoom!");
            zoomToggle.setSelected(false);
            return;
        }
        // Map point scaling is switched off around the rescale and back on afterwards.
        mapper.scaleMapPoint(false);
        // Selecting the toggle remembers the current scale and zooms out to the map's minimum
        // scale. Deselecting restores the remembered scale and recentres on the tracked character.
        if (zoomToggle.isSelected()) {
            mapper.setMapPoint();
            cur_scale = map.getMap().getScale();
            map.scaleMap(cur_scale, map.getMap().getMinScale());
        }
        else {
            map.scaleMap(map.getMap().getScale(), cur_scale);
            centerOnTrackedCharacter();
        }
        mapper.scaleMapPoint(true);
        map.repaint();
    }

    /**
     * Lays the icons out in a grid whose top-left corner is fbi's map location, selecting and
     * sending a move for each one. fbi must not be null. Icons that cannot move, have no parent
     * map or are hidden are removed from the caller's list.
     */
    public final void gatherIcons(ArrayList al, BaseIcon fbi) {
        double t = al.size();
        double f = Math.sqrt(t);
        // Grid is roughly square: for 10 icons, sqrt(10) ≈ 3.16, so cols = ceil(10 / 3.16) = 4 and
        // rows = ceil(10 / 4) = 3. With an empty list both come out 0, so nothing is placed.
        int cols = (int) Math.ceil(t / f);
        int rows = (int) Math.ceil(t / cols);
        int i, j;
        double my = 0;
        Rectangle r = new Rectangle();
        Point2D p = fbi.getMapLocation();
        Iterator it = al.iterator();

        while (it.hasNext()) {
            BaseIcon tbi = (BaseIcon) it.next();

            if (!tbi.moveOK() || tbi.getParentMap() == null || !tbi.isVisible())
                it.remove();
        }
        it = al.iterator();

        // The grid size comes from the list size before removals, so after removals the last rows
        // may stay empty or short.
        double xa = p.getX(), sx, sy = p.getY();

        for (i = 0; i < rows && it.hasNext(); i++) {
            sx = xa;
            for (j = 0; j < cols && it.hasNext(); j++) {
                BaseIcon tbi = (BaseIcon) it.next();
                double isize = tbi.getIconSize();

                // my is never reset, so each row is spaced by the largest icon size seen so far in
                // any row.
                if (isize > my)
                    my = isize;
                tbi.setMapLocation(new Point2D.Double(sx, sy));
                tbi.setLocation(tbi.getScreenLocation());
                r = r.union(BaseIcon.computeRepaintArea(tbi));
                tbi.setSelected(true);
                SendMsg.moveItem(null, tbi);
                // Each icon is placed half a unit after the previous one, measured from that
                // icon's own size.
                sx += isize + .5;
            }
            sy += my + .5;
        }
        // Only the union of the moved icons' repaint areas is redrawn.
        map.repaint(r);
    }

    /**
     * Only the first tracked icon in tree order is considered. It is centred only if the map can
     * track it and it is still marked tracking. map must not be null.
     */
    private void centerOnTrackedCharacter() {
        BaseIcon bi = (BaseIcon) ctm.getRoot();

        while (bi != null) {
            if (!bi.tracking)
                bi = (BaseIcon) bi.getNextNode();
            else {
                if (map.trackIcon(bi, true) && bi.tracking)
                    centerOnAction(bi);
                break;
            }
        }
    }

    /**
     * The map tab always goes at index 0. map must not be null.
     */
    public void dockMap() {
        mapPane.insertTab("Map - " + map.getName(),
                null, map.getScrollComponent(), null, 0);
    }


    public void setSessionName() {
        setSessionName(null);
    }

    /**
     * Set this client's name
     * @param name Name to set, or null
     */
    public void setSessionName(String name) {
        if (name != null)
            Mapper.config.setSessionName(name);
        setTitle(ClientTitle + " [" + Mapper.config.getSessionName() + "]");
        clientClient.setName(Mapper.config.getSessionName());
        SendMsg.name(Mapper.config.getSessionName());
    }

    public boolean mapIsCurrent(long id) {
        BaseIcon bi = findIconInTree(id);

        // True only when the id is in the tree and its icon's id equals the current map's id.
        return (bi != null && map != null && bi.getId() == map.getId());
    }

    public void addMapIcon(long id, String name) {
        // Adds a map entry only if no tree icon already has this id.
        if (findIconInTree(id) == null)
            addIconToList(new MapIcon(id, name));
    }

    public void setMap(MapDisplay md, final boolean do_centre) {
        BaseIcon bi;

        // Finds the first tracked icon in the tree before the old nodes are pruned. The same icon
        // in the new map then takes over tracking.
        for (bi = (BaseIcon) ctm.getRoot(); bi != null && !bi.tracking; bi = (BaseIcon) bi.getNextNode()) {}
        if (bi != null && bi.tracking) {
            bi = md.findIcon(bi);
            if (bi != null)
                bi.tracking = true;
        }
        if (Mapper.getCurrentDiceDialogIcon() != null)
            Mapper.getCurrentDiceDialogIcon().showQDD(false);
        boolean had_map = false;
        // Tears down the outgoing map. Listeners see it replaced by null before the new map is
        // announced.
        if (map != null) {
            had_map = true;
            map.setAboutToDispose();
            mapper.firePropertyChange("CurrentMap", map, null);
            Mapper.clearMapThumbWindow();
            if (Mapper.config.mapsDocked()) {
                // When maps are docked, tab 0 holds the current map, so the old tab is swapped for
                // the new one in place.
                if (mapPane.getTabCount() > 0)
                    mapPane.removeTabAt(0);
                mapPane.insertTab("Map - " + md.getName(), null, md.getScrollComponent(), null, 0);
            }
            map.removeAllIcons(false);
        }
        map = md;
        bi = (BaseIcon) ctm.getRoot();
        // Prunes everything from the tree except players, type 100 items, PCs, maps and documents
        // already sent.
        while (bi != null) {
            boolean toss = true;

            // Keep players, type 100 items, PCs and maps
            if (!bi.isPlayer() && bi.getType() != 100 &&
                    !bi.isPC() && !bi.isMap()) {
                // Keep documents that have been sent
                if (bi instanceof DocIcon && ((DocIcon) bi).sent)
                    toss = false;
            }
            else
                toss = false;
            if (toss) {
                bi.removeSheetPanel();
                bi.removeIconRename();
                bi.setDiceDialog(null);
                // The next node is fetched before removal, because a removed node no longer links
                // to the rest of the tree.
                BaseIcon tbi = (BaseIcon) bi.getNextNode();
                ctm.removeNodeFromParent(bi);
                bi = tbi;
            }
            else
                bi = (BaseIcon) bi.getNextNode();
        }
        if (map != null) {
            for (BaseIcon tbi : map.getIcons()) {
                BaseIcon obi = findIconInTree(tbi.getId());

                // An icon already in the tree is replaced by the new map's instance. Its char
                // sheet and tracking flag carry over.
                if (obi != null) {
                    ctm.removeNodeFromParent(obi);
                    tbi.cloneCharSheet(obi);
                    tbi.tracking = obi.tracking;
                    addIconToList(tbi);
                }
                else {
                    if (!tbi.isHidden() && tbi.isVisible() && tbi.showInTree())
                        addIconToList(tbi);
                }
                if (Mapper.roundPanel != null)
                    Mapper.roundPanel.checkInit(tbi);
                if (Mapper.config.iconTooltipsEnabled())
                    tbi.setTipText();
            }
        }
        zoomToggle.setSelected(false);
        map.loadMapImage();
        if (Mapper.config.mapsDocked()) {
            if (!had_map) {
                // With no earlier map there is no tab to replace. Inserting at 0 shifts the other
                // tabs right, so the selected index is bumped by one to keep the same tab
                // selected.
                int idx = mapPane.getSelectedIndex();

                try {
                    mapPane.insertTab("Map - " + md.getName(),
                            null, map.getScrollComponent(), null, 0);
                } catch (Exception ex) {
                }
                if (idx != -1)
                    mapPane.setSelectedIndex(idx + 1);
            }
        }
        else
            map.dockMap();
        mapper.firePropertyChange("CurrentMap", null, map);
        setIcons();
        if (map != null)
            map.getMap().fixHiddenIcons();
        // Centring, icon overlay setup and re-enabling input are queued on the dispatch thread.
        // Input is re-enabled only on this path.
        if (do_centre) {
            Runnable r = new Runnable() {
                public void run() {
                    if (map != null) {
                        Util.centerOn(map, map.getMapPoint(), false);
                        centerOnTrackedCharacter();
                    }
                    Mapper.iconOverlay.initIcons();
                    mapper.enableInput();
                }
            };
            Util.runOnDispatchThread(r);
        }
        // The tree is reloaded on the dispatch thread after all the node changes above.
        Runnable r = new Runnable() {
            public void run() {
                ctm.reload();
            }
        };
        Util.runOnDispatchThread(r);
        mapper.resetStatus();
    }

    public final MapDisplay getMap() {
        return map;
    }

    public final String getCsLocker(long id) {
        // When there is no master connection, a message string is returned in place of a locker
        // name.
        if (!SendMsg.isMasterConnectionValid())
            return "No connection to master";
        return SendMsg.charSheetLocker(id);
    }

    public final boolean isAway() {
        return isAway;
    }
}
