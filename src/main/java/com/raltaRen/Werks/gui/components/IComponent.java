/*
 * Wraps one map object (an icon, map background, map display, drawn item or calendar icon) in a
 * Swing component and forwards mouse, key, focus and drag-and-drop events to whichever of those
 * fields is non-null. Each constructor sets one field and registers only the listeners that object
 * needs. The dispatch methods test the fields in a fixed order, and the first non-null one handles
 * the event. The same object serves as the Transferable that exposes its BaseIcon under
 * BaseIcon.BI_FLAVOR, as the gesture listener that starts a drag, and as the drop listener for
 * icons and strings dropped onto an icon or the background. Drop handling defers the move, copy
 * and chat-restore work to the dispatch thread through Util.runOnDispatchThread.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.NewCalIcon2;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

// Delegates input, focus and drag-and-drop events to whichever object it wraps.

public class IComponent extends IComp implements MouseListener,FocusListener,MouseMotionListener, KeyListener, Transferable, DropTargetListener, DragGestureListener, MouseWheelListener
{
	/**
	 * Only the field passed to the constructor in use is set; the others stay null, and every
	 * event method branches on which one is present.
	 */
	BaseIcon bi;
	MapBackground mb;
	MapDisplay md;
	DrawnItem di;
	NewCalIcon2 ci;
	/**
	 * Created only for the map background, and for non-phantom mutable icons whose type lies
	 * between T_Item and T_Sound inclusive.
	 */
	DropTarget dropTarget;

    /**
     * Reads the system property raltaRen.isMaster on every call; the mode is master only when the
     * property equals "true", ignoring case, and player otherwise.
     */
    private static boolean isMaster() { return Boolean.getBoolean("raltaRen.isMaster"); }
    private static boolean isPlayer() { return (!isMaster()); }
	

    /**
     * Set only by the non-phantom BaseIcon constructor, which is also the only place a drag
     * gesture recognizer is created, so dragGestureRecognized always finds it set.
     */
    private DragSource dragSource;

    protected void finalize () throws Throwable
    {
        bi = null;
        mb = null;
        di = null;
        ci = null;
    	dropTarget = null;
    	dragSource = null;
        super.finalize();
    }

    public IComponent (BaseIcon bi)
	{ 
		this (bi, false); 
	}
	
    /**
     * A phantom wrapper gets only the mouse listener: no key, motion or focus handling, no drag
     * gesture recognizer and no drop target.
     */
    public IComponent (BaseIcon bi,boolean phantom)
    {
        this.bi = bi;
        if (!phantom)
        {
            addKeyListener(this);
            addMouseMotionListener(this);
            addFocusListener(this);
            // With focus traversal keys disabled, Tab reaches keyPressed instead of moving focus
            // to another component.
            setFocusTraversalKeysEnabled(false);
            dragSource= DragSource.getDefaultDragSource();
            // The recognizer reports gestures to dragGestureRecognized on this object, starting
            // from ACTION_MOVE as the source action.
            DragGestureRecognizer dgr= dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
	    	// Clears the 4 bit and then sets the 8 bit of the recognizer's source action mask, so
	    	// from the initial ACTION_MOVE value 2 the mask becomes 2 | 8 = 10.
	    	dgr.setSourceActions(dgr.getSourceActions() & ~4);
	    	dgr.setSourceActions(dgr.getSourceActions() | 8);
		
        	if (bi.isMutable() && bi.getType() >= BaseIcon.T_Item && bi.getType() <= BaseIcon.T_Sound)
            	dropTarget = new DropTarget(this, this);
        }
        addMouseListener(this);
    }
	
	/**
	 * The background only receives drops; it gets no mouse, key or focus listeners.
	 */
	public IComponent (MapBackground mb) 
	{
		this.mb = mb;
        dropTarget = new DropTarget(this, this);
	}
	
	/**
	 * The map display is the only wrapped object that receives mouse wheel events.
	 */
	public IComponent (MapDisplay md) 
	{ 
		this.md = md; 
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        addFocusListener(this);
        addMouseWheelListener(this);
        setFocusTraversalKeysEnabled(false);
	}
	
	public IComponent (DrawnItem di) 
	{ 
		this.di = di; 
        addMouseListener(this);
        addMouseMotionListener(this);
	}
	
	public IComponent (NewCalIcon2 ci) 
    {
        this.ci = ci;
        addMouseListener (this);
        addKeyListener(this);
    }
	
    /**
     * Makes another component forward its drop events here, so drop() can run with a context
     * component other than this one; drop then offsets the location by the parent map's view
     * origin.
     */
    public DropTarget getDropTarget(Component c)
    {
        return(new DropTarget(c,this));
    }

	//----- mouse listener ----
	public void mouseEntered (MouseEvent e)
	{
		// A background wrapper has no mouse listener registered, and mb is never tested in any of
		// the mouse handlers.
		if (bi != null) 
			bi.mouseEntered (e);
		else if (md != null) 
			md.mouseEntered (e);
		else if (di != null) 
			di.mouseEntered (e);
		else if (ci != null) 
			ci.mouseEntered (e);
	}
	
	public void mouseExited (MouseEvent e)
	{
		if (md != null) 
			md.mouseExited (e);
		else if (bi != null) 
			bi.mouseExited (e);
		else if (di != null) 
			di.mouseExited (e);
		else if (ci != null) 
            ci.mouseExited (e);
	}
	
	public void mousePressed (MouseEvent e)
	{
		if (bi != null) 
            bi.mousePressed (e);
        else if (md != null) 
            md.mousePressed (e);
        else if (di != null) 
            di.mousePressed (e);
        else if (ci != null) 
            ci.mousePressed (e);
	}
	
	public void mouseClicked (MouseEvent e)
	{
		// Calendar icons get press, release, enter and exit events but no clicks.
		if (md != null) 
            md.mouseClicked (e);
        else if (di != null) 
            di.mouseClicked (e);
        else if (bi != null) 
            bi.mouseClicked (e);
	}
	
	//---- motion listener ----
	public void mouseDragged (MouseEvent e)
	{
		// Calendar icons receive no drag or move events.
		if (bi != null) 
            bi.mouseDragged (e);
        else if (md != null) 
            md.mouseDragged (e);
        else if (di != null) 
            di.mouseDragged (e);
	}
	
	public void mouseReleased (MouseEvent e)
	{
		if (bi != null) 
            bi.mouseReleased (e);
        else if (md != null) 
            md.mouseReleased (e);
        else if (di != null) 
            di.mouseReleased (e);
        else if (ci != null) 
            ci.mouseReleased (e);
	}
	
	public void mouseMoved (MouseEvent e)
	{
		if (bi != null) 
            bi.mouseMoved (e);
        else if (md != null) 
            md.mouseMoved (e);
        else if (di != null) 
            di.mouseMoved (e);
	}
	
    public void mouseWheelMoved (MouseWheelEvent e)
    {
        if (md != null) 
            md.mouseWheelMoved (e);
    }
      
	//---- key listener ----
	public void keyPressed (KeyEvent e)
	{
        // While the config disables the keyboard, key events are dropped entirely; calendar icons
        // receive releases but not presses.
        if (!Mapper.config.keyboardDisabled())
        {
            if (bi != null) 
                bi.keyPressed (e);
            else if (md != null) 
                md.keyPressed (e);
        }
    }
	
	public void keyTyped (KeyEvent e)
	{
	}
	
	public void keyReleased (KeyEvent e)
	{
        if (!Mapper.config.keyboardDisabled())
        {
            if (bi != null) 
                bi.keyReleased (e);
            else if (md != null) 
                md.keyReleased (e);
            else if (ci != null) 
                ci.keyReleased (e);
        }
	}
	
	// --- focus listener ----
	public void focusGained (FocusEvent e)
	{
    }
	
	/**
	 * Losing focus cancels any gesture in progress: an icon ends its drag with a null argument,
	 * and the map display aborts its targeting, pickup, circular-effect and cone modes.
	 */
	public void focusLost (FocusEvent e)
	{
        if (bi != null) 
            bi.endDrag(null);
        else if (md != null)
        {
            md.abortTargeting();
            md.abortPickup();
            md.abortCircularEffect();
            md.abortCone();
            if (md.bandingMenu == null)
            	md.cleanupAfterBanding();
        }
	}
	
	/**
	 * Tests bi, mb, md, di, ci in that order and returns the first non-null one, or null when none
	 * is set.
	 */
	public Object getObject ()
	{
		if (bi != null) return (bi);
		else if (mb != null) return (mb);
		else if (md != null) return (md);
		else if (di != null) return (di);
		else if (ci != null) return (ci);
		else return null;
	}
	
	public BaseIcon getBaseIcon ()
	{
		return (bi);
	}
	
	public MapBackground getMapBackground ()
	{
		return (mb);
	}
	
	public MapDisplay getMapDisplay ()
	{
		return (md);
	}
	
	public DrawnItem getDrawnItem ()
	{
		return (di);
	}
	
	public NewCalIcon2 getCalIcon ()
	{
		return (ci);
	}
	
	/**
	 * Background wrappers paint the map through a child Graphics, and calendar icons paint the
	 * default background and then their own image. Wrappers with neither an icon nor a drawn item
	 * paint only the default background, while icon and drawn-item wrappers paint nothing here.
	 */
	public void paintComponent (Graphics g)
	{
		if (mb != null)
        {
            // A child Graphics keeps paintMap's changes to colour, clip or transform away from g,
            // and the finally block disposes it even if painting throws.
            Graphics g2 = g.create();
            // The clip bounds are read before dispose because the notification runs after this
            // paint has returned.
            final Rectangle cb = g2.getClipBounds();
            try {
            	mb.paintMap(g2, Mapper.getViewRect(), false);
            } finally {
            	g2.dispose();
            }
            // Fires MapPaint on the dispatch thread with a null old value and the repainted clip
            // rectangle as the new value.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                   	Mapper.getInstance().firePropertyChange("MapPaint", null,	cb);
                }
            });
		}
        else if (ci != null)
        {
            super.paintComponent(g);
            ci.paintIcon(g);
        }
        else
        {
            if (bi == null && di == null) super.paintComponent(g);
        }
	}

	//---- drag n drop implementation

    public boolean isDataFlavorSupported (DataFlavor df) { return (df.equals(BaseIcon.BI_FLAVOR)); }
    /**
     * Hands out the wrapped BaseIcon itself, which is null for non-icon wrappers; any other flavor
     * throws.
     */
    public Object getTransferData (DataFlavor df) throws UnsupportedFlavorException, IOException
    {
        if (df.equals(BaseIcon.BI_FLAVOR)) return(bi);
        else throw (new UnsupportedFlavorException(df));
    }
    public DataFlavor[] getTransferDataFlavors () { return (BaseIcon.flavors); }

	/**
	 * Works in stages: it finds which supported flavor the transfer offers, resolves the
	 * destination icon, and then handles a string as a chat message or an icon as a move or copy.
	 * Every rejection path also calls dropComplete and clears the destination's drag highlight
	 * when there is one.
	 */
	public void drop (DropTargetDropEvent e)
	{
		// The user has just dropped something on me!
		// What was it they dropped?  BaseIcons and strings are accepted.
		Transferable tr= e.getTransferable();
        DataFlavor[] flavors= tr.getTransferDataFlavors();
        final BaseIcon fsbi;
        final BaseIcon fdbi;
        boolean flavor_supported = false;
        int bi_flavor= -1;
        int str_flavor= -1;

        // The campaign tree drag flag is cleared on every drop, whether it is accepted or not.
        Mapper.campaignTreeDragInProgress = false;
        
        // When several flavors match, the last index of each kind is kept; a local object
        // reference flavor shares the string index and is later read as a String.
        for (int i= 0; i < flavors.length; i++)
        {
            if (flavors[i].equals(BaseIcon.BI_FLAVOR))
            {
                bi_flavor= i;
                flavor_supported= true;
            }
            else if (flavors[i].equals(DataFlavor.stringFlavor))
            {
                str_flavor= i;
                flavor_supported= true;
            }
            else if (flavors[i].isMimeTypeEqual("application/x-java-jvm-local-objectref"))
            {
                str_flavor= i;
                flavor_supported= true;
            }
        }


        Point loc= e.getLocation();
        BaseIcon sbi= null;
        BaseIcon dbi= null;
        TopLevel tl = TopLevel.getInstance();
        boolean from_browser = false; // Set when the dropped icon isn't already known to the Mapper.
        String str= null;		// dropped string

        // who are we dropping onto??
        if (mb != null)
        {
        	// On the background the destination is the map's own icon, but only in master mode; a
        	// player dropping on the background leaves dbi null.
        	if (isMaster())
        		dbi= mb.getDisplay().getMapIcon();
        }
        else
        	dbi= bi;

        if (!flavor_supported)
        {
            e.rejectDrop();
            e.dropComplete(true);
            if (dbi != null) dbi.setDragEnter(false);
            return;
        }

        // The icon flavor takes precedence when both an icon and a string are offered.
        if (bi_flavor != -1)
        {
            try
            {
                // A failed read leaves sbi null, and the master/player check below then rejects
                // the drop.
                sbi= (BaseIcon)(tr.getTransferData(BaseIcon.BI_FLAVOR));
            } catch (Exception ex) { }

            if (sbi != null)
            {
                // A known icon with the same id replaces the transferred one. An icon the Mapper
                // doesn't know has its pasteCount decremented when positive and is marked
                // from_browser.
                BaseIcon tsbi= Mapper.findIcon(sbi.getId());
                if (tsbi != null)
                    sbi= tsbi;
                else if (sbi != null)
                {
                    if (sbi.pasteCount > 0) sbi.pasteCount--;
                	from_browser = true;
                }
            }
            // The status value is bumped by -1 exactly once for every drop whose flavor is
            // supported, on both the icon and the string branch.
            Mapper.getInstance().bumpStatusValue(-1);
        }
        else
        {
            Mapper.getInstance().bumpStatusValue(-1);
            try
            {
                // String drops are accepted as copies before the data is read.
                e.acceptDrop(DnDConstants.ACTION_COPY);
            } catch (IllegalStateException ils)
            {
                e.rejectDrop();
                e.dropComplete(true);
                return;
            }
            if (str_flavor != -1)
            {
                try
                {
                    str= (String)(tr.getTransferData(flavors[str_flavor]));
                }
                catch (Exception ex) { }
            }

            if (str == null || str.length() == 0)
            {
                e.rejectDrop();
                e.dropComplete(true);
                if (dbi != null) 
                	dbi.setDragEnter(false);
                return;
            }
        }

        // A dropped string becomes a chat message, and a map icon as destination counts as no
        // icon. The master always sends; a player sends as a friendly, locally controlled
        // destination or with no destination. In every other case nothing is sent, but the drop
        // still completes.
        if (str != null)
        {
            if (dbi != null)
            {
                if (dbi.getType() == BaseIcon.T_Map)
                    dbi= null;
            }
            if (isMaster() || ((dbi != null) && dbi.isFriendly() && dbi.isLocalControl()))
            {
            	BaseIcon cbi;
                // Saves the current chatter, makes the destination the quiet chatter while the
                // message is sent, and restores the saved chatter later on the dispatch thread.
                if (isMaster()) 
            	{
            		cbi = TopLevel.getInstance().getChatter();
            		TopLevel.getInstance().setChatterQuiet(dbi);
            	}
            	else
            	{
            		cbi = ClientTop.getInstance().getChatter();
            		ClientTop.getInstance().setChatterQuiet(dbi);
                }
                DiceDialog.chatMsg(dbi,null,str,str,str,true);
                final BaseIcon fcbi = cbi;
                Runnable r = new Runnable() {
					public void run() {
                        if (isMaster())
                            TopLevel.getInstance().setChatterQuiet(fcbi);
                        else
                            ClientTop.getInstance().setChatterQuiet(fcbi);
                	}};
                Util.runOnDispatchThread(r);
            }
            else if (isPlayer() && (dbi == null))
            	DiceDialog.chatMsg(dbi,null,str,str,str,true);
            if (dbi != null) 
                dbi.setDragEnter(false);
            e.dropComplete(true);
            return;
        }
        // Only the master moves icons; a player's icon drop, or an icon that couldn't be read, is
        // rejected.
        if ((sbi == null) || isPlayer())
        {
            e.rejectDrop();
            e.dropComplete(true);
            if (dbi != null) dbi.setDragEnter(false);
            return;
        }
        else
        {
            // the component on which the bi is dropped may have other icons above it (its parent map).
            // convert the drop location to absolute.

            if ((e.getDropTargetContext().getComponent() != this) && (dbi instanceof MapIcon))
            {
                // When the drop came through a target made by getDropTarget, the location is
                // shifted by the parent map's view origin. For example, a drop at (10,20) with the
                // view at (300,400) becomes (310,420).
                Rectangle r = ((MapIcon)dbi).getParentMap().getViewRect();
                loc.translate(r.x,r.y);
            }

            sbi.setDragMouseOver(false);


            // Dropping an unselected icon replaces the whole selection with that single icon
            // before any move runs.
            if (!sbi.isSelected())
            {
                for (final BaseIcon tbi : Mapper.getSelectedIcons())
                    tbi.setSelected(false);
                tl.selectNodeForIcon (null);
                sbi.setSelected(true);
            }

            // was the source dropped onto itself?
            if (sbi.equals(dbi))
            {
                e.rejectDrop();
                dbi.setDragEnter(false);
                e.dropComplete(true);
                return;
            }

            try
            {
                e.acceptDrop(DnDConstants.ACTION_MOVE);
            } catch (IllegalStateException ils)
            {
                e.rejectDrop();
            }
            e.dropComplete(true);

            // Final copies let the deferred runnables read the source icon and the from_browser
            // flag.
            fsbi= sbi;
            final boolean ffrom_browser = from_browser;
            if (mb != null)
            {
                final MapIcon fmi = (MapIcon)dbi;
                final Point floc = loc;
                Runnable r = new Runnable() {
					public void run() {
                        // A party is moved and a folder copied. An icon that is unique, already on
                        // a map or inside another icon is moved to the drop point, and any other
                        // icon is copied there; a copied icon from outside the Mapper is then
                        // deselected.
                        if (fsbi.isParty())
                            TopLevel.getInstance().moveParty(fsbi,fmi,floc);
                        else if (fsbi.isFolder())
                            TopLevel.getInstance().copyFolder (fsbi,fmi,floc);
                        else if (fsbi.onlyOne() || (fsbi.getParentMap() != null) || (fsbi.parentIcon != null))
                            TopLevel.getInstance().moveCharacterAction (fmi,floc);
                        else
                        {
                            TopLevel.getInstance().copyOnlyOneAction (fsbi,fmi,floc);
                            fmi.setDragEnter(false);
                            if (ffrom_browser)
                            	fsbi.setSelected(false);
                        }
                	}};
                Util.runOnDispatchThread(r);
            }
            else
            {
                dbi.setDragEnter(false);
                fdbi= dbi;
                Runnable r = new Runnable () {
					public void run() {
                        // Dropping onto a playable icon that sits on a map, with dropOnIcons off,
                        // acts as a drop on that map at the target icon's screen location;
                        // otherwise the target icon is passed to moveIcons.
                        if (fdbi.isPlayableIcon() && fdbi.getParentMap() != null && !Mapper.config.dropOnIcons())
                        {
                            final MapIcon fmi= fdbi.getParentMap().getMapIcon();
                            if (fsbi.isParty())
                                TopLevel.getInstance().moveParty(fsbi,fmi,fdbi.getScreenLocation());
                            else if (fsbi.isFolder())
                                TopLevel.getInstance().copyFolder(fsbi,fmi,fdbi.getScreenLocation());
                            else if (fsbi.onlyOne() || (fsbi.getParentMap() != null) || (fsbi.parentIcon != null))
                                TopLevel.getInstance().moveCharacterAction(fmi,fdbi.getScreenLocation());
                            else
                            {
                                TopLevel.getInstance().copyOnlyOneAction (fsbi,fmi,fdbi.getScreenLocation());
                                fdbi.setDragEnter(false);
                                if (ffrom_browser)
                                	fsbi.setSelected(false);
                            }
                        }
                        else TopLevel.getInstance().moveIcons(fdbi);
                    }};
                Util.runOnDispatchThread(r);
            }
            // Only the display's current view rectangle of the background is repainted.
            if (mb != null) mb.repaint(mb.getDisplay().getViewRect());
            return;
        }
	}
	
	// implements DragGestureListener
	public void dragGestureRecognized (DragGestureEvent e)
	{
		final InputEvent ie;
		final MouseEvent me;

        // A drag starts only from a single-click, non-popup mouse gesture with Shift held while
        // input is enabled, and only on an icon wrapper.
        ie= e.getTriggerEvent();
        if (!(ie instanceof MouseEvent)) return;
        me= (MouseEvent)(ie);
        if (Mapper.getInstance().inputIsDisabled() || me.isPopupTrigger() || (me.getClickCount() > 1)) return;

		if (!me.isShiftDown()) return;

		BaseIcon tbi= getBaseIcon();

		if (tbi == null) return;

		// create a bi to drag around - but only if I have a bi to start with!
		tbi.setSelected(true);

		// Listeners receive an IconDnD notice for the icon before the drag starts.
		Mapper.getInstance().firePropertyChange(tbi,"IconDnD");
		// If the platform refuses the drag with InvalidDnDOperationException, the exception is
		// ignored and the icon stays selected.
		try
		{
			ImageIcon ii;
			// The drag image is the icon's image, or else its icon image, with its top-left corner
			// at the cursor; with neither image, or no drag-image support, the drag shows only the
			// cursor. tbi.getComp() supplies the transferred data.
			if (DragSource.isDragImageSupported())
			{
				ii= tbi.getImage();
				if (ii != null)
					dragSource.startDrag(e, DragSource.DefaultMoveDrop,ii.getImage(), new Point(0,0), tbi.getComp(), null);
				else
				{
					ii= tbi.getIconImage();
					if (ii != null)
						dragSource.startDrag(e, DragSource.DefaultMoveDrop,ii.getImage(), new Point(0,0), tbi.getComp(), null);
					else
						dragSource.startDrag(e, DragSource.DefaultMoveDrop, tbi.getComp(), null);
				}
			}
			else
				dragSource.startDrag(e, DragSource.DefaultMoveDrop, tbi.getComp(), null);
		} catch (InvalidDnDOperationException i) { }
    }

	// implements DropTargetListener
	public void dragEnter (DropTargetDragEvent e)
	{
		// The destination highlight set here is cleared by dragExit or by the outcome of drop.
		if (bi != null) bi.setDragEnter(true);
	}

	public void dragOver(DropTargetDragEvent e)
	{
	}

	public void dragExit (DropTargetEvent e)
	{
		if (bi != null) bi.setDragEnter(false);
	}

	public void dropActionChanged (DropTargetDragEvent e)
	{
	}

}
