package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class BaseIcon extends DefaultMutableTreeNode
	implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener
{
	private LinkedList<String> splitNameList = new LinkedList<>();
	private Font iconFont;
	long id;
	boolean selected;
	public JPopupMenu menu;
	ImageIcon image;
	int last_x;
	int last_y;
	public int x;
	public int y;
	MapDisplay parentMap;
	boolean visible;
	boolean hidden;
	boolean held;
	private final List<BaseIcon> targetList = Collections.synchronizedList(new ArrayList<>());
	private boolean dragged;
	private boolean dragExternal;
	ArrayList<BaseIcon> dragList;
	private HashMap<Long, Double> distanceCache = new HashMap<>();
	private float mouseOverOpacity = -1.0F;
	private Animator mouseEnteredAnimator;
	private Animator mouseExitedAnimator;
	public boolean bounds_set;
	private int rotation;
	private long lastDrag;
	private long leader = -1L;
	private boolean mouseOver;
	private int hasSpecialButtons;

	public void setBounds(Graphics2D g2)
	{
		Dimension dim = computeScaledSize();

		int ww = 0;
		int hh = 0;

		if (g2 == null)
		{
			g2 = (Graphics2D) getGraphics();
		}

		if (rotation != 0)
		{
			createRotatedImage(dim, false);
		}

		// Without graphics no label can be measured. The width falls back to the larger side, the
		// label height comes from the default icon font, and bounds stay marked unset.
		if (g2 == null)
		{
			ww = Math.max(dim.width, dim.height);
			iconFont = null;

			hh = getFontMetrics(Mapper.iconFont).getHeight();
			bounds_set = false;
		}
		else
		{
			// Names starting with "~" get no label, only one extra pixel of height.
			if (!currentName().startsWith("~"))
			{
				// Works on a copy so the antialiasing hint does not change the caller's graphics.
				// The copy is disposed below.
				Graphics2D gg = (Graphics2D) g2.create();
				String n = currentName();
				gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// Names starting with "!" are shown as "???" unless this is the master or the
				// masterMode system property is set.
				if (currentName().startsWith("!") &&
					!isMaster() &&
					!Boolean.getBoolean("raltaRen.masterMode"))
				{
					n = "???";
				}
				iconFont = ImageCache.pickBestFont(dim, n, g2, splitNameList);
				
				for (String s : splitNameList)
				{
					Rectangle2D sb = iconFont.getStringBounds(s, gg.getFontRenderContext());
					    // With names hidden, a label line counts toward the height only if the
					    // icon is at least half as wide as that line. For example, a 40 px icon
					    // and a 100 px line give 0.4, so the line adds nothing.
					    if (!Mapper.config.namesHidden() || (dim.getWidth() / sb.getWidth()) >= 0.5)
					{
						 hh += (int) sb.getHeight() + 1;
				}
				}
				gg.dispose();
			}
			else
			{
				hh++;
			}
		    bounds_set = true;
		}

		// Squares the size: width becomes the larger side, and height then equals it. For example,
		// 40x30 becomes 40x40. getImageBounds and getBorderedImageBounds repeat this, so all three
		// stay consistent.
		dim.width = Math.max(dim.width, dim.height);
		dim.height = Math.max(dim.width, dim.height);

		setBounds(x, y, Math.max(dim.width, ww), dim.height + hh);
	}

	public boolean isDragExternal()
	{
		return dragExternal;
	}
	
	public boolean isDragged()
	{
		return dragged;
	}

	public void setDragged(boolean b)
	{
		setDragged(b,false);
	}


	public void setDragged(boolean b, boolean from_msg)
	{
		// Only a real change of state goes further, so drag start and end events each fire once
		// per transition.
		if (dragged == b)
		{
			return;
		}

		dragged = b;
		dragExternal = from_msg;
		// Forces the bounds to be recomputed after the drag state changes.
		bounds_set = false;

		Runnable r = null;
		if (!dragged)
		{
			dragList = null;
			lastDrag = 0;
			r = new Runnable()
			{
				public void run()
				{
					Mapper.getInstance().firePropertyChange(BaseIcon.this, "IconDragEnd");
				}
			};
		}
		else
		{
			r = new Runnable()
			{
				public void run()
				{
					Mapper.getInstance().firePropertyChange(BaseIcon.this, "IconDragStart");
				}
			};
		}

		// Listeners get the drag event on the dispatch thread, whatever thread called this.
		Util.runOnDispatchThread(r);
	}
	
