package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.IconRename;
import com.raltaRen.Werks.gui.dialogs.CharSheetDialog;
import com.raltaRen.Werks.proc.GaussianFilter;
import com.raltaRen.Werks.proc.IconDeadFilter;
import com.raltaRen.Werks.proc.IconHeldFilter;
import com.raltaRen.Werks.proc.IconUserStateFilter;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class BaseIcon
    extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener {
    protected IComponent icomp;
    /**
     * This is a fraction of the icon size, and it is shared by all icons.
     */
    public static double DropShadowOffset = 0.05;
    protected int DropShadowOffsetX;
    protected int DropShadowOffsetY;
    private boolean useDropShadow = true;
    protected CharSheet charSheet;
    BufferedImage heldImg;
    BufferedImage userStateImg;
    BufferedImage r_image;
    BufferedImage deadImg;
    BufferedImage blurryImg;
    Image invisibleImg;
    int type;
    boolean selected;
    private boolean displayCharSheet;
    boolean publicSheet;
    ImageIcon image;
    int w;
    int h;
    protected String notes;
    MapDisplay parentMap;
    boolean visible;
    boolean hidden;
    boolean held;
    boolean userState;
    boolean blurryState;
    boolean showFullDesc;
    protected boolean show_cond;
    private final List<BaseIcon> itemList = Collections.synchronizedList(new ArrayList<BaseIcon>());
    private boolean dragged;
    /**
     * -1 means no deselect fade is running.
     */
    private float selectedOpacity = -1;
    double map_scale;
    private CharSheetDialog csDialog;
    public boolean bounds_set;
    private boolean show_in_tree = true;
    private String party;
    private int rotation;
    private IconRename iconRename;
    public boolean locked;
    private boolean public_note;
    private boolean dragOver;
    private static final GaussianFilter blurFilter;
    private int targetCorner;

    public void setShowInTree(boolean b) {
        // The early return stops the node from being inserted twice or removed when it is not in
        // the tree.
        if (b == show_in_tree) {
            return;
        }
        show_in_tree = b;
        Runnable r =
            new Runnable() {
                public void run() {
                    // The master updates its own tree and sends the change to clients. A client
                    // edits its tree model directly, inserting at the slot that getLastForType
                    // gives for this type, and then scrolls to and selects the node.
                    if (isMaster()) {
                        if (show_in_tree) {
                            TopLevel.getInstance().addIconToTree(BaseIcon.this, true);
                        } else {
                            TopLevel.getInstance().removeIconFromTree(BaseIcon.this);
                        }
                        SendMsg.showInTree(BaseIcon.this);
                    } else {
                        ClientTop ct = ClientTop.getInstance();
                        if (show_in_tree) {
                            BaseIcon rn = (BaseIcon)ct.getTreeModel().getRoot();
                            ct.getTreeModel().insertNodeInto(BaseIcon.this, rn, ct.getLastForType(type));
                            TreePath tp = new TreePath(getPath());
                            ct.cTree.scrollPathToVisible(tp);
                            ct.cTree.addSelectionPath(tp);
                        } else {
                            ct.getTreeModel().removeNodeFromParent(BaseIcon.this);
                        }
                    }
                    Mapper.getInstance().firePropertyChange(this, "PropChanged");
                }
            };
        // The tree work runs on the dispatch thread because it changes Swing tree models.
        Util.runOnDispatchThread(r);
    }

    public void setTipText() {
        String tip = null;
        // The tip stays null when the icon is hidden, or when it is not visible to a non-master.
        // Passing null clears the tooltip.
        if (hidden == false && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || visible == true)) {
            tip = "<HTML><FONT FACE=\"Arial\"><CENTER>";
            // To a non-master, a name starting with "!" shows as "???".
            if (currentName().startsWith("!") && isMaster() == false && Boolean.getBoolean("raltaRen.masterMode") == false) {
                tip += "<b>???</b>";
            } else {
                tip += "<b>" + currentName() + "</b>";
            }
            if (show_cond ||
                    Mapper.config.showCondition() ||
                    isMaster() ||
                    Boolean.getBoolean("raltaRen.masterMode")) {
                tip += " (" + getCondition() + ")";
            }
            String cstr = getControllerName();
            if (cstr.length() > 0) {
                tip += "<P>Controlled by: " + cstr;
            }
            if (isAffected()) {
                tip +=
                    "<P>Affected by: " +
                    getEffects(!(isMaster() || Boolean.getBoolean("raltaRen.masterMode")));
            }
            if (this instanceof CharacterIcon) {
                String s = ((CharacterIcon)this).specialNote;
                if (s != null && s.length() > 0) {
                    tip += "<P><b>" + s + "</b>";
                }
            }
            tip += "</CENTER>";
            if (charSheet != null) {
                // The second argument asks for the full description and the third for the
                // condition, each forced on for the master.
                tip += Mapper.csp.getToolTip(charSheet.data(), showFullDesc || isMaster() ||
                                                               Boolean.getBoolean("raltaRen.masterMode"), show_cond ||
                                                                                                        isMaster() ||
                                                                                                        Boolean.getBoolean("raltaRen.masterMode"));
                tip += "<CENTER>";
                tip += tipXPstring();
                tip += "</CENTER>";
            }
            if (showFullDesc || isMaster() || Boolean.getBoolean("raltaRen.masterMode")) {
                // A non-master sees notes only when they are public and the full description is
                // shown.
                if (isMaster() ||
                        public_note ||
                        Boolean.getBoolean("raltaRen.masterMode")) {
                    if (notes != null && notes.length() > 0) {
                        tip += "<P>" + notes + "<P>";
                    }
                }
                if (itemList.size() > 0) {
                    tip += "<FONT size=\"-2\">";
                    tip += "<P><B>Inventory</B>";
                    tip += "<TABLE border=\"0\" width=\"100%\">";
                    // The item list is copied to an array first, so items added or removed
                    // elsewhere during the loop cannot shift indexes. The size check above keeps t
                    // at 1 or more, so the square root and the divisions never see zero.
                    BaseIcon[] items = itemList.toArray(new BaseIcon[0]);
                    int item_count = 0;
                    double t = items.length;
                    double f = Math.sqrt(t);
                    // The grid is roughly square, with columns rounded up. For 5 items, sqrt is
                    // 2.24, so there are 3 columns and ceil(5/3) = 2 rows. For 10 items there are
                    // 4 columns and 3 rows.
                    int cols = (int)Math.ceil(t / f);
                    int rows = (int)Math.ceil(t / cols);
                    for (int i = 0; i < rows && item_count < t; i++) {
                        tip += "<TR>";
                        // Every item uses up a slot, even one that is not shown below. A skipped
                        // item therefore leaves its row one cell shorter instead of pulling the
                        // next item forward.
                        for (int j = 0; j < cols && item_count < t; j++) {
                            BaseIcon bi = items[item_count++];
                            if (bi instanceof ItemIcon) {
                                if (((ItemIcon)bi).show_in_full_desc ||
                                        isMaster() ||
                                        Boolean.getBoolean("raltaRen.masterMode")) {
                                    tip += "<TD>" + bi.getName(false) + "</TD>";
                                }
                            } else if (bi.isVisible() ||
                                       isMaster() ||
                                       Boolean.getBoolean("raltaRen.masterMode")) {
                                tip += "<TD>" + bi.getName(false) + "</TD>";
                            }
                        }
                        tip += "</TR>";
                    }
                    tip += "</TABLE>";
                }
                tip += "</FONT>";
            }
            tip += "</FONT></HTML>";
            setToolTipText(tip);
            Mapper.iconOverlay.refreshIcon(this);
            Runnable r =
                new Runnable() {
                    public void run() {
                        Mapper.getInstance().firePropertyChange(BaseIcon.this,
                                                                "IconChange");
                    }
                };
            Util.runOnDispatchThread(r);
        } else {
            setToolTipText(tip);
        }
    }

    public String tipXPstring() {
        String str = new String();
        int php = pendingXP();
        // && binds tighter than ||, so a friendly icon shows pending XP only when showFullDesc is
        // also set. Pending XP of zero or less is never shown.
        if (php > 0 &&
                (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isFriendly() && showFullDesc)) {
            str += "<P>Pending XP: <b>" + php + "</b>";
        }
        if (isMaster() ||
                Boolean.getBoolean("raltaRen.masterMode") ||
                isFriendly() &&
                showFullDesc) {
            String s = "XP: <b>" + getTotalXPasInt() + "</b>";
            // Any exception from getXpNeeded simply leaves off the "to next level" suffix.
            try {
                s += " (" + getXpNeeded() + " to next level)";
            } catch (Exception e) {
            }
            if (str.length() > 0) {
                str += "<br>";
            }
            str += s;
        }
        return str;
    }

    /**
     * Repaints only when the drag-over state actually changes.
     */
    public void setDragEnter(boolean b) {
        if (b == dragOver) {
            return;
        }
        dragOver = b;
        this.repaint();
    }

    public void setSelected(boolean b) {
        if (b != selected) {
            // The repaint area is taken before selected changes and widened by the threatened
            // shape, so the old marker area is covered. It is copied to a final local so the
            // animator callbacks can use it.
            Rectangle rb =
                new Rectangle(getBoundsWithLight());
            Shape ts = getThreatenedShape();
            if (ts != null) {
                rb = rb.union(getThreatenedShapeBounds());
            }
            final Rectangle frb = rb;
            selected = b;
            if (selected) {
                if (icomp != null) {
                    if (parentMap != null && parentMap.isCurrent()) {
                        parentMap.repaint(frb);
                    }
                }
            } else {
                if (parentMap != null && parentMap.isLoaded()) {
                    // fade the selection marker out
                    final Animator animator =
                        new Animator(200, new TimingTarget() {
                                public void begin() {
                                }

                                public void end() {
                                    selectedOpacity = -1;
                                    if (icomp != null) {
                                        if (parentMap != null && parentMap.isCurrent()) {
                                            // A nonzero targetCorner needs more than the saved
                                            // rectangle. It is reset and the whole icon is
                                            // repainted instead.
                                            if (targetCorner == 0) {
                                                parentMap.repaint(frb);
                                            } else {
                                                targetCorner = 0;
                                                repaintFull();
                                            }
                                        }
                                    }
                                }

                                public void repeat() {
                                }

                                public void timingEvent(float fraction) {
                                    if (selectedOpacity != -1) {
                                        selectedOpacity = fraction;
                                        if (icomp != null) {
                                            if (parentMap != null && parentMap.isCurrent()) {
                                                parentMap.repaint(frb);
                                            }
                                        }
                                    }
                                }
                            });
                    // The animator runs backward from fraction 1 to 0, so timingEvent fades
                    // selectedOpacity from 1 down to 0 over 200 ms.
                    animator.setStartFraction(1);
                    animator.setStartDirection(Animator.Direction.BACKWARD);
                    // This must be set before start(). timingEvent ignores ticks while
                    // selectedOpacity is -1, and end() puts it back to -1 to mark that no fade is
                    // running.
                    selectedOpacity = 1;
                    animator.start();
                }
            }
            Mapper.getInstance().firePropertyChange(this, "IconSelected");
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setHeld(boolean b) {
        // There is no early return here, so the events fire even when the value does not change.
        // Holding clears the target list, and releasing repaints the full icon.
        held = b;
        Mapper.getInstance().firePropertyChange(this, "IconState", null, "held");
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
        if (held) {
            clearTargetList();
        } else {
            this.repaintFull();
        }
    }

    public boolean isHeld() {
        return held;
    }

    public void setUserState(boolean b) {
        if (b == userState) {
            return;
        }
        userState = b;
        Mapper.getInstance().firePropertyChange(this, "IconState", null, "user");
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
        this.repaint();
    }

    public boolean isUserState() {
        return userState;
    }

    public void setBlurryState(boolean b) {
        if (b == blurryState) {
            return;
        }
        blurryState = b;
        // Clearing the cached blurred image makes it be rebuilt for the new state.
        blurryImg = null;
        Mapper.getInstance().firePropertyChange(this, "IconState", null, "blur");
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
        this.repaint();
    }

    public boolean isBlurryState() {
        return blurryState;
    }

    public boolean useDropShadow() {
        return useDropShadow;
    }

    public void setUseDropShadow(boolean b) {
        if (b == useDropShadow) {
            return;
        }
        useDropShadow = b;
        // Clearing bounds_set makes the bounds be computed again, because the shadow changes the
        // drawn size.
        bounds_set = false;
        this.repaint();
    }

    private int computeScaledPixelSize() {
        if (parentMap == null) {
            return Math.max(w, h);
        }
        MapBackground mb = parentMap.getMap();
        map_scale = mb.getRawScale();
        // This converts the icon size from map units to screen pixels. For example, size 5, map
        // units 5, screen units 1, 96 DPI and scale 0.5 gives 5/5*1*96*0.5 = 48 px. As a side
        // effect it stores the map's raw scale in map_scale.
        int ss =
            (int)Math.round(getIconSize() / mb.getMapUnits() *
                            mb.getScreenUnits() * parentMap.getDPI() *
                            map_scale);
        // The icon is never drawn smaller than 10 px, however far the map is zoomed out.
        return Math.max(ss, 10);
    }

    public Dimension computeScaledImageSize(Dimension d, ImageIcon ii,
                                            double factor) {
        return computeScaledImageSize(d, ii, factor, false);
    }

    public Dimension computeScaledImageSize(Dimension d, ImageIcon ii,
                                            double factor, boolean vertical) {
        Dimension pdim = new Dimension(ii.getIconWidth(), ii.getIconHeight());
        double s_size;
        if (d != null) {
            if (vertical) {
                s_size = d.getHeight() / factor;
            } else {
                s_size = d.getWidth() / factor;
            }
        } else {
            // With no given dimension and no map, the longer side falls back to 25 px.
            if (parentMap != null) {
                s_size = computeScaledPixelSize() / factor;
            } else {
                s_size = 25;
            }
        }
        // The longer side is scaled to s_size and the other keeps the aspect ratio. A 100x50 image
        // with s_size 40 becomes 40x20.
        if (pdim.width > pdim.height) {
            double fac = s_size / pdim.width;
            pdim.setSize(s_size, fac * pdim.getHeight());
        } else if (pdim.height > pdim.width) {
            double fac = s_size / pdim.height;
            pdim.setSize(fac * pdim.getWidth(), s_size);
        } else {
            pdim.setSize(s_size, s_size);
        }
        return pdim;
    }

    public Dimension computeRotatedScaledSize(Dimension d) {
        Dimension nd = new Dimension(d.width, d.height);
        // The result is the integer bounding box of the rectangle rotated about its centre. A
        // 40x20 box at 90 degrees gives 20x40. A 40x40 box at 45 degrees spans -8.28 to 48.28,
        // which rounds outward to 58x58.
        if (rotation != 0) {
            AffineTransform at = new AffineTransform();
            at.setToRotation(Math.toRadians(rotation),
                             (double)d.width / 2.0D,
                             (double)d.height / 2.0D);
            GeneralPath gp =
                new GeneralPath(new Rectangle(0, 0, d.width, d.height));
            Shape s = gp.createTransformedShape(at);
            Rectangle r = s.getBounds();
            nd.width = r.width;
            nd.height = r.height;
        }
        return nd;
    }

    /**
     * The shadow offset is 5% of each side, or 9% while dragged, truncated to int. A 60 px side
     * gives 3 px normally and 5 px while dragged.
     */
    private void computeShadowPosition(Dimension d) {
        if (dragged) {
            DropShadowOffsetX =
                    (int)(d.getWidth() * (DropShadowOffset + 0.04));
            DropShadowOffsetY =
                    (int)(d.getHeight() * (DropShadowOffset + 0.04));
        } else {
            DropShadowOffsetX =
                    (int)(d.getWidth() * DropShadowOffset);
            DropShadowOffsetY =
                    (int)(d.getHeight() * DropShadowOffset);
        }
    }

    public Dimension computeScaledSize(int s_size) {
        Dimension d = new Dimension();
        if (w > h) {
            double fac = (double)s_size / (double)w;
            d.width = s_size;
            // The shorter side is truncated, so 100x33 scaled to 50 gives 50x16.
            d.height = (int)(fac * h);
        } else if (h > w) {
            double fac = (double)s_size / (double)h;
            d.width = (int)(fac * w);
            d.height = s_size;
        } else {
            d.width = s_size;
            d.height = s_size;
        }
        return d;
    }

    public Dimension computeScaledSize() {
        if (parentMap == null || parentMap.getMap() == null) {
            return new Dimension(w, h);
        }
        int s_size = computeScaledPixelSize();
        Dimension dim = new Dimension();
        if (w > h) {
            double fac = (double)s_size / (double)w;
            dim.width = s_size;
            dim.height = (int)(fac * h);
        } else if (h > w) {
            double fac = (double)s_size / (double)h;
            dim.width = (int)(fac * w);
            dim.height = s_size;
        } else {
            dim.width = s_size;
            dim.height = s_size;
        }
        // Offsets are only recomputed when a drop shadow is used and the icon is not locked.
        // Otherwise the previous offsets stay as they were.
        if (useDropShadow && !locked) {
            computeShadowPosition(dim);
        }
        // A cached invisible image smaller than half the new size is dropped so it can be rebuilt.
        // dim / 2 is integer division, so 61 compares as 30.
        if (invisibleImg != null &&
                (invisibleImg.getWidth(null) < dim.width / 2 ||
                 invisibleImg.getHeight(null) < dim.height / 2)) {
            invisibleImg = null;
        }
        return dim;
    }

    /**
     * All state images are rendered into a fixed 256x256 buffer, whatever dim is. When the icon is
     * rotated, createRotatedImage must run first because r_image is what gets drawn.
     */
    private void createDeadImage(Dimension dim) {
        if (rotation != 0) {
            createRotatedImage(dim, true);
        }
        BufferedImage bi =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        Graphics2D g2 = bi.createGraphics();
        deadImg =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        if (Mapper.config.renderQuality()) {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        if (rotation != 0) {
            g2.drawImage(r_image, 0, 0, 256, 256, null);
        } else {
            g2.drawImage(image.getImage(), 0, 0, 256, 256, null);
        }
        // The filter writes into a separate destination, so bi keeps the unfiltered picture.
        new IconDeadFilter().filter(bi, deadImg);
        g2.dispose();
    }

    private void createHeldImage(Dimension dim) {
        if (rotation != 0) {
            createRotatedImage(dim, true);
        }
        BufferedImage bi =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        Graphics2D g2 = bi.createGraphics();
        heldImg =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        if (Mapper.config.renderQuality()) {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        if (rotation != 0) {
            g2.drawImage(r_image, 0, 0, 256, 256, null);
        } else {
            g2.drawImage(image.getImage(), 0, 0, 256, 256, null);
        }
        new IconHeldFilter().filter(bi, heldImg);
        g2.dispose();
    }

    private void createInvisibleImage(Dimension dim) {
        if (rotation != 0) {
            createRotatedImage(dim, true);
        }
        BufferedImage bi =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        Graphics2D g2 = bi.createGraphics();
        if (Mapper.config.renderQuality()) {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        ImageObserver io =
            new ImageObserver() {
                public boolean imageUpdate(Image img, int infoflags, int x, int y,
                                           int width, int height) {
                    if ((infoflags & ImageObserver.ALLBITS) != 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
        if (rotation != 0) {
            g2.drawImage(r_image, 0, 0, 256, 256, io);
        } else {
            // For an unrotated icon, the invisible image is built from the held or user-state
            // image when that flag is set. Those images must already exist at this point.
            if (held) {
                g2.drawImage(heldImg, 0, 0, 256, 256, io);
            } else if (userState) {
                g2.drawImage(userStateImg, 0, 0, 256, 256, io);
            } else {
                g2.drawImage(image.getImage(), 0, 0, 256, 256, io);
            }
        }
        g2.dispose();
        Image gimg =
            GrayFilter.createDisabledImage(bi);
        BufferedImage bi2 =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        g2 = bi2.createGraphics();
        g2.drawImage(bi, 0, 0, 256, 256, io);
        // The grayed copy is blended at 75% over the original, so some of the original colour
        // still shows through.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                0.75f));
        g2.drawImage(gimg, 0, 0, 256, 256, io);
        invisibleImg = bi2;
        g2.dispose();
    }

    private void createUserStateImage(Dimension dim) {
        if (rotation != 0) {
            createRotatedImage(dim, true);
        }
        BufferedImage bi =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        Graphics2D g2 = bi.createGraphics();
        userStateImg =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        if (Mapper.config.renderQuality()) {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        if (rotation != 0) {
            g2.drawImage(r_image, 0, 0, 256, 256, null);
        } else {
            g2.drawImage(image.getImage(), 0, 0, 256, 256, null);
        }
        new IconUserStateFilter().filter(bi, userStateImg);
        g2.dispose();
    }

    private void createBlurryImage(Image image) {
        BufferedImage bi =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(image, 0, 0, 256, 256, null);
        blurryImg =
            Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
        // blurFilter is static and shared by every icon.
        blurFilter.filter(bi, blurryImg);
        g2.dispose();
    }

    public void setParty(String s) {
        party = s;
        Mapper.getInstance().firePropertyChange(this, "PropChanged");
    }

    public String getParty() {
        return party;
    }

    public boolean sheetIsPublic() {
        return publicSheet;
    }

    public void setPublicSheet(boolean b) {
        publicSheet = b;
        if (isMaster()) {
            SendMsg.publicSheet(this);
        } else {
            // When a sheet is made private on a client, an open sheet panel and the QDD are
            // closed. The master only sends the new setting.
            if (!publicSheet) {
                if (displayCharSheet) {
                    displayCharSheet = false;
                    removeSheetPanel();
                }
                removeQDD();
            }
        }
        Mapper.getInstance().firePropertyChange(this, "IconChange");
    }

    public void removeIconRename() {
        if (iconRename != null) {
            iconRename.abort();
            iconRename = null;
        }
    }

    public void removeSheetPanel() {
        if (charSheet == null) {
            return;
        }
        // An edit in progress is switched back to view mode before the panel is taken down.
        if (editingCharSheet()) {
            charSheet.viewAction();
        }
        displayCharSheet = false;
        Runnable r =
            new Runnable() {
                public void run() {
                    // A docked sheet is removed from the map pane of whichever top window is in
                    // use. Otherwise the floating dialog is hidden, disposed and cleared.
                    if (Mapper.config.charSheetsDocked()) {
                        try {
                            if (!isMaster()) {
                                ClientTop.getInstance().mapPane.remove(charSheet.
                                        getComp());
                            } else {
                                TopLevel.getInstance().mapPane.remove(charSheet.
                                        getComp());
                            }
                        } catch (ArrayIndexOutOfBoundsException aioob) {
                        } catch (NullPointerException npe) {
                        }
                    } else {
                        if (csDialog != null) {
                            csDialog.setVisible(false);
                            csDialog.dispose();
                            csDialog = null;
                        }
                    }
                    try {
                        charSheet.freeUI();
                    } catch (NullPointerException e) {
                    }
                    Mapper.getInstance().firePropertyChange(this, "PropChanged");
                }
            };
        Util.runOnDispatchThread(r);
    }

    /**
     * charSheet must be non-null here.
     */
    public JComponent getCScomp() {
        return charSheet.getComp();
    }

    /**
     * Returns false when there is no sheet. Otherwise it returns whether the sheet is in edit mode
     * after asking it to edit.
     */
    public boolean editCharSheet() {
        if (charSheet != null) {
            if (!charSheet.isEditing()) {
                charSheet.editAction();
            }
            return editingCharSheet();
        }
        return false;
    }
}
