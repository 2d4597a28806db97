package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.components.IComp;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.components.RotateWindow;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Main client window: holds the map display, the left tab pane with the tree, the map tab pane and
 * the toolbar, and builds the popup menus shown over them.
 */
public class ClientTop extends MyFrame implements KeyListener {

    public MapDisplay map;

    public JTabbedPane leftTab = new JTabbedPane();
    public JTabbedPane mapPane = new MyTabPane();


    public DnDJTree cTree;


    public JToolBar toolBar = new MyToolBar("raltaRen.Werks");

    /**
     * Optional toolbar buttons. The toolbar menu inserts and removes them by index, so their order
     * in the toolbar must match the index counting done there.
     */
    JToggleButton zoomToggle, measureToggle, awayToggle, chatAsToggle, showThreatToggle;

    JButton openConnectionButton, closeConnectionButton;

    /**
     * Builds the toolbar popup with one check item per optional button. Each handler saves the new
     * setting, then adds or removes its button. The insertion index counts the optional buttons
     * that come before it and are shown. Steady slots ahead of it are counted even when hidden.
     */
    private JPopupMenu createToolbarMenu() {
        JPopupMenu menu = null;
        menu = new JPopupMenu();
        JMenuItem item;
        // Each item's listener is attached before setSelected is called below. setSelected does
        // not fire an ActionEvent, so setting the initial state never adds a button a second time.
        menu.add(item = new JCheckBoxMenuItem("Open connection"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowOpenConnect(cb.isSelected());
                Mapper.config.save();

                // Uses the value just saved in config rather than the check box, so the toolbar
                // always follows the stored setting.
                if (Mapper.config.showOpenConnect()) {
                    toolBar.add(openConnectionButton, 0);
                } else {
                    toolBar.remove(openConnectionButton);
                }

                // Adding or removing from a visible container does not re-layout it on its own.
                // Without these three calls the toolbar keeps its old layout until something else
                // triggers one.
                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showOpenConnect());

        menu.add(item = new JCheckBoxMenuItem("Close connection"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowCloseConnect(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showCloseConnect()) {
                    int idx = 0;
                    // Open connection is the only button that can come before this one, so the
                    // index is 0 or 1.
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    toolBar.add(closeConnectionButton, idx);
                } else {
                    toolBar.remove(closeConnectionButton);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showCloseConnect());

        menu.add(item = new JCheckBoxMenuItem("Away from keyboard"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowAway(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showAway()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    // This slot is counted whether or not anything is shown in it. Example: with
                    // open and close both shown, the away toggle goes in at 1 + 1 + 1 = 3.
                    idx++;
                    toolBar.add(awayToggle, idx);
                } else {
                    toolBar.remove(awayToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showAway());

        menu.add(item = new JCheckBoxMenuItem("Chat as"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowChatAs(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showChatAs()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showAway()) {
                        idx++;
                    }
                    // A second slot that is always counted, after the away toggle. Example: with
                    // every earlier button shown, chat-as goes in at 1 + 1 + 1 + 1 + 1 = 5.
                    idx++;
                    toolBar.add(chatAsToggle, idx);
                } else {
                    toolBar.remove(chatAsToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showChatAs());

        menu.add(item = new JCheckBoxMenuItem("Threatened area"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowThreatButton(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showThreatButton()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showAway()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showChatAs()) {
                        idx++;
                    }
                    toolBar.add(showThreatToggle, idx);
                } else {
                    toolBar.remove(showThreatToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showThreatButton());

        menu.add(item = new JCheckBoxMenuItem("Zoom"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowZoom(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showZoom()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showAway()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showChatAs()) {
                        idx++;
                    }
                    if (Mapper.config.showThreatButton()) {
                        idx++;
                    }
                    toolBar.add(zoomToggle, idx);
                } else {
                    toolBar.remove(zoomToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showZoom());

        menu.add(item = new JCheckBoxMenuItem("Measure"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowMeasure(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showMeasure()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showAway()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showChatAs()) {
                        idx++;
                    }
                    if (Mapper.config.showThreatButton()) {
                        idx++;
                    }
                    if (Mapper.config.showZoom()) {
                        idx++;
                    }
                    toolBar.add(measureToggle, idx);
                } else {
                    toolBar.remove(measureToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showMeasure());

        // Anchors the popup to the toolbar.
        menu.setInvoker(toolBar);
        return menu;
    }

    /**
     * Builds the right-click menu for one icon in the tree. Many entries appear only when the icon
     * is friendly and locally controlled, or only when exactly one icon is selected.
     */
    final public JPopupMenu createIconMenu(final BaseIcon obi) {
        JPopupMenu menu = null;
        // Stays true if there is no tree or nothing is selected. In those cases getSelectionPaths
        // cannot be read, and the menu acts as for a single icon.
        boolean single = true;
        try {
            single = (cTree.getSelectionPaths().length == 1);
        } catch (NullPointerException npe) {}
        menu = new JPopupMenu();

        // apply pending hp
        if (obi.hasPendingHP() && obi.pendingHpOK()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("Apply Pending HP Adjustments..."));
            item.setAccelerator(KeyStroke.getKeyStroke('X'));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    obi.applyPendingHP();
                }
            });
            menu.add(new MyMenuSeparator());
        }

        // targetting
        obi.createTargetMenu(menu);
        // Adds a separator only after something is already in the menu, so the menu never opens
        // with a separator.
        if (menu.getComponentCount() > 0) {
            menu.add(new MyMenuSeparator());
        }

        // hit points
        if (obi.hpOK()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("Adjust Hit Points..."));
            item.setAccelerator(KeyStroke.getKeyStroke('-'));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    obi.adjustHpAction();
                }
            });
            if (obi.hasHpHistory()) {
                menu.add(item = new JMenuItem("Hit Point Adjustments..."));
                item.setAccelerator(KeyStroke.getKeyStroke('='));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        obi.editHpHistory();
                    }
                });
            }
        }

        if (obi.isFriendly() && obi.isLocalControl() && Mapper.config.clientsAwardXP()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("Award Experience"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    awardXP();
                }
            });
        }

        // center on icon item
        if (single) {
            JMenuItem item;
            if (obi.isItem()) {
                menu.add(item = new JMenuItem("Center on item"));
            } else {
                menu.add(item = new JMenuItem("Center on NPC"));
            }
            item.setFont(Mapper.boldFont);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    centerOnAction(obi);
                }
            });
        }

        // current image and current name
        if (obi.isFriendly() && obi.isLocalControl()) {
            if (single) {
                obi.createCurrentImageMenu(menu);
                obi.createCurrentNameMenu(menu);
            }
            obi.createFaceMenu(menu);
        }

        // inventory
        if (single && obi.hasVisibleItems()) {
            obi.createInventoryMenu(menu);
            // drop item...
            if (single && obi.isFriendly() && obi.isLocalControl() && obi.hasVisibleItems()) {
                // The outer test already requires single and visible items. Drop entries also need
                // the icon to be friendly and locally controlled.
                JMenu sub = (JMenu)menu.add(new JMenu("Drop item..."));
                BaseIcon[] items = obi.getItems();
                // "All" is offered only when more than one item is carried; with one item, its own
                // entry does the same.
                if (items.length > 1) {
                    JMenuItem item;
                    sub.add(item = new JMenuItem("All"));
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Reads the items again at click time rather than using the array from
                            // menu build. Every item returned is dropped, including ones the
                            // per-item list below leaves out.
                            BaseIcon[] titems = obi.getItems();
                            for (BaseIcon tbi : titems) {
                                SendMsg.dropItem(obi, tbi);
                            }
                        }
                    });
                    sub.add(new MyMenuSeparator());
                }
                for (BaseIcon bi : items) {
                    // An ItemIcon is listed when flagged for the full description; any other icon
                    // is listed when visible.
                    if ((bi instanceof ItemIcon && ((ItemIcon) bi).show_in_full_desc)
                            || (!(bi instanceof ItemIcon) && bi.isVisible())) {
                        final BaseIcon fbi = bi;
                        JMenuItem ccitem = sub.add(new JMenuItem(bi.currentName()));
                        ccitem.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                SendMsg.dropItem(obi, fbi);
                            }
                        });
                    }
                }
            }
        }

        // edit tables
        if (single && obi.diceOK() && Mapper.csp.hasEditableTables()) {
            JMenu esub;
            menu.add(esub = new JMenu("Edit tables"));
            for (EditableTable et : Mapper.csp.getEditableTables()) {
                JMenuItem item = esub.add(et.getLabel() + "...");
                // A shortcut of 0 means the table has no accelerator.
                if (et.getKeyboardShortcut() != 0) {
                    item.setAccelerator(KeyStroke.getKeyStroke(et.getKeyboardShortcut()));
                }
                final EditableTable fet = et;
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        obi.editTable(fet);
                    }
                });
            }
        }

        // gather icons
        if (!single && obi.moveOK()) {
            JMenuItem item = menu.add(new JMenuItem("Gather selected Icons"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (map != null) {
                        gatherIcons(map.getSelectedIconArray(), obi);
                    }
                }
            });
        }

        // playback sound(s)
        if (single && obi.isFriendly() && obi.isLocalControl() && obi.getSoundFile() != null && obi.getSoundFile().length() > 0) {
            JMenuItem item = obi.createPlayMenu(menu, obi);
            // createPlayMenu may return no item, so the listener is attached only when it does.
            if (item != null) {
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        playSound(true, true, obi.getSoundFile());
                    }
                });
            }
        }

        // Dice panel
        obi.createDiceMenu(menu, true);

        if (obi.isFriendly() && obi.isLocalControl()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("Rotation..."));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    new RotateWindow(Mapper.getFrame(), obi);
                }
            });
        }

        obi.createScriptMenu(menu);

        // Shown only while a round panel exists at the time the menu is built. The handlers read
        // Mapper.roundPanel again when clicked.
        if (obi.isFriendly() && obi.isLocalControl() && (Mapper.roundPanel != null) && Mapper.config.clientDone()) {
            JMenuItem item = menu.add(new JMenuItem("Set initiative to now (before)"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    InitWrapper iw = Mapper.roundPanel.getIconInit(obi);
                    // An icon with no initiative entry is reported as changing from 0.
                    int old_init = 0;
                    if (iw != null) old_init = iw.getInit();
                    // The chat notice goes to master and players before the initiative change is
                    // sent. The before and after entries differ only in the nudge passed.
                    ChatMsg msg = new ChatMsg();
                    msg.setIcon(obi);
                    msg.setSpecial(true);
                    msg.setMasterMsg(obi.currentName() + "'s initiative changed from " + old_init +  " to " + Mapper.roundPanel.getInit());
                    msg.setToMaster(true);
                    msg.setToPlayers(true);
                    msg.send();
                    // BEFORE and AFTER place the icon before or after the current initiative.
                    SendMsg.initiative(obi, Mapper.roundPanel.getInit(), RoundPanel.Nudge.BEFORE);
                }
            });
            item = menu.add(new JMenuItem("Set initiative to now (after)"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    InitWrapper iw = Mapper.roundPanel.getIconInit(obi);
                    int old_init = 0;
                    if (iw != null) old_init = iw.getInit();
                    ChatMsg msg = new ChatMsg();
                    msg.setIcon(obi);
                    msg.setSpecial(true);
                    msg.setMasterMsg(obi.currentName() + "'s initiative changed from " + old_init +  " to " + Mapper.roundPanel.getInit());
                    msg.setToMaster(true);
                    msg.setToPlayers(true);
                    msg.send();
                    SendMsg.initiative(obi, Mapper.roundPanel.getInit(), RoundPanel.Nudge.AFTER);
                }
            });
        }

        // temporary modifiers
        if (obi.isFriendly() && obi.isLocalControl() && obi.sheetIsPublic() && Mapper.csp.hasTempModTable()) {
            JMenuItem item = menu.add(new JMenuItem("Set temporary modifiers..."));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    obi.editModifiers();
                }
            });
        }

        // char sheet
        if (obi.sheetIsPublic() && obi.isLocalControl() && obi.isFriendly()) {
            // The menu is rebuilt each time it opens, so the check state shows whether the sheet
            // is displayed at that moment.
            JCheckBoxMenuItem citem;
            menu.add(citem = new JCheckBoxMenuItem("Show character sheet"));
            citem.setAccelerator(KeyStroke.getKeyStroke('N'));
            citem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    obi.showCharSheet(((JCheckBoxMenuItem) e.getSource()).isSelected());
                }
            });
            citem.setSelected(obi.displayCharSheet());
        }

        if (single && obi.hasXP() && obi.isFriendly() && obi.isLocalControl()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("View Experience Awards..."));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Mapper.getInstance().viewXP(obi);
                }
            });
        }

        // Anchors the popup to the tree.
        menu.setInvoker(cTree);
        return menu;
    }

    /**
     * Builds the popup for the left tab pane. The label offers the opposite of the current dock
     * state.
     */
    private JPopupMenu createCDockMenu() {
        JPopupMenu menu = null;
        menu = new JPopupMenu();
        JMenuItem item;
        if (Mapper.config.treeDocked()) {
            menu.add(item = new JMenuItem("Undock"));
        } else {
            menu.add(item = new JMenuItem("Dock"));
        }
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Flips the docked state, then saves config later on the event dispatch thread.
                // The save runs after events already queued there.
                setTreeLocation(!Mapper.config.treeDocked());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Mapper.config.save();
                    }
                });
            }
        });

        menu.setInvoker(leftTab);
        return menu;
    }

    /**
     * Builds the popup for the selected map tab. Returns null when no tab is selected or the tab
     * is neither a character sheet nor a scrolled map, so callers must handle null.
     */
    private JPopupMenu createTabMenu() {
        JPopupMenu menu = null;

        Component c = mapPane.getSelectedComponent();
        if (c instanceof IComp) {
            menu = new JPopupMenu();
            JMenuItem item;
            menu.add(item = new JMenuItem("Close Character Sheet"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Takes the selected tab again at click time. Its parent must be a BaseIcon or
                    // the cast fails.
                    IComp ic = (IComp) mapPane.getSelectedComponent();
                    BaseIcon bi = (BaseIcon) ic.getCompParent();
                    bi.removeCharSheet();
                }
            });
            menu.add(item = new JMenuItem("Undock character sheets"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Toggles the stored docked state and saves it before the sheets are re-laid
                    // out.
                    Mapper.config.setCharSheetsDocked(!Mapper.config.charSheetsDocked());
                    Mapper.config.save();
                    dockCharSheets();
                }
            });

            menu.setInvoker(c);
        } else if (c instanceof JScrollPane) {
            menu = new JPopupMenu();
            JMenuItem item;
            menu.add(item = new JMenuItem(Mapper.res.getString("udmPMenu")));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Calls setMapPoint on the map before the docked state is flipped and the maps
                    // are re-laid out.
                    map.setMapPoint();
                    Mapper.config.setMapsDocked(!Mapper.config.mapsDocked());
                    Mapper.config.save();
                    dockMaps();
                }
            });
        }

        return menu;
    }
}
