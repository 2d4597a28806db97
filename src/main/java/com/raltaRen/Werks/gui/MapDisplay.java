package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.IconFind;
import com.raltaRen.Werks.gui.components.IconQuickStat;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.DrawnItemDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.Border;

public class MapDisplay implements Externalizable
{
	/**
	 * Property name used for zoom change events.
	 */
	public static final String ZoomProperty = "Zoom";

	private static final long serialVersionUID = 1212750L;

	private IComponent icomp;

	private JScrollPane scrollPane;

	protected MapBackground map;

	public JPopupMenu menu;

	public JPopupMenu bandingMenu;

	/**
	 * Icons are keyed by a long id.
	 */
	private final HashMap<Long, BaseIcon> icons = new HashMap<Long, BaseIcon>();

	int scale;

	public boolean clearing;

	public boolean banding;

	JMenuItem pasteItem;

	/**
	 * Mouse and menu positions start at -1 until an event records them.
	 */
	public int mouseX = -1;

	public int mouseY = -1;

	int iconMouseX = -1;

	int iconMouseY = -1;

	public int menuMouseX = -1;

	public int menuMouseY = -1;

	private Point mapPoint = new Point();

	Rectangle2D.Double brect;

	Rectangle2D.Double menu_brect;

	/**
	 * The list is synchronized. Iterating over it still requires holding the list's own lock.
	 */
	private final List<BaseIcon> targeters = Collections.synchronizedList(new ArrayList<BaseIcon>());

	public boolean settingLeader;

	public BaseIcon pickup;

	Point bpoint;

	boolean done_deselecting;

	Point measurePoint1;

	Point measurePoint2;

	private String name;

	private long id;

	private boolean scrolling;

	private boolean revealSquare;

	ArrayList<Point> measureList;

	Rectangle measureRect;

	long lastDrag = 0;

	int oscale;

	GeneralPath selPath;

	GeneralPath polyPath;

	GeneralPath lastPolyPath;

	Point2D firstPolyPoint;

	GeneralPath menu_selPath;

	GeneralPath menu_polyPath;

	private MapIcon mapIcon;

	// scrolling direction
	public static final int Dir_None = 0;

	/**
	 * Directions are bit flags, so diagonals are unions: Dir_NE is 1|4 = 5 and Dir_SW is 2|8 = 10.
	 */
	public static final int Dir_N = 1;

	public static final int Dir_S = 2;

	public static final int Dir_E = 4;

	public static final int Dir_W = 8;

	public static final int Dir_NE = Dir_N | Dir_E;

	public static final int Dir_NW = Dir_N | Dir_W;

	public static final int Dir_SE = Dir_S | Dir_E;

	public static final int Dir_SW = Dir_S | Dir_W;

	public int scrollDirection = Dir_None;

	int scrollAmtX;

	int scrollAmtY;

	private boolean setting_order;

	private boolean doingFreehand;

	private boolean doingPolygon;

	private boolean aboutToDispose;

	private JScrollBar hsb;

	private JScrollBar vsb;

	private int scrollX;

	private int scrollY;

	public int tmX = -1;

	public int tmY = -1;

	private boolean centeringEffect;

	private boolean settingScale;

	private String scaleDistance;

	private EncounterIcon enIcon;

	private int fileDPI;

	// zooming stuff
	private boolean zoom_from_band;

	private boolean select_from_band;

	/*
	 * this is the non-settable label used to tell the user the size of a measured selection
	 */
	JLabel measureLabel;

	public float backMute = 1.0F;

	private static final String mHead = "<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">";

	private static final String mFoot = "</font></body></html>";

	private PropertyChangeSupport changeSupport;

	private BaseIcon potentialTarget;

	private BaseIcon firstTargeter;

	private Timer scrollTimer;

	private Timer zoomTimer;

	public DrawnItemDialog diDialog;

	private ArrayList<ScriptObj> scriptList;

	public boolean revealSuspended;

	private boolean enteredIcon;

	private MapFrame mapFrame;

	private DragTimer dragTimer;

	private IconFind iconFind;

	private int targetsAdded;

	private double settingScaleKeyPixels;

	// border shown while the map component does not have focus
	private Border unfocusedBorder = BorderFactory.createLineBorder(ImageCache.getThemeColour(
		"MapUnfocusedBorderColor", Color.darkGray), 2);

