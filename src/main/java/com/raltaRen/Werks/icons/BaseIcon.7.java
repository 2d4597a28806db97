package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.DragPointProperty;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.ScriptManager;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.script.pub.MapEvent;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener {
    protected IComponent icomp;
    protected CharSheet charSheet;
    private BufferedImage dragOverImg;
    int type;
    private boolean displayCharSheet;
    boolean publicSheet;
    int w;
    int h;
    public int x;
    public int y;
    MapDisplay parentMap;
    public BaseIcon parentIcon;
    boolean visible;
    boolean hidden;
    /**
     * Synchronized because the lists may be read from other threads; bulk reads still copy first.
     */
    private final List<BaseIcon> targetList = Collections.synchronizedList(new ArrayList<>());
    private final List<BaseIcon> itemList = Collections.synchronizedList(new ArrayList<>());
    private boolean dragged;
    private Point2D mapLocation;
    private boolean removedFromIT;
    private boolean includeInIT;
    protected int face = 0;
    protected boolean onlyOne = true;
    private BaseIcon currentTarget;
    private FlashAnimator flashAnimator;
    private int targetCorner;

    /**
     * A null point clears the location. A non-null one is copied, so later changes to the caller's
     * point do not move the icon. The master always records the move. Elsewhere, a move is
     * reported only while the icon is visible and not hidden. Caches are cleared and PropChanged
     * fires in every case.
     */
    public void setMapLocation(Point2D p) {
        // sets the internal map location
        if (p != null) {
            mapLocation = new Point2D.Double(p.getX(), p.getY());
            if (parentMap != null) {
                if (isMaster())
                    // record & notify the server
                    TopLevel.getInstance().fireEvent(new MapEvent(parentMap, 1, this));
                else if (isVisible() && !isHidden())
                    // so clients can update location on local scripts
                    ClientTop.getInstance().fireEvent(new MapEvent(parentMap, 1, this));
            }
        } else {
            mapLocation = null;
        }
        clearAllCaches();
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
    }

    /**
     * The point is in screen coordinates and is converted through the parent map. Without a parent
     * map the location is cleared, unlike the Point2D overload, which keeps it.
     */
    public void setMapLocation(Point p) {
        if (parentMap != null) {
            mapLocation = parentMap.computeMapLocation(p);
            if(isMaster()) // record & notify the server
                TopLevel.getInstance().fireEvent(new MapEvent(parentMap, 1, this));
            else if(isVisible() && ! isHidden())
                // so clients can update location on local scripts
                ClientTop.getInstance().fireEvent(new MapEvent(parentMap, 1, this));
        } else {
            mapLocation = null;
        }
        clearAllCaches();
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
    }

    public void setMapLocation(int x, int y) {
        setMapLocation(new Point(x, y));
    }

    /**
     * Falls back to the raw x,y when there is no map or no map location.
     */
    public Point getScreenLocation() {
        // returns the screen location
        if (parentMap != null && mapLocation != null)
            return parentMap.computeScreenLocation(mapLocation);
        else
            return new Point(x, y);
    }

    public void setLocation(Point p) {
        setLocation(p.x, p.y);
    }

    public void setLocation(int xx, int yy) {
        // keep the icon inside the map bounds
        if (parentMap != null && parentMap.isLoaded()) {
            Dimension dim = computeScaledSize();
            // The scaled size is made square on its larger side before clamping, so the clamp uses
            // the larger dimension both ways. For example, 40x60 becomes 60x60, and on a 1000-wide
            // map x is limited to 0..940.
            dim.width = Math.max(dim.width, dim.height);
            dim.height = Math.max(dim.width, dim.height);

            if (xx < 0)
                xx = 0;
            else if (xx > parentMap.getMapWidth() - dim.width)
                xx = parentMap.getMapWidth() - dim.width;
            if (yy < 0)
                yy = 0;
            else if (yy > parentMap.getMapHeight() - dim.height)
                yy = parentMap.getMapHeight() - dim.height;
        }

        x = xx;
        y = yy;
        if (icomp != null)
            icomp.setLocation(x, y);
        // IconMoved is not fired while dragging.
        if (!dragged)
            Mapper.getInstance().firePropertyChange(this, "IconMoved");
    }


    /**
     * Reacts only when the flags are exactly FRAMEBITS. Always returning true keeps image updates
     * coming for later frames.
     */
    public boolean imageUpdate(Image img, int infoFlags, int x, int y, int w, int h) {
        // a new frame of an animated image is available
        if (infoFlags == FRAMEBITS) {
            repaint();
            JTree tree;
            if (isMaster())
                tree = TopLevel.getInstance().cTree;
            else
                tree = ClientTop.getInstance().cTree;
            if (tree.isShowing()) {
                TreePath path;
                if (isMaster())
                    path = new TreePath(TopLevel.getInstance().getTreeModel().getPathToRoot(this));
                else
                    path = new TreePath(ClientTop.getInstance().getTreeModel().getPathToRoot(this));
                Rectangle rect = tree.getPathBounds(path);
                // getPathBounds returns null when the row is not shown, for example under a
                // collapsed parent.
                if (rect != null)
                    tree.repaint(rect);
            }
        }
        return true;
    }

    public void repaint() {
        // The component is repainted only when its map is the current one. The PaintIcon event
        // fires either way.
        if (icomp != null && parentMap != null && parentMap.isCurrent()) {
            icomp.repaint();
        }
        Mapper.getInstance().firePropertyChange(this, "PaintIcon");
    }

    public void repaintFull() {
        if (icomp != null && parentMap != null && parentMap.isCurrent()) {
            parentMap.repaint(computeRepaintArea(this));
        }
        Mapper.getInstance().firePropertyChange(this, "PaintIcon");
        Mapper.getInstance().firePropertyChange(this, "IconNode");
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    public Point getLocation() {
        return new Point(x, y);
    }

    /**
     * Unlike getBounds, this needs icomp to be non-null.
     */
    public Dimension getSize() {
        return icomp.getSize();
    }

    public double getUnmodifiedIconSize() {
        return Mapper.csp.getUnmodifiedIconSize(charSheetData());
    }

    public double getIconSize() {
        return Mapper.csp.getIconSize(charSheetData());
    }

    public int getIconScale() {
        return Mapper.csp.getIconScale(charSheetData());
    }

    /**
     * The brightest of the icon and its visible carried items. The icon's own visibility is not
     * checked here.
     */
    public double getTrueLightRadius() {
        double lr = 0;
        if (charSheet != null)
            lr = Mapper.csp.getLightRadius(charSheet.data());
        // carried items may give off more light than the icon itself
        if (itemList.size() > 0) {
            // iterate over a copy of the list
            BaseIcon[] items = itemList.toArray(new BaseIcon[0]);
            for (BaseIcon bi : items) {
                if (bi.isVisible()) {
                    double tlr = 0;
                    if (bi.charSheet != null)
                        tlr = Mapper.csp.getLightRadius(bi.charSheet.data());
                    if (tlr > lr)
                        lr = tlr;
                }
            }
        }
        return lr;
    }

    public double getLightRadius() {
        // Tests the visible field alone, so a hidden but visible icon still gives light.
        if (!visible)
            return 0;
        return getTrueLightRadius();
    }

    /**
     * Returns null when the icon is on no map.
     */
    public RectangularShape getTrueLightBrush() {
        if (parentMap == null)
            return null;
        MapBackground mb = parentMap.getMap();
        // Converts the radius from map units to pixels: divide by map units, multiply by screen
        // units, DPI and raw scale. For example, radius 30, map units 5, screen units 1, DPI 100
        // and scale 0.5 give 30/5*1*100*0.5 = 300, so the brush is 600 pixels across, centred on
        // the icon.
        double bs = getTrueLightRadius() / mb.getMapUnits() * mb.getScreenUnits() * parentMap.getDPI() * mb.getRawScale();
        Point p = getCentre();
        if (Mapper.csp.useSquares())
            return new Rectangle2D.Double(p.x - bs, p.y - bs, bs * 2, bs * 2);
        else
            return new Ellipse2D.Double(p.x - bs, p.y - bs, bs * 2, bs * 2);
    }

    public void removeFlashAnimator() {
        // Runs on the dispatch thread, so it is ordered with the runnable queued by flashIcon.
        Runnable r = new Runnable() {
            public void run() {
                flashAnimator = null;
            }
        };
        Util.runOnDispatchThread(r);
    }

    public void flashIcon(Color colour) {
        flashIcon(0, colour, false, FlashAnimator.ImageType.None);
    }

    public void flashIcon(int delay, Color colour, boolean send, FlashAnimator.ImageType type) {
        flashIcon(new FlashAnimator(this, 1000, delay, colour, send, type));
    }

    public void flashIcon(final FlashAnimator fa) {
        // Flashing is ignored while the icon is being dragged.
        if (dragged)
            return;
        Runnable r = new Runnable() {
            public void run() {
                // Any running animator is disposed before being replaced, so two never run at
                // once.
                if (flashAnimator != null && flashAnimator.isRunning())
                    flashAnimator.dispose();
                dragOverImg = null; // dump cache
                flashAnimator = fa;
                flashAnimator.start();
            }
        };
        Util.runOnDispatchThread(r);
    }

    public RectangularShape getLightBrush(double lr) {
        // A carried item with no map of its own uses its parent icon's map.
        if (parentMap == null && parentIcon != null && parentIcon.parentMap == null)
            return null;
        MapDisplay md = null;
        if (parentMap != null)
            md = parentMap;
        else
            md = parentIcon.parentMap;
        if (md != null && md.getMap() != null) {
            double bs = lr / md.getMap().getMapUnits() * md.getMap().getScreenUnits() * md.getDPI() * md.getMap().getRawScale();
            Point p = getCentre();
            if (Mapper.csp.useSquares())
                return new Rectangle2D.Double(p.getX() - bs, p.getY() - bs, bs * 2, bs * 2);
            else
                return new Ellipse2D.Double(p.getX() - bs, p.getY() - bs, bs * 2, bs * 2);
        } else
            return null;
    }

    public RectangularShape getLightBrush() {
        return getLightBrush(getLightRadius());
    }

    /**
     * Cycles the corner 0,1,...,5 and back to 0 while there are targets, so at 5 the next bump
     * resets to 0. With no targets it drops to 0. Each change repaints the whole icon area.
     */
    public void bumpTargetCorner() {
        if (targetList.size() > 0 && targetCorner < 5) {
            targetCorner++;
            repaintFull();
        } else if (targetCorner > 0) {
            targetCorner = 0;
            repaintFull();
        }
    }

    public int getTargetCorner() {
        return targetCorner;
    }

    /**
     * An explicitly set current target wins over the first entry in the target list.
     */
    public BaseIcon getTargetCornerTarget() {
        if (currentTarget != null)
            return currentTarget;
        else if (targetList.size() > 0)
            return targetList.get(0);
        else
            return null;
    }

    public Rectangle2D getMapBounds() {
        Point2D bic = getMapLocation();
        double ss = getIconSize();
        // A square of the icon size, with the map location as its top-left corner.
        return new Rectangle2D.Double(bic.getX(), bic.getY(), ss, ss);
    }

    public Rectangle getBounds() {
        if (icomp != null)
            return icomp.getBounds();
        else
            return new Rectangle();
    }

    public Rectangle getBoundsWithLight() {
        // The light area counts only when the map is loaded, client obscurement is on and the icon
        // gives light.
        if (parentMap != null && parentMap.isLoaded() && parentMap.getMap().getClientObscurementOn() && getLightRadius() > 0) {
            Shape e = getLightBrush();
            if (e != null)
                return e.getBounds();
            else
                return getBounds();
        } else
            return getBounds();
    }

    public Graphics getGraphics() {
        if (icomp != null)
            return icomp.getGraphics();
        else
            return null;
    }

    public FontMetrics getFontMetrics(Font f) {
        return icomp.getFontMetrics(f);
    }

    public void requestFocus() {
        if (icomp != null)
            icomp.requestFocus();
    }

    public void setCursor(Cursor c) {
        if (icomp != null)
            icomp.setCursor(c);
    }

    public void keyPressed(KeyEvent e) {
        // Escape closes the quick dice display only when the event came from this icon's own
        // component.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE && !e.isConsumed() && e.getSource() == icomp && qddVisible()) {
            e.consume();
            showQDD(false);
            return;
        }
        if (parentMap != null && !dragged) {
            // pass unconsumed keys other than 's' on to the map
            if (!e.isConsumed() && e.getKeyCode() != KeyEvent.VK_S)
                parentMap.keyPressed(e);
            // Keeps the icon's cursor in step with the map's cursor after the map acted on the
            // key.
            if (e.isConsumed())
                setCursor(parentMap.getCursor());
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * While dragging, only Space and Backspace are handled, to add or remove drag points. Every
     * other key waits until the drag ends.
     */
    public void keyReleased(KeyEvent e) {
        int key = e.getKeyCode();
        if (!e.isConsumed() && (!dragged || key == KeyEvent.VK_SPACE || key == KeyEvent.VK_BACK_SPACE)) {
            switch (key) {
                case KeyEvent.VK_BACK_SPACE:
                    if (dragged) {
                        e.consume();
                        DragPointProperty dpp = new DragPointProperty();
                        dpp.setIcon(this);
                        Mapper.getInstance().firePropertyChange("RemDragPoint", null, dpp);
                    }
                    break;
                case KeyEvent.VK_SPACE:
                    if (dragged) {
                        e.consume();
                        Point2D p = getMapLocationCopy();
                        // The drag point is the icon centre: the map location plus half the icon
                        // size. For example, location (100,40) and size 20 give (110,50).
                        double d = getIconSize() / 2;
                        p.setLocation(p.getX() + d, p.getY() + d);
                        DragPointProperty dpp = new DragPointProperty();
                        dpp.setIcon(this);
                        dpp.setPoint(p);
                        Mapper.getInstance().firePropertyChange("AddDragPoint", null, dpp);
                    }
                    break;
                case KeyEvent.VK_END:
                case KeyEvent.VK_ADD: // numeric keypad
                    if (isMaster() && Mapper.roundPanel != null) {
                        e.consume();
                        Mapper.roundPanel.nextInit();
                        break;
                    }
                    // otherwise falls through to the hit point adjustment
                case KeyEvent.VK_PLUS:
                    if (hpOK()) {
                        e.consume();
                        adjustHpAction();
                    }
                    break;
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_SUBTRACT:
                    if (isMaster() && Mapper.roundPanel != null) {
                        e.consume();
                        Mapper.roundPanel.prevInit();
                        break;
                    }
                    // otherwise falls through to the hit point adjustment
                case KeyEvent.VK_MINUS:
                case KeyEvent.VK_UNDERSCORE:
                    if (hpOK()) {
                        adjustHpAction();
                        e.consume();
                    }
                    break;
                case KeyEvent.VK_LEFT:
                    // The face modifier is Ctrl on Mac and Alt elsewhere. The face wraps within
                    // 0..8, so 0 steps left to 8 and 8 steps right to 0.
                    if ((Mapper.isMac && e.isControlDown()) || (!Mapper.isMac && e.isAltDown())) {
                        // Allowed for the master, when the raltaRen.masterMode system property is
                        // true, or for a friendly, locally controlled icon that may move.
                        if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isFriendly() && moveOK() && isLocalControl())) {
                            e.consume();
                            // The field itself is decremented before being passed on, so face
                            // already holds the new value when setFace runs.
                            if (face > 0)
                                setFace(--face);
                            else
                                setFace(8);
                        }
                    } else if (e.isShiftDown() && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isFriendly() && isLocalControl()))) {
                        e.consume();
                        setRotations(-60);
                    }
                    break;
                case KeyEvent.VK_RIGHT:
                    if ((Mapper.isMac && e.isControlDown()) || (!Mapper.isMac && e.isAltDown())) {
                        if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isFriendly() && moveOK() && isLocalControl())) {
                            e.consume();
                            if (face < 8)
                                setFace(++face);
                            else
                                setFace(0);
                        }
                    } else if (e.isShiftDown() && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isFriendly() && isLocalControl()))) {
                        e.consume();
                        setRotations(60);
                    }
                    break;
                case KeyEvent.VK_EQUALS:
                    if (hpOK()) {
                        // Plain = edits the HP history when there is a round panel and a history.
                        // Shift, no panel or no history falls back to adjusting HP.
                        if (e.isShiftDown() || Mapper.roundPanel == null || !hasHpHistory()) {
                            e.consume();
                            adjustHpAction();
                        } else if (Mapper.roundPanel != null && hasHpHistory()) {
                            e.consume();
                            editHpHistory();
                        }
                    }
                    break;
                case KeyEvent.VK_B:
                    // getModifiersEx() == 0 means no modifier key or mouse button is held.
                    if (e.getModifiersEx() == 0) {
                        e.consume();
                        parentMap.sendToBack(icomp);
                        requestFocus();
                    }
                    break;
                case KeyEvent.VK_C:
                    if (e.getModifiersEx() == 0 && isPlayableIcon()) {
                        if (isMaster()) {
                            e.consume();
                            TopLevel.getInstance().setChatter(this);
                            Mapper.chatPanel.activate();
                        } else if (isFriendly() && isVisible() && isLocalControl()) {
                            e.consume();
                            ClientTop.getInstance().setChatter(this);
                            Mapper.chatPanel.activate();
                        }
                    }
                    break;
                case KeyEvent.VK_D:
                    if (e.getModifiersEx() == 0 && diceOK()) {
                        e.consume();
                        showQDD(!qddVisible());
                    }
                    break;
                case KeyEvent.VK_E:
                    // && binds tighter than ||, so the third permission is showCondition() and
                    // moveOK() together. Ctrl or Meta always skips this key. Shift+E edits the
                    // icon only for the master; for anyone else it is consumed and does nothing.
                    if ((e.isControlDown() || e.isMetaDown())
                            || !(isMaster() || Boolean.getBoolean("raltaRen.masterMode") || showCondition() && moveOK()))
                        break;
                    e.consume();
                    if (!e.isShiftDown())
                        editEffects();
                    else if (isMaster())
                        editIcon();
                    break;
                case KeyEvent.VK_F:
                    if (e.getModifiersEx() == 0) {
                        e.consume();
                        parentMap.bringToFront(icomp);
                        requestFocus();
                    } else if (e.isShiftDown() && isMaster()) {
                        e.consume();
                        setPendingFake();
                    }
                    break;
                case KeyEvent.VK_G:
                    if (isMaster() && e.isAltDown()) {
                        e.consume();
                        TopLevel.getInstance().dupAction(this);
                    }
                    break;
                case KeyEvent.VK_H:
                    if (e.getModifiersEx() == 0 && isMaster() && showInTree()) {
                        e.consume();
                        toggleHidden();
                    }
                    break;
                case KeyEvent.VK_I:
                    e.consume();
                    rollInit(e.isShiftDown());
                    break;
                case KeyEvent.VK_M:
                    if (e.getModifiersEx() == 0) {
                        // cancel anything that might be targeting or manipulating
                        parentMap.abortTargeting();
                        parentMap.abortPickup();
                        parentMap.cleanupAfterBanding();
                        if (!isMaster())
                            ClientTop.getInstance().toggleMeasurement();
                        else
                            TopLevel.getInstance().toggleMeasurement();
                        e.consume();
                        // The cursor follows the measuring state as it stands after the toggle.
                        if (Mapper.getInstance().measuring)
                            setCursor(Mapper.getInstance().cursor_pointing);
                        else
                            setCursor(Cursor.getDefaultCursor());
                    }
                    break;
                case KeyEvent.VK_N:
                    if (e.getModifiersEx() == 0) {
                        e.consume();
                        showCharSheet(!displayCharSheet);
                    }
                    break;
                case KeyEvent.VK_R:
                    if (e.getModifiersEx() == 0 && diceOK()) {
                        e.consume();
                        arbitraryRoll(this);
                    }
                    break;
                case KeyEvent.VK_S:
                    if (e.getModifiersEx() == 0
                            && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isLocalControl() && isFriendly() && moveOK())) {
                        e.consume();
                        // A single script manager is created on first use and shared; later uses
                        // only reset it to this icon. NoClassDefFoundError is what appears when
                        // the scripting library is not on the classpath.
                        if (Mapper.sm == null) {
                            try {
                                Mapper.sm = new ScriptManager(Mapper.getFrame(), this);
                            } catch (NoClassDefFoundError ex) {
                                JOptionPane.showMessageDialog(Mapper.getFrame(), "Scripting library missing -- scripting disabled");
                            }
                        } else
                            Mapper.sm.reset(this);
                        Mapper.sm.setVisible(true);
                    }
                    break;
                case KeyEvent.VK_T:
                    if (e.getModifiersEx() == 0 && Mapper.csp.hasTempModTable()
                            && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isLocalControl() && isFriendly() && moveOK() && publicSheet)) {
                        e.consume();
                        editModifiers();
                    }
                    break;
                case KeyEvent.VK_V:
                    if (e.getModifiersEx() == 0 && isMaster()) {
                        e.consume();
                        toggleVisibility();
                    }
                    break;
                case KeyEvent.VK_X:
                    if (e.getModifiersEx() == 0) {
                        e.consume();
                        // X applies pending HP when allowed. Otherwise it clears the chatter on
                        // whichever side this icon belongs to.
                        if (hasPendingHP() && pendingHpOK())
                            applyPendingHP();
                        else if (isMaster())
                            TopLevel.getInstance().setChatter(null);
                        else ClientTop.getInstance().setChatter(null);
                    }
                    break;
            }
            // A key left unconsumed is tried as an editable table shortcut by its character. Only
            // if none matches is it passed on to the map.
            if (!e.isConsumed()) {
                EditableTable et = Mapper.csp.matchesEditableTableShortcut(charSheetData(), e.getKeyChar());
                if (et != null) {
                    e.consume();
                    editTable(et);
                } else {
                    parentMap.keyReleased(e);
                    if (e.isConsumed() && parentMap != null)
                        setCursor(parentMap.getCursor());
                }
            }
        }
    }

    public JComponent getCharSheetComp() {
        if (charSheet != null)
            return charSheet.getComp();
        else
            return null;
    }

    public IComponent getComp() {
        return icomp;
    }

    public String getToolTipText() {
        if (icomp != null)
            return icomp.getToolTipText();
        else
            return "";
    }

    public void setToolTipText(String s) {
        if (icomp != null)
            icomp.setToolTipText(s);
    }

    /**
     * True only when the icon is marked visible and is not hidden.
     */
    public boolean isVisible() {
        return visible && !hidden;
    }

    public boolean removedFromIT() {
        return removedFromIT;
    }

    public boolean onlyOne() {
        return onlyOne;
    }

    public void setOnlyOne(boolean b) {
        onlyOne = b;
        Mapper.getInstance().firePropertyChange(this, "PropChanged");

    }

    public void setRemovedFromIT() {
        removedFromIT = true;
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
    }

    public boolean includeInIT() {
        return includeInIT;
    }

    public void setIncludeInIT() {
        includeInIT = true;
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
    }

    public void setIconDrop() {
        removedFromIT = false;
        // For type 150 icons, includeInIT is left as it was.
        if (type != 150)
            includeInIT = true;
        if (!isMaster())
            ClientTop.getInstance().setIconDrop(this);
    }

    /**
     * Unlike setIconDrop, this fires PropChanged.
     */
    public void setIconRemoved() {
        removedFromIT = true;
        includeInIT = false;
        if (!isMaster())
            ClientTop.getInstance().setIconRemoved(this);
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
    }


    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setBounds(int x, int y, int w, int h) {
        if (icomp != null)
            icomp.setBounds(x, y, w, h);
    }

    public void setBounds() {
        setBounds(null);
    }
}
