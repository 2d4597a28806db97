/*
 * Shows a horizontal, scrollable strip of icon labels, one per game icon, either docked into the
 * main window or as a translucent floating palette. iconList is the synchronized model, and
 * sortIcons rebuilds the visible children of iconPanel from it in comparator order, so initIcons,
 * adds and refreshes all end there. initIcons fills the list from the master or client icon source
 * according to type. The docked strip also accepts icons dropped onto it and prepares each icon's
 * QDD in a background worker. dispose must come last, as it nulls the panel the other methods use.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.IconLabel;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Overlayed on map to show PC and character icons.
 */

public class IconOverlay extends JPanel implements DropTargetListener {

    private MyPanel iconPanel;
    private final List<IconLabel> iconList = Collections.synchronizedList(new ArrayList<IconLabel>());
    /**
     * Puts labels with no icon last. If either icon is a ClientIcon, orders by name; otherwise
     * orders by current HP as a percentage of max HP, taken from the first array entries, lowest
     * first. The value is 1000 when max HP is missing or not positive, so those icons sort after
     * any with HP. For example, 5 of 20 HP gives 25 and 18 of 20 gives 90, so the more wounded
     * icon comes first. On a player display, icons that don't show their condition also get 1000,
     * keeping their health out of the order.
     */
    private static final Comparator<IconLabel> iconSort = new Comparator<IconLabel>() {
        // want negative if il1 < il2 and positive if il1 > il2
        public int compare(IconLabel il1, IconLabel il2) {
            BaseIcon bi1 = il1.getBI();
            BaseIcon bi2 = il2.getBI();
            int b1 = 1000, b2 = 1000;
            if (bi1 == null && bi2 != null) {
                return 1;       // list null to end
            }
            if (bi1 != null && bi2 == null) {
                return -1;      // list null to end
            }
            if (bi1 == null && bi2 == null) {
                return 0;
            }

            if (bi1 instanceof ClientIcon || bi2 instanceof ClientIcon) {
                return bi1.currentName().compareTo(bi2.currentName());
            }
            Integer[] bim = bi1.getMaxHP();
            Integer[] bic = bi1.getCurHP();
            if (bim.length > 0 && bic.length > 0 && bim[0] > 0) {
                b1 = (int) (((double) bic[0] / (double) bim[0]) * 100.0d);
            }

            bim = bi2.getMaxHP();
            bic = bi2.getCurHP();
            if (bim.length > 0 && bic.length > 0 && bim[0] > 0) {
                b2 = (int) (((double) bic[0] / (double) bim[0]) * 100.0d);
            }
            if (isPlayer()) {
                if (!bi1.showCondition()) {
                    b1 = 1000;
                }
                if (!bi2.showCondition()) {
                    b2 = 1000;
                }
            }
            return b1 - b2;
        }
    };