	// border shown while the map component has focus
	private Border focusedBorder = BorderFactory.createLineBorder(ImageCache.getThemeColour(
		"MapFocusedBorderColor", Color.yellow), 2);

	// keeps the remembered map frame bounds up to date
	private HierarchyBoundsListener boundsListener = new HierarchyBoundsListener()
	{
		public void ancestorMoved(HierarchyEvent e)
		{
			if (mapFrame != null)
			{
				Mapper.mapFrameBounds = mapFrame.getBounds();
			}
		}

		public void ancestorResized(HierarchyEvent e)
		{
			if (mapFrame != null)
			{
				Mapper.mapFrameBounds = mapFrame.getBounds();
			}
		}
	};

	private static boolean isMaster()
	{
		return (Boolean.getBoolean("raltaRen.isMaster"));
	}

	private static boolean isPlayer()
	{
		return (!Boolean.getBoolean("raltaRen.isMaster"));
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Stops the timer so it does not keep firing for a display being collected.
		if (scrollTimer != null)
		{
			scrollTimer.stop();
			scrollTimer = null;
		}
		removeAllIcons(true);

		changeSupport = null;
		dragTimer = null;
		super.finalize();
	}

	public MapDisplay()
	{
		icomp = new IComponent(this);

		// Scale starts at 100.
		scale = 100;

		scrollPane = new JScrollPane();
		// Both scroll bars are always hidden. Scrolling is driven from code through hsb and vsb,
		// 50 pixels per unit.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		hsb = scrollPane.getHorizontalScrollBar();
		vsb = scrollPane.getVerticalScrollBar();
		scrollPane.getHorizontalScrollBar().setUnitIncrement(50);
		scrollPane.getVerticalScrollBar().setUnitIncrement(50);
		scrollPane.setViewportView(icomp);

		// setup scroll pane border
		setupScrollPaneBorder();
	}

	// setup the scrollpane border to indicate focus
	private void setupScrollPaneBorder()
	{
		// the unfocused border is applied initially
		scrollPane.setBorder(unfocusedBorder);

		// watch for focus on the internal component
		icomp.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent fe)
			{
				if (scrollPane != null)
				{
					scrollPane.setBorder(focusedBorder);
				}
			}