	public Rectangle getImageBounds()
	{
		Dimension dim = computeScaledSize();

		dim.width = Math.max(dim.width, dim.height);
		dim.height = Math.max(dim.width, dim.height);

		return new Rectangle(x, y, dim.width, dim.height);
	}

	public Rectangle getBorderedImageBounds()
	{
		Dimension dim = computeScaledSize();

		dim.width = Math.max(dim.width, dim.height);
		dim.height = Math.max(dim.width, dim.height);

		// Border box is 75% of the squared size, shrunk further by icon scale below 100, then
		// centred. For example, 80 becomes 60, at scale 50 becomes 30, with an offset of 25 on
		// each side.
		Dimension bdim = new Dimension(dim.width - (int) (dim.width * 0.25), dim.height - (int) (dim.height * 0.25));

		int iconScale = getIconScale();
		if (iconScale < 100)
		{
			bdim.width = (int) (bdim.width * (iconScale * 0.01));
			bdim.height = (int) (bdim.height * (iconScale * 0.01));
		}

		int xoff = (dim.width - bdim.width) / 2;
		int yoff = (dim.height - bdim.height) / 2;

		return new Rectangle(x + xoff, y + yoff, dim.width - (xoff * 2), dim.height - (yoff * 2));
	}

	public MapDisplay getParentMap()
	{
		return parentMap;
	}

	public void forceSetParentMap(MapDisplay md)
	{
		parentMap = md;
	}

