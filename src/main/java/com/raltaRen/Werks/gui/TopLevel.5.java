package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.panels.ListPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CampaignIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.script.pub.ClientEvent;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingworker.SwingWorker;

public class TopLevel extends MyFrame implements KeyListener {
    private Mapper mapper = Mapper.getInstance();
    private final List<MapDisplay> mapList = Collections.synchronizedList(new ArrayList<MapDisplay>());
    private JFrame treeDialog;
    private JFrame iconDialog;
    private ArrayList<Component> externalMapPanes = new ArrayList<Component>();
    public JPanel diconParentPanel;
    public JPanel diconPanel;
    private HashMap<Long, BaseIcon> iconTable = new HashMap<Long, BaseIcon>();

    private File exportDir;
    CampaignIcon campaign;
    final CampaignTreeModel tm = new CampaignTreeModel(null, true);
    JSplitPane jSplitPane1 = new JSplitPane();
    public MapDisplay map;
    public final JTabbedPane mapPane = new MyTabPane();
    JPanel leftPane = new JPanel();
    public String fileName;
    JToggleButton zoomToggle;
    JToggleButton awayToggle;
    public ClientWorker masterClient;
    String hostName;
    BaseIcon charRoot;
    private final List<BaseIcon> playerList = Collections.synchronizedList(new ArrayList<BaseIcon>());
    private boolean isAway;
    private boolean isChatting;
    boolean modified;
    private EventListenerList listenerList = new EventListenerList();

    class CampaignLoader extends SwingWorker<Void, Void> {
        String fn;
        boolean supress_modify;

        CampaignLoader() {
            this(null, false);
        }

        CampaignLoader(String fn, boolean supress_modify) {
            this.fn = fn;
            this.supress_modify = supress_modify;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // In demo mode 3 nothing is loaded, but done() still re-enables input.
            if (!Mapper.isDemo3()) {
                // For an auto-load, the modified flag is cleared before loading so the pending
                // flag does not carry into the loaded campaign.
                if (supress_modify)
                    modified = false;

                mapper.disableInput();
                openCampaignAction(fn);
            }
            return null;
        }

        @Override
        protected void done() {
            // done() runs after doInBackground ends, whether it returned or threw, so input
            // disabled at the start is always re-enabled.
            fn = null;
            mapper.enableInput();
        }
    }

    /**
     * True if any icon holds a local character-sheet lock. Also true if keyboard focus is inside a
     * MultiList or ListPanel, found by walking up from the focus owner through its parents.
     */
    public boolean editingCharSheet() {
        for (BaseIcon bi : iconTable.values()) {
            if (bi.localCharSheetLock())
                return true;
        }

        for (Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();c != null;c = c.getParent()) {
            if (c instanceof MultiList || c instanceof ListPanel)
                return true;
        }

        return false;
    }

