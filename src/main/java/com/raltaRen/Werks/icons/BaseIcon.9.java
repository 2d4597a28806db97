package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.ScriptManager;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.IconRename;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener
{

	long id;

	boolean selected;

	int last_x;

	int last_y;

	public int x;

	public int y;
	MapDisplay parentMap;

	boolean visible;

    private boolean dragged;
	ArrayList<BaseIcon> dragList; // for group drags

	private long lastDrag;
	private boolean phantom;
	private IconRename iconRename;
	private Timer irTimer;
	private int dragDelay;

	/** used for scripting */
	protected ArrayList<ScriptObj> scriptList;

	private boolean mouseOver;

	/** icon was clicked */
	public void mouseClicked(MouseEvent e)
	{
		if (checkLockQuiet())
		{
			if (e.getClickCount() == 1)
			{
				if (!SwingUtilities.isLeftMouseButton(e))
				{
					return;
				}
				Point p = e.getPoint();
				Dimension dim = getSize();
				// The scaled image size is squared to its larger side. A click more than 5 pixels
				// below that height lies in the name area. For example, a 40x30 image becomes
				// 40x40, so y above 35 counts.
				Dimension ssdim = computeScaledSize();

				// compute the maximum ss by squaring it
				ssdim.width = Math.max(ssdim.width, ssdim.height);
				ssdim.height = Math.max(ssdim.width, ssdim.height);

				// Only a plain left click with no modifier keys can rename, and only when the icon
				// may be moved.
				if (moveOK() && e.getModifiersEx() == 0)
				{
					if (isMaster() || !Mapper.config.renameLocked())
					{
						// a second click within the timer's second starts the rename
						if (p.y > dim.height - (dim.height - ssdim.height + 5))
						{
							// The first click starts a one-second, non-repeating timer that clears
							// itself. A second click before it fires opens the rename editor,
							// replacing any that is already open.
							if (irTimer == null)
							{
								irTimer = new Timer(1000, new ActionListener()
								{
									public void actionPerformed(
											ActionEvent e)
									{
										irTimer = null;
									}
								});
								irTimer.setRepeats(false);
								irTimer.start();
							}
							else
							{
								irTimer.stop();
								irTimer = null;
								if (iconRename != null)
								{
									iconRename.abort();
								}
								iconRename = new IconRename(this);
							}
						}
					}
				}
			}
		}
	}

	/** used to drag me */
	public void mouseDragged(MouseEvent e)
	{
		if (checkLock())
		{
            if (e.isShiftDown() && !dragged)
            {   // this avoids doing all the following stuff that gets bypassed anyway
                return;
            }
            mouseOver = false;
            int buttons = 0;
            if (SwingUtilities.isLeftMouseButton(e))
            {
                buttons++;
            }
            if (SwingUtilities.isRightMouseButton(e))
            {
                buttons++;
            }
            if (SwingUtilities.isMiddleMouseButton(e))
            {
                buttons++;
            }
			// Drags with more than one button or with shift held do not move the icon.
			if (buttons > 1 || e.isShiftDown())
			{
				return;
			}
			// While a map tool is active, or with the middle button, the drag belongs to the map.
			// The event is shifted from icon to map coordinates and re-sourced to the map
			// component.
			if (Mapper.getInstance().measuring || parentMap.scrollDirection != 0
					|| Mapper.cone || Mapper.revealBrush
					|| Mapper.gmPointer || Mapper.clientPointer
					|| Mapper.whiteboard || SwingUtilities.isMiddleMouseButton(e))
			{
				e.translatePoint(x, y);
				e.setSource(parentMap.getComp());
				parentMap.mouseDragged(e);
				return;
			}
			if (!(isMaster() || Boolean.getBoolean("raltaRen.masterMode")))
			{
				// A non-master cannot drag an invisible icon. The event goes to the map instead.
				if (!(isVisible()))
				{
					// GM's stuff: let the map handle the drag
					e.translatePoint(x, y);
					e.setSource(parentMap.getComp());
					parentMap.mouseDragged(e);
					return;
				}
			}
			// if not master, only add phantoms and only resume
			// motion when mouse is pressed again

            if (phantom)
            {
                return;
            }
            // A non-master drags a phantom, which is added on the first event only. Without move
            // permission or the left button, nothing happens.
            if (!(isMaster() || Boolean.getBoolean("raltaRen.masterMode")))
            {
                if (moveOK() && SwingUtilities.isLeftMouseButton(e))
                {
                    if (!dragged)
                    {
                        addPhantom();
                    }
                }
                else
                {
                    return;
                }
            }

			if (SwingUtilities.isLeftMouseButton(e))
			{
				if (selected)
				{
					// nobody the fuck cares about 4 pixel jumps
					int lastX = x;
					int lastY = y;
					int newX = x + e.getX() - last_x;
					int newY = y + e.getY() - last_y;
					if (!dragged)
					{
						// A drag only starts once the icon would move 5 or more pixels on either
						// axis. After it has started, every change is applied.
						if (Math.abs(lastX - newX) < 5
								&& Math.abs(lastY - newY) < 5)
						{
							return;
						}
					}
					if (parentMap.isTargeting())
					{
						parentMap.abortTargeting();
					}

					// make the handler from the OLD light brush first
					// since we are moving the icon
					RectangularShape cachedLightBrush = null;

					// We don't have to spend any CPU cycles repainting a
					// light-source area if there is no fog of war in use.
					if (parentMap.getMap().getClientObscurementOn()
							&& getLightRadius() > 0
							&& parentMap.getMap().fogOfWar())
					{
						// Keep the light brush from before the move so the area it lit can be
						// re-obscured once the icon has moved.
						cachedLightBrush = getLightBrush();
					}

					// for speed, only repaint the icon itself
					Rectangle rb = computeRepaintArea(this);

					boolean doUndo = false;
					x = newX;
					y = newY;
					// Undo is recorded only by the master, and only on the first moving event of a
					// drag.
					if (isMaster() && !dragged)
					{
						doUndo = true;
					}

					if (!isDragged())
					{
						setDragged(true);

						// Only send drag notification if visible
						if (visible || !isMaster())
						{
							SendMsg.startDrag(null, this);
						}
					}
					// We have to adjust the view port here if we are
					// being dragged to the edge. In order for this to
					// work we HAVE to move the mouse first, THEN
					// adjust the view, THEN move the icon. Otherwise,
					// we move the icon, then the mouse, then the
					// view, then the icon to get to where we want.
					// The sequence of mouse, view adjust and icon
					// move ensures we have a smooth repaint.  However,
					// we potentially do an extra repaint of the icon
					// but fuck it.

					boolean do_repaint = true;
					Rectangle r = parentMap.getMap().getViewRect();
					// sure, might be cheaper to do last_x != x etc, but...
					int mapWidth = parentMap.getMapWidth();
					int mapHeight = parentMap.getMapHeight();
					// A view larger than the map is cut down to the map size, so the edge tests
					// below cannot push the view past the map.
					if (r.width > mapWidth)
					{
						r.width = mapWidth;
					}
					if (r.height > mapHeight)
					{
						r.height = mapHeight;
					}
					Rectangle ro = new Rectangle(r);
					Rectangle ib = getBounds();
					// If the icon has crossed a view edge, shift the view just far enough to show
					// it. For example, with r.x 0, view width 800 and icon width 40, an icon at x
					// 780 is past 760, so r.x becomes 20.
					if (x < r.x)
					{
						r.x = x;
					}
					else if (x > r.x + r.width - ib.width)
					{
						r.x += x - (r.x + r.width - ib.width);
					}
					if (y < r.y)
					{
						r.y = y;
					}
					else if (y > r.y + r.height - ib.height)
					{
						r.y += y - (r.y + r.height - ib.height);
					}
					if (!ro.equals(r))
					{
						int hmax = parentMap.getMaxHorizontalScroll();
						int vmax = parentMap.getMaxVerticalScroll();

						// sanity checks!
						if (hmax > mapWidth)
						{
							hmax = mapWidth;
						}
						if (vmax > mapHeight)
						{
							vmax = mapHeight;
						}

						// Keep the shifted view inside the scrollable range, so the view never
						// starts below 0 or runs past the maximum scroll.
						if (r.x < 0)
						{
							r.x = 0;
						}
						else if (r.x > hmax - r.width)
						{
							r.x = hmax - r.width;
						}
						if (r.y < 0)
						{
							r.y = 0;
						}
						else if (r.y > vmax - r.height)
						{
							r.y = vmax - r.height;
						}
						// When the view really scrolled, the scroll repaints, so the icon-only
						// repaint below is skipped.
						if (!ro.equals(r))
						{
							parentMap.setViewPosition(new Point(r.x, r.y));
							do_repaint = false;
						}
					}
					// now sanity check location
					if (x < r.x)
					{
						x = r.x;
					}
					else if (x > r.x + r.width - ib.width)
					{
						x = r.x + r.width - ib.width;
					}
					if (y < r.y)
					{
						y = r.y;
					}
					else if (y > r.y + r.height - ib.height)
					{
						y = r.y + r.height - ib.height;
					}

					// dragList is created here if it doesn't already exist
					if (dragList == null)
					{
						// The drag list is built once, on the first moving event of a drag. It
						// holds the selected icons plus each one's followers, so a follower is
						// dragged even when it is not selected. Followers are gathered into a
						// separate list because dragList cannot be added to while it is being
						// iterated.
						dragList = parentMap.getSelectedIconArray();
						// we are going to modify this, so we cannot just
						// iterate through it! UUUUUGGGGHHHH!!!!!
						ArrayList<BaseIcon> al = new ArrayList<>();
						Iterator it = dragList.iterator();
						while (it.hasNext())
						{
							al.addAll(parentMap.getFollowers((BaseIcon)it
									.next()));
						}
						dragList.addAll(al);

						if (doUndo)
						{
							// Put back the pre-drag position for a moment so the undo entry
							// records where the group started. Then restore the new position.
							int nx = x;
							int ny = y;
							x = lastX;
							y = lastY;
							if (isMaster())
							{
								Mapper.undo.push(1,
										dragList.toArray());
							}
							x = nx;
							y = ny;
						}
					}

					// Copy the location before moving, so the snapped result can be compared with
					// it below. If snapping lands on the same map point, nothing is sent, revealed
					// or repainted.
					Point2D snapP = getMapLocationCopy();
					boolean do_reveal = true;
					setMapLocation(x, y);
					setMapLocation(parentMap.getMap().snapPoint(this));
					setLocation(getScreenLocation());

					// check snapPoint ! and only send stuff if
					// it is == or != !
					boolean send_move = false;
					if (getMapLocation() == null
							|| snapP.equals(getMapLocation()))
					{
						return;
					}
					send_move = true;

					if (cachedLightBrush != null)
					{
						// only do this stuff if we moved...
						if (!snapP.equals(getMapLocation()))
						{

							// don't forget to union before resetting brush
							// in following call
							if (do_repaint)
							{
								rb = rb.union(cachedLightBrush.getBounds());
							}

							parentMap.getMap().revealClientArea(
									cachedLightBrush, false, true);
						}
						else
						{
							do_reveal = false;
						}
					}
					long ct = System.currentTimeMillis();
					Mapper.getInstance().firePropertyChange(this,
							"IconDragged");
					if (do_reveal)
					{
						if (visible && isMaster())
						{
							// only do this if light > 0
							if (parentMap.getMap().getClientObscurementOn()
									&& getLightRadius() > 0)
							{
								// to avoid revealing past fog of war, always
								// send it to client!
								if (!parentMap.getMap().fogOfWar())
								{
									parentMap.getMap().revealClientArea(
											getLightBrush(), true, true);
								}
								else
								{
									parentMap.getMap().revealClientArea(
											getLightBrush(), true, false);
								}
							}
						}
						else
						{
							// only do this if light > 0
							if (!isMaster()
									&& parentMap.getMap()
											.getClientObscurementOn()
									&& getLightRadius() > 0)
							{
								parentMap.getMap().revealArea(getLightBrush(),
										true, true);
							}
						}
					}
					// only send move msgs 20 times a second
					if (ct - lastDrag > 50 || send_move)
					{
						send_move = true;
						// Only send move notification if visible
						if (visible || !isMaster())
						{
							SendMsg.moveItem(null, this);
						}
						setLastDrag(ct);
					}

					Iterator it = dragList.iterator();
					while (it.hasNext())
					{
						BaseIcon dbi = (BaseIcon) it.next();
						// The drag list also contains this icon, which has already been moved
						// above, so it is skipped here.
						if (dbi != this && (dbi.getLeaderID() == id || dbi.moveOK()))
						{
							if (do_repaint)
							{
								rb = rb.union(computeRepaintArea(dbi));
							}
							Rectangle bib = dbi.getBounds();
							Point p = dbi.getLocation();
							// Followers move by the same clamped delta as this icon, not by the
							// mouse delta. For example, x going from 100 to 112 shifts each
							// follower 12 pixels right. The result is then kept inside the whole
							// map, not the view.
							p.translate(x - lastX, y - lastY);
							if (p.x < 0)
							{
								p.x = 0;
							}
							else if (p.x > mapWidth - bib.width)
							{
								p.x = mapWidth - bib.width;
							}
							if (p.y < 0)
							{
								p.y = 0;
							}
							else if (p.y > mapHeight - bib.height)
							{
								p.y = mapHeight - bib.height;
							}
							// only do this stuff if light > 0
							if (parentMap.getMap().getClientObscurementOn()
									&& dbi.getLightRadius() > 0
									&& parentMap.getMap().fogOfWar()) // No fog of war, no repaint needed for other icon.
							{
								parentMap.getMap().revealClientArea(
										dbi.getLightBrush(), false, true);
							}
							dbi.setMapLocation(p);
							dbi.setMapLocation(parentMap.getMap().snapPoint(dbi));
							dbi.setLocation(dbi.getScreenLocation());
							Mapper.getInstance().firePropertyChange(dbi,
									"IconDragged");
							if (!isMaster() || Boolean.getBoolean("raltaRen.masterMode") || dbi.isVisible())
							{
								if (send_move)
								{
									SendMsg.moveItem(null, dbi);
									if (isMaster()
											&& dbi.parentMap.getMap()
													.getClientObscurementOn()
											&& dbi.getLightRadius() > 0)
									{
										// to avoid revealing past fog of war,
										// always send it to client!
										if (!dbi.parentMap.getMap().fogOfWar())
										{
											dbi
													.parentMap
													.getMap()
													.revealClientArea(
															dbi.getLightBrush(),
															true, true);
										}
										else
										{
											dbi.parentMap.getMap()
													.revealClientArea(
															dbi.getLightBrush(),
															true, false);
										}
									}
								}
							}
						}
						if (do_repaint)
						{
							rb = rb.union(computeRepaintArea(dbi));
						}
					}

					// Other lit icons whose light touches the repainted area are revealed again,
					// and their light is added to the area, so moving this icon does not leave
					// them dark.
					if (do_repaint && !rb.equals(getBounds()))
					{
						Rectangle drec = computeRepaintArea(this);
						rb = rb.union(drec);
						// only do this if we are enabled, there is
						// muthafuckin fog, and all of that
						if (parentMap.getMap().getClientObscurementOn()
								&& getLightRadius() > 0)
						{
							// to re-light up anyone else we just pulled a fast
							// one on ...
							it = parentMap.getIcons().iterator();
							while (it.hasNext())
							{
								BaseIcon tbi = (BaseIcon) it.next();
								if (tbi == this)
								{
									continue;
								}
								if (tbi.getLightRadius() > 0)
								{
									RectangularShape lr = tbi.getLightBrush();
									if (lr.intersects(rb.getX(), rb.getY(), rb
											.getWidth(), rb.getHeight()))
									{
										tbi.parentMap.getMap()
												.revealClientArea(lr, true,
														true);
										rb = rb.union(lr.getBounds());
									}
								}
							}
						}

						// This is only called when the icon was moved!
						parentMap.getMap().repaint(rb);
					}
				}
			}
		}
	}

	/** mouse movement */
	public void mouseMoved(MouseEvent e)
	{
		if (parentMap != null)
		{
			// Shift to map coordinates for the map, then shift back so the event is unchanged for
			// any other listener.
			e.translatePoint(x, y);
			parentMap.mouseMoved(e);
			e.translatePoint(-x, -y);
		}
	}

	public long getLastDrag()
	{
		return lastDrag;
	}

	public void setLastDrag(long l)
	{
		lastDrag = l;
	}

	public int getDragDelay()
	{
		// A delay of zero or less means "use the configured default".
		return dragDelay > 0? dragDelay: Mapper.config.intDragDelay();
	}

	public void setDragDelay(int i)
	{
		dragDelay = i;
	}

	public BaseIcon[] getIconsForMenu()
	{
		ArrayList<BaseIcon> al = Mapper.getSelectedIcons();
		// The clicked icon is always included, even when it is not part of the selection.
		if (!al.contains(this))
		{
			al.add(this);
		}
		return al.toArray(new BaseIcon[0]);
	}

	/** Adds the Script Manager item and populates the MenuItems that can play
	 * the scripts for us.
	 * @param menu The JPopupMenu to populate.
	 */
	public void createScriptMenu(JPopupMenu menu)
	{
		if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isFriendly())
		{
			if (isLocalControl())
			{
				if (moveOK())
				{
					// Collect the global scripts that are one-shot and have type bit 0x10 set.
					// They are listed under this icon's menu.
					ArrayList<ScriptObj> oneShotList = new ArrayList<>();
					ArrayList al = Mapper.getScripts();
					Iterator it = al.iterator();
					while (it.hasNext())
					{
						ScriptObj tso = (ScriptObj) it.next();
						if ((tso.getType() & 0x10) != 0)
						{
							if (tso.oneShot())
							{
								oneShotList.add(tso);
							}
						}
					}
					// With no one-shot scripts and no scripts attached to this icon, a single
					// top-level "Script Manager" item is added. Otherwise it goes inside a
					// "Scripts" submenu.
					if (oneShotList.size() <= 0 && (scriptList == null || scriptList.size() <= 0))
					{
						JMenuItem item;
						final BaseIcon bi = this;
						item = menu.add("Script Manager");
						item.setAccelerator(KeyStroke.getKeyStroke('S'));
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								// The Script Manager is created once and shared. Later uses reset
								// it to this icon.
								if (Mapper.sm == null)
								{
									try
									{
										Mapper.sm = new ScriptManager(Mapper.getFrame(), bi);
									}
									catch (NoClassDefFoundError ex)
									{
										JOptionPane.showMessageDialog(Mapper.getFrame(),
												"Scripting library missing -- scripting disabled");
									}
								}
								else
								{
									Mapper.sm.reset(bi);
								}
								Mapper.sm.setVisible(true);
							}
						});
					}
					else
					{
						JMenuItem item;
						final BaseIcon bi = this;
						JMenu sub;
						menu.add((sub = new JMenu("Scripts")));
						item = sub.add("Script Manager");
						item.setAccelerator(KeyStroke.getKeyStroke('S'));
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								if (Mapper.sm == null)
								{
									try
									{
										Mapper.sm = new ScriptManager(Mapper.getFrame(), bi);
									}
									catch (NoClassDefFoundError ex)
									{
										JOptionPane.showMessageDialog(Mapper.getFrame(),
												"Scripting library missing -- scripting disabled");
									}
								}
								else
								{
									Mapper.sm.reset(bi);
								}
								Mapper.sm.setVisible(true);
							}
						});
						if (oneShotList.size() > 0)
						{
							sub.add(new MyMenuSeparator());
							it = oneShotList.iterator();
							while (it.hasNext())
							{
								final ScriptObj ftso = (ScriptObj) it.next();
								item = sub.add(ftso.getScriptName());
								item.setToolTipText(ftso.getScriptDescription());
								item.addActionListener(new ActionListener()
								{
									public void actionPerformed(ActionEvent e)
									{
										// One-shot scripts run on their own thread.
										// Mapper.scriptIcon names this icon only while the script
										// runs.
										Thread t = new Thread(new Runnable()
										{
											public void run()
											{
												Mapper.scriptIcon = bi;
												try
												{
													ftso.start();
												}
												catch (Exception exx)
												{
													Mapper.updateDebug(exx);
													JOptionPane.showMessageDialog(Mapper.getFrame(),
															"Script error:\n" + exx);
												}
												Mapper.scriptIcon = null;
											}
										});
										t.start();
									}
								});
							}
						}
						if (scriptList != null && scriptList.size() > 0)
						{
							sub.add(new MyMenuSeparator());
							it = scriptList.iterator();
							while (it.hasNext())
							{
								final ScriptObj ftso = (ScriptObj) it.next();
								JMenu sub2 = (JMenu) sub.add(new JMenu(ftso.getScriptName()));
								// The label reflects the state when the menu was built. The action
								// checks isRunning again when clicked.
								if (ftso.isRunning())
								{
									item = sub2.add("Stop");
								}
								else
								{
									item = sub2.add("Start");
								}
								item.addActionListener(new ActionListener()
								{
									public void actionPerformed(ActionEvent e)
									{
										Mapper.scriptIcon = bi;
										try
										{
											if (ftso.isRunning())
											{
												ftso.stop();
											}
											else
											{
												ftso.start();
											}
										}
										catch (Exception exx)
										{
											JOptionPane.showMessageDialog(Mapper.getFrame(),
													"Script error:\n" + exx);
										}
										Mapper.scriptIcon = null;
									}
								});
								JMenu tm = ftso.getScriptMenu();
								if (tm != null)
								{
									sub2.add(tm);
								}
							}
						}
					}
				}
			}
		}
	}

	/** creates a right click menu based on a mouse click on an icon on the MapIcon layer */
	public JPopupMenu createPopupMenu(KTree tree)
	{
		return createPopupMenu(null, tree);
	}

	/** creates a right click menu based on a mouse click on an icon on the MapIcon layer
	 * @param e A MouseEvent triggered from the MapIcon layer.
	 */
	public JPopupMenu createPopupMenu(MouseEvent e, KTree tree)
	{
		// The menu is handled by Mapper, so this always returns null.
		Mapper.getInstance().handlePopupMenu();
		return null;
	}

	/** Creates the "Play sound..." menu item, or a sub-menu with an item per client if
	 * clients are connected.
	 * @param menu Menu to add the "Play sound..." menu item to.
	 * @return the plain menu item, or null if the sub-menu was created.
	 */
	public final JMenuItem createPlayMenu(JPopupMenu menu, final BaseIcon bi)
	{
		JMenuItem item;
		if (isMaster())
		{
			ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
			// With clients connected, a submenu is added, with one entry for all players and one
			// entry per client, and null is returned. Otherwise the plain item is added and
			// returned.
			if (clients.size() > 0)
			{
				JMenu sub = (JMenu) menu.add(new JMenu("Play sound..."));
				sub.add(item = new JMenuItem("All Players"));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if (bi instanceof DocIcon)
						{
							TopLevel.getInstance().viewFile((DocIcon) bi, true);
						}
					}
				});
				sub.add(new MyMenuSeparator());
				Iterator it = clients.iterator();
				while (it.hasNext())
				{
					BaseIcon tbi = (BaseIcon) it.next();
					// Every entry in the client list is treated as a ClientIcon.
					final ClientWorker cw = ((ClientIcon) tbi).client;
					sub.add(item = new JMenuItem(cw.getName()));
					item.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							if (bi instanceof DocIcon)
							{
								SendMsg.soundFile(cw, (DocIcon) bi);
							}
						}
					});
				}
				return null;
			}
		}
		return menu.add(new JMenuItem("Play sound..."));
	}

}