	public void setParentMap(MapDisplay md)
	{
		// Careful ... parentMap could be NULL when this method is called.
		
		showQDD(false);
		// These run while parentMap still holds the old map.
		clearTargetList();

		parentMap = md;
		setSelected(false);
		
		if (parentMap == null)
		{
			leader = -1;
		}

		// An image is kept only while the icon sits on a loaded map, and is dropped otherwise.
		if (parentMap != null && parentMap.isLoaded() && image == null)
		{
			loadImage();
		}
		else if ((parentMap == null || !parentMap.isLoaded()) && image != null)
		{
			image = null;
			blankImages();
		}

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public boolean shouldCheckThreat(double ta, BaseIcon bi, boolean asPlayer)
	{
		// Threat needs a positive area and opposing, non-neutral sides. The target must not be
		// hidden or held, must be playable and enabled, and must be visible unless viewed as
		// master.
		if (ta > 0 && bi != this &&
			(bi.getHostility() != this.getHostility()) && 
			!bi.isNeutral() && !this.isNeutral() &&
			!bi.isHidden() && !bi.isHeld() && bi.isPlayableIcon() &&
			!Mapper.csp.isDisabled(bi) &&
			((isMaster() && !asPlayer) ||
			Boolean.getBoolean("raltaRen.masterMode") || bi.isVisible()))
		{
			return true;
		}
		
		return false;
	}

	public double getDistanceTo(BaseIcon bi)
	{
		// Returns 0 when there is no map, no other icon, or the icons are on different maps.
		// Callers cannot tell this apart from a real zero distance.
		if (parentMap == null || bi == null) return 0;

		if (parentMap != bi.getParentMap() || distanceCache == null) return 0;

		Double d = distanceCache.get(bi.id);
		
		// The cached distance is reused only while neither icon is moving. It is recomputed if bi
		// has an empty cache or is being dragged.
		if (d == null || bi.distanceCache.isEmpty() || bi.dragged)
		{
			d = parentMap.measureRoundedDistance(this, bi);

			if (parentMap != null && parentMap.getMap().snapOn())
				d = (double) Math.round(d.doubleValue());

			distanceCache.put(bi.id,d);
		}

		return d.doubleValue();
	}
	
	public double getTargetDistanceTo(BaseIcon bi)
	{
		if (parentMap == null || bi == null) return 0;

		if (parentMap != bi.getParentMap() || distanceCache == null) return 0;
		
		double d = parentMap.doubleMeasureDistance(this, bi);

		if (parentMap != null && parentMap.getMap().snapOn())
			return Math.round(d);

		return d;
	}

	public Shape checkThreat(Component [] icons, boolean asPlayer)
	{
		if (!Mapper.config.showThreat() || held || hidden || !isPlayableIcon() || Mapper.csp.isDisabled(this) ||
				!((isMaster() || Boolean.getBoolean("raltaRen.masterMode")) && !asPlayer) && isHostile() && !Mapper.config.showNpcThreat()) return null;

		double ta = getThreatenedArea();

		for (Component c : icons)
		{
			if (c instanceof IComponent)
			{
				Object obj = ((IComponent) c).getObject();
				if (obj instanceof BaseIcon)
				{
					BaseIcon bi = (BaseIcon) obj;

					if (shouldCheckThreat(ta, bi, asPlayer))
					{
						// Subtracts half the target's size, so the threat reaches the target's
						// edge rather than its centre. For example, distance 7 minus size 2 / 2
						// gives 6, which is threatened when the area is 6.
						double dis = this.getDistanceTo(bi)-(bi.getIconSize()/2d);

						if (dis <= ta)
						{
							// Stops at the first icon in range. One threatened icon is enough to
							// return the shape.
							return getThreatenedShape();
						}
					}
				}
			}
		}

		return null;
	}
	
	public boolean checkMapThreat(BaseIcon bi, boolean ignore_show)
	{
		if ((!Mapper.config.showThreat() && !ignore_show) || (bi == this) ||
				held || hidden || Mapper.csp.isDisabled(this) || parentMap == null || !parentMap.isLoaded()) return false;

		double ta = getThreatenedArea();

		if (shouldCheckThreat(ta, bi, false))
		{
			double dis = this.getDistanceTo(bi)-(bi.getIconSize()/2d);

			if (dis <= ta)
			{
				return true;
			}
		}

		return false;
	}

	public static Rectangle computeRepaintArea(BaseIcon bi)
	{
		Rectangle rb = new Rectangle(bi.getBoundsWithLight());
		Shape ts = bi.getThreatenedShape();

		if (ts != null)
		{
			rb = rb.union(bi.getThreatenedShapeBounds());
		}

		Shape max_ring = bi.getMaxRing();

		if (max_ring != null)
		{
			Rectangle r = max_ring.getBounds();
			// Pads the ring by 3 px on every side so its outline is repainted too.
			r.x -= 3;
			r.y -= 3;
			r.width += 6;
			r.height += 6;
			rb = rb.union(r);
		}

		// Copies the synchronized target list into an array first, so the loop below never
		// iterates the shared list while another thread may be changing it.
		BaseIcon [] targets = new BaseIcon[bi.targetList.size()];
		targets = bi.targetList.toArray(targets);

		for (BaseIcon tbi : targets)
		{
			rb = rb.union(tbi.getBoundsWithLight());
			ts = tbi.getThreatenedShape();

			if (ts != null)
			{
				rb = rb.union(tbi.getThreatenedShapeBounds());
			}
		}
		
		if (bi.parentMap != null && bi.parentMap.isCurrent())
		{
			BaseIcon lbi = bi.parentMap.findIcon(bi.leader);
			if (lbi != null)
			{
				rb = rb.union(lbi.getBoundsWithLight());
			}


			for (BaseIcon bi2 : bi.getParentMap().getIcons())
			{
				if (bi2.targets(bi) || bi2.getLeaderID() == bi.id ||
					bi.checkMapThreat(bi2, false) ||
					bi2.checkMapThreat(bi, false))
				{
					rb = rb.union(bi2.getBoundsWithLight());
					ts = bi2.getThreatenedShape();

					if (ts != null)
					{
						rb = rb.union(bi2.getThreatenedShapeBounds());
					}

					Shape max_ring2 = bi2.getMaxRing();

					if (max_ring2 != null)
					{
						Rectangle r = max_ring2.getBounds();
						r.x -= 3;
						r.y -= 3;
						r.width += 6;
						r.height += 6;
						rb = rb.union(r);
					}
				}
			}
			
			Rectangle rr = Mapper.iconDragHandler.getDragBounds(bi);
			
			if (rr != null)
				rb = rb.union(rr);
		}

		return rb;
	}

	public void endDrag(MouseEvent e)
	{
		if (dragged && dragList != null)
		{
			int i = 1;
			int s = dragList.size();
			StringBuilder sb = null;
			StringBuilder csb = null;

			boolean should_send = false;

			if (Mapper.config.anncEvents())
			{
				sb = new StringBuilder(currentName());
				csb = new StringBuilder(getName(true));
			}
			
			for (BaseIcon bi : dragList)
			{
				bi.setLastDrag(0);
				// Players are told of the move if any dragged icon is visible.
				should_send = should_send || bi.isVisible();
				
				if (bi != this && Mapper.config.anncEvents())
				{
					// Builds "A, B and C". i counts this icon as the first name, so the last other
					// icon gets " and " instead of ", ". With [this, B] the result is "this and
					// B".
					if (i < (s-1))
					{
						sb.append(", ").append(bi.currentName());
						if (bi.isVisible())
						{
							csb.append(", ").append(bi.getName(true));
						}
					}
					else
					{
						sb.append(" and ").append(bi.currentName());
						if (bi.isVisible())
						{
							csb.append(" and ").append(bi.getName(true));
						}
					}

					i++;
				}

				SendMsg.endDrag(null,bi);
				
				// With client obscurement on, each lit icon reveals the area around where it was
				// dropped.
				if (parentMap != null && parentMap.getMap() != null && parentMap.getMap().getClientObscurementOn() && bi.getLightRadius() > 0)
				{
					if (isMaster())
					{
						parentMap.getMap().revealClientArea(bi.getLightBrush(),true,false);
					}
					else
					{
						parentMap.getMap().revealArea(bi.getLightBrush(),true,false);
					}
				}
				
				if (Mapper.config.deselectAfterDrag()) bi.setSelected(false);
			}

			if (Mapper.config.anncEvents())
			{
				// Only announce moves longer than 0.9 units.
				
				double d = Mapper.iconDragHandler.getDragDistance(this);

				if (d > 0.9)
				{
					String ds = parentMap.distanceToString(d);

					ChatMsg msg = new ChatMsg();

					msg.setIcon(this);
					msg.setMasterMsg(sb.toString() + " moved " + ds + ".");

					msg.setPlayerMsg(csb.toString() + " moved " + ds + ".");

					msg.setToMaster(true);

					if (isMaster())
					{
						msg.setToPlayers(should_send);
					}
					else msg.setToPlayers(true);

					msg.setSpecial(true);

					msg.send();
				}
			}
			
			if (!dragged && parentMap.getMap().getClientObscurementOn() && getLightRadius() > 0)
			{
				parentMap.getMap().revealClientArea(getLightBrush(),true,false);
			}
		}
		else if (e != null)
		{
			// A plain click selects only this icon, while shift keeps the others.
			if (!e.isShiftDown())
			{
				parentMap.deselectAllBut(this);
			}
	
			if (isSelected() && !hasSpecialButtons())
			{
				Mapper.getInstance().firePropertyChange(this, "IconSelected");
			}
		}

		if (e != null && moveOK())
			setCursor(Mapper.getInstance().cursor_open_hand);

		// Always ends the drag state. This fires IconDragEnd and clears dragList.
		setDragged(false);
 	}

	public void mouseEntered(MouseEvent e)
	{
		// Hover changes are ignored while any drag is in progress.
		if (Mapper.iconDragHandler.isDragInProgress())
		{
			return;
		}

		parentMap.setPotentialTarget(this);

		boolean setMouseOver = false;

		if (parentMap.mouseInUse() || hidden || !(isMaster() || Boolean.getBoolean("raltaRen.masterMode") || visible))
		{
			setCursor(parentMap.getCursor());
		}
		else
		{
			if (moveOK() && !parentMap.isTargeting())
			{
				setCursor(Mapper.getInstance().cursor_open_hand);
			}

			parentMap.clearScrollDirection();
			setMouseOver = true;
		}

		if (parentMap.isTargeting())
		{
			setMouseOver = true;
		}

		if (setMouseOver)
		{
			if (mouseExitedAnimator != null)
			{
				// Cancels the opposite fade so only one animator writes mouseOverOpacity at a
				// time.
				mouseExitedAnimator.cancel();
				mouseExitedAnimator = null;
			}

			mouseEnteredAnimator = new Animator(100, new TimingTarget()
			{
				public void begin() {
				}
	
				public void end() {
					mouseOverOpacity = -1f;
					mouseEnteredAnimator = null;
					repaint();
				}
	
				public void repeat() {
				}
	
				public void timingEvent(float fraction) {
					// -1 marks no animation running. Frames from a cancelled or finished animator
					// therefore leave the opacity alone.
					if (mouseOverOpacity != -1f)
					{
						mouseOverOpacity = fraction;
						repaint();
					}
				}
			});
			
			mouseOver = true;
			mouseEnteredAnimator.setStartFraction(0f);
    		mouseEnteredAnimator.setStartDirection(Animator.Direction.FORWARD);
    		// Opacity must leave -1 before start, or timingEvent would ignore every frame.
    		mouseOverOpacity = 0f;
			mouseEnteredAnimator.start();
		}
		
	}
	
	public void mouseExited(MouseEvent e)
	{
		if (Mapper.iconDragHandler.isDragInProgress())
		{
			return;
		}

		parentMap.setPotentialTarget(null);

		setCursor(parentMap.getCursor());

		if (mouseOver)
		{
			if (mouseEnteredAnimator != null)
			{
				mouseEnteredAnimator.cancel();
				mouseEnteredAnimator = null;
			}
			

			mouseExitedAnimator = new Animator(100, new TimingTarget()
			{
				public void begin() {
				}
	
				public void end() {
					mouseOver = false;
					mouseOverOpacity = -1f;
					mouseExitedAnimator = null;
					repaint();
				}
	
				public void repeat() {
				}
	
				public void timingEvent(float fraction) {
					if (mouseOverOpacity != -1f)
					{
						mouseOverOpacity = fraction;
						repaint();	
					}
				}
			});
			
    		mouseExitedAnimator.setStartFraction(1f);
			mouseExitedAnimator.setStartDirection(Animator.Direction.BACKWARD);
			// The exit fade runs backward from full opacity to zero.
			mouseOverOpacity = 1f;
			mouseExitedAnimator.start();
		}
	}

	public void mousePressed(MouseEvent e)
	{
		Mapper.setCurrentMap(parentMap);
		int buttons = 0;

		if (SwingUtilities.isLeftMouseButton(e)) buttons++;
		if (SwingUtilities.isRightMouseButton(e)) buttons++;
		if (SwingUtilities.isMiddleMouseButton(e)) buttons++;

		// Presses with several buttons are ignored, except on a Mac while targeting.
		if (buttons > 1 && (!Mapper.isMac || !parentMap.isTargeting()))
		{
			return;
		}
		else if (Mapper.getInstance().measuring || Mapper.cone || Mapper.revealBrush ||
				Mapper.gmPointer || Mapper.clientPointer || Mapper.whiteboard || SwingUtilities.isMiddleMouseButton(e)
				|| parentMap.isDoingPolygon())
		{
			// Moves the point from icon to map coordinates, so the map handles the press as its
			// own.
			e.translatePoint(x, y);
			e.setSource(parentMap.getComp());

			parentMap.mousePressed(e);
			setCursor(parentMap.getCursor());
		}
		else if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isVisible())
		{
			e.translatePoint(x, y);
			e.setSource(parentMap.getComp());

			parentMap.mousePressed(e);
			setCursor(parentMap.getCursor());
		}
		else if (parentMap.isTargeting())
		{
			if (!e.isPopupTrigger())
			{
				if (parentMap.getPotentialTarget() != null)
				{
					// Non-masters may target only visible icons.
					if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || parentMap.getPotentialTarget().isVisible())
					{
						parentMap.addTarget(parentMap.getPotentialTarget());
					}
				}
				else
				{
					if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isVisible())
					{
						parentMap.addTarget(this);
					}
				}
				
			}
			
