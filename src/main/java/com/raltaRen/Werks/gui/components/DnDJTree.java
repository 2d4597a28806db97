/*
 * Shows a tree of BaseIcon nodes that is both a drag source and a drop target, so icons can be
 * moved by drag and drop. A drag starts from the tree's current selection, which valueChanged
 * tracks, and carries the selected icon's comp. While the drag moves, the source-side dragOver
 * sets a move or no-drop cursor through testDropTarget. The target-side dragOver highlights the
 * row under the pointer and arms a one-second hover timer that toggles that row's expansion. drop
 * checks the same rules and passes the move to TopLevel according to the source and destination
 * types.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.AdventureIcon;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.PartyMemberIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Also implements Autoscroll, so during a drag the tree scrolls one row at a time when the pointer
 * nears a visible edge.
 */
public class DnDJTree extends KTree implements TreeSelectionListener, DragGestureListener, DropTargetListener, DragSourceListener, Autoscroll {
	private TexturePaint texture;
	/**
	 * Last seen value of Mapper.config.newRenderMode(); paintComponent compares against it so
	 * setOpaque is called only when the setting changes.
	 */
	private boolean newRenderMode;
	private boolean useTexture = true;
	
	// Drop Target
	private TreePath				pathLast;
	private TreePath				dragOverPathLast;		// used to track drag value changes
	private int						_nLeftRight;			// accumulated horizontal drag movement
	/**
	 * One-shot timer restarted whenever the drop-target hover moves to a new row; when it fires it
	 * toggles expansion of pathLast.
	 */
	private Timer					_timerHover;
	
	// Drag source
	private BufferedImage 			_imgGhost;
	private Point					_ptOffset = new Point(); // offset of drag during drag'n'drop
	private Rectangle2D				_raGhost = new Rectangle2D.Float();
	/**
	 * Lead selection path set by valueChanged; it is both the node that gets dragged and the
	 * dropper path that testDropTarget checks.
	 */
	protected TreePath		SelectedTreePath;
	protected DefaultMutableTreeNode	SelectedNode;
	private DragSource		dragSource;
	private Point cursorLocation;
	private Point dragOverLocation;
	private static final int AUTOSCROLL_MARGIN = 12;

	/**
	 * Boolean.getBoolean is true only when the system property raltaRen.isMaster equals "true", so
	 * any other value, or no property at all, means player mode.
	 */
	private static boolean isPlayer() {
		return !Boolean.getBoolean("raltaRen.isMaster");
	}
	
	@Override
	protected void finalize() throws Throwable {
		SelectedTreePath = null;
		SelectedNode = null;
		dragSource = null;
		cursorLocation = null;
		dragOverLocation = null;
		super.finalize();
	}
	
