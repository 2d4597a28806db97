/*
 * Holds one shape drawn on a map (a path, freehand path, rectangle, ellipse or line) in map units,
 * and keeps an IComponent sized to it so the shape can carry a tooltip and receive mouse events.
 * Drawing runs start, then drawTo on each mouse move, then finish. Editing runs setDragPoint on
 * press, modify on each drag step and clearDragPoint on release. The geometric methods dispatch on
 * the shape bits of type. Painting multiplies the stored geometry by render_scale for the map or
 * by thumb_render_scale for the thumbnail. writeItem, writeExternal and readExternal share one
 * field order, while readXML and writeXML use named tags.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.DrawnItemDialog;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A drawn item is a shape placed on a map.  Besides its geometry it carries extra properties such as name,
 * description, colours, texture and visibility to the players.
 */
public class DrawnItem implements Externalizable
{
    /**
     * define the current object format
     */
    private static final long serialVersionUID = 88750L;

    /**
     * The label drawn inside the shape and shown in the tooltip. setName turns an empty string
     * into null, and paintItem draws no label while it is null.
     */
    private String name = "New Item";
    private String desc = "";
    /**
     * The texture file name and the paint built from it are set together by setTexture. They are
     * cleared together by setTexture with an empty name, by a failed image load, or by any
     * setFillColour call. While texture is set, it replaces fillColour when the shape is filled.
     */
    private String textureName;
    private TexturePaint texture;
    /**
     * The Swing component that stands for this item on the map display. Its bounds follow
     * getRealBounds, and it is the invoker of the popup menu. dispose sets it to null, after which
     * setToolTipText, setLocation and setBounds do nothing.
     */
    protected IComponent icomp;
    /**
     * Whether players see the item. Hidden items are still painted for the master, overlaid with
     * MapBackground.texture, and players get no tooltip for them.
     */
    private boolean visible;
    /**
     * Only the geometry field that matches the shape bits of type is read; the others are normally
     * null. Coordinates are in map units (screen pixels divided by map.getRawScale()) and are
     * multiplied by render_scale when painted. Rotating a rectangle, ellipse or line replaces its
     * field with path.
     */
    private GeneralPath path;
    private Rectangle2D rect;
    private Ellipse2D circle;
    private Line2D.Double line;
    /**
     * A percentage from 0 to 100. Painting turns it into an alpha by multiplying by .01, so 50
     * gives 0.5.
     */
    private int opacity = 100;
    private int lineWeight = 1;
    private Color lineColour = Color.green;
    private Color fillColour = Color.blue;
    /**
     * Assigned from BaseIcon.getUniqueID() whenever an item is constructed, so the copy
     * constructor yields a new id. equals(DrawnItem) compares only this value. readExternal
     * overwrites it with the stored id, while readXML discards the stored one and takes a fresh
     * id.
     */
    private long id = BaseIcon.getUniqueID();
    private MapBackground map;
    private boolean selected;
    private boolean show_name = true;
    private boolean draw_outline = true;

    /**
     * Shape bits for type. One shape bit is meant to be set, optionally together with DIT_Filled.
     * Dispatch code usually clears DIT_Filled first with type & ~DIT_Filled, so DIT_Rect |
     * DIT_Filled (0x12) is treated as 0x02.
     */
    public static final int  DIT_Path       = 0x0001;
    public static final int  DIT_Rect       = 0x0002;
    public static final int  DIT_Circle     = 0x0004;
    public static final int  DIT_Filled     = 0x0010;
    public static final int  DIT_Line       = 0x0020;
    public static final int  DIT_FreeHand   = 0x0040;
    /**
     * Handle bits that setDragPoint stores in modSide. For a corner, a horizontal bit and a
     * vertical bit are added, so the top-left handle gives MOD_Left + MOD_Top = 0x3. MOD_Rotate is
     * only ever set alone. A value of 0 means the whole item is being moved.
     */
    private static final int MOD_Left       = 0x0001;
    private static final int MOD_Top        = 0x0002;
    private static final int MOD_Right      = 0x0004;
    private static final int MOD_Bottom     = 0x0008;
    private static final int MOD_Rotate     = 0x0010;
    /**
     * New items start as a filled path.
     */
    private int              type           = DIT_Path | DIT_Filled;
    /**
     * The type the item had before a rotation drag turned its rectangle, ellipse or line into a
     * path. start restores it so the next shape drawn is of the original kind. 0 means there is
     * nothing to restore.
     */
    private int              lastType;
    /**
     * The map-unit position of the last mouse point handled during a draw or drag. modify measures
     * each step from it and then moves it to the new point. It is null outside a draw or drag; for
     * rectangles and ellipses, drawTo treats null as a cue to call start.
     */
    private Point2D          start_point;
    /**
     * The factor from map units to the pixels of the map component, used by getShape,
     * getRealBounds and the component bounds. thumb_render_scale does the same job for the
     * thumbnail.
     */
    private double           render_scale    = 1.0;
    private double           thumb_render_scale = 1.0;
    /**
     * The popup menu, rebuilt by createPopupMenu each time a popup trigger is handled.
     */
    private JPopupMenu       menu;
    private boolean          locked;
    /**
     * The handle grabbed in the current drag, as MOD_ bits. setDragPoint writes it; modify and
     * mouseDragged read it.
     */
    private int              modSide;
    /**
     * Set by finish; while it is true, drawTo ignores mouse moves. start clears it, and so does a
     * change of base shape in setType.
     */
    private boolean          finished;
    /**
     * The number of 45-degree steps already applied during a Shift rotation drag, so each new step
     * is applied only once. setDragPoint resets it to 0.
     */
    private int              lastRotation;
    /**
     * A snapshot of the item taken when the master starts a drag. mouseReleased pushes it,
     * together with the item, onto the undo stack as the state to return to.
     */
    private DrawnItem        undoItem;
    /**
     * Set by mouseDragged. mouseReleased records an undo entry only when it is true and then
     * clears it, so a press and release without movement leaves no undo entry.
     */
    private boolean          dragged;

    /**
     * Boolean.getBoolean is true only when the system property holds "true", ignoring case. An
     * unset property therefore means player mode.
     */
    private static boolean isPlayer () { return !Boolean.getBoolean ("raltaRen.isMaster"); }

    @Override
    protected void finalize ()
        throws Throwable
    {
        // Drops references before the object is collected; see dispose.
        dispose ();

        super.finalize ();
    }

    /**
     * Drop all references held by this item.  Nothing else is disposed of.
     */
    public void dispose ()
    {
        // Only this object's references are cleared. The component is not removed from the map
        // display here.
        name = null;
        desc = null;
        textureName = null;
        texture = null;
        icomp = null;
        path = null;
        rect = null;
        circle = null;
        line = null;
        lineColour = null;
        fillColour = null;
        map = null;
        start_point = null;
        menu = null;
        undoItem = null;
    }

    /**
     * Create a new Filled Drawn Item that can be assigned to a map after it has been configured.
     */
    public DrawnItem ()
    {
        // No map is set and no geometry exists, so isValid is false and the writers refuse the
        // item. That lasts until readExternal, readXML or copyGeometry gives it a shape, or until
        // setMap and start are called.
        icomp = new IComponent (this);
    }

    /**
     * Create a new empty drawable Filled Drawn Item on the given map.  The drawn item will need to have the start
     * point and endpoint defined.
     * @param map the map to draw on
     */
    public DrawnItem (MapBackground map)
    {
        icomp = new IComponent (this);
        this.map = map;
    }

    /**
     * Create a circle Drawn Item with the given definition on the given map
     * @param mb the map to draw on
     * @param c the circle in screen coordinates
     */
    public DrawnItem (MapBackground mb, Ellipse2D.Double c)
    {
        icomp = new IComponent (this);
        map = mb;
        // A preset for an area marker: red fill, yellow outline, half opacity, no label, visible
        // to players, and locked so the mouse cannot select or move it.
        name = "Spell Effect";
        setToolTipText ();
        visible = true;
        fillColour = Color.red;
        lineColour = Color.yellow;
        opacity    = 50;
        show_name  = false;
        type       = DrawnItem.DIT_Filled | DrawnItem.DIT_Circle;
        locked     = true;

        // The circle arrives in screen pixels and is stored in map units. With a raw scale of 2,
        // an ellipse at (200,100) sized 60x60 is stored at (100,50) sized 30x30.
        double s = mb.getRawScale ();
        circle = new Ellipse2D.Double (c.getX ()/s,c.getY ()/s,c.getWidth ()/s,c.getHeight ()/s);
        // Sizes the component to the shape at render_scale, which is still 1.0 here.
        setBounds (getRealBounds ().getBounds ());
    }

    /**
     * Create a Drawn Item with the given definition on the given map
     * @param mb the map to draw on
     * @param gp the path in screen coordinates
     */
    public DrawnItem (MapBackground mb, GeneralPath gp)
    {
        icomp = new IComponent (this);
        map = mb;
        // The same preset as the circle constructor, but the shape is a filled path.
        name = "Cone Spell Effect";
        setToolTipText ();
        visible    = true;
        fillColour = Color.red;
        lineColour = Color.yellow;
        opacity    = 50;
        show_name  = false;
        type       = DrawnItem.DIT_Filled | DrawnItem.DIT_Path;
        locked     = true;

        double s = mb.getRawScale ();
        // Scaling by 1/s converts the whole path from screen pixels to map units in one step. With
        // s = 4, a point at (80,40) becomes (20,10).
        AffineTransform at = new AffineTransform ();
        at.setToScale (1/s,1/s);
        // A null path gives an empty path, so the item is valid but has zero-size bounds.
        if (gp != null)
            path = new GeneralPath (gp.createTransformedShape (at));
        else
           path = new GeneralPath ();
        setBounds (getRealBounds ().getBounds ());
    }

    /**
     * creates a new drawn item based on the geometry definition and configured on the specified map.
     */
    public DrawnItem (GeneralPath gp, MapBackground mb)
    {
        icomp = new IComponent (this);
        map = mb;
        setToolTipText ();
        // This constructor keeps the default name and colours. The item is visible only when this
        // program runs as a player, and hidden when it runs as master.
        visible = isPlayer ();
        opacity = 50;
        show_name  = false;
        type       = DrawnItem.DIT_Filled | DrawnItem.DIT_Path;
        locked     = true;
        double s = mb.getRawScale ();
        AffineTransform at = new AffineTransform ();
        at.setToScale (1/s,1/s);
        if (gp != null)
            path = new GeneralPath (gp.createTransformedShape (at));
        else
           path = new GeneralPath ();
        setBounds (getRealBounds ().getBounds ());
    }

    /**
     * creates a drawn item configured on the specified map that is a copy of the other drawn item.  The drawn item has
     * been given a new id.
     */
    public DrawnItem (DrawnItem di)
    {
        icomp = new IComponent (this);
        // An empty or null source name keeps the default "New Item".
        if (di.name != null && di.name.length () > 0)
            name = di.name;
        desc = di.desc;
        setToolTipText ();
        visible      = di.visible;
        // The copy shares the source's map and colour objects. locked is not copied, and the id is
        // the fresh one from the field initialiser.
        map          = di.map;
        lineWeight   = di.lineWeight;
        lineColour   = di.lineColour;
        fillColour   = di.fillColour;
        opacity      = di.opacity;
        show_name    = di.show_name;
        draw_outline = di.draw_outline;

        // copyGeometry also copies type and sizes the component.
        copyGeometry (di);

        // The texture is rebuilt from its name through setTexture rather than sharing the source's
        // paint.
        if (di.textureName != null && di.textureName.length () > 0)
            setTexture (di.textureName);
    }

    /**
     * copy the type and shape of the given drawn item.
     */
    public void copyGeometry (DrawnItem di)
    {
        // Each geometry field is rebuilt as a new object, so later edits to the copy do not move
        // the source. One such edit is modify transforming path in place.
        type = di.type;
        if (di.path != null)
            path = new GeneralPath (di.path);
        else
           path = null;
        if (di.rect != null)
            rect = new Rectangle2D.Double (di.rect.getX (),di.rect.getY (),di.rect.getWidth (),di.rect.getHeight ());
        else
           rect = null;
        if (di.circle != null)
            circle = new Ellipse2D.Double (di.circle.getX (),di.circle.getY (),di.circle.getWidth (),
                                           di.circle.getHeight ());
        else
           circle = null;
        if (di.line != null)
            line = new Line2D.Double (di.line.getX1 (),di.line.getY1 (),di.line.getX2 (),di.line.getY2 ());
        else
           line = null;
        // The component takes the source's bounds at the source's render_scale.
        setBounds (di.getRealBounds ().getBounds ());
    }