			return;
		}
		else
		{
			parentMap.getMap().drawnItemMousePressed(e);

			requestFocus();
			
			mouseOver = true; 

			if (isMaster() && SwingUtilities.isLeftMouseButton(e))
			{
				if (parentMap.isPickup())
				{
					if (canPickup())
					{
						parentMap.doPickup(this);
					}
					else
					{
						parentMap.abortPickup();
					}
					
					return;
				}
				else if (parentMap.isSettingOrder())
				{
					// Post-increment gives each clicked icon the next marching order number.
					setMarchingOrder(Mapper.getInstance().order_first++);
					if (!e.isShiftDown())
					{
						if (!selected)
						{
							parentMap.deselectAllBut(this);
						}
						
						setSelected(true);
					}
					else
					{
						setSelected(!selected);
					}

					return;
				}
			}
			else if (!isMaster())
			{
				if (e.isPopupTrigger())
				{
					return;
				}
		
				if (!e.isShiftDown())
				{
					if (!selected)
					{
						parentMap.deselectAllBut(this);
					}

					setSelected(true);
				}
				else
				{
					setSelected(!selected);
				}
				
				if (!selected)
				{
					dragList = null;
				}
			}
			else if (SwingUtilities.isMiddleMouseButton(e))
			{
			}
			else
			{
				return;
			}

			if (isMaster())
			{
				TopLevel.getInstance().clearOtherSelections(this,
					e.isShiftDown(),true);

				if (!e.isShiftDown())
				{
					if (!selected)
					{
						parentMap.deselectAllBut(this);
					}

					setSelected(true);
				}
				else
				{
					setSelected(!selected);
				}
				
				if (!selected)
				{
					dragList = null;
				}

				TopLevel.getInstance().enableEditMenuItems();
			}

			if (e.isPopupTrigger() && menu != null)
			{
				Util.showMenu(e, menu);
			}
			else
			{
				if (SwingUtilities.isLeftMouseButton(e))
				{
					if (isLocalControlQuiet() && moveOK())
					{
						setCursor(Mapper.getInstance().cursor_grab);
					}

					// Press position kept as the drag reference.
					last_x = e.getX();
					last_y = e.getY();
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		int buttons = 0;

		if (SwingUtilities.isLeftMouseButton(e)) buttons++;
		if (SwingUtilities.isRightMouseButton(e)) buttons++;
		if (SwingUtilities.isMiddleMouseButton(e)) buttons++;

		if (buttons > 1 && (!Mapper.isMac || !parentMap.isTargeting()))
		{
			return;
		}
		else if (Mapper.getInstance().measuring || parentMap.scrollDirection != 0 || Mapper.cone ||
				parentMap.isDoingPolygon() || Mapper.revealBrush || Mapper.gmPointer || Mapper.clientPointer || Mapper.whiteboard ||
				SwingUtilities.isMiddleMouseButton(e))
		{
			e.translatePoint(x, y);
			e.setSource(parentMap.getComp());

			parentMap.mouseReleased(e);
			setCursor(parentMap.getCursor());
		}
		else if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isVisible())
		{
			e.translatePoint(x, y);
			e.setSource(parentMap.getComp());

			parentMap.mouseReleased(e);
			setCursor(parentMap.getCursor());
		}

		// Active tool modes end here once the map has the release.
		if (Mapper.cone || Mapper.revealBrush || Mapper.whiteboard ||
				parentMap.isDoingPolygon() || SwingUtilities.isMiddleMouseButton(e) || Mapper.gmPointer || Mapper.clientPointer)
		{
			return;
		}

		if (e.isPopupTrigger())
		{
			if (menu != null)
			{
				Util.showMenu(e, menu);
			}
		}
		else if (SwingUtilities.isLeftMouseButton(e))
		{
			if (parentMap.isTargeting())
				return;

			// endDrag gets the release point in map coordinates.
			e.translatePoint(x, y);

			endDrag(e);
		}
	}
}
