/*
 * Provides small borderless, unfocusable buttons that act on one BaseIcon: toggling its dice
 * dialog or character sheet, editing its effects, or driving targeting on its map. One constructor
 * builds a fixed-size button from an IconLabel and leaves placement to the caller. The other adds
 * the button to the map and stacks it to the left of the icon, below the earlier buttons reached
 * through the prevComp chain. Buttons follow Mapper and map Zoom events to move or rescale
 * themselves, and drop all their listeners on selection, removal, drag-and-drop or map disposal.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.IconLabel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class SpecialIconButton extends JButton implements MouseListener, MouseMotionListener, PropertyChangeListener {

    /**
     * Picks both the image and tooltip in setupIcon and the click behaviour; None falls into
     * setupIcon's last branch, so it shows the dice image but ignores clicks.
     */
    public static enum Type {

        Targeting, Dice, Effects, CharSheet, None;
    }
    private Type type;
    /**
     * The button stacked directly above this one, or null for the first; calcOffset sums heights
     * along this chain.
     */
    private SpecialIconButton prevComp;
    private BaseIcon pbi;
    private MapDisplay map;
    /**
     * Positive only when set by the IconLabel constructor; the map constructor leaves it 0, which
     * makes setupIcon scale from the icon's own size and makes IconSelected take the button off
     * the map.
     */
    private int iconSize;

    /**
     * Read from the system property on every call, so it is false unless that property holds
     * "true" when the call is made.
     */
    private static boolean isMaster() {
        return Boolean.getBoolean("raltaRen.isMaster");
    }

    @Override
    protected void finalize() throws Throwable {
        pbi = null;
        map = null;
        prevComp = null;
        super.finalize();
    }

    /**
     * Registers only IconSelected and AboutToDisposeMap and adds no motion listener, so
     * handleMouse never runs for these buttons; bounds sit at the origin, sized to the icon.
     */
    public SpecialIconButton(IconLabel il, int iconSize, Type type) {
        super();
        pbi = il.getBI();
        map = pbi.getParentMap();
        this.iconSize = iconSize;
        this.type = type;
        Mapper.getInstance().addPropertyChangeListener("IconSelected", this);
        Mapper.getInstance().addPropertyChangeListener("AboutToDisposeMap", this);
        this.setContentAreaFilled(false);
        this.setBorderPainted(false);
        this.setFocusable(false);
        this.setFocusPainted(false);
        setupIcon();
        addMouseListener(this);
        int w = getIcon().getIconWidth();
        int h = getIcon().getIconHeight();
        this.setBounds(0, 0, w, h);
        this.setPreferredSize(new Dimension(w, h));        
    }

    /**
     * setupIcon must run before the bounds are set because they use the icon's size; x is the
     * image's left edge minus the icon width, y its top plus the stacked offset.
     */
    public SpecialIconButton(BaseIcon pbi, Type type, SpecialIconButton prevComp) {
        super();
        this.pbi = pbi;
        map = pbi.getParentMap();
        this.type = type;
        this.prevComp = prevComp;
        Mapper.getInstance().addPropertyChangeListener("IconSelected", this);
        Mapper.getInstance().addPropertyChangeListener("RemoveIcon", this);
        Mapper.getInstance().addPropertyChangeListener("IconDragged", this);
        Mapper.getInstance().addPropertyChangeListener("IconDnD", this);
        Mapper.getInstance().addPropertyChangeListener("IconMoved", this);
        Mapper.getInstance().addPropertyChangeListener("AboutToDisposeMap", this);
        Mapper.getInstance().addPropertyChangeListener("IconSize", this);
        map.addPropertyChangeListener("Zoom", this);
        this.setContentAreaFilled(false);
        this.setBorderPainted(false);
        this.setFocusable(false);
        this.setFocusPainted(false);
        setupIcon();
        Rectangle r = pbi.getImageBounds();
        int offset = calcOffset();
        map.add(this, 0);
        this.setBounds(r.x - getIcon().getIconWidth(), r.y + offset, getIcon().getIconWidth(), getIcon().getIconHeight());
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public SpecialIconButton getPrevComp() {
        return prevComp;
    }

    /**
     * Walks prevComp back to the first button and adds each height; with earlier buttons 20 and 18
     * high the offset is 38, and with no earlier button it is 0.
     */
    private int calcOffset() {
        int i = 0;
        SpecialIconButton sib = this.getPrevComp();
        while (sib != null) {
            i += sib.getHeight();
            sib = sib.getPrevComp();
        }
        return i;
    }

    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            if (type == Type.Dice) {
                pbi.showQDD(!pbi.qddVisible());
            } else if (type == Type.Effects) {
                pbi.editEffects();
            } else if (type == Type.CharSheet) {
                pbi.showCharSheet(!pbi.displayCharSheet());
            } else if (type == Type.Targeting) {
                    if (e.isShiftDown())
                        pbi.bumpTargetCorner();
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        if (type == Type.Targeting && SwingUtilities.isLeftMouseButton(e))
            if (!e.isShiftDown()) { // ignore if shift key pressed - that's to enable or disable the targeting corner
                if (pbi.getParentMap().isTargeting()) { // toggle targeting enabling on or off
                    map.abortTargeting();
                } else {
                    map.startTargeting(pbi);
                }
            }
    }

    /**
     * Unless sticky targeting is configured, releasing ends the session the press started: a
     * potential target is added when one exists and either master mode is on or the target is
     * visible, then targeting stops either way.
     */
    public void mouseReleased(MouseEvent e) {
        if (!Mapper.config.stickyTargetFromButton() && type == Type.Targeting)
            if (pbi.getParentMap().isTargeting()) {
                BaseIcon bi = pbi.getParentMap().getPotentialTarget();
                if (bi != null && (isMaster() || bi.isVisible()))
                    map.addTarget(bi);

                map.abortTargeting();
            }
    }

    public void mouseDragged(MouseEvent e) {
        handleMouse(e);

    }

    public void mouseMoved(MouseEvent e) {
        handleMouse(e);        
    }

    /**
     * Moves the event point from button to map coordinates by adding the button's location, so
     * (5,7) on a button at (100,40) becomes (105,47), and sets the map component as its source so
     * the map handles it as its own move.
     */
    private void handleMouse(MouseEvent e) {
        if (type == Type.Targeting && pbi.getParentMap().isTargeting()) {
            Point p = this.getLocation();
            e.translatePoint(p.x, p.y);
            e.setSource(map.getComp());
            map.mouseMoved(e);
        }        
    }

    /**
     * Size comes from a square iconSize box scaled by the icon, from a quarter of iconSize when
     * there is no icon (40 gives 10x10), or from the icon's scaled size when iconSize is 0; each
     * side is then capped at 30.
     */
    private void setupIcon() {
        ImageIcon ii;
        String name;
        if (type == Type.Targeting) {
            ii = ImageCache.getIcon("TargetIcon", "Target.png");
            name = "target";
            setToolTipText("Target");
        } else if (type == Type.Effects) {
            ii = ImageCache.getIcon("EffectIcon", "effect.png");
            name = "effects";
            setToolTipText("Edit Icon effects");
        } else if (type == Type.CharSheet) {
            name = "charsheet";
            ii = ImageCache.getIcon("CharSheetIcon", "char-info-s.png");
            setToolTipText("Toggle character sheet");
        } else {
            name = "dice";
            ii = ImageCache.getIcon("DicePanelIcon", "d20.png");
            setToolTipText("Toggle dice dialog");
        }
        Dimension pdim;
        if (iconSize > 0) {
            if (pbi != null)
                pdim = pbi.computeScaledImageSize(new Dimension(iconSize, iconSize), ii, 4.0, true);
            else
                pdim = new Dimension(iconSize / 4, iconSize / 4);
        } else
            pdim = pbi.computeScaledImageSize(pbi.computeScaledSize(), ii, 4.0, true);
        // limit image size
        pdim.width = Math.min(pdim.width, 30);
        pdim.height = Math.min(pdim.height, 30);
        // Builds the cache key from the capped size so each size gets its own entry: a wide image
        // gives keys like "target24-1", any other like "dice-124".
        if (ii.getIconWidth() > ii.getIconHeight())
            name += Integer.toString(pdim.width) + "-1";
        else
            name += "-1" + Integer.toString(pdim.height);
        setIcon(ImageCache.getImageIcon(name, ii, pdim));
    }

    /**
     * Ignores events whose source is neither this button's icon nor its map, so changes to other
     * icons leave it alone.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (pbi != null && (evt.getSource() == pbi || evt.getSource() == map)) {
            // Removal and drag-and-drop also take the button off the map and repaint the area it
            // covered; map disposal only unregisters, since the map is going away anyway.
            if ("AboutToDisposeMap".equals(evt.getPropertyName()) || "RemoveIcon".equals(evt.getPropertyName()) || "IconDnD".equals(evt.getPropertyName())) {
                Mapper.getInstance().removePropertyChangeListener("IconSelected", this);
                Mapper.getInstance().removePropertyChangeListener("RemoveIcon", this);
                Mapper.getInstance().removePropertyChangeListener("IconDragged", this);
                Mapper.getInstance().removePropertyChangeListener("IconDnD", this);
                Mapper.getInstance().removePropertyChangeListener("IconMoved", this);
                Mapper.getInstance().removePropertyChangeListener("IconSize", this);
                Mapper.getInstance().removePropertyChangeListener("AboutToDisposeMap", this);
                if (map != null)
                    map.removePropertyChangeListener("Zoom", this);
                if (("IconDnD".equals(evt.getPropertyName()) || "RemoveIcon".equals(evt.getPropertyName())) && map != null) {
                    map.remove(this);
                    map.repaint(getBounds());
                }
            } else if ("IconSelected".equals(evt.getPropertyName())) {
                Mapper.getInstance().removePropertyChangeListener("IconSelected", this);
                Mapper.getInstance().removePropertyChangeListener("RemoveIcon", this);
                Mapper.getInstance().removePropertyChangeListener("IconDragged", this);
                Mapper.getInstance().removePropertyChangeListener("IconDnD", this);
                Mapper.getInstance().removePropertyChangeListener("IconMoved", this);
                Mapper.getInstance().removePropertyChangeListener("IconSize", this);
                Mapper.getInstance().removePropertyChangeListener("AboutToDisposeMap", this);
                if (map != null)
                    map.removePropertyChangeListener("Zoom", this);
                if (iconSize == 0 && map != null) {
                    map.remove(this);
                    map.repaint(getBounds());
                }
            } else if ("IconDragged".equals(evt.getPropertyName()) || "Zoom".equals(evt.getPropertyName()) || "IconMoved".equals(evt.getPropertyName())) { // icon moved
                Point p = pbi.getLocation();
                int offset = calcOffset();
                if ("Zoom".equals(evt.getPropertyName())) {
                    setupIcon();
                    this.setBounds(p.x - getIcon().getIconWidth(), p.y + offset, getIcon().getIconWidth(), getIcon().getIconHeight());
                }
                this.setLocation(p.x - getIcon().getIconWidth(), p.y + offset);
            } else if ("IconSize".equals(evt.getPropertyName())) {
                Point p = pbi.getLocation();
                int offset = calcOffset();
                setupIcon();
                this.setBounds(p.x - getIcon().getIconWidth(), p.y + offset, getIcon().getIconWidth(), getIcon().getIconHeight());

            }
        }
    }
}
