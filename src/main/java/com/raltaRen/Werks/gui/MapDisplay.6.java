package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.IconFind;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class MapDisplay implements Externalizable
{
	private JScrollPane scrollPane;
	protected MapBackground map;
	private final HashMap<Long, BaseIcon> icons = new HashMap<>();

	JMenuItem pasteItem;

	/**
	 * -1 marks that no mouse position is known.
	 */
	public int mouseX = -1;
	public int mouseY = -1;
	private Point mapPoint = new Point();
	Rectangle2D.Double brect;
	/**
	 * Synchronized because it is cleared in removeAllIcons while other threads may use it.
	 */
	private final List<BaseIcon> targeters = Collections.synchronizedList(new ArrayList<>());

	public BaseIcon pickup;

	Point measurePoint1, measurePoint2;
	ArrayList<Point> measureList;
	Rectangle measureRect;

	GeneralPath selPath, polyPath;
	Point2D firstPolyPoint;

	private long id;
	private MapIcon mapIcon;
	private JScrollBar hsb, vsb;
	private String scaleDistance;
	private EncounterIcon enIcon;
	private ArrayList<ScriptObj> scriptList;
	private MapFrame mapFrame;
	private IconFind iconFind;

	public void removeIcon(BaseIcon icon, boolean going_to_map, boolean same_map) // owner is removing, or "icon" moving to another map
	{
		Rectangle r = new Rectangle();
		boolean loaded = isLoaded();

		if (icon.isHidden()) map.removeHiddenIcon(icon);
		for (BaseIcon bi : getIcons())
		{
			if (bi.equals(icon))
			{
				Mapper.getInstance().firePropertyChange(bi, "RemoveIcon");
				if (loaded) r = r.union(BaseIcon.computeRepaintArea(bi));
				bi.setDragDelay(0);
				bi.setDragged(false);
				if (map.client_obscure_on && bi.getLightRadius() > 0) map.revealClientArea(bi.getLightBrush(), false, false);
				icons.remove(bi.getId());
				map.remove(bi.getComp());
				// A move within the same map keeps the parent map and leader.
				if (!going_to_map || !same_map)
				{
					// The leader id is read before the parent map is cleared and restored only
					// when the icon moves to another map.
					long leader = bi.getLeaderID();
					bi.setParentMap(null);
					if (going_to_map) bi.setLeader(leader);
				}
				if (isMaster()) SendMsg.removeItem(this, bi, going_to_map, same_map);
				else
				{
					// A client only drops the icon from its list when it is leaving, not moving.
					if (!going_to_map) ClientTop.getInstance().removeIconFromList(bi);
				}
			}
			else
			{
				// Icons that target the removed one drop that target and are repainted so their
				// targeting marks vanish.
				if (bi.targets(icon))
				{
					bi.removeTarget(icon);
					if (loaded) r = r.union(bi.getBounds());
				}
				else if (icon.targets(bi) && loaded) r = r.union(bi.getBounds());
			}
		}
		if (loaded)
		{
			requestFocus();
			repaint(r);
		}
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public void removeIcons(Long[] ids)
	{
		Rectangle r = new Rectangle();
		boolean loaded = isLoaded();

		for (int i = 0; i < ids.length; i++)
		{
			BaseIcon bi = findIcon(ids[i].longValue());
			if (bi != null)
			{
				Mapper.getInstance().firePropertyChange(bi, "RemoveIcon");
				if (loaded) r = r.union(BaseIcon.computeRepaintArea(bi));
				icons.remove(ids[i]);
				map.remove(bi.getComp());
				bi.setParentMap(null);
				bi.setRealPhantom(null); // in case its a client phantom
			}
		}
		// With threat display on, the whole display is repainted instead of only the dirty area.
		if (loaded && !Mapper.config.showThreat()) repaint(r);
		else if (loaded) repaint();
	}

	private String name;
	public void setName(String name)
	{
		this.name = name;
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public String getName()
	{
		return name;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getId()
	{
		return id;
	}

	public void removeAllIcons(boolean dispose_of_chars)
	{
		BaseIcon[] c = getIcons();
		icons.clear();
		name = null;
		for (BaseIcon bi : c)
		{
			if (bi.getComp() != null)
			{
				Mapper.getInstance().firePropertyChange(bi, "RemoveIcon");
				if (map != null) map.remove(bi.getComp());
				if (dispose_of_chars)
				{
					Mapper.iconOverlay.removeIcon(bi);
					bi.dispose();
				}
				else if (isMaster() || (isPlayer() && ClientTop.getInstance().findIconInTree(bi.getId()) == null))
				{
					bi.setParentMap(null);
				}
			}
		}
		if (iconFind != null)
		{
			iconFind.dispose();
			iconFind = null;
		}
		mapIcon = null;
		if (map != null)
		{
			MapBackground mb = map;
			// The field is cleared before the old background is removed and disposed.
			map = null;
			remove(mb.getComp());
			mb.dispose();
		}
		if (scrollPane != null)
		{
			scrollPane.setViewportView(null);
			scrollPane = null;
		}

		pasteItem = null;

		mapPoint = null;
		brect = null;
		targeters.clear();
		pickup = null;

		measurePoint1 = null;
		measurePoint2 = null;
		measureRect = null;
		measureList = null;
		selPath = null;
		polyPath = null;
		firstPolyPoint = null;

		hsb = null;
		vsb = null;
		scaleDistance = null;

		enIcon = null;

		if (scriptList != null)
		{
			for (ScriptObj so : scriptList) so.dispose();
			scriptList.clear();
			scriptList = null;
		}

		if (mapFrame != null)
		{
			mapFrame.setVisible(false);
			mapFrame.dispose();
			mapFrame = null;
		}
	}

	public void SendItemVisibility(BaseIcon icon, boolean v) // server-to-client
	{
		for (BaseIcon bi : getIcons())
		{
			// Hiding an icon makes every icon targeting it drop that target.
			if (bi.targets(icon) && !v) bi.removeTarget(icon);
			if (bi.equals(icon)) SendMsg.itemVisibility(this, bi, v);
		}
	}

	public void SendItemStacking(Component icon, boolean to_back) // server-to-client
	{
		if (icon instanceof IComponent)
		{
			IComponent ic = (IComponent) icon;
			// Tree-listed base icons are sent by icon id with true; drawn items by their own id
			// with false.
			if (ic.getBaseIcon() != null && ic.getBaseIcon().showInTree()) SendMsg.itemStacking(this, ic.getBaseIcon().getId(), true, to_back);
			else if (ic.getDrawnItem() != null) SendMsg.itemStacking(this, ic.getDrawnItem().getID(), false, to_back);
		}
	}

	public void bringToFront(final Component c)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				map.remove(c);
				if (c instanceof IComponent)
				{
					BaseIcon bi = ((IComponent) c).getBaseIcon();
					DrawnItem di = ((IComponent) c).getDrawnItem();
					if (bi == null || bi.isHidden())
					{
						if (di != null)
						{
							// Only drawn items are put back here; a component with neither a
							// visible base icon nor a drawn item stays removed.
							map.add(c, 0);
							Mapper.getInstance().firePropertyChange("PropChanged");
						}
					}
					else
					{
						map.add(c, 0);
						if (isMaster() && bi.showInTree()) TopLevel.getInstance().cTree.moveFirstAction(bi);
					}
				}
				map.validate();
				c.repaint();
			}
		};
		Util.runOnDispatchThread(r);
		if (isMaster()) SendItemStacking(c, false);
	}

	public void sendToBack(final Component c)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				map.remove(c);
				if (c instanceof IComponent)
				{
					BaseIcon bi = ((IComponent) c).getBaseIcon();
					DrawnItem di = ((IComponent) c).getDrawnItem();
					if (bi != null && !bi.isHidden())
					{
						// icons go in front of the first locked drawn item
						int last_idx = -1;
						int i = 0;
						for (Component cc : map.getComponents())
						{
							if (cc instanceof IComponent)
							{
								di = ((IComponent) cc).getDrawnItem();
								if (di != null && di.isLocked())
								{
									last_idx = i;
									break;
								}
							}
							i++;
						}
						map.add(c, last_idx);
						if (isMaster() && bi.showInTree()) TopLevel.getInstance().cTree.moveLastAction(bi);
					}
					else if (di != null)
					{
						map.add(c, -1);
						Mapper.getInstance().firePropertyChange("PropChanged");
					}
				}
				map.validate();
				c.repaint();
			}
		};
		Util.runOnDispatchThread(r);
		if (isMaster()) SendItemStacking(c, true);
	}

	public void scaleMap(int os, int ns)
	{
		scaleMap(os, ns, null);
	}

	public void scaleMap(int os, int ns, Point cp)
	{
		Point p;

		if (Mapper.getInstance().getScaleMapPoint())
		{
			// these variables are doubles to eliminate roundoff errors
			double hv = mouseX;
			double vv = mouseY;

			p = scrollPane.getViewport().getViewPosition(); // current view position of scrollpane viewport
			// -1 in either mouse coordinate means no mouse position, so the current view corner is
			// used as the anchor instead.
			if (mouseX == -1 || mouseY == -1)
			{
				hv = p.getX();
				vv = p.getY();
			}

			if (os != 100) // go back to unscaled pixels
			{
				hv /= (double) (os * 0.01);
				// Go back to unscaled pixels, then rescale so the map point under the mouse stays
				// under it. Example: os=200, ns=100, mouseX=400 gives hv=200, so the view shifts
				// left by 200.
				vv /= (double) (os * 0.01);
				// From here os counts as 100, so the next test is really whether ns differs from
				// 100.
				os = 100;
			}

			if (ns != os) // scale to new position
			{
				hv *= (double) (ns * 0.01);
				vv *= (double) (ns * 0.01);
			}

			// now reset view point to new coordinate
			if (mouseX != -1 && mouseY != -1)
			{
				// Moves the view by how far the anchor moved, then stores the anchor's new
				// position as the mouse point.
				p.setLocation(p.getX() + (hv - mouseX), p.getY() + (vv - mouseY));
				mouseX = (int) Math.round(hv);
				mouseY = (int) Math.round(vv);
			}
			else
			{
				p.setLocation(hv, vv);
				mouseY = -1;
				mouseX = -1;
			}
		}
		else
			p = new Point(Mapper.getInstance().getMapPoint());

		// this must come before others
		map.setScale(ns);

		if (Mapper.rawGmPoint != null)
		{
			// The stored points are recomputed from raw map coordinates, so they depend on the new
			// scale set just above.
			Point2D pp = computeScreenLocation(Mapper.rawGmPoint);
			Mapper.gmPoint = new Point((int) pp.getX(), (int) pp.getY());
		}
		if (Mapper.rawClientPoint != null)
		{
			Point2D pp = computeScreenLocation(Mapper.rawClientPoint);
			Mapper.clientPoint = new Point((int) pp.getX(), (int) pp.getY());
		}

		setPreferredSize(new Dimension(getMapWidth(), getMapHeight()));
		Rectangle r = getBounds();
		// Negative offsets are clamped so the display never starts left of or above the viewport.
		if (r.x < 0) r.x = 0;
		if (r.y < 0) r.y = 0;
		setBounds(r.x, r.y, getMapWidth(), getMapHeight());
		scrollPane.revalidate();
		if (cp == null)
		{
			if (Mapper.getInstance().getScaleMapPoint()) setViewPosition(p);
			else Util.centerOn(this, p, false);
		}
		else Util.centerOn(this, cp, false);

		for (BaseIcon bi : getIcons())
		{
			bi.computeScaledSize();
			bi.setLocation(bi.getScreenLocation());
			bi.setBounds();
			bi.invalidateTScache();
		}

		firePropertyChange("Zoom", null, null);
	}

	public Point getMapPoint()
	{
		return mapPoint;
	}

	public final void scalePoint(int oscale, int nscale, Point p)
	{
		if (p == null) return;

		double ss = 1;
		// Example: 100 to 150 moves (20,40) to (30,60). An oscale of 0 gives an infinite ratio.
		ss = (double) nscale / oscale;
		p.setLocation(p.getX() * ss, p.getY() * ss);
	}

	public void moveIcon(BaseIcon bi, Rectangle r)
	{
		if (bi != null)
		{
			bi.setLocation(bi.getScreenLocation());
			if (bi.tracking && isPlayer() && !bi.isDragged()) ClientTop.getInstance().centerOnAction(bi);
			else
			{
				if (r != null) repaint(r.union(BaseIcon.computeRepaintArea(bi)));
				else bi.repaintFull();
			}
		}
	}

	int scale;

	public void setIconScale(int i)
	{
		this.scale = i;
	}

	public int getIconScale()
	{
		return scale;
	}

	public void revealIcons()
	{
		for (BaseIcon bi : getIcons())
			bi.setHidden(false);
	}

	public void hideDeadIcons()
	{
		for (BaseIcon bi : getIcons())
			if (bi.isDead()) bi.setHidden(true);
	}

	public void displayMarchingOrder()
	{
		for (BaseIcon bi : getIcons())
			if (bi.getMarchingOrder() > 0) TopLevel.getInstance().updateNode(bi);
		SendMsg.clientOptions(null);
	}

	public void fontSizeChanged()
	{
		for (BaseIcon bi : getIcons())
		{
			bi.setBounds();
			bi.repaintFull();
		}
	}

	public DropTarget getDropTarget(Component c)
	{
		if (map != null) return map.getComp().getDropTarget(c);
		return null;
	}

	public void setMap(MapBackground mb)
	{
		// Setting the same non-null map again does nothing; mb must not be null.
		if (mb == map && map != null) return;
		if (map != null) remove(map.getComp());
		map = mb;
		map.setDisplay(this);
		setPreferredSize(new Dimension(getMapWidth(), getMapHeight()));
		add(map.getComp());
		scrollPane.revalidate();
		for (BaseIcon oi : getIcons())
		{
			int px = (int) oi.getLocation().getX();
			int py = (int) oi.getLocation().getY();
			// Icons are pulled back inside the new map's right and bottom edges only.
			if (px > getMapWidth() - oi.getWidth()) px = getMapWidth() - oi.getWidth();
			if (py > getMapHeight() - oi.getHeight()) py = getMapHeight() - oi.getHeight();
			oi.setLocation(px, py);
			oi.setBounds();
		}
	}

	public void clearAllClientMove()
	{
		ArrayList<BaseIcon> pa = new ArrayList<BaseIcon>();
		for (BaseIcon bi : icons.values())
		{
			// Each real icon with phantoms is collected once; a phantom without a real icon is
			// collected itself.
			if (bi.isPhantom() && !pa.contains(bi.getRealPhantom()))
			{
				if (bi.getRealPhantom() != null) pa.add(bi.getRealPhantom());
				else pa.add(bi);
			}
		}
		for (BaseIcon bi : pa)
		{
			BaseIcon pbi = bi.getFirstPhantom();
			if (pbi != null)
			{
				// The real icon takes the first phantom's map location, then all its phantoms are
				// cleared.
				bi.setMapLocation(pbi.getMapLocation());
				bi.setLocation(bi.getScreenLocation());
				if (isMaster()) SendMsg.moveItem(null, bi);
				bi.clearPhantoms();
			}
			else
				removeIcon(bi, false, false);
		}
		pa.clear();
	}

	public double getDPI()
	{
		// A Mapper.dpi of 0 means no value has been set, so the screen's own resolution is used.
		double i = Mapper.dpi == 0 ? Toolkit.getDefaultToolkit().getScreenResolution() : Mapper.dpi;
		// 0.03937 is 1/25.4, turning dots per inch into dots per millimetre: 96 dpi gives about
		// 3.78.
		return Mapper.config.siUnits() ? i * 0.03937 : i;
	}

	public double computeMapWidth()
	{
		// The master adopts its own screen resolution whenever it differs and broadcasts it; every
		// compute method repeats this check.
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		// Pixels divided by pixels-per-screen-unit, times map units. Example: 960 px, 1 screen
		// unit, 96 dpi, 5 map units gives 50.
		return map.getImageWidth() / (map.getScreenUnits() * getDPI()) * map.getMapUnits();
	}

	public double computeMapHeight()
	{
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		return map.getImageHeight() / (map.getScreenUnits() * getDPI()) * map.getMapUnits();
	}

	public Point2D computeMapLocation(float x, float y)
	{
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		Point2D.Double p1 = new Point2D.Double();
		// Unlike the Point2D and RectangularShape overloads, this one does not divide by the raw
		// scale.
		p1.setLocation(x / (map.getScreenUnits() * getDPI()) * map.getMapUnits(), y / (map.getScreenUnits() * getDPI()) * map.getMapUnits());
		return p1;
	}

	public Rectangle2D computeMapLocation(RectangularShape r)
	{
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		Rectangle2D.Double p1 = new Rectangle2D.Double();
		p1.setFrame(r.getX() / map.getRawScale() / (map.getScreenUnits() * getDPI()) * map.getMapUnits(),
				r.getY() / map.getRawScale() / (map.getScreenUnits() * getDPI()) * map.getMapUnits(),
				r.getWidth() / map.getRawScale() / (map.getScreenUnits() * getDPI()) * map.getMapUnits(),
				r.getHeight() / map.getRawScale() / (map.getScreenUnits() * getDPI()) * map.getMapUnits());
		return p1;
	}

	public Point2D computeMapLocation(Point2D p)
	{
		if (p == null) return null;
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		Point2D.Double p1 = new Point2D.Double();
		p1.setLocation(p.getX() / map.getRawScale() / (map.getScreenUnits() * getDPI()) * map.getMapUnits(), p.getY() / map.getRawScale() / (map.getScreenUnits() * getDPI()) * map.getMapUnits());
		return p1;
	}

	public Point computeScreenLocation(Point2D p1)
	{
		if (p1 == null) return null;
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		Point p = new Point();
		// Inverse of computeMapLocation(Point2D); Point.setLocation rounds to the nearest int.
		p.setLocation(p1.getX() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale(), p1.getY() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale());
		return p;
	}

	public Point2D computeScreenLocation(double x, double y)
	{
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		Point2D p = new Point2D.Double();
		p.setLocation(x / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale(), y / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale());
		return p;
	}

	public void computeScreenLocation(RectangularShape shape)
	{
		if (shape == null) return;
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		// Converts the shape in place instead of returning a new one.
		shape.setFrame(shape.getX() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale(),
				shape.getY() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale(),
				shape.getWidth() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale(),
				shape.getHeight() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale());
	}

	public Point2D computeDistance(Point p1, Point p2, int mscale)
	{
		if (p1 == null || p2 == null) return null;
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		Point2D p = new Point2D.Double();
		// mscale is a percentage; the result is signed, p1 minus p2, in map units.
		p.setLocation((p1.getX() - p2.getX()) / (double) (mscale * 0.01) / (map.getScreenUnits() * getDPI()) * map.getMapUnits(), (p1.getY() - p2.getY()) / (double) (mscale * 0.01) / (map.getScreenUnits() * getDPI()) * map.getMapUnits());
		return p;
	}

	public int getFloor()
	{
		return map.getFloor();
	}

	public void setFloor(int i)
	{
		map.setFloor(i);
	}

	public int getCeiling()
	{
		return map.getCeiling();
	}
}