	public DnDJTree(CampaignTreeModel root, Frame parent) {
		super(root);

		// Fires once after the pointer has rested on the same row for a second; it clears the
		// horizontal sum and toggles the row, skipping the root row when the root is visible.
		_timerHover = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_nLeftRight = 0;
				
				if (isRootPath(pathLast)) return;
				
				if (isExpanded(pathLast)) {
					collapsePath(pathLast);
				} else {
					expandPath(pathLast);
				}
			}
		});
		_timerHover.setRepeats(false);
		addTreeSelectionListener(this);
		 
		// Copies the cached background icon into a compatible image so a TexturePaint can tile it
		// across the tree in the new render mode.
		ImageIcon img = ImageCache.getIcon("CampaignTreeBackground", "tex1.gif");
        BufferedImage bi = Util.createCompatibleImage(img.getIconWidth(), img.getIconHeight());
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(img.getImage(), 0, 0, null);      
        g2.dispose();
        texture = new TexturePaint(bi, new Rectangle(0, 0, img.getIconWidth(), img.getIconHeight()));

        dragSource = DragSource.getDefaultDragSource();
        DragGestureRecognizer dgr = 
            dragSource.createDefaultDragGestureRecognizer(
                this, 
                DnDConstants.ACTION_MOVE, this);
        // Clear the BUTTON3 bit from the source actions
        dgr.setSourceActions(dgr.getSourceActions() & ~InputEvent.BUTTON3_MASK);
        // Add the ALT bit to the source actions
        dgr.setSourceActions(dgr.getSourceActions() | InputEvent.ALT_MASK);
        
        // Player mode returns here: drags can still start, but with no DropTarget registered this
        // tree never receives drop or target-side dragOver calls.
        if (isPlayer()) return;
        
        // Instantiate and register a DropTarget on the JTree
        new DropTarget(this, this);
	}
	
	/**
	 * Only row 0 with a visible root counts as root; with the root hidden, row 0 is an ordinary
	 * node and may be toggled.
	 */
	private boolean isRootPath(TreePath path) {
		return isRootVisible() && (getRowForPath(path) == 0); 
	}
	
	@Override
	public void scrollPathToVisible(final TreePath path) {
		// Wraps the superclass call in a Runnable handed to Util.runOnDispatchThread;
		// DnDJTree.super reaches the inherited method from inside the anonymous class.
		Runnable r = new Runnable() {
			public void run() {
				DnDJTree.super.scrollPathToVisible(path);
			}
		};
		Util.runOnDispatchThread(r);
	}
	
	@Override
	public void makeVisible(final TreePath path) {
		Runnable r = new Runnable() {
			public void run() {
				DnDJTree.super.makeVisible(path);
			}
		};
		Util.runOnDispatchThread(r);
	}
	
	public void setUseTexture(boolean b) {
		useTexture = b;
	}
	
	@Override
	public void paintComponent(Graphics g) {
		// In the new render mode opacity is turned off and the texture fills the clip bounds
		// before the superclass paints the rows over it; setUseTexture(false) skips both steps.
		if (useTexture) {
			if (Mapper.config.newRenderMode() != newRenderMode) {
				newRenderMode = Mapper.config.newRenderMode();
				super.setOpaque(!newRenderMode);
			}
			
			if (newRenderMode) {
				Graphics2D g2 = (Graphics2D) g;
				Rectangle cr = g2.getClipBounds();
				g2.setPaint(texture);
				g2.fillRect(cr.x, cr.y, cr.width, cr.height);
			}
		}
		super.paintComponent(g);
	}
	
	public DefaultMutableTreeNode getSelectedNode() {
        return SelectedNode;
    }
	
	public void dragGestureRecognized(DragGestureEvent e) {
		InputEvent ie = e.getTriggerEvent();
		// Uses the selected node, not the node under the pointer, so a gesture on an unselected
		// row drags whatever is selected; the cast assumes every node is a BaseIcon.
		BaseIcon bi = (BaseIcon)getSelectedNode();
		
        // Drags start only when input is enabled and the trigger is a single, non-popup click;
        // double clicks and context-menu presses are ignored.
        if (bi != null && !Mapper.getInstance().inputIsDisabled() &&
		   (!((MouseEvent) ie).isPopupTrigger() && (((MouseEvent) ie).getClickCount() <= 1))) {
           
        	if (bi.isPartyMember()) {
        		// substitute this with base icon
        		bi = ((PartyMemberIcon) bi).bi;
        	}
        	
        	// Don't allow move of fixed icons and icons representing a comp that is not set
    		if (!bi.isMutable() || (bi.getComp() == null) || (bi.isHidden()))  return;
    		
    		// test for menu showing
			if ((bi.menu != null) && bi.menu.isVisible()) return;

			// these exceptions should just quietly pass
	        try {
	            // Create a ghosted image of the item selected.
            	Point ptDragOrigin = e.getDragOrigin();
            	// A null path means the press landed outside every row, so no drag starts.
            	TreePath  path      = getPathForLocation(ptDragOrigin.x, ptDragOrigin.y);
            	if (path == null) return;
            	Rectangle raPath    = getPathBounds(path);

            	// Remember the offset we started the drag from the object we're dragging.
            	_ptOffset.setLocation(ptDragOrigin.x - raPath.x, ptDragOrigin.y - raPath.y);

            	// Renders the row as unselected, so the ghost shows the plain cell look; the label
            	// is then sized to the row bounds before it paints.
            	JLabel lbl = (JLabel)getCellRenderer().getTreeCellRendererComponent(
            			this,		// tree
            			path.getLastPathComponent(),
            			false,		// selected
            			isExpanded(path),
            			getModel().isLeaf(path.getLastPathComponent()),
            			0, false);
            	lbl.setSize((int)raPath.getWidth(), (int)raPath.getHeight());

            	_imgGhost = Util.createCompatibleImage((int)raPath.getWidth(),
            			(int)raPath.getHeight(),
            			Transparency.TRANSLUCENT);
            	Graphics2D g2 = _imgGhost.createGraphics();

	            // Ask the cell renderer to paint itself into the BufferedImage
	            Icon icon= lbl.getIcon();
	            // Example: a 16-pixel icon with a 4-pixel gap starts the gradient at x=20, leaving
	            // the icon area unshaded.
	            int  nStartOfText = (icon == null) ?
	            		0 :
	            			(icon.getIconWidth() + lbl.getIconTextGap());

	            // SRC at 0.5 writes half-alpha gradient pixels, from the control-shadow colour to
	            // transparent white across the tree width; the label is then drawn fully opaque
	            // over them.
	            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
	            g2.setPaint(
	            		new GradientPaint(
	            				new Point(nStartOfText, 0),
	            				SystemColor.controlShadow,
	            				new Point(getWidth(), 0),
	            				new Color(255, 255, 255, 0)));
	            g2.fillRect(nStartOfText, 0, getWidth(), _imgGhost.getHeight());

	            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
	            lbl.paint(g2);

	            g2.dispose();

	            // The drag image offset is fixed at (5,5) and the transferable is bi.getComp();
	            // drop later reads the dragged icon from the transferable through
	            // BaseIcon.BI_FLAVOR.
	            e.startDrag(
		            null,
		           	_imgGhost,
		            new Point(5, 5),
		            bi.getComp(),
		            this);

	            // Important - signal to whomever is painting the frame that it needs to display this layer
	            Mapper.campaignTreeDragInProgress = true;
	        } catch (InvalidDnDOperationException idoe) {
	        }
        }
    }
	
	/**
	 * Clears the in-progress flag set in dragGestureRecognized and repaints the last ghost
	 * rectangle, so a hand-painted ghost does not stay on screen.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
		Mapper.campaignTreeDragInProgress = false;
        if (_raGhost != null) {
            paintImmediately(_raGhost.getBounds());
        }	
	}
	
	public void dragEnter(DragSourceDragEvent dsde) {
        setCursor(dsde);
    }
	
	 /**
	  * Converts the screen point to tree coordinates and returns early when it has not changed;
	  * the cursor is recomputed only when the closest row changes.
	  */
	 public void dragOver(DragSourceDragEvent dsde) {
		 Point p = dsde.getLocation();
		 SwingUtilities.convertPointFromScreen(p, this);
		 if (p.equals(dragOverLocation)) return;
		 dragOverLocation = p;
		 TreePath path = getClosestPathForLocation(p.x, p.y);
		 if (!path.equals(dragOverPathLast)) {
			 dragOverPathLast = path;
			 setCursor(dsde);
		 }
	 }
	 public void dropActionChanged(DragSourceDragEvent dsde) {
	 }

	 /**
	  * With dragOverLocation cleared, setCursor falls back to the move-drop cursor.
	  */
	 public void dragExit(DragSourceEvent dsde) {
		 dragOverLocation = null;
		 setCursor(dsde);
	 }
	 
	 /**
	  * Uses the exact row under the point rather than the closest one, so a point below the last
	  * row gives a null destination, which testDropTarget accepts.
	  */
	 private void setCursor(DragSourceEvent dsde) {
		 DragSourceContext dsc = dsde.getDragSourceContext();
		 if (dragOverLocation == null) {
			 dsc.setCursor(DragSource.DefaultMoveDrop);
			 return;
		 }
		 TreePath destinationPath = getPathForLocation(dragOverLocation.x, dragOverLocation.y);
		 if (testDropTarget(destinationPath, SelectedTreePath)) {
			 dsc.setCursor(DragSource.DefaultMoveDrop);
		 } else {
			 dsc.setCursor(DragSource.DefaultMoveNoDrop);
		 }
	 }
	 
	 /**
	  * Stops the hover timer and clears the highlight before anything else, so whatever the
	  * outcome no expansion toggles later and no row stays marked.
	  */
	 public void drop(DropTargetDropEvent e) {
		 _timerHover.stop();
		 if (pathLast != null) {
			 ((BaseIcon)pathLast.getLastPathComponent()).setDragMouseOver(false);
			 pathLast = null;
		 }
		 Transferable tr = e.getTransferable();
		 // Anything without BaseIcon.BI_FLAVOR is rejected, and dropComplete(true) still ends the
		 // drop.
		 if (!tr.isDataFlavorSupported(BaseIcon.BI_FLAVOR)) {
			 e.rejectDrop();
			 e.dropComplete(true);
			 return;
		 }

		 Point loc = e.getLocation();

		 TreePath destinationPath = getPathForLocation(loc.x, loc.y);
		 // Unlike setCursor, a null destination here leads to rejection.
		 if (destinationPath != null && testDropTarget(destinationPath, SelectedTreePath)) {
			 BaseIcon dbi = (BaseIcon)destinationPath.getLastPathComponent();
			 TopLevel tl = TopLevel.getInstance();
			 BaseIcon sbi = null;
			 try {
				 // Prefers the tree's own icon with the same id over the transferred copy; when
				 // none exists, the copy's pasteCount drops by one (never below zero) and the copy
				 // is registered with addIconToTable.
				 sbi = (BaseIcon)tr.getTransferData(BaseIcon.BI_FLAVOR); 
				 // check to make sure we aren't getting a client side icon and use the server side one
				 BaseIcon tsbi = tl.findIconInTree(sbi.getId());
				 if (tsbi != null) {
					 sbi = tsbi;
				 } else {
					 // icon not found, probably a new one entered from the palette
					 if (sbi != null) {
						 if (sbi.pasteCount > 0) {
							 sbi.pasteCount--;
						 }
						 tl.addIconToTable(sbi);
					 }
				 }
				 
				 // The status value is lowered by one on both the success and the failure path.
				 Mapper.getInstance().bumpStatusValue(-1);
			 } catch (Exception exx) {
				 Mapper.getInstance().bumpStatusValue(-1);
				 e.rejectDrop();
				 e.dropComplete(true);
				 return;
			 }

			 // Hidden icons are rejected; otherwise dropComplete is called before any of the move
			 // calls below run.
			 if (sbi != null && !sbi.isHidden()) {
				 try {
					 e.acceptDrop(DnDConstants.ACTION_MOVE);
				 } catch(IllegalStateException ils){
					 e.rejectDrop();
				 }
				 e.dropComplete(true);

				 // only move selected icons
				 if (!sbi.isSelected()) {
					 // Makes the dropped icon the only selection when it was not already selected;
					 // an icon that was already selected keeps its other selections.
					 tl.clearOtherSelections(sbi, false, false);
					 sbi.setSelected(true);
				 }
				 
				 boolean do_refresh = false;
				 // Checked before the move, so the shown map is repainted afterwards even if the
				 // move takes the icon off it.
				 if (tl.map != null) {
					 if (sbi.getParentMap() == tl.map) {
						 do_refresh = true;
					 }
					}

				 // Branch order matters: a party always goes to moveParty; a folder goes to
				 // moveFolder only when dropped on a map or folder; otherwise the destination type
				 // picks the call, and the last branch uses moveIcons when the source has a parent
				 // and moveIcon when it does not. Example: a folder dropped on an adventure
				 // reaches moveToAdventure.
				 if (sbi.isParty()) {
					 tl.moveParty(sbi, dbi, null);
				 } else if (sbi.isFolder() && (dbi.isMap() || dbi.isFolder())) {
					 tl.moveFolder(sbi, dbi, null);
				 } else if (dbi.isAdventure()) {
					 tl.moveToAdventure((AdventureIcon)dbi);
				 } else if (dbi.isMap()) {
					 tl.moveCharacterAction((MapIcon)dbi, null);
				 } else if (dbi.isFolder() || dbi.isMapWell() || dbi.isNPCWell()) {
					 tl.moveNodes(sbi, dbi);
				 } else {
					 if ( sbi.getParent() != null ) {
						 tl.moveIcons(dbi);
					 } else {
						 tl.moveIcon(sbi,dbi);
					 }
				 }
				 
				 if (do_refresh) {
					 tl.map.repaint(tl.map.getViewRect());
				 }
				 
				 return;
			 } else {
				 e.rejectDrop();
				 e.dropComplete(true);
			 }
		 } else {
			 e.rejectDrop();
			 e.dropComplete(true);
		 }
	 }

	 public void dragEnter(DropTargetDragEvent e) {
	 } 


	/**
	 * Repaints the ghost area only when the platform cannot show drag images, because only then
	 * does the target-side dragOver paint the ghost itself.
	 */
	public void dragExit(DropTargetEvent e) { 
		if (!DragSource.isDragImageSupported()) repaint(_raGhost.getBounds());
		if (pathLast != null) {
			((BaseIcon)pathLast.getLastPathComponent()).setDragMouseOver(false);
			pathLast = null;
		}
	}


	/**
	 * Returns early on an unchanged point. Horizontal movement adds up in _nLeftRight and restarts
	 * from zero when the direction reverses: with the sum at -3 and the pointer moving from x=50
	 * to x=55, the sum resets and becomes 5.
	 */
	public void dragOver(final DropTargetDragEvent e) {
		Point p = e.getLocation();
		if (p.equals(cursorLocation)) return;
		int nRightLeft = p.x;
		if (cursorLocation != null) {
			nRightLeft -= cursorLocation.x;
		}
		if ((_nLeftRight > 0 && nRightLeft < 0) || (_nLeftRight < 0 && nRightLeft > 0))
			_nLeftRight = 0;
		_nLeftRight += nRightLeft;
		
		cursorLocation = p;
		Graphics2D g2 = (Graphics2D)getGraphics();
		// Erases the old ghost by repainting its rectangle at once, then moves the rectangle so
		// the press offset stays under the pointer, and draws the image straight onto the tree
		// graphics.
		if (!DragSource.isDragImageSupported() && _imgGhost != null) {
			paintImmediately(_raGhost.getBounds());
			_raGhost.setRect(p.x - _ptOffset.x, p.y - _ptOffset.y, _imgGhost.getWidth(), _imgGhost.getHeight());
			g2.drawImage(_imgGhost, AffineTransform.getTranslateInstance(_raGhost.getX(), _raGhost.getY()), null);
		}
		if (g2 != null) g2.dispose();
		// Entering a new row moves the highlight, zeroes the horizontal sum and restarts the hover
		// timer; a null path only clears the highlight.
		TreePath path = getClosestPathForLocation(p.x, p.y);
		if (path != null && !path.equals(pathLast)) {
			_nLeftRight = 0;
			if (pathLast != null) {
				((BaseIcon)pathLast.getLastPathComponent()).setDragMouseOver(false);
			}
			pathLast = path;
			((BaseIcon)pathLast.getLastPathComponent()).setDragMouseOver(true);
			_timerHover.restart();
		} else if (path == null && pathLast != null) {
			((BaseIcon)pathLast.getLastPathComponent()).setDragMouseOver(false);
			pathLast = null;
		}
	}

	public void dropActionChanged(DropTargetDragEvent e) {
	}

	 // Register interest in the selection events
	 public void valueChanged(TreeSelectionEvent evt)  {
		 // Takes the lead selection path, so with several rows selected only the lead row is
		 // dragged and tested; an empty selection clears both fields.
		 SelectedTreePath = evt.getNewLeadSelectionPath();
		 
		 if (SelectedTreePath == null) {
			 SelectedNode = null;
			 return;
		 }
		 SelectedNode = (DefaultMutableTreeNode)SelectedTreePath.getLastPathComponent();
	 }

	 //Method to test for valid drop target
	 private boolean testDropTarget(TreePath destination, TreePath dropper)	{
		 // No drop target
		 if (destination == null || dropper == null) return true;

		 // No drop on self
		 if (destination.equals(dropper)) return false;

		 // Each source type lists the destination kinds it accepts, and any unmatched case falls
		 // through to false. Example: a map may go onto an adventure, folder or map well, but not
		 // onto another map.
		 BaseIcon dbi = (BaseIcon)destination.getLastPathComponent();
		 BaseIcon sbi = (BaseIcon)dropper.getLastPathComponent();

		 switch (sbi.getType()) {
		 case BaseIcon.T_Map:
			 if (dbi.isAdventure() || dbi.isFolder() || dbi.isMapWell()) {
				 return true;
			 }
			 break;
		 case BaseIcon.T_Adventure:
			 if (dbi.isAdventureWell() || dbi.isFolder()) {
				 return true;
			 }
			 break;
		 case BaseIcon.T_Folder:
			 if (dbi.isMap() || dbi.isMapWell() || dbi.isNPCWell() || dbi.isAdventure() || dbi.isAdventureWell() || dbi.isFolder()) {
				 return true;
			 }
			 break;
		 case BaseIcon.T_Item:
			 if (dbi.isMap() || dbi.isFolder() || dbi.isItem() || dbi.isPlayableIcon()) {
				 return true;
			 }
			 break;
		 case BaseIcon.T_Character:
			 if (dbi.isMap() || dbi.isFolder() || dbi.isPC() || dbi.isPCWell() || dbi.isPlayableIcon()) {
				 return true;
			 }
			 break;
		 case BaseIcon.T_NPC:
			 if (dbi.isMap() || dbi.isFolder() || dbi.isNPC() || dbi.isNPCWell() || dbi.isPlayableIcon()) {
				 return true;
			 }
			 break;
		 case BaseIcon.T_Doc:
		 case BaseIcon.T_Url:
		 case BaseIcon.T_Note:
		 case BaseIcon.T_Movie:
		 case BaseIcon.T_Image:
		 case BaseIcon.T_Sound:
			 // The six media types also accept an immutable destination of their own type, for
			 // example a note dropped onto a fixed note node.
			 if (dbi.isMap() || dbi.isFolder() || dbi.isAdventure() || (dbi.getType() == sbi.getType() && !dbi.isMutable()) || dbi.isPlayableIcon() ) {
				 return true;
			 }
			 break;
		 case BaseIcon.T_Party:
			 if (dbi.isMap()) {
				 return true;
			 }
			 break;
		 }
		 return false;
	 }

	/**
	 * Steps one row up when the pointer is within AUTOSCROLL_MARGIN of the visible top, otherwise
	 * one row down, kept within the first and last rows; a point on no row does nothing. Example:
	 * with the tree's bounds at y=-100, a pointer at y=105 is 5 pixels from the top, so the
	 * previous row is scrolled into view.
	 */
	public void autoscroll(Point pt) {
		int nRow = getRowForLocation(pt.x, pt.y);
		if (nRow < 0)
			return;

		Rectangle raOuter = getBounds();
		nRow = (pt.y + raOuter.y <= AUTOSCROLL_MARGIN) ? (nRow <= 0 ? 0 : nRow - 1) : (nRow < getRowCount() - 1 ? nRow + 1 : nRow);

		scrollRowToVisible(nRow);
	}
    
	/**
	 * Each inset is the distance from the tree's edge to the parent's area, plus the margin.
	 * Example: tree bounds at y=-100 inside a parent at y=0 give a top inset of 100+12=112.
	 */
	public Insets getAutoscrollInsets() {
		Rectangle raOuter = getBounds();
		Rectangle raInner = getParent().getBounds();
		return 
			new Insets(raInner.y - raOuter.y + AUTOSCROLL_MARGIN,
					raInner.x - raOuter.x + AUTOSCROLL_MARGIN,
					raOuter.height - raInner.height - raInner.y + raOuter.y + AUTOSCROLL_MARGIN,
					raOuter.width - raInner.width - raInner.x + raOuter.x + AUTOSCROLL_MARGIN);
	}
}