    /**
     * If application is client (i.e. a player display).
     * @return true or false
     */
    private static boolean isPlayer() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
        // so an unset property counts as a player display.
        return !Boolean.getBoolean("raltaRen.isMaster");
    }

    private DropTarget dropTarget;
    private Border normalBorder = BorderFactory.createLineBorder(Color.black, 3);
    private Border dropBorder   = BorderFactory.createLineBorder(Color.yellow, 3);
    private boolean tooltipsEnabled = true;        // enabled by default
    private boolean floating;
    private String type;
    private JComponent chatPanel;
    private Dimension defaultPreferredSize;

    /**
     * Releases references through dispose if the overlay is collected without an explicit dispose
     * call.
     */
    protected void finalize() throws Throwable {
        dispose();
    }

    /**
     * After this the overlay can't be used again, because iconPanel and the borders are null.
     */
    public void dispose() {
        type = null;
        iconPanel = null;

        dropTarget = null;
        normalBorder = null;
        dropBorder   = null;
        chatPanel = null;
        defaultPreferredSize = null;

        iconList.clear();
    }



    /**
     * Overlay of icons for reference, normal (i.e. not floating) mode.
     */
    public IconOverlay() {
        this(false);
    }

    /**
     * Overlay of icons for reference.
     * @param floating if true, is floating palette, otherwise it is a docked palette.
     */
    public IconOverlay(boolean floating) {
        this(floating, "icon");
    }
    
    /**
     * A type of "player" selects player icons in initIcons and suppresses the mouse listener; any
     * other value gives the default icon set.
     */
    public IconOverlay(boolean floating, String type) {
        this.floating=floating;
        this.type = type;
        
        setLayout(new BorderLayout());
        
        // Floating palettes start hidden and transparent so that paintComponent can draw the
        // translucent rounded background itself.
        if (floating) {
            setOpaque(false);
            setVisible(false);
        }

        iconPanel = new MyPanel();

        iconPanel.setBorder(normalBorder);
        iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));

        iconPanel.useRenderMode(!floating);

        iconPanel.setBackground(Color.black);
        if (!floating) {
            iconPanel.setTexture("IconToolbarTexture", "tex8.jpg");
        } else {
            // This is a transparent floating icon window
            iconPanel.setOpaque(false);
        }

        final JScrollPane sp = new JScrollPane(iconPanel);
        if (floating) {
            // JScrollPane has a viewport that is not transparent by default, change that.
            sp.getViewport().setOpaque(false);
            sp.setOpaque(false);
        }
        add(sp, BorderLayout.CENTER);
        // Only the docked strip accepts drops; dropTarget stays null when floating.
        if (!floating) {
        dropTarget = new DropTarget(this, this);  // associate the DropTarget with this panel
        }
        if (!"player".equals(type)) {
            // The popup trigger is tested on press, click and release because platforms differ on
            // which mouse event carries it.
            iconPanel.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        Util.showMenu(e, createPopupMenu());
                    }
                }
    
                public void mouseClicked(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        Util.showMenu(e, createPopupMenu());
                    } else {
                        if (Boolean.getBoolean("raltaRen.isMaster")) {
                            TopLevel.getInstance().clearOtherSelections(null, false, false);
                        } else {
                            ClientTop.getInstance().addSelectNodeForIcon(null);
                        }
                    }
                }
    
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        Util.showMenu(e, createPopupMenu());
                    }
                }
    
                // Hands keyboard focus back to the current map whenever the pointer enters, if a
                // map is open.
                public void mouseEntered(MouseEvent e) {
                    if (Mapper.getCurrentMap() != null) {
                        Mapper.getCurrentMap().requestFocus();
                    }
                }
            });
        }
        // initIcons and validate run first so the preferred size reflects the loaded icons. A
        // width below the icon size becomes the icon size plus 20, and the height is at least the
        // icon size plus 24. With an icon size of 48 and a preferred width of 30, the palette
        // becomes 68 wide and at least 72 high.
        if (floating) {
            // reset size from default window size to preferred size, otherwise icons are clipped.
            // 20 for scroll bar.
            initIcons();
            invalidate();
            validate();
            defaultPreferredSize = getPreferredSize();
            if (defaultPreferredSize.width < Mapper.config.getIOIconSize()) {
                defaultPreferredSize.width = Mapper.config.getIOIconSize() + 20;
            }
            setPreferredSize(new Dimension(defaultPreferredSize.width, Math.max(Mapper.config.getIOIconSize() + 24, defaultPreferredSize.height)));
            setSize(getPreferredSize());
        } else {
            defaultPreferredSize = getPreferredSize();
            final int width = defaultPreferredSize.width;
            final int height = defaultPreferredSize.height;
            // Docked height is at least 150 when chat is docked beside the strip, else at least
            // the icon size plus 24. defaultPreferredSize keeps the unforced size for addChatPanel
            // and removeChatPanel.
            if (Mapper.config.chatDocked()) {
                setPreferredSize(new Dimension(width, Math.max(150, height)));
            } else {
                setPreferredSize(new Dimension(width, Math.max(Mapper.config.getIOIconSize() + 24, height)));
            }
        }
    }

    /**
     * Only docked overlays take a chat panel, placed east, with the height raised to at least 150
     * to fit it.
     */
    public void addChatPanel(final JPanel cp) {
        if (!floating) {
            chatPanel = cp;
            add(cp, BorderLayout.EAST);
            invalidate();
            validate();
            setPreferredSize(new Dimension(defaultPreferredSize.width, Math.max(150, defaultPreferredSize.height)));
            repaint();
        }
    }

    /**
     * Restores the icon-only minimum height; does nothing if no chat panel was added.
     */
    public void removeChatPanel() {
        if (chatPanel != null) {
            remove(chatPanel);
            chatPanel = null;
            invalidate();
            validate();
            setPreferredSize(new Dimension(defaultPreferredSize.width, Math.max(Mapper.config.getIOIconSize() + 24, defaultPreferredSize.height)));
            repaint();
        }
    }

    /**
     * Docked overlays use normal JPanel painting; floating ones draw their own rounded background
     * and outline because they are non-opaque.
     */
    protected void paintComponent(final Graphics g) {
        if (!floating) {
            super.paintComponent(g);
            return;
        }
        final Graphics2D g2 =(Graphics2D)g;
        AlphaComposite saveAC = null;
        final Dimension d = getSize();
        final RoundRectangle2D rr = new RoundRectangle2D.Double(0, 0, d.getWidth()-1, d.getHeight()-1, 10, 10);
        // The cast requires the current composite to be an AlphaComposite. The fill uses its alpha
        // minus 0.5, clamped at 0, so an alpha of 1.0 fills at 0.5; the composite is restored
        // before the yellow outline, which is drawn at the original alpha.
        if (!isOpaque()) {
            saveAC = (AlphaComposite)g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.0f, saveAC.getAlpha()-0.5f)));
        }
        // The theme colour is used only when the newRenderMode system property is true.
        if (Boolean.getBoolean("raltaRen.newRenderMode")) {
            g2.setPaint(ImageCache.getThemeColour("DicePanelBackground", Color.black));
        } else {
            g2.setPaint(Color.black);
        }
        g2.fill(rr);
        if (saveAC != null) {
            g2.setComposite(saveAC);
        }
        g2.setPaint(Color.yellow);
        g2.draw(rr);
    }

    /**
     * Floating palettes get no menu. The item's label and its action both read iconsDocked, so it
     * always offers the opposite of the current docking state, routed through the master or client
     * top level.
     */
    private JPopupMenu createPopupMenu() {
        if (floating) {
            return null;
        }
        final JPopupMenu menu = new JPopupMenu();

        JMenuItem item;
        if (Mapper.config.iconsDocked()) {
            menu.add(item = new JMenuItem("Undock Icon Toolbar"));
        } else {
            menu.add(item = new JMenuItem("Dock Icon Toolbar"));
        }
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (Boolean.getBoolean("raltaRen.isMaster")) {
                    TopLevel.getInstance().setIconLocation(!Mapper.config.iconsDocked());
                } else {
                    ClientTop.getInstance().setIconLocation(!Mapper.config.iconsDocked());
                }
            }
        });
        return menu;
    }

    /**
     * Labels are removed and disposed under the list lock, then the list is emptied. Passing false
     * for do_repaint lets callers such as initIcons leave layout to sortIcons.
     */
    public void clearIcons(final boolean do_repaint) {
        synchronized(iconList) {
            for (IconLabel il : iconList) {
                iconPanel.remove(il);
                il.dispose();
            }
        }
        iconList.clear();
        if (do_repaint) {
            invalidate();
            validate();
            repaint();
        }
    }

    /**
     * Marks the icon of each listed label as selected.
     */
    public void selectAll() {
        synchronized(iconList) {
            for (IconLabel il : iconList) {
                il.getBI().setSelected(true);
            }
        }
    }

    /**
     * The master reads its client icons for type "player" and its icons otherwise. A client always
     * reads its own icons and only filters them differently for "player".
     */
    public void initIcons() {
        clearIcons(false);
        boolean playerIcons = false;
        boolean npcIcons = false;
        ArrayList<BaseIcon> icons;
        if (Boolean.getBoolean("raltaRen.isMaster")) {
            if ("player".equals(type)) {
               icons =  TopLevel.getInstance().getClients();
               playerIcons = true;
            } else {
               icons = TopLevel.getInstance().getIcons();
            }
        } else {
            if ("player".equals(type)) {
                playerIcons = true;
            }
            icons = ClientTop.getInstance().getIcons();  // all icons on this client
        }
        for (BaseIcon bi: icons) {
            // Player strips take mutable player icons not removed from the toolbar, plus any icon
            // flagged for inclusion.
            if (playerIcons) {
                if (bi.isMutable() && ((bi.isPlayer() && !bi.removedFromIT()) || bi.includeInIT())) {
                    IconLabel il = new IconLabel(bi);
                    if (tooltipsEnabled && !floating) {
                        il.setToolTipText(bi.getToolTipText());
                    }
                    iconList.add(il);
                }
            } else if (npcIcons)  {
                if (bi.isMutable() && ((bi.isNPC() && !bi.removedFromIT()) || bi.includeInIT())) {
                    IconLabel il = new IconLabel(bi);
                    if (tooltipsEnabled && !floating) {
                        il.setToolTipText(bi.getToolTipText());
                    }
                    iconList.add(il);
                }
            } else  if (bi.isMutable() && Mapper.csp != null && bi.isAlive()
                    && ((bi.isPC() && !bi.isPhantom() && !bi.removedFromIT()) || bi.includeInIT())) {
                // Default strip: the icon must be mutable and alive, and Mapper.csp must be set.
                // It takes PCs that are neither phantoms nor removed, plus any icon flagged for
                // inclusion.
                IconLabel il = new IconLabel(bi);
                if (tooltipsEnabled && !floating) {
                    il.setToolTipText(bi.getToolTipText());
                }
                // Labels go only into iconList here; sortIcons below adds them to iconPanel in
                // order.
                iconList.add(il);
            }
        }
        sortIcons();
        // Docked strip only. The worker waits 2 seconds, then walks a snapshot of the labels so
        // the list lock is not held while sleeping, and pauses while the map scrolls.
        if (!floating) {
            // delay making QDD's to keep the game startup time to a minimum
            new SwingWorker<Void, BaseIcon>() {
                // volatile because process writes it on the event thread while doInBackground
                // reads it.
                private volatile long sleep_time = 500L;  // pause between icons, adjusted after each QDD is made
                protected Void doInBackground() throws Exception {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {}
                    IconLabel[] labels;
                    labels = iconList.toArray(new IconLabel[0]);
                    if (labels != null && labels.length > 0) {
                        for (IconLabel il: labels) {
                            while (Mapper.getInstance().isScrolling()) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ex) {}
                            }
                            // Only playable icons get a QDD. Their dice list is parsed here, off
                            // the event thread, and the icon is published so process builds the
                            // QDD on the event thread.
                            if (il.getBI().isPlayableIcon()) {
                                try { Thread.sleep(sleep_time); } catch (InterruptedException ex) {}  // sleep between icons, this leaves CPU for other work
                                il.getBI().getDiceList();                           // parse dice list now, off the EDT
                                publish(il.getBI());
                            }
                        }
                    }
                    return null;
                }

                // in EDT
                protected void process(List<BaseIcon> chunks) {
                    for (BaseIcon bi: chunks) {
                        final long t = System.currentTimeMillis();
                        if (bi!=null) {
                            bi.makeQDD();
                        }
                        // The next pause is twice the time makeQDD took: a 40 ms QDD leads to an
                        // 80 ms sleep. When several icons arrive in one chunk, the last one sets
                        // the pause.
                        sleep_time = (System.currentTimeMillis() - t) * 2;            // around 50% CPU (pausing after each icon)
                    }
                }
            }.execute();
        }
    }

    public boolean tooltipsDisabled() {
        return !tooltipsEnabled;
    }

    public void setTooltips(final boolean b) {
        tooltipsEnabled = b;
    }


    /**
     * Flips the setting, reports it in the status bar, stores it in config, saves through the
     * master top level or the client config, then updates each label's tooltip.
     */
    public void toggleTooltips() {
        tooltipsEnabled = !tooltipsEnabled;
        Mapper.getInstance().setStatusText("Tooltips in toolbar " + (tooltipsEnabled? "enabled" : "disabled"));
        Mapper.config.setIoTipsEnabled(tooltipsEnabled);
        if (Boolean.getBoolean("raltaRen.isMaster")) {
            TopLevel.getInstance().saveConfig();
        } else {
            Mapper.config.save();
        }
        synchronized(iconList) {
            for (IconLabel il : iconList) {
                if (tooltipsEnabled) {
                    il.setToolTipText(il.getBI().getToolTipText());
                } else {
                    il.setToolTipText(null);
                }
            }
        }
    }

    /**
     * Reached through addIcon on the dispatch thread. An icon equal to one already listed only
     * replaces that label's icon object, with no re-sort. A new icon gets a label added to both
     * the list and the panel, then sortIcons reorders the panel.
     */
    private void addIconSafe(final BaseIcon bi, final boolean make_qdd) {
        synchronized(iconList) {
            for (IconLabel il: iconList) {
                if (il.getBI().equals(bi)) {
                    il.setBI(bi);       // in case this is new icon.  if equal, it will not have name from last icon.
                    return;
                }
            }
        }
        final IconLabel il = new IconLabel(bi);
        iconList.add(il);
        iconPanel.add(il);
        if (tooltipsEnabled) {
            il.setToolTipText(bi.getToolTipText());
        }
        sortIcons();
        if (make_qdd) {
            // Create the QDD on the dispatch thread.
            final BaseIcon fbi = bi;
            final Runnable r = new Runnable() {
                public void run() {
                    fbi.makeQDD();
                }
            };
            Util.runOnDispatchThread(r);
        }
    }

    public void addIcon(final BaseIcon bi) {
        addIcon(bi, true);
    }

    /**
     * Icons that are neither playable nor media are ignored. Others are added on the dispatch
     * thread, so the label may appear after this returns.
     */
    public void addIcon(final BaseIcon bi, final boolean make_qdd) {
        if (!bi.isPlayableIcon() && !bi.isMedia()) {
            return;
        }
        Runnable r = new Runnable() {
            public void run() {
                addIconSafe(bi, make_qdd);
            }
        };
        Util.runOnDispatchThread(r);
    }

    /**
     * Removes only the first label whose icon equals bi and hides that icon's QDD; the overlay is
     * revalidated even when nothing matched.
     */
    public void removeIcon(final BaseIcon bi) {
        synchronized(iconList) {
            for (Iterator<IconLabel> it = iconList.iterator(); it.hasNext(); ) {
                IconLabel il = it.next();
                if (il.getBI().equals(bi)) {
                    it.remove();
                    il.removed();
                    bi.showQDD(false);
                    iconPanel.remove(il);
                    break;
                }
            }
        }
        invalidate();
        validate();
        repaint();
    }

    /**
     * Returns null for a null icon or when no label matches.
     */
    private IconLabel findIcon(final BaseIcon bi) {
        if (bi != null) {
            synchronized(iconList) {
                for (IconLabel il: iconList) {
                    if (il.getBI().equals(bi)) {
                        return il;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list in iconList order, which is insertion order rather than the sorted
     * display order, since sortIcons sorts only a copy.
     */
    public ArrayList<BaseIcon> getIcons() {
        final ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        synchronized(iconList) {
            for (IconLabel il : iconList) {
                al.add(il.getBI());
            }
        }
        return al;
    }

    public void repaintIcon(final BaseIcon bi) {
        final IconLabel il = findIcon(bi);
        if (il != null) {
            il.repaint();
        }
    }

    /**
     * Updates the matching label's tooltip and re-sorts, since an HP change can move the label in
     * comparator order; with no match the strip is left unchanged.
     */
    public void refreshIcon(final BaseIcon bi) {
        boolean doSort = false;
        synchronized(iconList) {
            for (IconLabel il: iconList) {
                if (il.getBI().equals(bi)) {
                    if (tooltipsEnabled) {
                        il.setToolTipText(bi.getToolTipText());
                    }
                    doSort = true;
                    break;
                }
            }
        }
        if (doSort) {
            sortIcons();
        }
    }

    /**
     * Takes every label out of iconPanel, sorts a copy of the list with iconSort and adds the
     * labels back in that order, all under the list lock so no label is added or removed midway.
     */
    private void sortIcons() {
        synchronized(iconList) {
            for (IconLabel il : iconList) {
                iconPanel.remove(il);
            }
            IconLabel[] o = iconList.toArray(new IconLabel[0]);
            Arrays.sort(o, iconSort);

            for (int i = 0; i < o.length; ++i) {
                iconPanel.add(o[i]);
            }
        }
        invalidate();
        validate();
        repaint();
    }



    /**
     * Resets the border, then rejects data without the BaseIcon flavour. The transferred icon is
     * looked up again by id to get the live instance; a failed read, an unknown id, or an icon
     * that is neither playable nor media rejects the drop.
     */
    public void drop(final DropTargetDropEvent e) {
        Transferable tr = e.getTransferable();
        iconPanel.setBorder(normalBorder);
        if (!tr.isDataFlavorSupported(BaseIcon.BI_FLAVOR)) {
            e.rejectDrop();
            e.getDropTargetContext().dropComplete(false);
            return;
        }
        BaseIcon sbi = null;
        try {
            sbi = (BaseIcon) tr.getTransferData(BaseIcon.BI_FLAVOR);
            sbi = Mapper.findIcon(sbi.getId());
        } catch (Exception exx) {
            e.rejectDrop();
            return;
        }
        if (sbi == null || !(sbi.isPlayableIcon() || sbi.isMedia())) {
            e.rejectDrop();
            return;
        }
        // setIconDrop runs before addIcon, which queues the label on the dispatch thread.
        sbi.setIconDrop();
        addIcon(sbi);
        try {
            e.acceptDrop(DnDConstants.ACTION_MOVE);
        } catch(IllegalStateException ils) {
            e.rejectDrop();
        }
        e.getDropTargetContext().dropComplete(true);
    }

    /**
     * Shows a yellow border while a drag hovers; dragExit and drop restore the black one.
     */
    public void dragEnter(final DropTargetDragEvent e) {
        iconPanel.setBorder(dropBorder);
    }

    public void dragExit(final DropTargetEvent e) {
        iconPanel.setBorder(normalBorder);
    }

    public void dragOver(final DropTargetDragEvent e) {
    }

    public void dropActionChanged(final DropTargetDragEvent e) {
    }
    
}