    public boolean fileExit_actionPerformed(ActionEvent e) {
        // The prompts are skipped with no campaign, in demo mode 2, or when the raltaRen.fastExit
        // system property is true. False means the user chose to stay. Only No on the abandon
        // prompt and Cancel on the save prompt stop the exit.
        if (campaign != null && !Mapper.isDemo2() && !Boolean.getBoolean("raltaRen.fastExit")) {
            if (editingCharSheet()) {
                int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("csed") + Mapper.res.getString("qMsg"), Mapper.res.getString("abandon"), JOptionPane.YES_NO_OPTION);
                if (r == JOptionPane.NO_OPTION)
                    return false;
            }

            if (modified) {
                int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("cMod"), Mapper.res.getString("save"), JOptionPane.YES_NO_CANCEL_OPTION);
                if (r == JOptionPane.CANCEL_OPTION)
                    return false;

                if (r == JOptionPane.YES_OPTION)
                    saveCampaignAction(false);
            }
        }

        saveConfig();

        if (Mapper.isDemo3())
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("evalMsg"));

        disconnectAllClients();

        if (Mapper.haveBonjour) {
            ((BonjourUpdate) Mapper.bonjourUpdate).stopCharSheetPublish();
            ((BonjourUpdate) Mapper.bonjourUpdate).stopMaster();
            Mapper.stopBonjourDebug();
        }

        // Fade the window out and exit once the animation ends
        if (Mapper.isMac && (Mapper.javaVersion > 1.5012) && MyProps.hasAppleProps()) {
            Animator animator = new Animator(1000, new TimingTarget() {
                public void timingEvent(float fraction) {
                    getRootPane().putClientProperty("Window.alpha", fraction);
                }

                public void begin() {
                }

                public void end() {
                    System.exit(0);
                }

                public void repeat() {
                }
            });

            // Starting at fraction 1.0 and running backward makes the alpha fall from 1 to 0.
            // Setting the start alpha first keeps the first frame from showing a different
            // opacity.
            animator.setStartFraction(1.0f);
            animator.setStartDirection(Animator.Direction.BACKWARD);
            getRootPane().putClientProperty("Window.alpha", animator.getStartFraction());
            animator.start();
            return false;
        }

        System.exit(0);
        return true;
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // WINDOW_CLOSING is not passed to super, so the frame's default close operation never
        // runs. Closing always goes through the exit logic, which may return without exiting.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            mapper.disableInput();
            fileExit_actionPerformed(null);
            mapper.enableInput();
        } else {
            super.processWindowEvent(e);
        }
    }

    public void autoLoad() {
        // Only the most recent file is tried, and only if it exists as a regular file. Otherwise
        // the demo loads when raltaRen.autoLoadDemo is set, or input is re-enabled directly.
        if (!Mapper.isDemo2() && Mapper.config.autoLoad() && Mapper.config.recentFiles().size() > 0) {
            String fn = (String) Mapper.config.recentFiles().get(0);

            if (fn != null && fn.length() > 0) {
                File f = new File(fn);

                if (f.exists() && f.isFile()) {
                    (new CampaignLoader(fn, true)).execute();
                    return;
                }
            }
        }

        if (Boolean.getBoolean("raltaRen.autoLoadDemo")) {
            (new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    loadDemoCampaign(null);
                    return null;
                }
            }).execute();
        } else {
            System.clearProperty("reallyLoading");
            mapper.enableInput();
        }
    }

    public void addMapPane(MapDisplay md) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mapPane.insertTab(map.getMapIcon().toString(), null, map.getScrollComponent(), null, 0);
                mapPane.setSelectedIndex(0);
                setCurrentMap(md);
                // The second invokeLater defers centring and focus until the tab change is
                // processed. map is checked again because it may have been cleared by then.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (map != null) {
                            Util.centerOn(map, map.getMapPoint(), false);
                            map.requestFocus();
                        }
                    }
                });
            }

        });
    }

    public void addMapPanel(String title, Icon icon, Component component, String tip) {
        // externalMapPanes keeps a component from being added twice. Remove and configure only act
        // on components registered here.
        if (!externalMapPanes.contains(component)) {
            externalMapPanes.add(component);
            mapPane.addTab(title, icon, component, tip);
        }
    }

    public void removeMapPanel(Component component) {
        if (externalMapPanes.contains(component)) {
            externalMapPanes.remove(component);
            // Failures while removing the tab are ignored. The component is already unregistered
            // from externalMapPanes at this point.
            try {
                mapPane.remove(component);
            } catch (ArrayIndexOutOfBoundsException ae) {
            } catch (Exception ex) {
            }
        }
    }

    public boolean showDmRolls() {
        return Mapper.config.showDmRolls();
    }

    public void configureMapPanel(String title, Icon icon, Component component, String tip) {
        if (!externalMapPanes.contains(component))
            return;

        int idx = mapPane.indexOfComponent(component);
        mapPane.setIconAt(idx, icon);
        mapPane.setTitleAt(idx, title);
        mapPane.setToolTipTextAt(idx, tip);
    }

    public void setSessionName(String oldName, String newName) {
        masterClient.setName(newName);
        // Clients are renamed by their name@host identifiers.
        SendMsg.renameClient(oldName + '@' + hostName, newName + '@' + hostName);
    }

    public void setStatusText(String s) {
        mapper.setStatusText(s);
        // A new status text also resets the progress value to 0.
        mapper.setStatusValue(0);
    }

    private void dockCharSheets() {
        Runnable r = new Runnable() {
            public void run() {
                // Matching icons are collected first and docked afterwards, so docking never runs
                // while iconTable is being iterated.
                ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
                for (BaseIcon bi : iconTable.values()) {
                    if (bi.isIcon() && bi.displayCharSheet())
                        al.add(bi);
                }

                for (BaseIcon bi : al) {
                    bi.dockCharSheet();
                }
            }
        };

        Util.runOnDispatchThread(r);
    }

    public void dockMaps() {
        // Iterating an array snapshot avoids holding the synchronized list while each map docks.
        MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
        for (MapDisplay md : maps) {
            md.setMapPoint();
            md.dockMap();
        }
    }

    private void setTreeLocation(boolean dt) {
        // The docked flag is stored before branching, so the config reflects the requested state.
        // Docking saves the floating frame's bounds before disposing it.
        Mapper.config.setTreeDocked(dt);

        if (Mapper.config.treeDocked()) {
            if (treeDialog != null) {
                Mapper.config.setTreeLocation(treeDialog.getBounds());
                treeDialog.setVisible(false);
                Mapper.removeMenuBar(treeDialog.getJMenuBar());
                treeDialog.dispose();
                treeDialog = null;
            }

            Mapper.audioPanel.setFloating(false);
            leftPane.setPreferredSize(new Dimension(Mapper.config.getDividerLocation(),
                    leftPane.getPreferredSize().height));
            jSplitPane1.setLeftComponent(leftPane);
            jSplitPane1.setDividerLocation(Mapper.config.getDividerLocation());
            leftPane.setVisible(!Mapper.config.treeHidden());
        } else {
            Rectangle r = getBounds();
            // A divider location of 0 or less is not saved, so an unlaid-out or collapsed pane
            // does not overwrite the stored width.
            if (jSplitPane1.getDividerLocation() > 0)
                Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());

            jSplitPane1.remove(leftPane);
            jSplitPane1.setLeftComponent(null);
            treeDialog = new MyFrame(Mapper.res.getString("campaign"));

            Mapper.setMenuBar(treeDialog, false);
            treeDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    setTreeLocation(true);
                    // The close handler re-docks the panel right away and saves the config on a
                    // later event-queue turn.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            saveConfig();
                        }
                    });
                }
            });

            Mapper.audioPanel.setFloating(true);
            treeDialog.getContentPane().add(leftPane);
            treeDialog.pack();
            treeDialog.getBounds();

            // The floating frame reopens at its saved bounds, or else at the main frame's top-left
            // corner.
            if (Mapper.config.getTreeLocation() != null) {
                treeDialog.setBounds(Mapper.config.getTreeLocation());
            } else {
                treeDialog.setLocation(r.x, r.y);
            }

            treeDialog.setVisible(true);
        }
    }

    public void setIconLocation(boolean dt) {
        Mapper.config.setIconsDocked(dt);
        if (Mapper.config.iconsDocked()) {
            if (iconDialog != null) {
                Mapper.config.setIconLocation(iconDialog.getBounds());
                iconDialog.setVisible(false);
                Mapper.removeMenuBar(iconDialog.getJMenuBar());
                iconDialog.dispose();
                iconDialog = null;
            }

            diconParentPanel.add(diconPanel, BorderLayout.SOUTH);
            diconPanel.setVisible(!Mapper.config.hideIconToolbar());
            diconParentPanel.invalidate();
            diconParentPanel.validate();
            diconParentPanel.repaint();
        } else {
            Rectangle r = this.getBounds();
            diconParentPanel.remove(diconPanel);
            // The toolbar is made visible before it moves into its own frame. Whether it shows is
            // then decided by the frame's visibility.
            diconPanel.setVisible(true);
            diconParentPanel.invalidate();
            diconParentPanel.validate();
            diconParentPanel.repaint();
            iconDialog = new MyFrame(Mapper.res.getString("iconTB"));
            iconDialog.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
            Mapper.setMenuBar(iconDialog, false);
            iconDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    setIconLocation(true);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            saveConfig();
                        }
                    });
                }
            });

            iconDialog.getContentPane().add(diconPanel);
            iconDialog.pack();
            iconDialog.getBounds();
            if (Mapper.config.getIconLocation() != null) {
                iconDialog.setBounds(Mapper.config.getIconLocation());
            } else {
                iconDialog.setLocation(r.x, r.y);
            }

            iconDialog.setVisible(!Mapper.config.hideIconToolbar());
        }
    }

    public void adjustEffects(int mins) {
        // Effect durations are not adjusted while a round panel exists.
        if (Mapper.roundPanel != null)
            return;

        // Minutes are scaled by 60 over the round duration. For example, 2 minutes with a round
        // duration of 6 gives 2 × 10 = 20. Only mutable icons are adjusted.
        double seconds = mins * (60.0 / Mapper.csp.roundDuration());
        for (BaseIcon bi : getIcons()) {
            if (bi.isMutable())
                bi.bumpEffectDuration(seconds);
        }
    }

    private String loadSaveDialog(boolean open, boolean export) {
        // Export on the Mac UI uses the native chooser and always returns a path ending in .kwc.
        if (Mapper.isMacUI && export) {
            String fn = null;
            if (fileName != null) {
                File f = new File(fileName);
                fn = f.getName();
                if (export && fn.endsWith(".cpn"))
                    fn = fn.replace(".cpn", ".kwc");
            }
            File f = FileUtil.macChooseFile(Mapper.res.getString("exportCampaign"), exportDir, fn, false, new String[]{".kwc"}, false, false);
            if (f != null) {
                exportDir = f.getParentFile();
                Mapper.config.setLastExportDir(exportDir.getAbsolutePath());
                if (f.getName().endsWith(".kwc"))
                    return f.getPath();
                else
                    return f.getPath() + ".kwc";
            }
        } else {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter;

            if (export)
                filter = new ExampleFileFilter(new String[]{"kwc"}, Mapper.res.getString("kwc"));
            else
                filter = new ExampleFileFilter(new String[]{"cpn", "gcpn"}, Mapper.res.getString("cpn"));

            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);

            // The suggested export name swaps the campaign extension for .kwc. For example, a.cpn
            // becomes a.kwc and a.gcpn becomes a.kwc.
            if (export) {
                if (fileName != null) {
                    String s = fileName;
                    if (s.endsWith(".cpn"))
                        s = s.substring(0, s.length() - 4) + ".kwc";
                    else if (s.endsWith(".gcpn"))
                        s = s.substring(0, s.length() - 5) + ".kwc";

                    chooser.setSelectedFile(new File(s));
                }

                if (exportDir == null || !exportDir.exists() || !exportDir.isDirectory())
                    chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
                else
                    chooser.setCurrentDirectory(exportDir);
            } else {
                File f = new File(Mapper.config.getCampaignDir());

                // If the stored campaign directory is missing, the chooser opens in its parent
                // instead.
                if (f.exists() && f.isDirectory())
                    chooser.setCurrentDirectory(f);
                else
                    chooser.setCurrentDirectory(f.getParentFile());

                if (fileName != null)
                    chooser.setSelectedFile(new File(f.getAbsolutePath() + "/" + fileName));
            }

            int retval = JFileChooser.CANCEL_OPTION;

            // The directory-change listener is attached only for open or save, and is removed once
            // the dialog closes.
            if (!export) {
                chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);
            }

            if (open) {
                chooser.setDialogTitle(Mapper.res.getString("loadCampaign"));
                retval = chooser.showOpenDialog(Mapper.getFrame());
            } else if (export) {
                chooser.setDialogTitle(Mapper.res.getString("exportCampaign"));
                retval = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("export"));
            } else {
                chooser.setDialogTitle(Mapper.res.getString("saveCampaign"));
                retval = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
            }

            if (!export)
                chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            if (retval == JFileChooser.APPROVE_OPTION) {
                File f = chooser.getSelectedFile();
                if (f != null) {
                    // Open and save only accept files within the content area. Export accepts any
                    // location.
                    if (!open && export || FileUtil.withinContent(f)) {
                        if (!export) {
                            Mapper.config.setCampaignDir(f.getParent());

                            // Save appends .cpn unless the name already ends with it. Open returns
                            // the chosen path unchanged.
                            if (!open) {
                                String s = f.toString();
                                if (!s.endsWith(".cpn"))
                                    return s + ".cpn";
                                else
                                    return s;
                            } else {
                                return f.toString();
                            }
                        } else {
                            exportDir = f.getParentFile();
                            Mapper.config.setLastExportDir(exportDir.getAbsolutePath());
                            // Every .gcpn or .cpn occurrence in the path is removed before .kwc is
                            // ensured. For example, x.cpn becomes x.kwc.
                            String s = f.toString().replaceAll("\\.gcpn", "");
                            s = s.replaceAll("\\.cpn", "");
                            if (!s.endsWith(".kwc"))
                                return s + ".kwc";
                            else
                                return s;
                        }
                    } else {
                        JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
                    }
                }
            }
        }

        // Null means the dialog was cancelled or the file was rejected.
        return null;
    }

    public void setCurrentMap(MapDisplay md) {
        // md must not be null when it differs from the current map, because its map icon is read
        // below.
        if (map == md)
            return;

        MapDisplay old_map = map;
        map = md;

        mapper.firePropertyChange("CurrentMap", old_map, map);
        Mapper.getInstance().firePropertyChange("PropChanged");

        // An active zoom toggle is switched off and zoomAction is run on the newly current map.
        if (zoomToggle.isSelected()) {
            zoomToggle.setSelected(false);
            zoomAction();
        }

        updateNode(map.getMapIcon());
    }

    public ClientWorker findClient(ObjectOutput oos) {
        // getClients returns a copy, so the lookups below iterate safely while playerList changes.
        // Every entry in playerList is cast to ClientIcon.
        for (BaseIcon bi : getClients()) {
            if (((ClientIcon) bi).client.matchConnection(oos))
                return ((ClientIcon) bi).client;
        }

        return null;
    }

    public ClientWorker findClient(String id) {
        BaseIcon bi = findClientNode(id);
        if (bi != null)
            return ((ClientIcon) bi).client;
        return null;
    }

    public BaseIcon findClientNode(ClientWorker w) {
        for (BaseIcon bi : getClients()) {
            if (((ClientIcon) bi).client == w)
                return bi;
        }

        return null;
    }

    public BaseIcon findClientNode(String id) {
        for (BaseIcon bi : getClients()) {
            if (((ClientIcon) bi).client.getID().equals(id))
                return bi;
        }

        return null;
    }

    public boolean findClientByExactName(String id) {
        // Names match ignoring case, and the master's own name counts. Clients with a reconnect in
        // progress are skipped, so their old names do not block reuse.
        if (masterClient.getName().equalsIgnoreCase(id))
            return true;

        for (BaseIcon bi : getClients()) {
            ClientWorker cw = ((ClientIcon) bi).client;
            if (!cw.reconnectInProgress() && cw.getName().equalsIgnoreCase(id))
                return true;
        }

        return false;
    }

    public BaseIcon findClientByName(String id) {
        for (BaseIcon bi : getClients()) {
            // This is a prefix match against the lower-cased name, so id must already be lower
            // case. The first match in list order wins.
            if (((ClientIcon) bi).client.getName().toLowerCase().startsWith(id))
                return bi;
        }

        return null;
    }

    public CampaignTreeModel getTreeModel() {
        return tm;
    }

    public ArrayList<BaseIcon> getClients() {
        return new ArrayList<BaseIcon>(playerList);
    }

    public Object[] getClientList() {
        ArrayList<String> al = new ArrayList<String>();
        for (BaseIcon bi : getClients()) {
            al.add(((ClientIcon) bi).client.getID());
        }

        return al.toArray();
    }

    private ArrayList<BaseIcon> browseInto(BaseIcon bi) {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();

        // The walk runs across the siblings and recurses into folders, collecting only PCs.
        for (;bi != null;bi = (BaseIcon) bi.getNextSibling()) {
            if (bi.isPC()) {
                al.add(bi);
            } else if (bi.isFolder()) {
                // An empty folder's getFirstChild throws NoSuchElementException, which is treated
                // as having no children.
                try {
                    al.addAll(browseInto((BaseIcon) bi.getFirstChild()));
                } catch (NoSuchElementException e) {
                }
            }
        }

        return al;
    }

    public BaseIcon[] getBrowsableIcons() {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();

        // The tree model is locked while the character tree is walked. When player browsing is
        // off, an empty array is returned.
        synchronized (tm) {
            if (isPlayerBrowsingEnabled())
                al = browseInto((BaseIcon) charRoot.getFirstChild());
        }

        return al.toArray(new BaseIcon[0]);
    }

    public void removeIconFromCache(BaseIcon tbi) {
        for (BaseIcon bi : getClients()) {
            ((ClientIcon) bi).client.removeIconFromCache(tbi.getId());
        }
    }

    public void clearCachedIcons() {
        for (BaseIcon bi : getClients()) {
            ((ClientIcon) bi).client.clearIconCache();
        }
    }

    public boolean isAway() {
        return isAway;
    }

    public boolean isChatting() {
        return isChatting;
    }

    public void checkAway() {
        // Clears the away state and announces the master's return.
        if (isAway) {
            awayToggle.setSelected(false);
            setClientAway(null, false, true);
        }
    }

    public void setClientAway(ClientWorker c, boolean b, boolean annc) {
        String id;

        // A null c means the master. For a client, annc selects the away flag and otherwise the
        // chatting flag. For the master, the away flag is always set.
        if (c != null) {
            id = c.getID();
            BaseIcon bi;
            // A client not found in the tree gets no local state change, but the message below is
            // still sent.
            if ((bi = findClientNode(c)) != null) {
                if (annc)
                    c.setAway(b);
                else
                    c.setChatting(b);
                updateClientNode(bi);
            }
        } else {
            masterClient.setAway(b);
            id = masterClient.getID();
            isAway = b;
        }

        if (annc) {
            ChatMsg msg = new ChatMsg();
            msg.setIgnoreChatter(true);
            msg.setCw(c);
            msg.setMasterMsg(Mapper.res.getString("awayMsg1")
                    + (b ? Mapper.res.getString("awayMsg2") : Mapper.res.getString("awayMsg3"))
                    + Mapper.res.getString("awayMsg4"));
            msg.setToMaster(true);
            msg.setToPlayers(true);
            msg.send();

            // Event code 3 marks going away and 4 marks coming back.
            fireEvent(new ClientEvent(this, id, b ? 3 : 4), listenerList);
        }

        SendMsg.clientAway(id, b, annc);
    }

    public void setChatting(boolean b) {
        masterClient.setChatting(b);
        isChatting = b;
        // Chatting state goes out through the same away message with no announcement.
        SendMsg.clientAway(masterClient.getID(), b, false);
    }

}
