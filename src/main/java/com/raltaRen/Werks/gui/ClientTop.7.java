package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.dialogs.PrefsDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.Mapper;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class ClientTop extends MyFrame implements KeyListener {
    protected Mapper mapper = Mapper.getInstance();
    public MapDisplay map;
    JSplitPane jSplitPane1 = new JSplitPane();
    JPanel leftPane = new JPanel();
    private MapThumbnail mapThumb;
    public DnDJTree cTree;
    final CampaignTreeModel ctm = new CampaignTreeModel(null, false);
    public JToolBar toolBar = new MyToolBar("raltaRen.Werks");
    JPanel mtPane;
    private JFrame treeDialog;
    private JFrame iconDialog;
    public JPanel diconPanel;
    public JPanel diconParentPanel;

    public final void prefsAction() {
        // cfg holds the settings from before the dialog opens. Each branch below compares it with
        // Mapper.config and runs only where that setting changed, so an OK with no changes does
        // little beyond saving.
        Config cfg = new Config(Mapper.config);
        PrefsDialog pd = new PrefsDialog(Mapper.getFrame());
        // This is set once a branch has repainted the map, so later branches that only need a
        // repaint skip theirs. The font-size branch sets it without checking it, because
        // fontSizeChanged runs regardless.
        boolean map_painted = false;
        if (pd.showDialog()) {
            // Window and dialog bounds are copied into the config before save(), so the saved file
            // holds the current geometry.
            Mapper.config.setFrameBounds(getBounds());
            mapper.setDialogBounds();

            if(iconDialog != null) {
                Mapper.config.setIconLocation(iconDialog.getBounds());
                Mapper.config.setHideIconToolbar(iconDialog.isVisible());
            }
            Mapper.config.save();
            if(cfg.getIOIconSize() != Mapper.config.getIOIconSize()) {
                Mapper.iconOverlay.initIcons();
            }

            System.setProperty("raltaRen.alwaysResolve", Boolean.toString(Mapper.config.alwaysResolve()));
            if(cfg.getMulticastPort() != Mapper.config.getMulticastPort() || cfg.useBonjour() != Mapper.config.useBonjour()) {
                startMulticastJob();
            }
            if(cfg.treeDocked() != Mapper.config.treeDocked()) {
                setTreeLocation(Mapper.config.treeDocked());
            }
            if(cfg.iconsDocked() != Mapper.config.iconsDocked()) {
                setIconLocation(Mapper.config.iconsDocked());
            }
            if(cfg.treeHidden() != Mapper.config.treeHidden()) {
                // The second argument is 0 when the tree is now hidden and 1 when it is shown.
                toggleTreeExpand(null, ((Mapper.config.treeHidden()) ? 0 : 1));
            }
            if(cfg.hideIconToolbar() != Mapper.config.hideIconToolbar()) {
                mapper.handleHideIconToolbar();
            }
            if(cfg.hideToolbar() != Mapper.config.hideToolbar()) {
                mapper.handleHideToolbar();
            }

            if(cfg.useBigRP() != Mapper.config.useBigRP() || cfg.roundDocked() != Mapper.config.roundDocked()) {
                mapper.addRoundPanel();
            }
            if(cfg.newRenderMode() != Mapper.config.newRenderMode()) {
                mapper.updateLAF();
            }
            if(cfg.chatDocked() != Mapper.config.chatDocked()) {
                // The removal delay is reset whenever docking flips, so it always follows the dock
                // state: 0 when docked, 5 when floating.
                if(Mapper.config.chatDocked()) {
                    Mapper.config.setChatRemovalDelay(0);
                    Mapper.iconOverlay.addChatPanel(Mapper.chatPanel.getPanel(true));
                } else {
                    Mapper.config.setChatRemovalDelay(5);
                    Mapper.iconOverlay.removeChatPanel();
                }
                Mapper.chatPanel.setDocked(Mapper.config.chatDocked());
            }
            if(cfg.autoHideToolBar() != Mapper.config.autoHideToolBar()) {
                if(!Mapper.config.autoHideToolBar() && !toolBar.isVisible()) {
                    toolBar.setVisible(true);
                }
            }
            if(cfg.autoHideCampaignTree() != Mapper.config.autoHideCampaignTree()) {
                if(!Mapper.config.autoHideCampaignTree() && !leftPane.isVisible()) {
                    leftPane.setVisible(true);
                }
            }
            if(cfg.autoHideIconToolBar() != Mapper.config.autoHideIconToolBar()) {
                if(!Mapper.config.autoHideIconToolBar() && !diconPanel.isVisible()) {
                    diconPanel.setVisible(true);
                }
            }

            if(cfg.namesHidden() != Mapper.config.namesHidden() && map != null && !map_painted) {
                map_painted = true;
                map.repaint();
            }
            if(cfg.useGradient() != Mapper.config.useGradient() && map != null && !map_painted) {
                map_painted = true;
                map.repaint();
            }
            if(cfg.useIconBorder() != Mapper.config.useIconBorder() && map != null && !map_painted) {
                map_painted = true;
                map.repaint();
            }

            if(cfg.getFontSize() != Mapper.config.getFontSize() || cfg.iconBoxes() != Mapper.config.iconBoxes()) {
                if(cfg.getFontSize() != Mapper.config.getFontSize()) {
                    Mapper.setIconFont();
                }
                if(map != null) {
                    map.fontSizeChanged();
                    map_painted = true;
                }
            }
            if(cfg.showHealthBar() != Mapper.config.showHealthBar() && map != null && !map_painted) {
                map_painted = true;
                map.repaint();
            }

            if((cfg.getChatFontSize() != Mapper.config.getChatFontSize() ||
                    cfg.getChatFont() != Mapper.config.getChatFont()) && map != null && !map_painted) {
                map_painted = true;
                Mapper.chatPanel.repaint();
            }
            if(cfg.charSheetsDocked() != Mapper.config.charSheetsDocked()) {
                dockCharSheets();
            }
            if(cfg.mapsDocked() != Mapper.config.mapsDocked()) {
                dockMaps();
            }

            if(cfg.calDocked() != Mapper.config.calDocked()) {
                mapper.addCalIcon();
            }
            if((cfg.renderQuality() != Mapper.config.renderQuality()) && map != null && !map_painted) {
                map.getMap().rebuildDisplay();
                map.getMap().repaint(map.getMap().getViewRect());
                map_painted = true;
            }
            if(!cfg.getChatColour().equals(Mapper.config.getChatColour()) && map != null && Mapper.chatPanel.isVisible() && !map_painted) {
                Mapper.chatPanel.repaint();
                map_painted = true;
            }
            if(!cfg.getSessionName().equals(Mapper.config.getSessionName())) {
                setSessionName();
            }
            if(cfg.autoReconnect() != Mapper.config.autoReconnect()) {
                SendMsg.autoReconnect(Mapper.config.autoReconnect());
            }
            if(Mapper.config.bgColour() != cfg.bgColour()) {
                Mapper.chatPanel.histRefresh();
            }
            if(cfg.useIQS() != Mapper.config.useIQS()) {
                mapper.createIQS();
            }

            // move quick tools and dice panel?
            if(cfg.dpTabsOnLeft() != Mapper.config.dpTabsOnLeft() ||
                    cfg.dicePanelDocked() != Mapper.config.dicePanelDocked() ||
                    cfg.getChatFontSize() != Mapper.config.getChatFontSize() ||
                    cfg.useChatFontSize() != Mapper.config.useChatFontSize()) {
                resetQDDtabs();
                mapper.setFontSizeIQS();
            }
            if(cfg.thumbInIT() != Mapper.config.thumbInIT()) {
                if(!Mapper.config.thumbInIT()) {
                    mtPane.remove(mapThumb);
                    mtPane.remove(mapper.getZoomWindow());
                } else {
                    mtPane.add(mapThumb, BorderLayout.WEST);
                    mtPane.add(mapper.getZoomWindow(), BorderLayout.EAST);
                }
                // After the thumbnail and zoom window are added or removed, the parent is laid out
                // again so the space they used is reclaimed.
                mtPane.getParent().invalidate();
                mtPane.getParent().validate();
                mtPane.getParent().repaint();
            }

            if(cfg.iconTooltipsEnabled() != Mapper.config.iconTooltipsEnabled()) {
                Mapper.toggleIconTooltips();
            }
            if(cfg.ioTipsEnabled() != Mapper.config.ioTipsEnabled()) {
                Mapper.iconOverlay.setTooltips(Mapper.config.ioTipsEnabled());
            }
            if(Mapper.roundPanel != null && cfg.useMiniRP() != Mapper.config.useMiniRP()) {
                if(Mapper.config.useMiniRP()) {
                    Mapper.roundPanel.recreateMini();
                } else {
                    Mapper.roundPanel.destroyMini();
                }
            }
            if(Mapper.roundPanel != null && (cfg.getMiniBefore() != Mapper.config.getMiniBefore() || cfg.getMiniAfter() != Mapper.config.getMiniAfter())) {
                Mapper.roundPanel.recreateMini();
            }

            // These two are applied on every confirmed dialog, whether or not they changed.
            mapper.enableAutoTarget(Mapper.config.autoTarget());
            mapper.enableAutoDeselectIcons(Mapper.config.autoDeselectIcons());
        }
    }

    private void setTreeLocation(boolean dt) {
        final ClientTop me = this;
        // The new state is written first, because the branch below reads it back from the config.
        Mapper.config.setTreeDocked(dt);
        if(Mapper.config.treeDocked()) {
            if(treeDialog != null) {
                // The floating bounds are stored before dispose, so the next undock reopens the
                // window in the same place.
                Mapper.config.setTreeLocation(treeDialog.getBounds());
                treeDialog.setVisible(false);
                Mapper.removeMenuBar(treeDialog.getJMenuBar());
                treeDialog.dispose();
                treeDialog = null;
            }
            Mapper.audioPanel.setFloating(false);
            jSplitPane1.setLeftComponent(leftPane);
            // The saved divider is applied only while the split reports a positive position.
            if(jSplitPane1.getDividerLocation() > 0) {
                jSplitPane1.setDividerLocation(Mapper.config.getDividerLocation());
            }
            leftPane.setVisible(!Mapper.config.treeHidden());
        } else {
            Rectangle r = getBounds();
            // The divider position is stored before the left pane is removed, so docking again can
            // restore it. A position of 0 or less is never stored.
            if(jSplitPane1.getDividerLocation() > 0) {
                Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());
            }
            jSplitPane1.remove(leftPane);
            jSplitPane1.setLeftComponent(null);
            treeDialog = new MyFrame("Campaign");
            Mapper.setMenuBar(treeDialog, false);
            // Closing the floating window docks the tree again. The save is queued so it runs
            // after setTreeLocation(true) has updated the config, including the stored window
            // bounds.
            treeDialog.addWindowListener( new WindowAdapter()  {
                public void windowClosing(WindowEvent evt) {
                    me.setTreeLocation(true);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            Mapper.config.save();
                        }
                    });
                }
            } );
            Mapper.audioPanel.setFloating(true);
            treeDialog.getContentPane().add(leftPane);
            treeDialog.pack();
            treeDialog.getBounds();
            // Saved bounds win. On the first undock there are none, and the window opens at the
            // main frame's top-left corner.
            if(Mapper.config.getTreeLocation() != null) {
                treeDialog.setBounds(Mapper.config.getTreeLocation());
            } else {
                treeDialog.setLocation(r.x, r.y);
            }
            treeDialog.setVisible(true);
        }
    }

    public final void setIconLocation(boolean dt) {
        Mapper.config.setIconsDocked(dt);
        if(Mapper.config.iconsDocked()) {
            if(iconDialog != null) {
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
            Rectangle r = getBounds();
            if(jSplitPane1.getDividerLocation() > 0) {
                Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());
            }
            diconParentPanel.remove(diconPanel);
            // The panel is forced visible while it moves into its own frame. The hide setting is
            // applied to the frame itself further down.
            diconPanel.setVisible(true);
            diconParentPanel.invalidate();
            diconParentPanel.validate();
            diconParentPanel.repaint();
            final ClientTop me = this;
            iconDialog = new MyFrame("Icon Toolbar");
            Mapper.setMenuBar(iconDialog, false);
            iconDialog.addWindowListener( new WindowAdapter()  {
                public void windowClosing(WindowEvent evt) {
                    // This mirrors the tree window: closing docks the icon toolbar, and the save
                    // runs afterwards on the event queue.
                    me.setIconLocation(true);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            Mapper.config.save();
                        }
                    });
                }
            } );

            iconDialog.getContentPane().add(diconPanel);
            iconDialog.pack();
            iconDialog.getBounds();
            if(Mapper.config.getIconLocation() != null) {
                iconDialog.setBounds(Mapper.config.getIconLocation());
            } else {
                iconDialog.setLocation(r.x, r.y);
            }
            iconDialog.setVisible(!Mapper.config.hideIconToolbar());
        }
    }

    public CampaignTreeModel getTreeModel() {
        return ctm;
    }

    public JFrame getIconDialog() {
        return iconDialog;
    }

    public JPanel getIconPanel() {
        return diconPanel;
    }

    /**
     * This walks the tree with getNextNode, counting the root as 0, and returns the position of
     * the last node of the given type. If no node matches, it returns the position of the last
     * node. With node types A,B,A,C, type A gives 2 and type D gives 3. A null root gives -1.
     */
    public final int getLastForType(int type) {
        int ln = -1, c = 0;
        BaseIcon bi = (BaseIcon) ctm.getRoot();
        while (bi != null) {
            if(bi.getType() == type) {
                ln = c;
            }
            bi = (BaseIcon) bi.getNextNode();
            c++;
        }
        if(ln == -1) {
            return c - 1;
        }
        return ln;
    }

    /**
     * The scroll is queued, so it happens after the pending node update is queued, not before it.
     */
    public final void showNode(final BaseIcon bi) {
        if (bi != null) {
            final TreePath tp = new TreePath(bi.getPath());
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cTree.scrollPathToVisible(tp);
                }
            });
            updateNode(bi);
            bi.repaint();
        }
    }

    /**
     * nodeChanged runs later on the event queue, and any exception it throws is dropped.
     */
    public final void updateNode(final BaseIcon bi) {
        if (bi != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        ctm.nodeChanged(bi);
                    } catch (Exception e) {
                    }
                }
            });
        }

    }

    /**
     * Lookup order is the map, then the campaign tree, then the round panel. The first match wins,
     * and null means none has it.
     */
    public final BaseIcon findIcon(long id) {
        BaseIcon bi = null;
        if (map != null) {
            bi = map.findIcon(id);
        }
        if(bi == null) {
            bi = findIconInTree(id);
        }
        if(bi == null && Mapper.roundPanel != null) {
            bi = Mapper.roundPanel.findIcon(id);
        }
        return bi;
    }

    /**
     * Besides each tree node, this checks that node's item list one level deep. Items of items are
     * not searched.
     */
    public final BaseIcon findIconInTree(long id) {
        BaseIcon bi = null;
        bi = (BaseIcon) ctm.getRoot();
        while (bi != null) {
            if (bi.getId() == id) {
                return bi;
            }
            for (BaseIcon tbi : bi.getItems()) {
                if(tbi.getId() == id) {
                    return tbi;
                }
            }
            bi = (BaseIcon) bi.getNextNode();
        }
        return null;
    }

    /**
     * A null argument clears all selection. A path that is already selected is left alone, and any
     * other path is added to the current selection, not put in place of it.
     */
    public final void addSelectNodeForIcon(BaseIcon bi) {
        if (bi == null) {
            clearSelectedIcons();
            Mapper.iconOverlay.repaint();
            return;
        }
        TreePath[] selPaths = cTree.getSelectionPaths();
        TreePath tp = new TreePath(bi.getPath());
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                if (selPaths[i].equals(tp)) return;
            }
        }
        cTree.addSelectionPath(tp);
    }

    /**
     * The tree selection and each node's own selected flag are cleared separately. Clearing only
     * the tree would leave the flags set.
     */
    public void clearSelectedIcons() {
        BaseIcon bi = (BaseIcon) ctm.getRoot();
        cTree.clearSelection();
        while (bi != null) {
            bi.setSelected(false);
            bi = (BaseIcon) bi.getNextNode();
        }
    }

    /**
     * With only_if_alone and more than one selected path, nothing is removed. A null icon clears
     * everything later on the event queue.
     */
    final public void removeSelectNodeForIcon(final BaseIcon bi, boolean only_if_alone) {
        if (bi == null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clearSelectedIcons();
                }
            });
            return;
        }
        TreePath[] selPaths = cTree.getSelectionPaths();
        TreePath tp = new TreePath(bi.getPath());
        if (selPaths != null && !(selPaths.length > 1 && only_if_alone)) {
            for (int i = 0; i < selPaths.length; i++) {
                if (selPaths[i].equals(tp)) {
                    cTree.removeSelectionPath(tp);
                    return;
                }
            }
        }
    }

    /**
     * This replaces the whole selection with the one path. If the path is already among several
     * selected ones, it returns early, leaving the others selected and skipping the repaint.
     */
    final public void selectNodeForIcon(BaseIcon bi) {
        if (bi == null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clearSelectedIcons();
                }
            });
            Mapper.iconOverlay.repaint();
            return;
        }
        TreePath[] selPaths = cTree.getSelectionPaths();
        TreePath tp = new TreePath(bi.getPath());
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                if (selPaths[i].equals(tp)) return;
            }
        }
        cTree.scrollPathToVisible(tp);
        cTree.setSelectionPath(tp);
        Mapper.iconOverlay.repaint();
    }

    /**
     * The removed list is applied first and the included list second. An id found in both lists
     * gets both calls, with include last. Each id costs a full walk of the tree.
     */
    private void setIcons() {
        for (Long l : Mapper.config.getRemovedIconList()) {
            for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                if (l.longValue() == bi.getId()) {
                    bi.setRemovedFromIT();
                }
            }
        }
        for (Long l : Mapper.config.getIncludedIconList()) {
            for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                if (bi.getId() == l.longValue()) {
                    bi.setIncludeInIT();
                }
            }
        }
    }

    /**
     * The id comes off the removed list and goes onto the included list. Only the first matching
     * removed entry is taken. If the id is already included, nothing is added and nothing is
     * saved.
     */
    final public void setIconDrop(BaseIcon bi) {
        for (long l : Mapper.config.getRemovedIconList()) {
            if (l == bi.getId()) {
                Mapper.config.removeRemovedIcon(l);
                break;
            }
        }
        for (Long l : Mapper.config.getIncludedIconList()) {
            if (l == bi.getId()) {
                return;
            }
        }
        Mapper.config.addIncludedIcon(bi.getId());
        Mapper.config.save();
    }

    /**
     * This is the reverse of setIconDrop: the id comes off the included list and is added to the
     * removed list at most once.
     */
    final public void setIconRemoved(BaseIcon bi) {
        for (long l : Mapper.config.getIncludedIconList()) {
            if (l == bi.getId()) {
                Mapper.config.removeIncludedIcon(l);
                break;
            }
        }
        for (long l : Mapper.config.getRemovedIconList()) {
            if (l == bi.getId()) {
                return;
            }
        }
        Mapper.config.addRemovedIcon(bi.getId());
        Mapper.config.save();
    }

    public boolean iconIncluded(BaseIcon bi) {
        for (long l : Mapper.config.getIncludedIconList()) {
            if (l == bi.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean iconRemoved(BaseIcon bi) {
        for (long l : Mapper.config.getRemovedIconList()) {
            if (l == bi.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tree paths count only when the node is flagged selected and playable. Map selections are
     * then appended unless they are equal to one already listed, and they get no playable check.
     */
    public ArrayList<BaseIcon> getSelectedIcons() {
        ArrayList<BaseIcon> list = new ArrayList<BaseIcon>();
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
                if (bi != null) {
                    if (bi.isSelected() && bi.isPlayableIcon()) {
                        list.add(bi);
                    }
                }
            }
        }
        if (map != null) {
            for (BaseIcon abi : map.getSelectedIconArray()) {
                boolean found = false;
                for (BaseIcon bi : list) {
                    if (bi.equals(abi)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    list.add(abi);
                }
            }
        }
        return list;
    }

    /**
     * A tree node counts only if it is friendly, locally controlled and playable. If none
     * qualifies, the answer comes from the map, and it is false when there is no map.
     */
    public final boolean iconsSelected() {
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
                if (        bi != null && bi.isFriendly() && bi.isLocalControl() && bi.isPlayableIcon()) {
                    return true;
                }
            }
        }
        if(map != null) {
            return map.iconsSelected();
        }
        return false;
    }

}