    /**
     * get the component object for this drawn item.
     */
    public IComponent getComp ()
    {
        return icomp;
    }

    /**
     * update the tool tip for this drawn item, to reflect the name, description, and visibility.
     */
    public void setToolTipText ()
    {
        // Calls made after dispose are ignored.
        if (icomp != null)
        {
            // Players get no tooltip for hidden items; the master always gets one. The HTML
            // wrapper centres the text and puts the description, when there is one, on a second
            // line.
            if ((!visible) && (!Boolean.getBoolean ("raltaRen.isMaster")))
                icomp.setToolTipText (null);
            else
            if (desc == null || desc.length () == 0)
                icomp.setToolTipText ("<HTML><CENTER>" + name + "</CENTER></HTML>");
            else
                icomp.setToolTipText ("<HTML><CENTER>" + name + "<BR>" + desc + "</CENTER></HTML>");
        }
    }

    /**
     * set the upper-left location of this drawn item's component in pixels.
     */
    public void setLocation (int x, int y)
    {
        if (icomp != null)
            icomp.setLocation (x,y);
    }

    /**
     * set the bounds of this drawn item's component in pixels.
     */
    public void setBounds (Rectangle r)
    {
        if (icomp != null)
            icomp.setBounds (r);
    }
    
    /**
     * Builds a fresh popup menu that reflects the current locked, visible and obscurement state.
     * mousePressed and mouseReleased call it, insert the map's own menu at the top, and then show
     * it.
     */
    public void createPopupMenu ()
    {
        menu = new JPopupMenu ();
        JMenuItem item;

        menu.add (item = new JCheckBoxMenuItem ("Locked"));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem)e.getSource ();
                // The previous lock state is pushed before setLocked changes it, so undo can
                // restore that state.
                Mapper.undo.push (Undo.UT_LockDrawnItem,new Object[] { DrawnItem.this,Boolean.valueOf (locked) });
                setLocked (cb.isSelected ());
            }
        });
        item.setSelected (locked);

        menu.add (item = new JCheckBoxMenuItem ("Visible"));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem)e.getSource ();
                // The visibility change is passed to SendMsg.drawnItem so the item is sent in its
                // new state.
                setVisible (cb.isSelected ());
                SendMsg.drawnItem (map.getDisplay (),DrawnItem.this,DrawnItem.this);
            }
        });
        item.setSelected (visible);

        menu.add (item = new JMenuItem ("Edit Item..."));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // The dialog is stored on the display before it is shown.
                map.getDisplay ().diDialog = new DrawnItemDialog (TopLevel.getInstance (),
                                                                  map,
                                                                  DrawnItem.this,
                                                                  "Edit Drawn Item");
                map.getDisplay ().diDialog.setVisible (true);
            }
        });
        menu.add (new MyMenuSeparator ());

        // Conceal and Reveal are offered only while the map's obscurement is on. They pass a copy
        // of the shape at render_scale to map.revealArea, with false or true.
        if (map.getObscurementOn ())
        {
            item = menu.add (new JMenuItem ("Conceal area"));
            item.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    map.revealArea (new GeneralPath (getShape ()),false);
                }
            });
            item = menu.add (new JMenuItem ("Reveal area"));
            item.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    map.revealArea (new GeneralPath (getShape ()),true);
                }
            });
        }

        item = menu.add (new JMenuItem ("Select Icons"));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // Only unlocked, unhidden, non-phantom icons that have no phantom of their own are
                // touched. Those whose bounds intersect the shape are selected and the rest are
                // deselected, so this replaces the selection among those icons rather than adding
                // to it. A null shape selects none.
                for (BaseIcon bi: map.getDisplay ().getIcons ())
                {
                    if ((!bi.isPhantom ()) && (!bi.isHidden ()) && (!bi.locked) &&
                        (bi.getFirstPhantom () == null))
                    {
                        Shape s = getShape ();
                        boolean intersects = s != null && s.intersects (bi.getBounds ());
                        if (intersects)
                            bi.setSelected (true);
                        else
                        if (bi.isSelected ())
                            bi.setSelected (false);
                    }
                }
            }
        });

        menu.add (new MyMenuSeparator ());

        menu.add (item = new JMenuItem ("Cut"));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // Cut keeps the item as the clipboard item and removes it without asking.
                TopLevel.getInstance ().copyDrawnItem = DrawnItem.this;
                removeDrawnItem (false);
            }
        });

        menu.add (item = new JMenuItem ("Copy"));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                TopLevel.getInstance ().copyDrawnItem = DrawnItem.this;
            }
        });
        menu.add (item = new JMenuItem ("Delete..."));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // Delete asks for confirmation unless Shift is held.
                removeDrawnItem ((e.getModifiers () & ActionEvent.SHIFT_MASK) == 0);
            }
        });
        menu.add (item = new JMenuItem ("Export..."));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                TopLevel.getInstance ().exportDrawnItem (DrawnItem.this);
            }
        });

        menu.add (new MyMenuSeparator ());

        // Bring to Front is offered only for unlocked items; Send to Back is always offered.
        if (!isLocked ())
        {
            menu.add (item = new JMenuItem ("Bring to Front"));
            item.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    map.getDisplay ().bringToFront (icomp);
                }
            });
        }
        menu.add (item = new JMenuItem ("Send to Back"));
        item.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                map.getDisplay ().sendToBack (icomp);
            }
        });
        // Ties the menu to the item's component.
        menu.setInvoker (icomp);
    }

    /**
     * Removes the item from its map after an optional confirmation. It then clears the selection,
     * calls Mapper.undo.purge(), sends the deletion through SendMsg, and fires "DrawnItem" and
     * "PropChanged" so listeners refresh. Any answer other than Yes leaves everything untouched.
     */
    public void removeDrawnItem (boolean ask)
    {
        if (ask)
        {
            int r = JOptionPane.showConfirmDialog (TopLevel.getInstance (),
                                                   "Permanently delete this Drawn Item?",
                                                   "Delete Drawn Item",
                                                   JOptionPane.YES_NO_OPTION);
            if (r != JOptionPane.YES_OPTION)
                return;
        }
        map.removeDrawnItem (DrawnItem.this);
        selected = false;
        map.selectedDrawn = null;
        Mapper.undo.purge ();
        SendMsg.deleteDrawnItem (DrawnItem.this);
        Mapper.getInstance ().firePropertyChange ("DrawnItem");
        Mapper.getInstance ().firePropertyChange ("PropChanged");
    }

    @Override
    public String toString ()
    {
        String s = "Name: " + name;
        s += "  lw=" + lineWeight + "  lc=" + lineColour + "  fc=" + fillColour;
        return s;
    }

    /**
     * get the name of this drawn item, to be displayed when zoomed in, and in the tooltip
     */
    public String getName ()
    {
        return name;
    }

    /**
     * set the name to be displayed when the item is zoomed in, and in the tooltip
     */
    public void setName (String n)
    {
        // An empty name is stored as null, which suppresses the label in paintItem. A null
        // argument stays null.
        if (n != null && n.length () == 0)
            n = null;
        name = n;
        setToolTipText ();
        if (map != null)
            map.repaint (getBounds ());
    }

    /**
     * get the description of this drawn item, displayed in the drawn item dialog and tooltip.
     */
    public String getDesc ()
    {
        return desc;
    }

    /**
     * set the description to be displayed in the tooltip
     */
    public void setDesc (String n)
    {
        // A null description becomes "", which setToolTipText treats as no description.
        if (n == null)
            n = "";
        desc = n;
        setToolTipText ();
        if (map != null)
            map.repaint (getBounds ());
    }

    /**
     * The repaint bounds of this item on the map, padded for the line weight and the selection handles, scaled by
     * the map's raw scale.
     */
    public Rectangle getBounds ()
    {
        // Worked example: a rect at (10,10) sized 20x20 with line weight 2, not selected, at raw
        // scale 2. Padding gives (8,8,24,24), scaling gives (16,16,48,48), and the final one-pixel
        // margin gives (15,15,50,50). Unlike getRealBounds, this uses the map's raw scale, not
        // render_scale.
        Rectangle r = null;
        switch (type & ~DIT_Filled)
        {
            case DIT_FreeHand:
            case DIT_Path:
                if (path != null)
                    r = new Rectangle (path.getBounds ());
                break;
            case DIT_Rect:
                if (rect != null)
                    r = new Rectangle (rect.getBounds ());
                break;
            case DIT_Circle:
                if (circle != null)
                    r = new Rectangle (circle.getBounds ());
                break;
            case DIT_Line:
                if (line != null)
                    r = new Rectangle (line.getBounds ());
                break;
        }
        if (r != null)
        {
            // Half the stroke can lie outside the geometric outline, so the rectangle is padded by
            // the full line weight on each side.
            r.x -= lineWeight;
            r.y -= lineWeight;
            r.width  += lineWeight*2;
            r.height += lineWeight*2;
            // Selection handles are drawn 2 pixels past the outline.
            if (selected)
            {
                r.x -= 2;
                r.y -= 2;
                r.width += 4;
                r.height += 4;
            }
            // The compound assignments multiply as double and truncate back to int, so fractions
            // are dropped; for example, 7 * 1.5 gives 10.
            if (map != null)
            {
                r.x      *= map.getRawScale ();
                r.y      *= map.getRawScale ();
                r.width  *= map.getRawScale ();
                r.height *= map.getRawScale ();
            }
            r.x--;
            r.y--;
            r.width  += 2;
            r.height += 2;

            return r;
        }
        // No geometry yields an empty rectangle at the origin rather than null, so callers can
        // union and intersect the result directly.
        return new Rectangle ();
    }

    /**
     * Bounds at the current render_scale, in the coordinates the shape is painted in. The
     * component is sized from this.
     */
    public Rectangle2D getRealBounds ()
    {
        return getRealBounds (render_scale);
    }

    /**
     * Scales the geometry's own bounds by s, with no padding; it is used with thumb_render_scale
     * for thumbnails. A rect at (10,10) sized 20x20 with s = 0.5 gives (5,5,10,10).
     */
    public Rectangle2D getRealBounds (double s)
    {
        Rectangle2D r = null;
        switch (type & ~DIT_Filled)
        {
            case DIT_FreeHand:
            case DIT_Path:
                if (path != null)
                    r = path.getBounds2D ();
                break;
            case DIT_Rect:
                if (rect != null)
                    r = rect.getBounds2D ();
                break;
            case DIT_Circle:
                if (circle != null)
                    r = circle.getBounds2D ();
                break;
            case DIT_Line:
                if (line != null)
                    r = line.getBounds2D ();
                break;
        }
        if (r != null)
        {
            // Scales the bounds object returned by getBounds2D in place before returning it.
            r.setRect (r.getX ()*s,r.getY ()*s,r.getWidth ()*s,r.getHeight ()*s);
            return r;
        }
        return new Rectangle2D.Double ();
    }

    /**
     * To be considered valid, the drawn item must have something in it.
     */
    public boolean isValid ()
    {
        // Only the field for the current shape matters. A type with no shape bit, or with two
        // shape bits, is invalid.
        switch (type & ~DIT_Filled)
        {
            case DIT_FreeHand:
            case DIT_Path: return (path != null);
            case DIT_Rect:   return (rect != null);
            case DIT_Circle: return (circle != null);
            case DIT_Line:   return (line != null);
        }
        return false;
    }

    /**
     * get if the drawn item is locked.  Locked items cannot be selected or modified with the mouse.
     */
    public boolean isLocked ()
    {
        return locked;
    }

    /**
     * set if the drawn item is locked.  Locking also deselects the item.
     */
    public void setLocked (boolean b)
    {
        // Locking and unlocking both deselect this item, and the map's selected item is cleared
        // even if it was another item.
        locked = b;
        setSelected (false);
        if (map != null)
            map.selectedDrawn = null;
    }

    /**
     * get the unique id for this item
     */
    public long getID ()
    {
        return id;
    }

    public MapBackground getMap ()
    {
        return map;
    }

    public void setMap (MapBackground mb)
    {
        map = mb;
    }

    /**
     * get if the drawn item is visible to the player too.
     */
    public boolean isVisible ()
    {
        return visible;
    }

    /**
     * set if the drawn item is visible to the player.  Items hidden from the players are drawn overlaid with the
     * map's texture.
     */
    public void setVisible (boolean v)
    {
        // Does nothing when the value is unchanged. Otherwise the tooltip is rebuilt, because
        // players lose it while the item is hidden.
        if (v == visible)
            return;
        visible = v;

        setToolTipText ();

        if (map != null)
            map.repaint (getBounds ());
    }

    /**
     * get the shape type of this drawn item.  Can be any OR'ed combinations of:
     *   DIT_Path      = drawn item is a path (GeneralPath)
     *   DIT_Rect      = drawn item is a rectangle
     *   DIT_Circle    = drawn item is a circle
     *   DIT_Line      = drawn item is a line
     *   DIT_Filled    = The drawn item's shape is filled in, otherwise it is outline only
     *   DIT_FreeHand  = The path is drawn free hand, following the mouse.
     */
    public int getType ()
    {
        return type;
    }

    /**
     * set the shape type of this drawn item.
     * @see #getType()
     * When switching to DIT_Path the current rectangle, circle or line is converted into the path.  Switching to any
     * other shape clears the geometry.
     */
    public void setType (int t)
    {
        // Switching to a path converts the current rectangle, ellipse or line into a path with the
        // same outline. Switching between other shapes drops the geometry, so the next start
        // creates it afresh. Changing only DIT_Filled keeps everything.
        if (t == type)
            return;
        // The old bounds are taken before the change so the repaint clears the old area.
        Rectangle r = getBounds ();
        if ((t & ~DIT_Filled) == DIT_Path)
        {
            // The first non-null of rect, circle and line is used. If all three are null, an
            // existing path is kept.
            if (rect != null)
                path = new GeneralPath (rect);
            else
            if (circle != null)
                path = new GeneralPath (circle);
            else
            if (line != null)
                path = new GeneralPath (line);
            rect   = null;
            circle = null;
            line   = null;
            type   = t;
            setBounds (getRealBounds ().getBounds ());
        }
        else
        if ((t & ~DIT_Filled) != (type & ~DIT_Filled))
        {
            path   = null;
            rect   = null;
            circle = null;
            line   = null;
            finished = false;
        }
        // Selection is cleared on every type change, including changes to the filled bit alone.
        type     = t;
        selected = false;
        if (map != null)
            map.repaint (r);
    }

    /**
     * get if the drawn item is to be filled in
     */
    public boolean isFilled ()
    {
        return (type & DIT_Filled) != 0;
    }

    public int getLineWeight ()
    {
        return lineWeight;
    }

    public void setLineWeight (int i)
    {
        // Like the other property setters, this returns early when the value is unchanged and
        // otherwise repaints the item's getBounds area.
        if (i == lineWeight)
            return;
        lineWeight = i;
        if (map != null)
            map.repaint (getBounds ());
    }

    public Color getLineColour ()
    {
        return lineColour;
    }

    public void setLineColour (Color c)
    {
        // Colours are compared by reference, so an equal but distinct Color object still causes a
        // repaint.
        if (c == lineColour)
            return;
        lineColour = c;
        if (map != null)
            map.repaint (getBounds ());
    }

    public Color getFillColour ()
    {
        return fillColour;
    }

    public void setFillColour (Color c)
    {
        // Picking the current colour still removes a texture, so choosing a plain fill switches
        // the item from texture back to colour.
        if (c == fillColour)
        {
            if (texture != null)
            {
                texture = null;
                textureName = null;
                if (map != null)
                    map.repaint (getBounds ());
            }
            return;
        }
        fillColour = c;
        texture = null;
        textureName = null;
        if (map != null)
            map.repaint (getBounds ());
    }

    public int getOpacity ()
    {
        return opacity;
    }

    public void setOpacity (int i)
    {
        if (i == opacity)
            return;
        opacity = i;
        if (map != null)
            map.repaint (getBounds ());
    }

    public boolean isSelected ()
    {
        return selected;
    }

    public void setSelected (boolean b)
    {
        if (b == selected)
            return;
        selected = b;

        if (map != null)
            map.repaint (getBounds ());
    }

    public boolean getShowName ()
    {
        return show_name;
    }

    public void setShowName (boolean b)
    {
        if (b == show_name)
            return;
        show_name = b;

        // The component is resized to the real bounds before repainting.
        setBounds (getRealBounds ().getBounds ());

        if (map != null)
            map.repaint (getBounds ());
    }

    public boolean getDrawOutline ()
    {
        return draw_outline;
    }

    public void setDrawOutline (boolean b)
    {
        if (b == draw_outline)
            return;
        draw_outline = b;

        setBounds (getRealBounds ().getBounds ());

        if (map != null)
            map.repaint (getBounds ());
    }

    /**
     * indicate if the other DrawnItem is the same as this one.  The other DrawnItem must have the same id.
     */
    public boolean equals (DrawnItem di)
    {
        // An overload taking DrawnItem, not an override of Object.equals. Items match when their
        // ids match, so a copy made by the copy constructor is never equal to its source, while an
        // item read from a stream with the same id is.
        if (di == null)
            return false;
        return di.id == id;
    }

    /**
     * Ends a drag; modify needs a start point again, which setDragPoint provides.
     */
    public void clearDragPoint ()
    {
        start_point = null;
    }

    /**
     * Records where a drag starts and which handle it grabbed. The event is relative to the
     * component, so adding the real-bounds origin gives a point in the map component's pixels.
     * Dividing that by the raw scale gives map units for start_point.
     */
    public void setDragPoint (MouseEvent e)
    {
        Point2D p = new Point2D.Double (e.getX (),e.getY ());
        Rectangle2D r = getRealBounds ();
        p.setLocation (p.getX ()+r.getX (),p.getY ()+r.getY ());
        double ex = p.getX ()/map.getRawScale ();
        double ey = p.getY ()/map.getRawScale ();
        modSide      = 0;
        lastRotation = 0;

        // Handles exist only while the item is selected. A 6x6 area at the centre is the rotate
        // handle; otherwise a 3-pixel band along each side picks that side, and a horizontal and a
        // vertical band combine at corners. Example: with bounds (100,100,50,40), a press at
        // (101,138) gives MOD_Left + MOD_Bottom.
        if (selected)
        {
            if ((p.getX () >= r.getX () + r.getWidth ()/2 - 3) &&
                (p.getX () <  r.getX () + r.getWidth ()/2 + 3) &&
                (p.getY () >= r.getY () + r.getHeight ()/2 - 3) &&
                (p.getY () <  r.getY () + r.getHeight ()/2 + 3))
                modSide = MOD_Rotate;
            else
            {
                if (p.getX () >= r.getX () && p.getX () < r.getX () + 3)
                    modSide = MOD_Left;
                else
                if (p.getX () >= r.getX () + r.getWidth () - 3)
                    modSide = MOD_Right;
                if (p.getY () >= r.getY () && p.getY () < r.getY () + 3)
                    modSide += MOD_Top;
                else
                if (p.getY () >= r.getY () + r.getHeight () - 3)
                    modSide += MOD_Bottom;
            }
        }

        start_point = new Point2D.Double (ex,ey);

        // Only the master keeps an undo snapshot. The copy constructor gives it a new id and its
        // own geometry.
        if (Boolean.getBoolean ("raltaRen.isMaster"))
            undoItem = new DrawnItem (this);
    }

    /**
     * Moves, resizes or rotates the item following a mouse drag, depending on which handle was grabbed when the
     * drag started.
     */
    public void modify (MouseEvent e)
    {
        // Applies one drag step. mouseDragged has already shifted the event into map-component
        // pixels, and dividing by the raw scale gives map units. sx and sy are the movement since
        // the previous step, because start_point moves to the new point at the end. Example: raw
        // scale 2, start_point (50,50), event at (104,100) gives ex = 52, ey = 50, sx = 2, sy = 0.
        double rs = map.getRawScale ();
        double me_x = e.getX ();
        double me_y = e.getY ();
        double ex = me_x/rs;
        double ey = me_y/rs;
        double sx = ex - start_point.getX ();
        double sy = ey - start_point.getY ();
        Rectangle r = getBounds ();

        // A path is moved by translating it in place. It is resized or rotated on a copy, and the
        // copy replaces path only if every applied step succeeds.
        if ((type & ~DIT_Filled) == DIT_Path || type == DIT_FreeHand)
        {
            Rectangle2D rr = path.getBounds2D ();
            AffineTransform at = new AffineTransform ();
            if (modSide == 0)
            {
                at.setToTranslation (sx,sy);
                path.transform (at);
            }
            else
            {
                // Working on a copy means an early return leaves path untouched. Such a return
                // happens when the result would be under 2 units or would cross x or y = 0.
                // start_point then stays put, so the next event measures from the same point.
                GeneralPath new_path = new GeneralPath (path);

                double wScale = 0.0;
                double hScale = 0.0;

                // The pivot is the centre of the path's bounds.
                if ((modSide & MOD_Rotate) != 0)
                {
                    if (e.isShiftDown ())
                    {
                        // rotate in 45 degree steps
                        int cr = (int)Math.floor ((me_x - start_point.getX ()*rs)/45);
                        // cr counts whole 45-pixel steps of horizontal movement since the press,
                        // because start_point is not advanced while Shift is held. Only the
                        // difference from lastRotation is applied. Example: moving 100 pixels
                        // right gives cr = 2, a 90-degree turn, and lastRotation = 2; at 110
                        // pixels cr is still 2 and nothing turns. Moving 10 pixels left gives cr =
                        // -1 at once, a 45-degree turn the other way.
                        if (cr - lastRotation != 0)
                        {
                            at.setToRotation (Math.toRadians (45*(cr - lastRotation)),
                                              rr.getX ()+rr.getWidth ()/2,
                                              rr.getY ()+rr.getHeight ()/2);
                            lastRotation = cr;
                            new_path.transform (at);
                        }
                        // Keeping start_point fixed lets cr measure from the press point.
                        ex = start_point.getX ();
                        ey = start_point.getY ();
                    }
                    else
                    {
                        // Without Shift, the angle in degrees equals the horizontal pixel movement
                        // since the last step. So 30 pixels to the right turn the path 30 degrees,
                        // clockwise on screen.
                        at.setToRotation (Math.toRadians (me_x - start_point.getX ()*rs),
                                          rr.getX ()+rr.getWidth ()/2,
                                          rr.getY ()+rr.getHeight ()/2);
                        new_path.transform (at);
                    }
                }

                // Left handle: scale widths by (w - sx)/w, shift back so the left edge returns to
                // where it was, then shift by sx, which leaves the right edge fixed. Example:
                // width 100, left edge at 40 and sx = 10 give a scale of 0.9; the left edge moves
                // to 50 and the right edge stays at 140.
                if ((modSide & MOD_Left) != 0)
                {
                    wScale = (rr.getWidth ()-sx)/rr.getWidth ();
                    at.setToScale (wScale,1);
                    new_path.transform (at);
                    Rectangle2D rr2 = new_path.getBounds2D ();
                    if (rr2.getWidth () < 2 || rr2.getX () < 0)
                        return;
                    at.setToTranslation (rr.getX ()-rr2.getX (),0);
                    new_path.transform (at);
                    at.setToTranslation (sx,0);
                    new_path.transform (at);
                    rr = new_path.getBounds2D ();
                }

                // Right handle: scale by (w + sx)/w, then shift back so the left edge stays put.
                // Dragging right by 10 turns a width of 100 into 110.
                if ((modSide & MOD_Right) != 0)
                {
                    wScale = (rr.getWidth ()-(-sx))/rr.getWidth ();
                    at.setToScale (wScale,1);
                    new_path.transform (at);
                    Rectangle2D rr2 = new_path.getBounds2D ();
                    if (rr2.getWidth () < 2 || rr2.getX () < 0)
                        return;
                    at.setToTranslation (rr.getX ()-rr2.getX (),0);
                    new_path.transform (at);
                    rr = new_path.getBounds2D ();
                }
    
                // Top handle: with Shift and a horizontal handle also grabbed, the height takes
                // the width's scale factor to keep proportions; otherwise it scales by (h - sy)/h.
                // The path is shifted back to its old top and then down by sy, so without Shift
                // the bottom edge stays put. With Shift it moves down by the horizontal movement
                // instead.
                if ((modSide & MOD_Top) != 0)
                {
                    if (e.isShiftDown () && wScale != 0.0)
                        hScale = wScale;
                    else
                        hScale = (rr.getHeight ()-(sy))/rr.getHeight ();
                    at.setToScale (1,hScale);
                    new_path.transform (at);
                    Rectangle2D rr2 = new_path.getBounds2D ();
                    if (rr2.getHeight () < 2 || rr2.getY () < 0)
                        return;
                    at.setToTranslation (0,rr.getY ()-rr2.getY ());
                    new_path.transform (at);
                    if (e.isShiftDown () && wScale != 0.0 && (modSide & MOD_Left) != 0)
                       at.setToTranslation (0,sx);
                    else
                    if (e.isShiftDown () && wScale != 0.0 && (modSide & MOD_Right) != 0)
                       at.setToTranslation (0,-sx);
                    else
                       at.setToTranslation (0,sy);
                    new_path.transform (at);
                }

                // Bottom handle: -ey + start_point.getY() equals -sy, so the height scales by (h +
                // sy)/h. Shifting back to the old top keeps the top edge fixed.
                if ((modSide & MOD_Bottom) != 0)
                {
                    if (e.isShiftDown () && wScale != 0.0)
                        hScale = wScale;
                    else
                        hScale = (rr.getHeight ()-(-ey + start_point.getY ()))/rr.getHeight ();
                    at.setToScale (1,hScale);
                    new_path.transform (at);
                    Rectangle2D rr2 = new_path.getBounds2D ();
                    if (rr2.getHeight () < 2 || rr2.getY () < 0)
                        return;
                    at.setToTranslation (0,rr.getY ()-rr2.getY ());
                    new_path.transform (at);
                }
                // Reached only when every applied step kept at least 2 units; the copy then
                // replaces the path.
                path = new_path;
            }
        }
        else
        if ((type & ~DIT_Filled) == DIT_Rect)
        {
            // x and y are the moved corner, used for moves and for the left and top handles.
            double x = rect.getX ()+sx;
            double y = rect.getY ()+sy;
            if (modSide == 0)
                rect.setRect (x,y,rect.getWidth (),rect.getHeight ());
            else
            {
                // Rotation is only possible on a path, so the rectangle is replaced by a rotated
                // path. The filled bit is kept, and lastType remembers the rectangle so start can
                // restore it. Later steps of the same drag take the path branch. MOD_Rotate is
                // never combined with side bits, so the side branches below do not run after rect
                // is cleared.
                if ((modSide & MOD_Rotate) != 0)
                {
                    // a rotated rectangle becomes a path
                    lastType = type;
                    if ((type & DIT_Filled) != 0)
                        type = DIT_Path | DIT_Filled;
                    else
                        type = DIT_Path;

                    AffineTransform at = new AffineTransform ();
                    GeneralPath new_path = new GeneralPath (rect);

                    if (e.isShiftDown ())
                    {
                        int cr = (int)Math.floor ((me_x - start_point.getX ()*rs)/45);
                        if (cr - lastRotation != 0)
                        {
                            at.setToRotation (Math.toRadians (45*(cr - lastRotation)),
                                              rect.getX ()+rect.getWidth ()/2,
                                              rect.getY ()+rect.getHeight ()/2);
                            new_path.transform (at);
                            lastRotation = cr;
                        }
                        ex = start_point.getX ();
                        ey = start_point.getY ();
                    }
                    else
                    {
                        at.setToRotation (Math.toRadians (me_x - start_point.getX ()*rs),
                                          rect.getX ()+rect.getWidth ()/2,
                                          rect.getY ()+rect.getHeight ()/2);
                        new_path.transform (at);
                    }
                    path = new_path;
                    rect = null;
                    setBounds (getRealBounds ().getBounds ());
                }

                // Each side handle moves one edge by the mouse movement and keeps the opposite
                // edge. A step that would leave less than 2 units is dropped; for example, width
                // 30 with sx = 29 on the left handle would leave 1, so nothing changes.
                if ((modSide & MOD_Left) != 0)
                {
                    if (rect.getWidth ()-(sx) < 2)
                        return;
                    rect.setRect (x,rect.getY (),rect.getWidth ()-(sx),rect.getHeight ());
                }

                if ((modSide & MOD_Right) != 0)
                {
                    if (rect.getWidth ()-(-sx) < 2)
                        return;
                    rect.setRect (rect.getX (),rect.getY (),rect.getWidth ()-(-sx),rect.getHeight ());
                }
    
                if ((modSide & MOD_Top) != 0)
                {
                    if (rect.getHeight ()-(sy) < 2)
                        return;
                    // With Shift on a corner, the height changes by the same amount as the width
                    // rather than following the vertical movement. At the top-left corner, sx = -5
                    // widens the rectangle by 5 and raises the top by 5.
                    if (e.isShiftDown () && (modSide & MOD_Left) != 0)
                       rect.setRect (rect.getX (),rect.getY ()+sx,rect.getWidth (),rect.getHeight ()-(sx));
                    else
                    if (e.isShiftDown () && (modSide & MOD_Right) != 0)
                       rect.setRect (rect.getX (),rect.getY ()-sx,rect.getWidth (),rect.getHeight ()-(-sx));
                    else
                       rect.setRect (rect.getX (),y,rect.getWidth (),rect.getHeight ()-(sy));
                }

                if ((modSide & MOD_Bottom) != 0)
                {
                    if (rect.getHeight ()-(-sy) < 2)
                        return;
                    if (e.isShiftDown () && (modSide & MOD_Left) != 0)
                       rect.setRect (rect.getX (),rect.getY (),rect.getWidth (),rect.getHeight ()-(sx));
                    else
                    if (e.isShiftDown () && (modSide & MOD_Right) != 0)
                       rect.setRect (rect.getX (),rect.getY (),rect.getWidth (),rect.getHeight ()-(-sx));
                    else
                       rect.setRect (rect.getX (),rect.getY (),rect.getWidth (),rect.getHeight ()-(-sy));
                }
            }
        }
        else
        if ((type & ~DIT_Filled) == DIT_Circle)
        {
            // Ellipses are edited the same way as rectangles, through their framing rectangle.
            double x = circle.getX ()+sx;
            double y = circle.getY ()+sy;
            if (modSide == 0)
                circle.setFrame (x,y,circle.getWidth (),circle.getHeight ());
            else
            {
                // As with rectangles, a rotated ellipse becomes a path of its outline, and later
                // steps of the drag take the path branch.
                if ((modSide & MOD_Rotate) != 0)
                {
                    // a rotated circle becomes a path
                    lastType = type;
                    if ((type & DIT_Filled) != 0)
                        type = DIT_Path | DIT_Filled;
                    else
                        type = DIT_Path;

                    AffineTransform at = new AffineTransform ();
                    GeneralPath new_path = new GeneralPath (circle);

                    if (e.isShiftDown ())
                    {
                        int cr = (int)Math.floor ((me_x - start_point.getX ()*rs)/45);
                        if (cr - lastRotation != 0)
                        {
                            at.setToRotation (Math.toRadians (45*(cr - lastRotation)),
                                              circle.getX ()+circle.getWidth ()/2,
                                              circle.getY ()+circle.getHeight ()/2);
                            new_path.transform (at);
                            lastRotation = cr;
                        }
                        ex = start_point.getX ();
                        ey = start_point.getY ();
                    }
                    else
                    {
                        at.setToRotation (Math.toRadians (me_x - start_point.getX ()*rs),
                                          circle.getX ()+circle.getWidth ()/2,
                                          circle.getY ()+circle.getHeight ()/2);
                        new_path.transform (at);
                    }
                    path = new_path;
                    circle = null;
                    setBounds (getRealBounds ().getBounds ());
                }

                if ((modSide & MOD_Left) != 0)
                {
                    if (circle.getWidth ()-(sx) < 2)
                        return;
                    circle.setFrame (x,circle.getY (),circle.getWidth ()-(sx),circle.getHeight ());
                }

                if ((modSide & MOD_Right) != 0)
                {
                    if (circle.getWidth ()-(-sx) < 2)
                        return;
                    circle.setFrame (circle.getX (),circle.getY (),circle.getWidth ()-(-sx),circle.getHeight ());
                }
    
                if ((modSide & MOD_Top) != 0)
                {
                    if (circle.getHeight ()-(sy) < 2)
                        return;
                    if (e.isShiftDown () && (modSide & MOD_Left) != 0)
                       circle.setFrame (circle.getX (),circle.getY ()+sx,circle.getWidth (),
                                        circle.getHeight ()-(sx));
                    else
                    if (e.isShiftDown () && (modSide & MOD_Right) != 0)
                       circle.setFrame (circle.getX (),circle.getY ()-sx,circle.getWidth (),
                                        circle.getHeight ()-(-sx));
                    else
                       circle.setFrame (circle.getX (),y,circle.getWidth (),circle.getHeight ()-(sy));
                }

                if ((modSide & MOD_Bottom) != 0)
                {
                    if (circle.getHeight ()-(-sy) < 2)
                        return;
                    if (e.isShiftDown () && (modSide & MOD_Left) != 0)
                       circle.setFrame (circle.getX (),circle.getY (),circle.getWidth (),
                                        circle.getHeight ()-(sx));
                    else
                    if (e.isShiftDown () && (modSide & MOD_Right) != 0)
                       circle.setFrame (circle.getX (),circle.getY (),circle.getWidth (),
                                        circle.getHeight ()-(-sx));
                    else
                       circle.setFrame (circle.getX (),circle.getY (),circle.getWidth (),
                                        circle.getHeight ()-(-sy));
                }
            }
        }
        else
        if (type == DIT_Line)
        {
            // Moving shifts both end points by (sx, sy).
            double x1 = line.getX1 ()+sx;
            double x2 = line.getX2 ()+sx;
            double y1 = line.getY1 ()+sy;
            double y2 = line.getY2 ()+sy;
            if (modSide == 0)
                line.setLine (x1,y1,x2,y2);
            else
            {
                Rectangle2D rr = line.getBounds2D ();
                // The side handles adjust end-point coordinates. Their 2-unit checks use the
                // line's bounds from before the step. Rotation turns the line into a plain path,
                // without the filled bit.
                if ((modSide & MOD_Rotate) != 0)
                {
                    // a rotated line becomes a path
                    lastType = type;
                    type = DIT_Path;

                    AffineTransform at = new AffineTransform ();
                    GeneralPath new_path = new GeneralPath (line);

                    if (e.isShiftDown ())
                    {
                        int cr = (int)Math.floor ((me_x - start_point.getX ()*rs)/45);
                        if (cr - lastRotation != 0)
                        {
                            at.setToRotation (Math.toRadians (45*(cr - lastRotation)),rr.getX ()+rr.getWidth ()/2,
                                              rr.getY ()+rr.getHeight ()/2);
                            new_path.transform (at);
                            lastRotation = cr;
                        }
                        ex = start_point.getX ();
                        ey = start_point.getY ();
                    }
                    else
                    {
                        at.setToRotation (Math.toRadians (me_x - start_point.getX ()*rs),rr.getX ()+rr.getWidth ()/2,
                                          rr.getY ()+rr.getHeight ()/2);
                        new_path.transform (at);
                    }
                    path = new_path;
                    line = null;
                    setBounds (getRealBounds ().getBounds ());
                }

                if ((modSide & MOD_Left) != 0)
                {
                    if (rr.getWidth ()-(sx) < 2)
                        return;
                    line.setLine (x1,line.getY1 (),line.getX2 ()-(sx),line.getY2 ());
                }

                if ((modSide & MOD_Right) != 0)
                {
                    if (rr.getWidth ()-(-sx) < 2)
                        return;
                    line.setLine (line.getX1 (),line.getY1 (),line.getX2 ()-(-sx),line.getY2 ());
                }
    
                if ((modSide & MOD_Top) != 0)
                {
                    if (rr.getHeight ()-(sy) < 2)
                        return;
                    if (e.isShiftDown () && (modSide & MOD_Left) != 0)
                       line.setLine (line.getX1 (),line.getY1 ()+sx,line.getX2 (),line.getY2 ()-(sx));
                    else
                    if (e.isShiftDown () && (modSide & MOD_Right) != 0)
                       line.setLine (line.getX1 (),line.getY1 ()-sx,line.getX2 (),line.getY2 ()-(-sx));
                    else
                       line.setLine (line.getX1 (),y1,line.getX2 (),line.getY2 ()-(sy));
                }

                if ((modSide & MOD_Bottom) != 0)
                {
                    if (rr.getHeight ()-(-sy) < 2)
                        return;
                    if (e.isShiftDown () && (modSide & MOD_Left) != 0)
                       line.setLine (line.getX1 (),line.getY1 (),line.getX2 (),line.getY2 ()-(sx));
                    else
                    if (e.isShiftDown () && (modSide & MOD_Right) != 0)
                       line.setLine (line.getX1 (),line.getY1 (),line.getX2 (),line.getY2 ()-(-sx));
                    else
                       line.setLine (line.getX1 (),line.getY1 (),line.getX2 (),line.getY2 ()-(-sy));
                }
            }
        }
        // Advancing start_point makes the next step's sx and sy relative to this point. A Shift
        // rotation has reset ex and ey, so in that case the start point does not move.
        start_point.setLocation (ex,ey);
        // The union of the old and new bounds is repainted so the old position is cleared.
        r = r.union (getBounds ());
        map.repaint (r);

        // Only the master broadcasts, only for visible items, and not when this item is
        // map.newDrawnItem.
        if (Boolean.getBoolean ("raltaRen.isMaster") && visible && !equals (map.newDrawnItem))
            SendMsg.drawnItem (map.getDisplay (),DrawnItem.this,DrawnItem.this);
    }

    /**
     * Moves the item so its upper-left corner is at the given screen position, keeping it inside the map image.
     */
    public void moveTo (int me_x, int me_y)
    {
        // Unlike modify, the arguments are a target position in screen pixels, converted here to
        // map units. The upper-left corner is clamped so the shape stays within
        // map.getImageWidth() and getImageHeight().
        double rs = map.getRawScale ();
        double ex = me_x/rs;
        double ey = me_y/rs;
        double sx = 0;
        double sy = 0;
        Rectangle r = getBounds ();

        if ((type & ~DIT_Filled) == DIT_Path || type == DIT_FreeHand)
        {
            Rectangle2D rr = path.getBounds2D ();
            AffineTransform at = new AffineTransform ();
            // rr.getX() + ex - rr.getX() is just ex, the new left edge. Example: with image width
            // 500, path width 100 and ex = 450, the right edge would be at 550, so ex becomes 400.
            if (rr.getX ()+ex - rr.getX () < 0)
            {
                ex = 0;
            }
            else
            if (rr.getX ()+rr.getWidth ()+ex - rr.getX () > map.getImageWidth ())
            {
                ex = map.getImageWidth ()-rr.getWidth ();
            }
            if (rr.getY ()+ey - rr.getY () < 0)
            {
                ey = 0;
            }
            else
            if (rr.getY ()+rr.getHeight ()+ey - rr.getY () > map.getImageHeight ())
            {
                ey = map.getImageHeight ()-rr.getHeight ();
            }
            at.setToTranslation (ex - rr.getX (),ey - rr.getY ());
            path.transform (at);
        }
        else
        if ((type & ~DIT_Filled) == DIT_Rect)
        {
            // x and y simplify to ex and ey and are clamped the same way as for paths.
            double x = rect.getX ()+ex - rect.getX ();
            if (x < 0)
                x = 0;
            else
            if (x+rect.getWidth () > map.getImageWidth ())
                x = map.getImageWidth ()-rect.getWidth ();
            double y = rect.getY ()+ey - rect.getY ();
            if (y < 0)
                y = 0;
            else
            if (y+rect.getHeight () > map.getImageHeight ())
                y = map.getImageHeight ()-rect.getHeight ();
            rect.setRect (x,y,rect.getWidth (),rect.getHeight ());
        }
        else
        if ((type & ~DIT_Filled) == DIT_Circle)
        {
            double x = circle.getX ()+ex - circle.getX ();
            if (x < 0)
                x = 0;
            else
            if (x+circle.getWidth () > map.getImageWidth ())
                x = map.getImageWidth ()-circle.getWidth ();
            double y = circle.getY ()+ey - circle.getY ();
            if (y < 0)
                y = 0;
            else
            if (y+circle.getHeight () > map.getImageHeight ())
                y = map.getImageHeight ()-circle.getHeight ();
            circle.setFrame (x,y,circle.getWidth (),circle.getHeight ());
        }
        else
        if (type == DIT_Line)
        {
            // The first end point goes to (ex, ey) and the second keeps its offset. If that pushes
            // x1 below 0 or x2 past the image, both shift back by the excess. Example: x1 = 10, x2
            // = 60 and ex = -5 give x1 = -5 and x2 = 45, which then become 0 and 50.
            double x1 = line.getX1 ()+ex - line.getX1 ();
            double x2 = line.getX2 ()+ex - line.getX1 ();
            if (x1 < 0)
            {
                x2 -= x1;
                x1 = 0;
            }
            else
            if (x2 > map.getImageWidth ())
            {
                x1 -= x2 - map.getImageWidth ();
                x2 = map.getImageWidth ();
            }
            double y1 = line.getY1 ()+ey - line.getY1 ();
            double y2 = line.getY2 ()+ey - line.getY1 ();
            if (y1 < 0)
            {
                y2 -= y1;
                y1 = 0;
            }
            else
            if (y2 > map.getImageHeight ())
            {
                y1 -= y2 - map.getImageHeight ();
                y2 = map.getImageHeight ();
            }
            line.setLine (x1,y1,x2,y2);
        }
        r = r.union (getBounds ());
        map.repaint (r);
    }

    public void start (MouseEvent e)
    {
        // Begins drawing at the mouse position. The shape is created with zero size at that point
        // in map units and the component is moved there; drawTo then extends it.
        double ex = e.getX ()/map.getRawScale ();
        double ey = e.getY ()/map.getRawScale ();
        setSelected (false);
        start_point = new Point2D.Double (ex,ey);
        setLocation (e.getX (),e.getY ());
        map.repaint (getBounds ());

        // A shape that rotation turned into a path goes back to its original type here.
        if (lastType != 0)
        {
            type = lastType;
            lastType = 0;
        }
        switch (type & ~DIT_Filled)
        {
            case DIT_FreeHand:
            case DIT_Path:
                path = new GeneralPath ();
                // A path starts with a single moveTo; drawTo adds one lineTo per event.
                path.moveTo ((float)ex,(float)ey);
                break;
            case DIT_Rect:
                rect = new Rectangle2D.Double (ex,ey,0,0);
                break;
            case DIT_Circle:
                circle = new Ellipse2D.Double (ex,ey,0,0);
                break;
            case DIT_Line:
                // A line starts with both ends at the press point; drawTo moves the second end.
                line = new Line2D.Double (ex,ey,ex,ey);
                break;
        }
        setBounds (getRealBounds ().getBounds ());
        finished = false;
    }

    public void finish ()
    {
        // Only DIT_Path is closed. A freehand path stays open because the switch on the masked
        // type has no DIT_FreeHand case, and the other shapes need no closing.
        switch (type & ~DIT_Filled)
        {
            case DIT_Path:
                path.closePath ();
                map.repaint (getBounds ());
        }
        // Clearing start_point ends the draw, and setting finished makes drawTo ignore later
        // events.
        start_point = null;
        setBounds (getRealBounds ().getBounds ());
        finished = true;
    }

    public void drawTo (MouseEvent e)
    {
        // Extends the shape being drawn to the mouse position.
        if (finished)
            return;
        double ex = e.getX ()/map.getRawScale ();
        double ey = e.getY ()/map.getRawScale ();
        double w = 0, h = 0;
        Rectangle rdr = null;
        switch (type & ~DIT_Filled)
        {
            case DIT_FreeHand:
            case DIT_Path:
                path.lineTo ((float)ex,(float)ey);
                break;
            case DIT_Rect:
                // No start point means drawing has not begun, so this event starts it instead of
                // extending it.
                if (start_point == null)
                {
                    start (e);
                    break;
                }
                // On each axis, the rectangle's origin is the smaller of the start point and the
                // current point, so dragging up or left works. Example: start (50,50) with the
                // mouse at (30,70) gives x = 30, w = 20, y = 50, h = 20.
                if (ex < start_point.getX ())
                    w = start_point.getX ()-ex;
                else           
                {
                    w = ex - start_point.getX ();
                    ex = start_point.getX ();
                }
                if (ey < start_point.getY ())
                    h = start_point.getY ()-ey;
                else
                {
                    h = ey - start_point.getY ();
                    ey = start_point.getY ();
                }
                // The old bounds are kept so the repaint also clears the area that the previous,
                // possibly larger, rectangle covered.
                rdr = getBounds ();
                rect = new Rectangle2D.Double (ex,ey,w,h);
                break;
            case DIT_Circle:
                if (start_point == null)
                {
                    start (e);
                    break;
                }
                if (ex < start_point.getX ())
                    w = start_point.getX ()-ex;
                else           
                {
                    w = ex - start_point.getX ();
                    ex = start_point.getX ();
                }
                if (ey < start_point.getY ())
                    h = start_point.getY ()-ey;
                else
                {
                    h = ey - start_point.getY ();
                    ey = start_point.getY ();
                }
                rdr = getBounds ();
                circle = new Ellipse2D.Double (ex,ey,w,h);
                break;
            case DIT_Line:
                rdr = getBounds ();
                // Only the second end point follows the mouse.
                line.setLine (line.getX1 (),line.getY1 (),ex,ey);
                break;
        }
        Rectangle2D mr = getRealBounds ();
        setBounds (mr.getBounds ());
        // Ellipses report the dragged size scaled back to screen pixels; other shapes report their
        // real bounds.
        if ((type & ~DIT_Filled) == DIT_Circle)
            updateSizeStatus (w*map.getRawScale (),h*map.getRawScale ());
        else
            updateSizeStatus (mr.getWidth (),mr.getHeight ());

        // The union covers both the old and the new extent.
        if (rdr != null)
            mr = mr.createUnion (rdr);
        map.repaint (mr.getBounds ());
    }

    public Shape getShape (AffineTransform af)
    {
        // Returns a transformed copy of the current geometry, or null when there is none. The
        // stored geometry is not changed.
        GeneralPath p = null;
        switch (type & ~DIT_Filled)
        {
            case DIT_FreeHand:
            case DIT_Path:
                if (path != null)
                    p = new GeneralPath (path);
                break;
            case DIT_Rect:
                if (rect != null)
                    p = new GeneralPath (rect);
                break;
            case DIT_Circle:
                if (circle != null)
                    p = new GeneralPath (circle);
                break;
            case DIT_Line:
                if (line != null)
                    p = new GeneralPath (line);
                break;
        }
        if (p != null)
            return p.createTransformedShape (af);
        return null;
    }

    public Shape getShape ()
    {
        AffineTransform af = new AffineTransform ();
        // The map-display shape: map units times render_scale.
        af.scale (render_scale,render_scale);
        return getShape (af);
    }

    public Shape getThumbShape ()
    {
        AffineTransform af = new AffineTransform ();
        af.scale (thumb_render_scale,thumb_render_scale);
        return getShape (af);
    }

    public void setTexture (String tname)
    {
        // An empty or null name clears the texture, so the item falls back to the fill colour.
        if (tname == null || tname.length () == 0)
        {
            textureName = null;
            texture = null;
            if (map != null)
                map.repaint (getBounds ());
            return;
        }
        ImageIcon img = ImageCache.loadImage (tname);
        // ImageIcon reports -1 for width or height when the image did not load. In that case the
        // texture is cleared, as for an empty name.
        if (img != null && img.getIconWidth () != -1 && img.getIconHeight () != -1)
        {
            // The image is copied into a compatible buffer and tiled at its natural size, with the
            // tile anchored at the origin of the painted coordinates.
            BufferedImage bi = Util.createCompatibleImage (img.getIconWidth (),img.getIconHeight ());
            Graphics2D g2 = bi.createGraphics ();
            g2.drawImage (img.getImage (),0,0,null);
            texture = new TexturePaint (bi,new Rectangle (0,0,img.getIconWidth (),img.getIconHeight ()));
            textureName = tname;
            if (map != null)
                map.repaint (getBounds ());
        }
        else
        {
            textureName = null;
            texture = null;
            if (map != null)
                map.repaint (getBounds ());
        }
    }

    public TexturePaint getTexture ()
    {
        return texture;
    }

    public String getTextureName ()
    {
        return textureName;
    }

    public void setRenderScale (double s)
    {
        // The component is resized to the new scale right away.
        render_scale = s;
        setBounds (getRealBounds ().getBounds ());
    }

    public void setThumbRenderScale (double s)
    {
        // Only the thumbnail painter reads this, and there is no component to resize.
        thumb_render_scale = s;
    }

    /**
     * Selects the item and starts a drag, or shows the popup menu.  Events the item does not handle are passed on
     * to the map display.
     */
    public void mousePressed (MouseEvent e)
    {
        // For players, for a busy map display, and for plain presses on locked items, the event is
        // passed on as a converted copy posted to the display's component, so the map underneath
        // handles it. A master's popup trigger on a locked item is not forwarded and goes on to
        // show the item menu.
        if (isPlayer () || (locked && !e.isPopupTrigger ()) || map.getDisplay ().mouseInUse ())
        {
            Toolkit.getDefaultToolkit ().getSystemEventQueue ().
                        postEvent (SwingUtilities.convertMouseEvent (e.getComponent (),e,map.getDisplay ().getComp ()));
            if (isPlayer () || map.getDisplay ().mouseInUse ())
                return;
        }

        // A master's non-popup press on a locked item has been forwarded and stops here.
        if (locked && !e.isPopupTrigger ())
            return;

        // Only one drawn item is selected on a map at a time.
        if (map.selectedDrawn != null && !equals (map.selectedDrawn))
            map.selectedDrawn.setSelected (false);

        map.getDisplay ().requestFocus ();

        // On a popup trigger, even a locked item becomes map.selectedDrawn, though it is not
        // marked selected.
        map.selectedDrawn = this;
        if (!locked)
        {
            setSelected (true);

            if (!e.isPopupTrigger ())
            {
                setDragPoint (e);
                // A move, as opposed to a resize or rotation, starts distance measuring from the
                // centre of the item's real bounds.
                if (modSide == 0)
                {
                    Rectangle mr = getRealBounds ().getBounds ();
                    map.getDisplay ().startMeasuring (new Point (mr.x+mr.width/2,mr.y+mr.height/2));
                }
    
                // notify listeners of the new selected drawn item
                Mapper.getInstance ().firePropertyChange ("DrawnItem");
                Mapper.getInstance ().firePropertyChange ("PropChanged");
            }
        }
        // The item menu is shown only while map.newDrawnItem is null.
        if (e.isPopupTrigger () && map.newDrawnItem == null)
        {
            JMenu sub = new JMenu ("Map menu...");
            JPopupMenu m = map.getDisplay ().createPopupMenu (null,null);
            // move every map menu entry into the submenu; ends when none are left
            try
            {
                while (true)
                {
                    // Adding a component to another container removes it from its old parent, so
                    // index 0 always holds the next entry. Once m is empty, getComponent(0) throws
                    // ArrayIndexOutOfBoundsException, which ends the loop and builds the item
                    // menu.
                    Component c = m.getComponent (0);
                    sub.add (c);
                }
            }
            catch (ArrayIndexOutOfBoundsException ee)
            {
                createPopupMenu ();
                // The map's menu becomes the first entry of the item's menu.
                menu.insert (sub,0);
                Util.showMenu (e,menu);
            }
        }
    }

    /**
     * Finishes a drag or shows the popup menu.  Events the item does not handle are passed on to the map display.
     */
    public void mouseReleased (MouseEvent e)
    {
        // The same forwarding rules as in mousePressed.
        if (isPlayer () || (locked && !e.isPopupTrigger ()) || map.getDisplay ().mouseInUse ())
        {
            Toolkit.getDefaultToolkit ().getSystemEventQueue ().
                        postEvent (SwingUtilities.convertMouseEvent (e.getComponent (),e,map.getDisplay ().getComp ()));
            if (isPlayer () || map.getDisplay ().mouseInUse ())
                return;
        }

        // With nothing selected, only a popup trigger is handled.
        if (map.selectedDrawn == null && !e.isPopupTrigger ())
            return;

        if (!locked)
        {
            // Releasing an unlocked item ends the drag and the measuring, then notifies listeners.
            map.selectedDrawn.clearDragPoint ();
            map.getDisplay ().finishMeasuring ();

            Mapper.getInstance ().firePropertyChange ("DrawnItem");
            Mapper.getInstance ().firePropertyChange ("PropChanged");
        }

        if (e.isPopupTrigger () && map.newDrawnItem == null)
        {
            JMenu sub = new JMenu ("Map menu...");
            JPopupMenu m = map.getDisplay ().createPopupMenu (null,null);
            // move every map menu entry into the submenu; ends when none are left
            try
            {
                while (true)
                {
                    Component c = m.getComponent (0);
                    sub.add (c);
                }
            }
            catch (ArrayIndexOutOfBoundsException ee)
            {
                createPopupMenu ();
                menu.insert (sub,0);
                Util.showMenu (e,menu);
            }
        }
        // record a finished drag for undo
        else
        if (Boolean.getBoolean ("raltaRen.isMaster"))
        {
             // An undo entry is pushed only if the item was actually dragged. It holds the
             // display, the snapshot from setDragPoint and the item itself. The snapshot and the
             // flag are reset either way.
             if (dragged)
                  Mapper.undo.push (Undo.UT_MoveDrawnItem,new Object[] { map.getDisplay (),undoItem,DrawnItem.this });
             undoItem = null;
             dragged  = false;
        }
    }

    /**
     * Modifies the selected item while dragging.  Events the item does not handle are passed on to the map display.
     */
    public void mouseDragged (MouseEvent e)
    {
        // Drags are forwarded under the same conditions as presses, and in that case never handled
        // here.
        if (isPlayer () || (locked && !e.isPopupTrigger ()) || map.getDisplay ().mouseInUse ())
        {
            Toolkit.getDefaultToolkit ().getSystemEventQueue ().
                        postEvent (SwingUtilities.convertMouseEvent (e.getComponent (),e,map.getDisplay ().getComp ()));
            return;
        }

        // Only left-button drags edit the item.
        if (!SwingUtilities.isLeftMouseButton (e))
            return;

        if (map.selectedDrawn == null)
            return;

        Rectangle r = getRealBounds ().getBounds ();

        // Moving shows the distance travelled from the item's centre; resizing or rotating shows
        // the size.
        if (modSide == 0)
            map.getDisplay ().measureDistance (new Point (r.x+r.width/2,r.y+r.height/2),map.getScale ());
        else
            updateSizeStatus (r.width,r.height);

        // modify expects map-component pixels, so the event is shifted by the bounds origin. It is
        // restored afterwards so later users of the same event see the original coordinates.
        e.translatePoint (r.x,r.y);
        dragged = true;
        modify (e);

        // notify listeners of the changed drawn item
        Mapper.getInstance ().firePropertyChange ("DrawnItem");
        Mapper.getInstance ().firePropertyChange ("PropChanged");

        e.translatePoint (-r.x,-r.y);
    }

    private void updateSizeStatus (double w, double h)
    {
        // Converts the width and height to map distances through the display and shows them on the
        // status line. The explicit size text is left out when the settings use squares.
        double dw = map.getDisplay ().measureDistance (w);
        double dh = map.getDisplay ().measureDistance (h);
        String ms;
        if (!Mapper.csp.useSquares ())
            ms = map.getDisplay ().measureSize (w,h);
        else
            ms = "";
        Mapper.getInstance ().setStatusText (ms + map.getDisplay ().squares (dw,dh));
    }

    public void mouseEntered (MouseEvent e)
    {
        map.getDisplay ().setEnteredIcon (true);
    }

    public void mouseExited (MouseEvent e)
    {
        map.getDisplay ().setEnteredIcon (false);
    }

    public void mouseMoved (MouseEvent e)
    {
        // Moves and clicks are never handled by the item; they are reposted to the map display.
        Toolkit.getDefaultToolkit ().getSystemEventQueue ().
                    postEvent (SwingUtilities.convertMouseEvent (e.getComponent (),e,map.getDisplay ().getComp ()));
    }

    public void mouseClicked (MouseEvent e)
    {
        Toolkit.getDefaultToolkit ().getSystemEventQueue ().
                    postEvent (SwingUtilities.convertMouseEvent (e.getComponent (),e,map.getDisplay ().getComp ()));
    }

    public void paintItem (Graphics g, boolean asPlayer)
    {
        // Paints the item into the map display's graphics at render_scale. getBounds is used for
        // the quick clip test, and r is then replaced by the real bounds that match the painted
        // shape.
        Rectangle r = getBounds ();
        Rectangle cr = g.getClipBounds ();
        if (!r.intersects (cr))
            return;
        // Hidden items are skipped when painting for players. asPlayer forces the skip, and a
        // player instance paints hidden items only when the raltaRen.masterMode property is true.
        if ((!visible) && (isPlayer () && !Boolean.getBoolean ("raltaRen.masterMode") || asPlayer))
            return;
        Graphics2D g2 = (Graphics2D)g.create ();
        // SRC_ATOP with an alpha of opacity/100, so 50 gives 0.5.
        Composite diAC = AlphaComposite.getInstance (AlphaComposite.SRC_ATOP,opacity*.01f);

        r = getRealBounds ().getBounds ();

        // While zooming, only a 2-pixel green outline of the real bounds is drawn.
        if (Mapper.getInstance ().zoom_active)
        {
            g2.setPaint (Color.green);
            g2.setStroke (new BasicStroke (2));
            g2.drawRect (r.x,r.y,r.width,r.height);
            g2.dispose ();
            return;
        }

        g2.setComposite (diAC);
        if (draw_outline)
        {
            // When zoomed out, the stroke shrinks with render_scale, so weight 4 at 0.5 draws 2
            // pixels wide. When zoomed in, it stays at the line weight. Without an outline, a
            // selected item still gets a 2-pixel stroke for its yellow highlight.
            if (render_scale <= 1.0)
                g2.setStroke (new BasicStroke ((float)(lineWeight*render_scale)));
            else
                g2.setStroke (new BasicStroke (lineWeight));
        }
        else
        if (selected)
            g2.setStroke (new BasicStroke (2));
        Shape s = getShape ();
        if (s == null)
        {
            g2.dispose ();
            return;
        }
        if (isFilled ())
        {
            // Filling uses its own graphics copy so the fill paint does not carry over to the
            // outline.
            Graphics2D gg = (Graphics2D)g2.create ();
            if (texture == null)
                gg.setColor (fillColour);
            else
                gg.setPaint (texture);
            gg.fill (s);
            gg.dispose ();
        }
        if (selected)
            g2.setColor (Color.yellow);
        else
            g2.setColor (lineColour);
        if (selected || draw_outline)
            g2.draw (s);

        if (selected)
        {
            // The selection decoration uses a graphics copy taken from g, so it is drawn without
            // this item's opacity. The dash colour is the inverse of the fill colour: blue
            // (0,0,255) gives yellow (255,255,0).
            Graphics2D gg = (Graphics2D)g.create ();
            Rectangle hr = new Rectangle ();

            // dashed bounding box and resize/rotate handles
            gg.setColor (new Color (255-fillColour.getRed (),255-fillColour.getGreen (),255-fillColour.getBlue ()));
            gg.setStroke (new BasicStroke (1,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER,1,
                                           new float[] { 10,10 },1));
            gg.draw (r);
            gg.setStroke (new BasicStroke (1));
    
            // Nine 4x4 handles are filled, centred on the four corners, the four edge midpoints
            // and the centre. The centre one marks the rotate area that setDragPoint checks.
            hr.x      = r.x - 2;
            hr.y      = r.y - 2;
            hr.width  = 4;
            hr.height = 4;
            gg.fill (hr);
            hr.x      = r.x + r.width/2 - 2;
            gg.fill (hr);
            hr.x      = r.x + r.width - 2;
            gg.fill (hr);
            hr.x      = r.x - 2;
            hr.y      = r.y + r.height/2 - 2;
            gg.fill (hr);
            hr.x      = r.x + r.width - 2;
            gg.fill (hr);
            hr.x      = r.x - 2;
            hr.y      = r.y + r.height - 2;
            gg.fill (hr);
            hr.x      = r.x + r.width/2 - 2;
            gg.fill (hr);
            hr.x      = r.x + r.width - 2;
            gg.fill (hr);
            hr.x      = r.x + r.width/2 - 2;
            hr.y      = r.y + r.height/2 - 2;
            gg.fill (hr);
            gg.dispose ();
        }

        // Hidden items, which only the master sees here, are overlaid with the map's texture so
        // they look different from visible ones.
        if (!visible)
        {
            g2.setPaint (MapBackground.texture);
            g2.fill (s);
        }
        else
            g2.setPaint (null);

        // The label font is chosen to fit the real bounds. The label is drawn only when it fits,
        // centred near the bottom edge, in black with a white copy one pixel up and to the left.
        if (show_name && name != null)
        {
            Graphics2D gg = (Graphics2D)g.create ();
            gg.setFont (ImageCache.pickBestFont (new Dimension (r.width-2,r.height),
                                                 name,
                                                 gg));
            Rectangle2D sb = gg.getFont ().getStringBounds (name,gg.getFontRenderContext ());
            int dsc = (int)gg.getFont ().getLineMetrics (name,gg.getFontRenderContext ()).getDescent ();
            if (sb.getWidth () < r.width && sb.getHeight () < r.height)
            {
                gg.setPaint (Color.black);
                gg.drawString (name,
                               r.x + (r.width-(int)sb.getWidth ())/2,
                               r.y + r.height - dsc);
                gg.setPaint (Color.white);
                gg.drawString (name,
                               r.x + (r.width-(int)sb.getWidth ())/2-1,
                               r.y + r.height - dsc-1);
            }
            gg.dispose ();
        }

        g2.dispose ();
    }

    public void thumbPaintComponent (Graphics2D g2)
    {
        // Thumbnail painting follows the same steps as paintItem but at thumb_render_scale and on
        // the caller's graphics, so the composite is saved and restored. The item's opacity
        // multiplies the alpha already set; for example, 0.8 times 50 percent gives 0.4. The
        // caller's composite must be an AlphaComposite.
        Rectangle r = getRealBounds (thumb_render_scale).getBounds ();
        Rectangle cr = g2.getClipBounds ();
        AlphaComposite saveAC = (AlphaComposite)g2.getComposite ();
        if (!r.intersects (cr))
            return;
        if ((!visible) && isPlayer ())
            return;

        if (Mapper.getInstance ().zoom_active)
        {
            g2.setPaint (Color.green);
            g2.setStroke (new BasicStroke (2));
            g2.drawRect (r.x,r.y,r.width,r.height);
            return;
        }
    
        g2.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_ATOP,
                                                     Math.max (0,saveAC.getAlpha ()*opacity*.01f)));

        if (draw_outline)
            g2.setStroke (new BasicStroke ((float)(lineWeight*thumb_render_scale)));
        else
        if (selected)
            g2.setStroke (new BasicStroke (2));

        Shape s = getThumbShape ();
        if (s == null)
        {
            g2.setComposite (saveAC);
            return;
        }
        if (isFilled ())
        {
            if (texture == null)
                g2.setColor (fillColour);
            else
                g2.setPaint (texture);
            g2.fill (s);
            g2.setPaint (null);
        }
        if (selected)
            g2.setColor (Color.yellow);
        else
            g2.setColor (lineColour);
        if (selected || draw_outline)
            g2.draw (s);
        if (!visible)
        {
            g2.setPaint (MapBackground.texture);
            g2.fill (s);
        }
        else
            g2.setPaint (null);

        g2.setComposite (saveAC);
    }

    /**
     * The binary form used for saving and export. Field order: id, name, desc, three flags, line
     * weight, two colours, a texture flag with the stripped name, opacity, type, locked, then the
     * geometry. Throws before writing anything if the geometry is missing.
     */
    public void writeItem (ObjectOutputStream oos, boolean exporting)
        throws java.io.IOException
    {
        if (!isValid ())
            throw new IOException ("Trying to write an invalid DrawnItem!");

        oos.writeLong (id);
        oos.writeObject (name);
        oos.writeObject (desc);
        oos.writeBoolean (visible);
        oos.writeBoolean (show_name);
        oos.writeBoolean (draw_outline);
        oos.writeInt (lineWeight);
        oos.writeObject (lineColour);
        oos.writeObject (fillColour);
        // A boolean tells the reader whether a texture name follows.
        oos.writeBoolean (textureName != null);
        if (textureName != null)
            oos.writeObject (FileUtil.stripContent (textureName));
        oos.writeInt (opacity);
        oos.writeInt (type);
        oos.writeBoolean (locked);
        
        // A path is written as its winding rule, then each segment's PathIterator type and
        // coordinates (2 for move and line, 4 for quad, 6 for cubic, none for close), ending with
        // -1, which no segment type uses.
        if ((type & ~DIT_Filled) == DIT_Path || type == DIT_FreeHand)
        {
            PathIterator pi = path.getPathIterator (null);
            float[] pts = new float[6];
            oos.writeInt (pi.getWindingRule ());
            while (!pi.isDone ())
            {
                // pts is cleared on each pass so no coordinates from an earlier segment remain.
                Arrays.fill (pts,0);
                int seg = pi.currentSegment (pts);
                oos.writeInt (seg);
                switch (seg)
                {
                    case PathIterator.SEG_LINETO:
                    case PathIterator.SEG_MOVETO:
                        oos.writeFloat (pts[0]);
                        oos.writeFloat (pts[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        oos.writeFloat (pts[0]);
                        oos.writeFloat (pts[1]);
                        oos.writeFloat (pts[2]);
                        oos.writeFloat (pts[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        oos.writeFloat (pts[0]);
                        oos.writeFloat (pts[1]);
                        oos.writeFloat (pts[2]);
                        oos.writeFloat (pts[3]);
                        oos.writeFloat (pts[4]);
                        oos.writeFloat (pts[5]);
                        break;
                }
                pi.next ();
            }
            oos.writeInt (-1);
        }
        else
        if ((type & ~DIT_Filled) == DIT_Rect)
        {
            // Rectangles, ellipses and lines are stored as four doubles each: x, y, width and
            // height, or the two end points.
            oos.writeDouble (rect.getX ());
            oos.writeDouble (rect.getY ());
            oos.writeDouble (rect.getWidth ());
            oos.writeDouble (rect.getHeight ());
        }
        else
        if ((type & ~DIT_Filled) == DIT_Circle)
        {
            oos.writeDouble (circle.getX ());
            oos.writeDouble (circle.getY ());
            oos.writeDouble (circle.getWidth ());
            oos.writeDouble (circle.getHeight ());
        }
        else
        if (type == DIT_Line)
        {
            oos.writeDouble (line.getX1 ());
            oos.writeDouble (line.getY1 ());
            oos.writeDouble (line.getX2 ());
            oos.writeDouble (line.getY2 ());
        }
        // When exporting, the texture file itself follows the item.
        if (exporting && textureName != null)
            FileUtil.sendFile (textureName,false,oos);
    }

    /**
     * Reads the format written by writeExternal, field by field in the same order. If the class
     * for a string cannot be resolved, the result is a null name, an empty description or no
     * texture; for the colours, the current values are kept.
     */
    public void readExternal (ObjectInput oi)
        throws IOException
    {
        id = oi.readLong ();
        try { name = (String)oi.readObject (); }
        catch (ClassNotFoundException cnf) { name = null; }
        try { desc = (String)oi.readObject (); }
        catch (ClassNotFoundException cnf) { desc = ""; }
        visible = oi.readBoolean ();
        show_name = oi.readBoolean ();
        draw_outline = oi.readBoolean ();
        lineWeight = oi.readInt ();
        try
        {
            lineColour = (Color)oi.readObject ();
            fillColour = (Color)oi.readObject ();
        }
        catch (ClassNotFoundException cnf) { }
        if (oi.readBoolean ())
        {
            try { textureName = (String)oi.readObject (); }
            catch (ClassNotFoundException cnf) { textureName = null; }
        }
        opacity = oi.readInt ();
        type = oi.readInt ();
        locked = oi.readBoolean ();

        if ((type & ~DIT_Filled) == DIT_Path || type == DIT_FreeHand)
        {
            int seg;
            float[] pts = new float[6];
            path = new GeneralPath ();
            // Any stored winding rule other than even-odd is read as non-zero.
            if (oi.readInt () == PathIterator.WIND_EVEN_ODD)
                path.setWindingRule (GeneralPath.WIND_EVEN_ODD);
            else
                path.setWindingRule (GeneralPath.WIND_NON_ZERO);
            // Segments are read until the -1 end marker. An unknown segment type reads no
            // coordinates.
            while ((seg = oi.readInt ()) != -1)
            {
                Arrays.fill (pts,0);
                switch (seg)
                {
                    case PathIterator.SEG_MOVETO:
                        pts[0] = oi.readFloat ();
                        pts[1] = oi.readFloat ();
                        path.moveTo (pts[0],pts[1]);
                        break;
                    case PathIterator.SEG_LINETO:
                        pts[0] = oi.readFloat ();
                        pts[1] = oi.readFloat ();
                        path.lineTo (pts[0],pts[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        pts[0] = oi.readFloat ();
                        pts[1] = oi.readFloat ();
                        pts[2] = oi.readFloat ();
                        pts[3] = oi.readFloat ();
                        path.quadTo (pts[0],pts[1],pts[2],pts[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        pts[0] = oi.readFloat ();
                        pts[1] = oi.readFloat ();
                        pts[2] = oi.readFloat ();
                        pts[3] = oi.readFloat ();
                        pts[4] = oi.readFloat ();
                        pts[5] = oi.readFloat ();
                        path.curveTo (pts[0],pts[1],pts[2],pts[3],pts[4],pts[5]);
                        break;
                    case PathIterator.SEG_CLOSE:
                        path.closePath ();
                        break;
                }
            }
        }
        else
        if ((type & ~DIT_Filled) == DIT_Rect)
        {
            rect = new Rectangle2D.Double (oi.readDouble (),
                                           oi.readDouble (),
                                           oi.readDouble (),
                                           oi.readDouble ());
        }
        else
        if ((type & ~DIT_Filled) == DIT_Circle)
        {
            circle = new Ellipse2D.Double (oi.readDouble (),
                                           oi.readDouble (),
                                           oi.readDouble (),
                                           oi.readDouble ());
        }
        else
        if (type == DIT_Line)
        {
            line = new Line2D.Double (oi.readDouble (),
                                      oi.readDouble (),
                                      oi.readDouble (),
                                      oi.readDouble ());
        }
        // FileUtil.receiveFile is given the stream at the point where writeExternal wrote the
        // texture file or a false marker. The texture paint is then rebuilt from the name.
        FileUtil.receiveFile (oi,textureName);
        if (textureName != null && textureName.length () > 0)
            setTexture (textureName);
        setToolTipText ();
    }

    /**
     * The same layout as writeItem, except that the texture part always ends the record: the file
     * through FileUtil.sendFile when there is a texture, otherwise a false boolean.
     */
    public void writeExternal (ObjectOutput oo)
        throws IOException
    {
        if (!isValid ())
            throw new IOException ("Trying to write an invalid DrawnItem!");

        oo.writeLong (id);
        oo.writeObject (name);
        oo.writeObject (desc);
        oo.writeBoolean (visible);
        oo.writeBoolean (show_name);
        oo.writeBoolean (draw_outline);
        oo.writeInt (lineWeight);
        oo.writeObject (lineColour);
        oo.writeObject (fillColour);
        oo.writeBoolean (textureName != null);
        if (textureName != null)
            oo.writeObject (FileUtil.stripContent (textureName));
        oo.writeInt (opacity);
        oo.writeInt (type);
        oo.writeBoolean (locked);
        
        if ((type & ~DIT_Filled) == DIT_Path || type == DIT_FreeHand)
        {
            PathIterator pi = path.getPathIterator (null);
            float[] pts = new float[6];
            oo.writeInt (pi.getWindingRule ());
            while (!pi.isDone ())
            {
                Arrays.fill (pts,0);
                int seg = pi.currentSegment (pts);
                oo.writeInt (seg);
                switch (seg)
                {
                    case PathIterator.SEG_LINETO:
                    case PathIterator.SEG_MOVETO:
                        oo.writeFloat (pts[0]);
                        oo.writeFloat (pts[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        oo.writeFloat (pts[0]);
                        oo.writeFloat (pts[1]);
                        oo.writeFloat (pts[2]);
                        oo.writeFloat (pts[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        oo.writeFloat (pts[0]);
                        oo.writeFloat (pts[1]);
                        oo.writeFloat (pts[2]);
                        oo.writeFloat (pts[3]);
                        oo.writeFloat (pts[4]);
                        oo.writeFloat (pts[5]);
                        break;
                }
                pi.next ();
            }
            oo.writeInt (-1);
        }
        else
        if ((type & ~DIT_Filled) == DIT_Rect)
        {
            oo.writeDouble (rect.getX ());
            oo.writeDouble (rect.getY ());
            oo.writeDouble (rect.getWidth ());
            oo.writeDouble (rect.getHeight ());
        }
        else
        if ((type & ~DIT_Filled) == DIT_Circle)
        {
            oo.writeDouble (circle.getX ());
            oo.writeDouble (circle.getY ());
            oo.writeDouble (circle.getWidth ());
            oo.writeDouble (circle.getHeight ());
        }
        else
        if (type == DIT_Line)
        {
            oo.writeDouble (line.getX1 ());
            oo.writeDouble (line.getY1 ());
            oo.writeDouble (line.getX2 ());
            oo.writeDouble (line.getY2 ());
        }
        if (textureName != null)
            FileUtil.sendFile (textureName,false,oo);
        else
            oo.writeBoolean (false);
    }

    /**
     * Reads one drawn-item block tag by tag, skipping unknown tags. Each nested block is entered
     * with pushXMLBuffer and left with popXMLBuffer after checking xml.isValid(), which throws
     * ParseException with the reader's error text.
     */
    public void readXML (XMLReadUtil xml)
        throws ParseException, Exception
    {
        xml.pushXMLBuffer ();

        // These flags start false, and a tag's presence alone sets them true; its value is not
        // read. locked is not reset here, so it keeps its prior value when its tag is absent.
        visible = false;
        show_name = false;
        draw_outline = false;

        String token;
        while ((token = xml.nextToken ()) != null)
        {
            if (token.equals ("id"))
            {
                // The stored id is read and then replaced by a fresh one, so each loaded item gets
                // a new id.
                id = xml.tokenValueAsLong ();
                id = BaseIcon.getUniqueID ();
            }
            else
            if (token.equals ("name"))
            {
                name = xml.tokenValue ();
            }
            else
            if (token.equals ("desc"))
            {
                desc = xml.tokenValue ();
            }
            else
            if (token.equals ("visible"))
            {
                visible = true;
            }
            else
            if (token.equals ("show-name"))
            {
                show_name = true;
            }
            else
            if (token.equals ("show-outline"))
            {
                draw_outline = true;
            }
            else
            if (token.equals ("line-weight"))
            {
                lineWeight = xml.tokenValueAsInt ();
            }
            else
            if (token.equals ("line-color"))
            {
                lineColour = XMLUtil.readColour (xml.tokenValue ());
            }
            else
            if (token.equals ("fill-color"))
            {
                fillColour = XMLUtil.readColour (xml.tokenValue ());
            }
            else
            if (token.equals ("image-name"))
            {
                // The stored name is passed through FileUtil.addContent and FileUtil.locateFile.
                // The texture is loaded after the whole block is read.
                textureName = xml.tokenValue ();
                textureName = FileUtil.locateFile ("DrawnItem Texture",FileUtil.addContent (textureName));
            }
            else
            if (token.equals ("opacity"))
            {
                opacity = xml.tokenValueAsInt ();
            }
            else
            if (token.equals ("locked"))
            {
                locked = true;
            }
            else
            if (token.equals ("type"))
            {
                type = xml.tokenValueAsInt ();
            }
            else
            if (token.equals ("path"))
            {
                // Each segment block gives a type and up to six point values in order. Missing
                // values stay 0, and a segment without a type tag counts as type 0, SEG_MOVETO.
                int seg;
                float[] pts;

                xml.pushXMLBuffer ();

                path = new GeneralPath ();

                while ((token = xml.nextToken ()) != null)
                {
                    if (token.equals ("winding"))
                    {
                        path.setWindingRule (xml.tokenValueAsInt ());
                    }
                    else
                    if (token.equals ("segment"))
                    {
                        xml.pushXMLBuffer ();

                        seg = 0;
                        pts = new float[6];

                        Arrays.fill (pts,0);
                        while ((token = xml.nextToken ()) != null)
                        {
                            if (token.equals ("type"))
                            {
                                seg = xml.tokenValueAsInt ();
                            }
                            else
                            if (token.equals ("points"))
                            {
                                xml.pushXMLBuffer ();
                                int idx = 0;
                                while ((token = xml.nextToken ()) != null)
                                {
                                    if (token.equals ("point"))
                                        pts[idx++] = xml.tokenValueAsFloat ();
                                    else
                                        xml.tokenSkip ();
                                }
                                if (!xml.isValid ())
                                    throw new ParseException (xml.getErrorString ());
                                xml.popXMLBuffer ();
                            }
                            else
                                xml.tokenSkip ();
                        }
                        if (!xml.isValid ())
                            throw new ParseException (xml.getErrorString ());
                        xml.popXMLBuffer ();

                        switch (seg)
                        {
                            case PathIterator.SEG_MOVETO:
                                path.moveTo (pts[0],pts[1]);
                                break;
                            case PathIterator.SEG_LINETO:
                                path.lineTo (pts[0],pts[1]);
                                break;
                            case PathIterator.SEG_QUADTO:
                                path.quadTo (pts[0],pts[1],pts[2],pts[3]);
                                break;
                            case PathIterator.SEG_CUBICTO:
                                path.curveTo (pts[0],pts[1],pts[2],pts[3],pts[4],pts[5]);
                                break;
                            case PathIterator.SEG_CLOSE:
                                path.closePath ();
                                break;
                        }
                    }
                    else
                        xml.tokenSkip ();
                }
                if (!xml.isValid ())
                    throw new ParseException (xml.getErrorString ());
                xml.popXMLBuffer ();
            }
            else
            if (token.equals ("rect"))
            {
                xml.pushXMLBuffer ();

                // Missing rectangle values default to 0.
                double x = 0, y = 0, w = 0, h = 0;
                while ((token = xml.nextToken ()) != null)
                {
                    if (token.equals ("x"))
                        x = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("y"))
                        y = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("width"))
                        w = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("height"))
                        h = xml.tokenValueAsDouble ();
                    else
                        xml.tokenSkip ();
                }
                if (!xml.isValid ())
                    throw new ParseException (xml.getErrorString ());
                xml.popXMLBuffer ();

                rect = new Rectangle2D.Double (x,y,w,h);
            }
            else
            if (token.equals ("circle"))
            {
                xml.pushXMLBuffer ();

                double x = 0, y = 0, w = 0, h = 0;
                while ((token = xml.nextToken ()) != null)
                {
                    if (token.equals ("x"))
                        x = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("y"))
                        y = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("width"))
                        w = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("height"))
                        h = xml.tokenValueAsDouble ();
                    else
                        xml.tokenSkip ();
                }
                if (!xml.isValid ())
                    throw new ParseException (xml.getErrorString ());
                xml.popXMLBuffer ();

                circle = new Ellipse2D.Double (x,y,w,h);
            }
            else
            if (token.equals ("line"))
            {
                xml.pushXMLBuffer ();

                double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
                while ((token = xml.nextToken ()) != null)
                {
                    if (token.equals ("x1"))
                        x1 = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("y1"))
                        y1 = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("x2"))
                        x2 = xml.tokenValueAsDouble ();
                    else
                    if (token.equals ("y2"))
                        y2 = xml.tokenValueAsDouble ();
                    else
                        xml.tokenSkip ();
                }
                if (!xml.isValid ())
                    throw new ParseException (xml.getErrorString ());
                xml.popXMLBuffer ();

                line = new Line2D.Double (x1,y1,x2,y2);
            }
            else
                xml.tokenSkip ();
        }
        if (!xml.isValid ())
            throw new ParseException (xml.getErrorString ());
        xml.popXMLBuffer ();
        // setTexture rebuilds the paint, or clears the name if the image cannot be loaded.
        if (textureName != null && textureName.length () > 0)
            setTexture (textureName);
        setToolTipText ();
    }

    /**
     * Writes the item as a drawn-item block with the same fields as the binary format, plus the
     * texture file through xml.addFile. A path becomes a path block holding the winding rule and
     * one segment block per segment. Each segment block holds its type and a points block; close
     * segments get no points block.
     */
    public void writeXML (XMLUtil xml)
        throws IOException
    {
        xml.startBlock ("drawn-item");
        xml.addTag ("id",id);
        xml.addTag ("name",name);
        xml.addTag ("desc",desc);
        xml.addTag ("visible",        visible);
        xml.addTag ("show-name",      show_name);
        xml.addTag ("show-outline",   draw_outline);
        xml.addTag ("line-weight",    lineWeight);
        xml.addTag ("line-color",     lineColour);
        xml.addTag ("fill-color",     fillColour);
        // The tag holds the name as FileUtil.fixForExport returns it; readXML passes it through
        // addContent and locateFile.
        xml.addTag ("image-name",     FileUtil.fixForExport (textureName));
        xml.addFile (textureName);
        xml.addTag ("opacity",        opacity);
        xml.addTag ("locked",         locked);
        xml.addTag ("type",           type);

        if ((type & ~DIT_Filled) == DIT_Path || type == DIT_FreeHand)
        {
            PathIterator pi = path.getPathIterator (null);
            float[] pts = new float[6];

            xml.startBlock ("path");
            xml.addTag ("winding",pi.getWindingRule ());
            while (!pi.isDone ())
            {
                Arrays.fill (pts,0);
                int seg = pi.currentSegment (pts);

                xml.startBlock ("segment");

                xml.addTag ("type",seg);
                switch (seg)
                {
                    case PathIterator.SEG_LINETO:
                    case PathIterator.SEG_MOVETO:
                        xml.startBlock ("points");
                        xml.addTag ("point",pts[0]);
                        xml.addTag ("point",pts[1]);
                        xml.finishBlock ();
                        break;
                    case PathIterator.SEG_QUADTO:
                        xml.startBlock ("points");
                        xml.addTag ("point",pts[0]);
                        xml.addTag ("point",pts[1]);
                        xml.addTag ("point",pts[2]);
                        xml.addTag ("point",pts[3]);
                        xml.finishBlock ();
                        break;
                    case PathIterator.SEG_CUBICTO:
                        xml.startBlock ("points");
                        xml.addTag ("point",pts[0]);
                        xml.addTag ("point",pts[1]);
                        xml.addTag ("point",pts[2]);
                        xml.addTag ("point",pts[3]);
                        xml.addTag ("point",pts[4]);
                        xml.addTag ("point",pts[5]);
                        xml.finishBlock ();
                        break;
                }
                pi.next ();

                xml.finishBlock ();
            }
            xml.finishBlock ();
        }
        else
        if ((type & ~DIT_Filled) == DIT_Rect)
        {
            xml.startBlock ("rect");
            xml.addTag ("x",rect.getX ());
            xml.addTag ("y",rect.getY ());
            xml.addTag ("width",rect.getWidth ());
            xml.addTag ("height",rect.getHeight ());
            xml.finishBlock ();
        }
        else
        if ((type & ~DIT_Filled) == DIT_Circle)
        {
            xml.startBlock ("circle");
            xml.addTag ("x",circle.getX ());
            xml.addTag ("y",circle.getY ());
            xml.addTag ("width",circle.getWidth ());
            xml.addTag ("height",circle.getHeight ());
            xml.finishBlock ();
        }
        else
        if (type == DIT_Line)
        {
            xml.startBlock ("line");
            xml.addTag ("x1",line.getX1 ());
            xml.addTag ("y1",line.getY1 ());
            xml.addTag ("x2",line.getX2 ());
            xml.addTag ("y2",line.getY2 ());
            xml.finishBlock ();
        }
        xml.finishBlock ();
    }
}
