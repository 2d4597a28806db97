package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.EffectList;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.dialogs.EditIconEffectsDialog;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * A node in the icon tree that also acts as a map icon. Menu actions act on every icon from
 * getIconsForMenu(), not only on this one.
 */
public class BaseIcon extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver,
        PropertyChangeListener {
    protected IComponent icomp;
    private boolean useDropShadow = true;
    protected CharSheet charSheet;
    int type;
    boolean mutable = true;
    MapDisplay parentMap;
    public BaseIcon parentIcon;
    boolean visible, hidden, held, userState, blurryState, showFullDesc;
    /**
     * Both lists are synchronized, so code here walks a toArray() copy rather than the live list.
     */
    private final List<BaseIcon> itemList = Collections.synchronizedList(new ArrayList<>());
    private float fading;
    private int opacity = 100;
    protected final List<IconEffect> eList = Collections.synchronizedList(new ArrayList<>());
    /**
     * 0 means no facing. 1 to 8 run clockwise from North to Northwest, matching createFaceMenu.
     */
    protected int face = 0; // Points to not face any direction.
    protected boolean onlyOne = true;

    /**
     * Only the master, a client with the raltaRen.masterMode system property, or an icon under local
     * control gets an Inventory menu.
     */
    public void createInventoryMenu(JPopupMenu menu) {
        if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isLocalControl())
            return;
        boolean added = false;
        JMenu sub = (JMenu) menu.add(new JMenu("Inventory"));

        // make a copy so we don't have a concurrency problem
        BaseIcon[] items = itemList.toArray(new BaseIcon[0]);
        // Non-master users only see items that are visible.
        for (BaseIcon bi : items) {
            if (!bi.isVisible() && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
                continue;
            ImageIcon tmpIcon = bi.getImage();
            // The image is loaded on demand. An item whose image still fails to load gets no menu
            // entry.
            if (tmpIcon == null) {
                bi.loadImage();
                tmpIcon = bi.getImage();
            }
            if (tmpIcon != null) {
                JMenuItem item;
                // Scales the longer side to 30 px, and -1 keeps the aspect ratio. For example, a
                // 60x40 image becomes 30x20.
                if (tmpIcon.getIconWidth() > tmpIcon.getIconHeight())
                    item = new JMenuItem(bi.getName(false), new ImageIcon(tmpIcon.getImage().getScaledInstance(30, -1, Image.SCALE_DEFAULT)));
                else
                    item = new JMenuItem(bi.getName(false), new ImageIcon(tmpIcon.getImage().getScaledInstance(-1, 30, Image.SCALE_DEFAULT)));
                item.setToolTipText(bi.getToolTipText());
                added = true;
                sub.add(item);
                BaseIcon fbi = bi;
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Docs open in the viewer for the master or client side, notes and URLs
                        // open themselves, and other items toggle the QDD only if they have a
                        // character sheet.
                        if (fbi instanceof DocIcon) {
                            if (isMaster())
                                TopLevel.getInstance().viewFile((DocIcon) fbi, true);
                            else
                                ClientTop.getInstance().viewFile((DocIcon) fbi, true);
                        } else if (fbi instanceof NoteIcon) {
                            ((NoteIcon) fbi).viewNote();
                        } else if (fbi instanceof UrlIcon) {
                            ((UrlIcon) fbi).loadURL();
                        } else if (fbi.charSheet != null)
                            fbi.showQDD(!fbi.qddVisible());
                    }
                });
            }
        }
        // Drops the submenu when there is nothing to show, so no empty Inventory entry remains.
        if (!added)
            menu.remove(sub);
    }

    public void createHiddenItem(JMenu m, JTree tree) {
        if (showInTree()) {
            JMenuItem item;
            m.add(item = new JCheckBoxMenuItem("Hidden"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                    Object[] oo = getIconsForMenu();
                    if (oo != null) {
                        // The undo entry is pushed before any icon in the selection changes.
                        Mapper.undo.push(3, oo);
                        for (int i = 0; i < oo.length; i++) {
                            BaseIcon abi = (BaseIcon) oo[i];
                            // Icons that are immutable or not shown in the tree are skipped, even
                            // when selected.
                            if (abi != null && abi.mutable && abi.showInTree())
                                abi.setHidden(cb.isSelected());
                        }
                    }
                }
            });
            item.setSelected(hidden);
        }
    }

    public void createVisibilityItem(JMenu m, JTree tree) {
        JMenuItem item;
        m.add(item = new JCheckBoxMenuItem("Visible"));
        item.setAccelerator(KeyStroke.getKeyStroke('V'));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    Mapper.undo.push(2, oo);
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        if (abi != null)
                            abi.setVisible(cb.isSelected());
                    }
                }
            }
        });
        item.setSelected(visible);
    }

    public final void createFaceMenu(JComponent menu) {
        JMenu sub = (JMenu) menu.add(new JMenu("Face"));
        // Builds 9 entries, 0 to 8. Index 0 falls to the default case and becomes "None".
        for (int i = 0; i <= 8; i++) {
            final int fi = i;
            JCheckBoxMenuItem cb;
            switch (i) {
                case 1:
                    cb = new JCheckBoxMenuItem("North");
                    break;
                case 2:
                    cb = new JCheckBoxMenuItem("Northeast");
                    break;
                case 3:
                    cb = new JCheckBoxMenuItem("East");
                    break;
                case 4:
                    cb = new JCheckBoxMenuItem("Southeast");
                    break;
                case 5:
                    cb = new JCheckBoxMenuItem("South");
                    break;
                case 6:
                    cb = new JCheckBoxMenuItem("Southwest");
                    break;
                case 7:
                    cb = new JCheckBoxMenuItem("West");
                    break;
                case 8:
                    cb = new JCheckBoxMenuItem("Northwest");
                    break;
                default:
                    cb = new JCheckBoxMenuItem("None");
                    break;
            }
            cb.setSelected(i == face);
            sub.add(cb);
            cb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setFace(fi);
                }
            });
        }
    }

    public void createShowFullDescItem(JMenu m, JTree tree) {
        JMenuItem item;
        m.add(item = new JCheckBoxMenuItem("Show Full Description"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    Mapper.undo.push(8, oo);
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        // Only icons with type 140 to 160 take this flag. The rest of the
                        // selection is left as is.
                        if (abi != null && abi.type >= 140 && abi.type <= 160)
                            abi.setFullDesc(cb.isSelected());
                    }
                }
            }
        });
        item.setSelected(showFullDesc);
    }

    public void createShowInTreeItem(JMenu m, JTree tree) {
        // Offered only for top-level icons that are not hidden.
        if (parentIcon == null && !isHidden()) {
            JMenuItem item;
            m.add(item = new JCheckBoxMenuItem("Show in tree"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                    Object[] oo = getIconsForMenu();
                    if (oo != null) {
                        Mapper.undo.push(53, oo);
                        for (int i = 0; i < oo.length; i++) {
                            BaseIcon abi = (BaseIcon) oo[i];
                            // Stricter than the usual 140 to 160 range: only types 140 and 160
                            // exactly can change tree visibility.
                            if (abi != null && abi.mutable && !abi.isHidden() && (abi.type == 140 ||
                                    abi.type == 160)) {
                                abi.setShowInTree(cb.isSelected());
                            }
                        }
                    }
                }
            });
            item.setSelected(showInTree());
        }
    }

    public void createHostileItem(JMenu m, JTree tree) {
        // The ButtonGroup keeps the three dispositions mutually exclusive. The values passed are 1
        // for hostile, 0 for friendly and 2 for neutral.
        ButtonGroup group = new ButtonGroup();
        JMenu sub;
        m.add(sub = new JMenu("Disposition"));
        JMenuItem item1;
        sub.add(item1 = new JCheckBoxMenuItem("Hostile to PCs"));
        group.add(item1);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    Mapper.undo.push(7, oo);
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        if (abi != null && abi.type >= 140 && abi.type <= 160)
                            abi.setHostile(1);
                    }
                }
            }
        });
        item1.setSelected(isHostile());
        sub.add(item1 = new JCheckBoxMenuItem("Friendly to PCs"));
        group.add(item1);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    Mapper.undo.push(7, oo);
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        if (abi != null && abi.type >= 140 && abi.type <= 160)
                            abi.setHostile(0);
                    }
                }
            }
        });
        item1.setSelected(isFriendly());
        sub.add(item1 = new JCheckBoxMenuItem("Neutral"));
        group.add(item1);
        item1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    Mapper.undo.push(7, oo);
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        if (abi != null && abi.type >= 140 && abi.type <= 160)
                            abi.setHostile(2);
                    }
                }
            }
        });
        item1.setSelected(isNeutral());
    }

    public void createHeldItem(JMenu m, JTree tree) {
        JMenuItem item;
        m.add(item = new JCheckBoxMenuItem("Blurry"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                boolean bs = cb.isSelected();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    Mapper.undo.push(55, oo);
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        if (abi != null) {
                            abi.setBlurryState(bs);
                        }
                    }
                }
            }
        });
        item.setSelected(blurryState);
        // Same Hidden toggle as createHiddenItem, but only for top-level icons.
        if (showInTree() && parentIcon == null) {
            m.add(item = new JCheckBoxMenuItem("Hidden"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                    Object[] oo = getIconsForMenu();
                    if (oo != null) {
                        Mapper.undo.push(3, oo);
                        for (int i = 0; i < oo.length; i++) {
                            BaseIcon abi = (BaseIcon) oo[i];
                            if (abi != null && abi.mutable && abi.showInTree())
                                abi.setHidden(cb.isSelected());
                        }
                    }
                }
            });
            item.setSelected(hidden);
        }
        m.add(item = new JCheckBoxMenuItem("Incapacitated"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                boolean bs = cb.isSelected();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    Mapper.undo.push(4, oo);
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        if (abi != null) {
                            // Incapacitated and the user state exclude each other. Turning one on
                            // clears the other, while turning one off leaves the other alone.
                            if (bs && abi.isUserState())
                                abi.setUserState(false);
                            abi.setHeld(bs);
                        }
                    }
                }
            }
        });
        item.setSelected(held);
        m.add(item = new JCheckBoxMenuItem(Mapper.config.userStateName()));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                boolean bs = cb.isSelected();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    Mapper.undo.push(49, oo);
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        if (abi != null) {
                            if (bs && abi.isHeld())
                                abi.setHeld(false);
                            abi.setUserState(bs);
                        }
                    }
                }
            }
        });
        item.setSelected(userState);
    }

    public void createDropShadowItem(JMenu m) {
        JMenuItem item;
        item = m.add(new JCheckBoxMenuItem("Drop shadow"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                boolean bs = cb.isSelected();
                BaseIcon[] bi = getIconsForMenu();
                if (bi != null) {
                    Mapper.undo.push(4, bi);
                    for (BaseIcon abi : bi) {
                        if (abi != null) {
                            abi.setUseDropShadow(bs);
                        }
                    }
                }
            }
        });
        item.setSelected(useDropShadow);
    }

    public void createOnlyOneItem(JMenu m, JTree tree) {
        // Type 150 icons get no "Only one" item.
        if (type == 150) return;
        JMenuItem item;
        m.add(item = new JCheckBoxMenuItem("Only one"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                boolean bs = cb.isSelected();
                Object[] oo = getIconsForMenu();
                if (oo != null) {
                    // This change is not recorded in undo.
                    for (int i = 0; i < oo.length; i++) {
                        BaseIcon abi = (BaseIcon) oo[i];
                        if (abi != null) {
                            abi.setOnlyOne(bs);
                            // Don't undo it.
                        }
                    }
                }
            }
        });
        item.setSelected(onlyOne);
    }

    public int getFace() {
        return face;
    }

    /**
     * Applies the facing to the whole menu selection. Only the master records undo.
     */
    public void setFace(int i) {
        Object[] oo = getIconsForMenu();
        if (oo != null) {
            if (isMaster())
                Mapper.undo.push(52, oo);
            for (int j = 0; j < oo.length; j++) {
                BaseIcon abi = (BaseIcon) oo[j];
                if (abi != null && abi.mutable && abi.type >= 140 && abi.type <= 160)
                    abi.setFace(i, true);
            }
        }
    }

    /**
     * Ignored for types outside 140 to 160. send only decides whether SendMsg.iconFace goes out;
     * the repaint and property event happen either way.
     */
    public void setFace(int i, boolean send) {
        if (type < 140 || type > 160)
            return;
        face = i;
        repaint();
        if (send)
            SendMsg.iconFace(this);
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The early return on an unchanged value keeps a second fade from starting.
     */
    public void setHidden(boolean b) {
        if (hidden == b) return; // No need to do anything.
        setSelected(false);      // So that hidden icons are not selected.
        // Bounds are taken before the state changes, so a fade-out repaints the area the icon
        // filled while shown.
        final Rectangle fbounds = computeRepaintArea(this);
        clearTargetList();
        hidden = b;
        Mapper.getInstance().firePropertyChange(this, "PropChanged");

        // Do fading if we are displayed
        //  else don't bother.
        if (parentMap == null || !parentMap.isCurrent() || parentMap.aboutToDispose()) {
            removeQDD();
            Mapper.getInstance().firePropertyChange(this, "IconHiddden");
            return;
        }

        // A one-second fade. fading holds the current fraction for the painter.
        Animator animator = new Animator(1000, new TimingTarget() {
            private Rectangle repaintArea;

            public void timingEvent(float fraction) {
                fading = fraction;
                parentMap.repaint(repaintArea);
            }

            // On unhide, the icon is made visible and put back on the map before the fade-in
            // starts, and the repaint area is measured after that re-add. On hide, the pre-change
            // bounds are used.
            public void begin() {
                if (!hidden) {
                    setVisibilityQuiet(!hidden);
                    parentMap.getMap().add(icomp, -1);
                    parentMap.getMap().removeHiddenIcon(BaseIcon.this);
                    repaintArea = computeRepaintArea(BaseIcon.this);
                } else
                    repaintArea = fbounds;
            }

            // fading goes back to 0 when the animation ends. A hidden icon is removed from the map
            // only here, so it stays drawn while fading out.
            public void end() {
                fading = 0;
                if (hidden) {
                    setVisibilityQuiet(!hidden);
                    parentMap.getMap().remove(icomp);
                    parentMap.repaint(repaintArea);
                    removeQDD();
                    try {
                        parentMap.getMap().addHiddenIcon(BaseIcon.this);
                    } catch (NullPointerException e) {
                    }
                } else if (isDead())
                    setVisibilityQuiet(false);
                setTipText();
                Mapper.getInstance().firePropertyChange(BaseIcon.this, "IconHiddden");
            }

            public void repeat() { /* No op */ }
        });

        if (!hidden) {
            // Starts just above zero rather than at 0, the value end() leaves when no fade runs.
            fading = .00001f;
            animator.setStartFraction(fading);
            animator.setStartDirection(Animator.Direction.FORWARD);
        } else {
            // Fade-out starts from the current opacity and runs backward. For example, opacity 60
            // starts at 0.6.
            fading = opacity * .01f;
            animator.setStartFraction(fading);
            animator.setStartDirection(Animator.Direction.BACKWARD);
        }
        animator.start();
    }

    /**
     * Works only on types 140 to 160. Clients also need masterMode or the clientsEditEffects
     * setting.
     */
    public void editEffects() {
        if (type < 140 || type > 160) {
            return;
        }
        if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !Mapper.config.clientsEditEffects()) return;
        ArrayList<BaseIcon> iList = Mapper.getSelectedIcons();
        String dname = currentName();
        // With nothing selected, this icon alone is edited. With several selected, the dialog
        // title reads "Multiple".
        if (iList.isEmpty())
            iList.add(this);
        else if (iList.size() > 1)
            dname = "Multiple";
        ArrayList<IconEffect> tList = new ArrayList<>();
        // For clients, effects whose Show is not YES are held back from the dialog here and
        // reattached unchanged afterwards.
        ArrayList<IconEffect> pList = new ArrayList<>(); // Don't show in clientmode.
        for (BaseIcon bi : iList) {
            if (bi.eList.isEmpty())
                continue;
            if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
                if (!showCondition() || !moveOK()) continue;
            IconEffect[] fx = bi.eList.toArray(new IconEffect[0]);
            for (IconEffect ie : fx) {
                // The dialog edits copies, so cancelling leaves every icon's effects untouched.
                IconEffect nie = new IconEffect(bi, ie);
                if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && ie.getShow() != IconEffect.Show.YES) {
                    pList.add(nie);
                } else
                    tList.add(nie);
            }
        }
        EffectList mi = new EffectList(tList, iList);
        mi.setAllowCopyToGlobals(isMaster());
        EditIconEffectsDialog eifd = new EditIconEffectsDialog(Mapper.getFrame(), "Edit Effects - " + dname, mi);
        if (!eifd.showDialog())
            return;
        IconEffect[] o = mi.getValues();
        tList.clear();
        for (IconEffect ie : o) {
            // Effects saved by a client are always set to Show.YES.
            if (!isMaster()) ie.setShow(IconEffect.Show.YES);
            tList.add(ie);
        }
        // Rebuilds each icon's effects. An effect goes back to the icon it came from. One whose
        // source is another mutable icon is skipped. One with no source, or an immutable source,
        // is copied to every icon. For example, with A and B selected, an effect from A returns
        // only to A, while one whose getPbi() is null goes to both.
        for (BaseIcon bi : iList) {
            ArrayList<IconEffect> nList = new ArrayList<>();
            for (IconEffect ie : tList) {
                if (bi == ie.getPbi()) {
                    nList.add(new IconEffect(bi, ie));
                    continue;
                }
                if (ie.getPbi() != null && ie.getPbi().mutable) continue;
                nList.add(new IconEffect(bi, ie));
            }
            if (pList.size() > 0) {
                // Held-back effects return only to their own icon, uncopied.
                for (IconEffect ie : pList) {
                    if (ie.getPbi() == bi) nList.add(ie);
                }
            }
            // Replaces the icon's effect list, then sends it.
            bi.setEffects(nList.toArray(new IconEffect[0]), true);
            SendMsg.itemEffect(bi, true);
        }
    }

}