			public void focusLost(FocusEvent fe)
			{
				if (scrollPane != null)
				{
					scrollPane.setBorder(unfocusedBorder);
				}
			}
		});
	}

	public void setMapIcon(final MapIcon mi)
	{
		mapIcon = mi;
	}

	public MapIcon getMapIcon()
	{
		return mapIcon;
	}

	// --change handling for zoom
	public synchronized void addPropertyChangeListener(final String propertyName,
		final PropertyChangeListener listener)
	{
		// Null listeners are ignored. The support object is created on the first real
		// registration.
		if (listener == null)
		{
			return;
		}
		if (changeSupport == null)
		{
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public synchronized void removePropertyChangeListener(final String propertyName,
		final PropertyChangeListener listener)
	{
		if ((listener == null) || (changeSupport == null))
		{
			return;
		}
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChange(final String propertyName, final Object oldValue,
		final Object newValue)
	{
		// Reads the field once because finalize can set changeSupport to null. The check and the
		// fire then use the same instance.
		PropertyChangeSupport pcs = changeSupport;
		if (pcs == null)
		{
			return;
		}
		// Equal non-null values fire nothing. If either value is null, the event always fires,
		// even when both are null.
		if ((oldValue != null) && (newValue != null) && oldValue.equals(newValue))
		{
			return;
		}
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	// scripts
	public ArrayList<ScriptObj> getScripts()
	{
		return (scriptList);
	}

	public void setScripts(ArrayList<ScriptObj> al)
	{
		scriptList = al;
	}

	public boolean scriptAssigned(ScriptObj so)
	{
		if (scriptList == null)
		{
			return (false);
		}
		for (ScriptObj tso : scriptList)
		{
			// Matches by equals, not identity. A null list means no scripts are assigned.
			if (tso.equals(so))
			{
				return (true);
			}
		}
		return (false);
	}

	public void removeScript(ScriptObj so)
	{
		if (scriptList == null)
		{
			return;
		}
		// Removes only the first entry equal to so, through the iterator so the loop stays valid.
		// The entry is disposed after it leaves the list.
		for (Iterator it = scriptList.iterator(); it.hasNext();)
		{
			ScriptObj tso = (ScriptObj) it.next();
			if (tso.equals(so))
			{
				it.remove();

				tso.dispose();

				return;
			}
		}
	}

	public void startScripts()
	{
		if (scriptList != null)
		{
			for (ScriptObj so : scriptList)
			{
				// Each map script is given loadStart() in list order. Nothing happens when the
				// list is null.
				so.loadStart();
			}
		}
	}

	// these are just hooks onto the Component

	public void setPreferredSize(Dimension d)
	{
		icomp.setPreferredSize(d);
	}

	public void add(Component c)
	{
		icomp.add(c);
	}

	/**
	 * Index 0 is the topmost child in Swing's painting order. When a DiceDialog already sits
	 * there, other components go in at index 1 so the dialog stays on top. A MeasureLabel is the
	 * exception and still goes to index 0, above the dialog.
	 */
	public void add(Component c, int i)
	{
		if (i == 0)
		{
			Component cc = getComponent(0);
			if ((cc != null) && (!(c instanceof MeasureLabel)) && (cc instanceof DiceDialog))
			{
				icomp.add(c, 1);
			}
			else
			{
				icomp.add(c, 0);
			}
		}
		else
		{
			icomp.add(c, i);
		}
	}

	public int getComponentCount()
	{
		return (icomp.getComponentCount());
	}

	public Component getComponent(int i)
	{
		// An out-of-range index gives null instead of an exception.
		if ((i >= 0) && (i < getComponentCount()) && (icomp != null))
		{
			return (icomp.getComponent(i));
		}
		return (null);
	}

	public IconQuickStat getIQS()
	{
		if (icomp != null)
		{
			// Returns the first IconQuickStat child, or null if none is present.
			for (Component c : icomp.getComponents())
			{
				if (c instanceof IconQuickStat)
				{
					return ((IconQuickStat) c);
				}
			}
		}
		return (null);
	}

	public void remove(Component c)
	{
		if (c != null)
		{
			icomp.remove(c);
		}
	}

	public void repaint()
	{
		// Repaints are dropped once disposal has begun.
		if (!aboutToDispose)
		{
			icomp.repaint();
		}
	}

	public void repaint(Rectangle r)
	{
		if (!aboutToDispose)
		{
			icomp.repaint(r);
		}
	}

	public Cursor getCursor()
	{
		return (icomp.getCursor());
	}

	public Component getComp()
	{
		return (icomp);
	}

	public void setCursor(Cursor c)
	{
		icomp.setCursor(c);
	}

	public Component getParent()
	{
		return (icomp.getParent());
	}

	public Rectangle getBounds()
	{
		return (icomp.getBounds());
	}

	/**
	 * Sizes the map background to the whole map at the origin. The map must already be set, as in
	 * getMapWidth and getMapHeight.
	 */
	public void setBounds()
	{
		map.setBounds(0, 0, getMapWidth(), getMapHeight());
	}

	public void setBounds(int x, int y, int w, int h)
	{
		icomp.setBounds(x, y, w, h);
	}

	// default focus for Component
	public void requestFocus()
	{
		icomp.requestFocus();
	}

	public boolean aboutToDispose()
	{
		return (aboutToDispose);
	}

	/**
	 * Sets the flag that stops repaints and passes it on to the map background when there is one.
	 * The shown code never clears it again.
	 */
	public void setAboutToDispose()
	{
		aboutToDispose = true;
		if (map != null)
		{
			map.setAboutToDispose();
		}
	}

	public MapBackground getMap()
	{
		return (map);
	}

	public int getMapWidth()
	{
		return (map.getMapWidth());
	}

	public int getMapHeight()
	{
		return (map.getMapHeight());
	}

	/**
	 * A master with undocked maps counts every loaded map as current. Docked masters and players
	 * count only the one map Mapper reports as current.
	 */
	public boolean isCurrent()
	{
		if (isMaster())
		{
			if (Mapper.config.mapsDocked())
			{
				return (Mapper.getCurrentMap() == this);
			}
			else
			{
				return (TopLevel.getInstance().mapLoaded(this));
			}
		}
		else
		// isPlayer()
		{
			return (Mapper.getCurrentMap() == this);
		}
	}

	public boolean isLoaded()
	{
		if (isMaster())
		{
			if (Mapper.config.mapsDocked())
			{
				return (TopLevel.getInstance().mapLoaded(this) || isCurrent());
			}
			else
			{
				return (TopLevel.getInstance().mapLoaded(this));
			}
		}
		else if (isPlayer())
		{
			return (isCurrent());
		}
		else
		{
			return (false);
		}
	}

	static JPopupMenu createStaticPopupMenu(final BaseIcon obi, KTree tree)
	{
		JPopupMenu menu = new JPopupMenu();

		JMenuItem item;
		menu.add(item = new JMenuItem("Import Map..."));
		item.setEnabled(!Mapper.isDemo3());
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				TopLevel.getInstance().importMap(null);
			}
		});
		menu.add(item = new JMenuItem("New Map..."));
		item.setEnabled(!Mapper.isDemo2());
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				TopLevel.getInstance().newMapAction();
			}
		});
		menu.add(item = new JMenuItem("New Folder..."));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				TopLevel.getInstance().newFolderAction(obi);
			}
		});
		TopLevel.getInstance().createPopupEditMenu(tree, obi, menu);

		// Makes the tree the popup's invoker.
		menu.setInvoker(tree);

		return (menu);
	}

	/**
	 * One-shots are global scripts whose type has bit 8 set and which report oneShot(). With no
	 * one-shots and no map scripts, only a plain "Script Manager" item is added. Otherwise
	 * everything goes under a "Scripts" submenu.
	 */
	private void createScriptMenu()
	{
		// see if we have any one-shots
		ArrayList<ScriptObj> oneShotList = new ArrayList<ScriptObj>();
		for (ScriptObj tso : Mapper.getScripts())
		{
			if (((tso.getType() & 8) != 0) && tso.oneShot())
			{
				oneShotList.add(tso);
			}
		}

		// add the script manager
		if ((oneShotList.size() > 0) || (scriptList != null && scriptList.size() > 0))
		{
			JMenuItem item;
			JMenu sub;

			menu.add(sub = new JMenu("Scripts"));

			item = sub.add("Script Manager");
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The shared ScriptManager is created on first use and is reset to this map on
					// later uses.
					if (Mapper.sm == null)
					{
						try
						{
							Mapper.sm = new ScriptManager(Mapper.getFrame(), MapDisplay.this);
						}
						catch (NoClassDefFoundError ex)
						{
							JOptionPane.showMessageDialog(Mapper.getFrame(),
								"Scripting library missing -- scripting disabled");
						}
					}
					else
					{
						Mapper.sm.reset(MapDisplay.this);
					}
					Mapper.sm.setVisible(true);
				}
			});

			// one shots first
			if (oneShotList.size() > 0)
			{
				sub.add(new MyMenuSeparator());

				for (ScriptObj tso : oneShotList)
				{
					final ScriptObj ftso = tso;
					item = sub.add(tso.getScriptName());
					item.setToolTipText(tso.getScriptDescription());
					item.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								ftso.start();
							}
							catch (Exception ex)
							{
								JOptionPane.showMessageDialog(Mapper.getFrame(), "Script error:\n" + ex);
							}
						}
					});
				}
			}

			// now for the map-specific scripts
			if (scriptList != null && scriptList.size() > 0)
			{
				sub.add(new MyMenuSeparator());

				for (ScriptObj tso : scriptList)
				{
					final ScriptObj ftso = tso;
					JMenu sub2 = new JMenu(tso.getScriptName());
					sub.add(sub2);
					// The label reflects the running state when the menu is built. The action
					// re-checks isRunning() at click time, so a stale label still toggles
					// correctly.
					if (tso.isRunning())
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
							catch (Exception ex)
							{
								JOptionPane.showMessageDialog(Mapper.getFrame(), "Script error:\n" + ex);
							}
						}
					});

					// A script may supply its own extra submenu. When it returns null, nothing is
					// added.
					JMenu tm = tso.getScriptMenu();

					if (tm != null)
					{
						sub2.add(tm);
					}
				}
			}
		}
		else
		{
			JMenuItem item = menu.add("Script Manager");
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (Mapper.sm == null)
					{
						try
						{
							Mapper.sm = new ScriptManager(Mapper.getFrame(), MapDisplay.this);
						}
						catch (NoClassDefFoundError ex)
						{
							JOptionPane.showMessageDialog(Mapper.getFrame(),
								"Scripting library missing -- scripting disabled");
						}
					}
					else
					{
						Mapper.sm.reset(MapDisplay.this);
					}
					Mapper.sm.setVisible(true);
				}
			});
		}
	}
}
