/*
 * Shows one map in a scroll pane and holds its background, the icons placed on it keyed by id, and
 * the passing state of the mouse and keyboard tools that act on it. Mouse and key handlers write
 * mouseX, mouseY and a set of mode fields (banding, freehand and polygon paths, targeting,
 * measuring, cone, reveal brush, edge and grab scrolling) that later handlers and the popup menus
 * read back. A press usually starts a mode, a drag extends it, and a release, key or menu choice
 * finishes it and clears it through cleanupAfterBanding, finishMeasuring, abortTargeting or
 * abortCone. Conversion helpers move between screen pixels and map units using the background's
 * zoom, screen units and map units and the shared dpi; on the master they resend the dpi whenever
 * the screen resolution differs from it. Icons and the background are sent to other programs
 * through SendMsg, saved and restored through Externalizable streams and XML, and released by
 * removeAllIcons.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.FadingLabel;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.IconFind;
import com.raltaRen.Werks.gui.components.IconQuickStat;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.DrawnItemDialog;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.gui.dialogs.PaintDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.MapLinkIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

/**
 * Map view state for rubber-band, freehand and polygon selection, image export and zooming.
 * Mouse and key handling for the map view: brush, pointer, cone, measuring, banding, lasso,
 * polygon and drag or key scrolling. Event coordinates are in map space and are clamped to the
 * map's width and height before use.
 */
public class MapDisplay implements Externalizable
{
	/**
	 * Property name for zoom events. scaleMap fires the same text as a literal with null old and
	 * new values, which the equality check in firePropertyChange lets through, so listeners hear
	 * about every rescale.
	 */
	public static final String ZoomProperty = "Zoom";

	private static final long serialVersionUID = 1212750L;

	/**
	 * Created in the constructor with a back reference to this display and set as the scroll
	 * pane's view. Repaint, cursor, focus, bounds and child component calls made on this display
	 * are passed on to it.
	 */
	private IComponent icomp;			// the outside-facing component

	/**
	 * Both scroll bars are hidden, so the view is moved through setViewPosition and through the
	 * bar values that grab scrolling sets. removeAllIcons sets it to null, after which the try
	 * blocks in the view helpers return defaults instead of failing.
	 */
	private JScrollPane scrollPane;

	/**
	 * Background the icons' components are added to; map width, height, zoom, grid and units all
	 * come from it. It is set by setMap, readExternal or readXML and set to null by
	 * removeAllIcons, and most methods here read it without a null check, so it must be set before
	 * they run.
	 */
	protected MapBackground map;

	/**
	 * Last popup built by createPopupMenu. mouseDragged returns at once while it is visible, so
	 * dragging over an open menu does not start or extend a tool underneath it.
	 */
	public JPopupMenu menu;

	/**
	 * Set by createBandingMenu and cleared by cleanupAfterBanding. While it is non-null,
	 * mouseMoved stops drawing the polygon preview and mouseClicked does not open a second banding
	 * menu on a double click.
	 */
	public JPopupMenu bandingMenu;

	/**
	 * Icons are keyed by a long id.
	 * Icons on this map keyed by a Long id. The initiative action works on a copy of these values.
	 */
	private final HashMap<Long, BaseIcon> icons = new HashMap<Long, BaseIcon>();

	/**
	 * Icon scale value read and written by setIconScale and getIconScale and stored in both the
	 * stream and XML forms. The constructor starts it at 100. It is separate from the background's
	 * zoom percent used by the conversion helpers.
	 */
	int scale;

	public boolean clearing;

	/**
	 * True while a rubber band, freehand path or polygon is in progress. A polygon or freehand
	 * press sets it, a drag sets it once a press has created brect, and cleanupAfterBanding and
	 * zoomTo clear it. mouseReleased uses it to decide whether to select, zoom or open the banding
	 * menu.
	 */
	public boolean banding;

	JMenuItem pasteItem;

	/**
	 * Mouse and menu positions start at -1 until an event records them.
	 * The mouse positions start at -1 until set. menuMouseX and menuMouseY keep the position from
	 * when the popup was last built.
	 */
	public int mouseX = -1;    // position of mouse cursor on the map

	public int mouseY = -1;

	/**
	 * Copy of the pointer position taken at the same moments as mouseX and mouseY, in mousePressed
	 * and mouseMoved.
	 */
	int iconMouseX = -1;

	int iconMouseY = -1;

	/**
	 * Pointer position frozen when createPopupMenu builds a menu, so icons created from that menu
	 * land where the right click was and not where the pointer moved afterwards. AddIcon sets both
	 * back to -1 after placing an icon when asked to reset them.
	 */
	public int menuMouseX = -1;

	public int menuMouseY = -1;

	/** Centre of the view when the map was last displayed. */
	private Point mapPoint = new Point();

	/**
	 * This variable holds the coordinates of the corners of the square drawn by
	 * the user to wipe away fog of war.
	 */
	Rectangle2D.Double brect;  //for banding

	/**
	 * Copy of brect taken when the banding menu closes. The menu's listener copies the live brect,
	 * selPath and polyPath into the menu_ fields and then clears the live ones through
	 * cleanupAfterBanding, so each menu action works from these copies and puts back what it needs
	 * before cleaning up again.
	 */
	Rectangle2D.Double menu_brect;  //for banding

	/**
	 * A thread-safe list of the icons that are currently doing the targeting.
	 * The list is synchronized. Iterating over it still requires holding the list's own lock.
	 * Synchronized because it is cleared in removeAllIcons while other threads may use it.
	 */
	private final List<BaseIcon> targeters = Collections.synchronizedList(new ArrayList<BaseIcon>());

	/**
	 * The flag used to indicate that the player is setting someone's party leader.
	 * It is false if <code>targeters</code> are targeters or if the player
	 * isn't doing anything.
	 */
	public boolean settingLeader;

	/**
	 * Icon waiting to pick up another one. startPickup sets it and shows a crosshair; doPickup
	 * passes it and the chosen icon to the top level, and abortPickup clears it and restores the
	 * default cursor.
	 */
	public BaseIcon pickup;

	/**
	 * Corner of the rubber band anchored at the press. Each drag rebuilds brect from this point to
	 * the clamped pointer, so the band can grow in any direction from the press.
	 */
	Point bpoint;

	/**
	 * Lets the first drag of a new band clear the current selection once, unless shift is held.
	 * mouseReleased sets it back to false at the end of every band.
	 */
	boolean done_deselecting;

	/**
	 * Set by startMeasuring, snapped to the grid when snapping is on and the scale is not being
	 * set. finishMeasuring does nothing unless both measure points are set, and sets both back to
	 * null at the end.
	 */
	Point measurePoint1;  // measuring beginning point

	Point measurePoint2;  // measuring end point

	private String name;

	private long id;

	/**
	 * Local flag paired with the shared scrolling state. Only the display that started a
	 * middle-button grab or an Alt key scroll has it set, so only that display ends the scroll and
	 * restores its own cursor.
	 */
	private boolean scrolling;

	/** The flag used to indicate if user is doing square or circle */
	private boolean revealSquare;

	/**
	 * Corners of a multi-leg measurement in screen pixels, starting with measurePoint1. The drag
	 * timer and the space key append the current end point, backspace removes the newest corner
	 * but keeps the start, and measureDistance sums the legs from the newest back. It is null
	 * while not measuring, and startMeasuring does not replace it while targeting.
	 */
	ArrayList<Point> measureList;

	/**
	 * Bounding rectangle of the current measurement, used to repaint it when measuring ends. While
	 * setting the scale it holds a single leg, and finishMeasuring takes that leg's diagonal as
	 * the pixel length the typed distance should stand for.
	 */
	Rectangle measureRect;

	/**
	 * Time in milliseconds of the last measuring drag. The drag timer only adds a corner once the
	 * pointer has stayed still for the configured drag delay since this time.
	 */
	long lastDrag = 0;

	/**
	 * Zoom percent at which measureList and measurePoint1 were recorded. measureDistance rescales
	 * those points in place when the zoom has changed since then and afterwards stores the current
	 * zoom here.
	 */
	int oscale;

	/** The path drawn when the user is doing an irregular freehand shape to wipe away fog of war. */
	GeneralPath selPath; // freehand region

	/** The path drawn when the user is doing a polygon with mouse clicks to wipe away fog of war. */
	GeneralPath polyPath; // polygon region

	/**
	 * Preview polygon drawn by the previous mouseMoved. The next move repaints the union of the
	 * old and new outlines so the old closing edge is erased, and cleanupAfterBanding includes it
	 * in its final repaint before clearing it.
	 */
	GeneralPath lastPolyPath;

	/**
	 * First vertex of the polygon. New vertices snap to its x or y when they come within 10 pixels
	 * of it, unless a modifier is held, which makes it easy to close a shape with straight edges.
	 */
	Point2D firstPolyPoint;

	GeneralPath menu_selPath; // freehand region

	/**
	 * Polygon copy kept for the banding menu, taken when the menu closes, in the same way as
	 * menu_brect and menu_selPath.
	 */
	GeneralPath menu_polyPath;

	/**
	 * Tree node for this map. Context menu actions such as Rename, Remove, Delete and the new item
	 * entries pass it to the top level, and removeAllIcons sets it to null.
	 */
	private MapIcon mapIcon;

	// scrolling direction
	public static final int Dir_None = 0;

	/**
	 * Direction values are bit flags, so each diagonal is the OR of one vertical and one
	 * horizontal flag; setScrollDirection adds at most one of each, which gives the same sums. For
	 * example north-east is 1 | 4 = 5, the value of Dir_NE.
	 */
	public static final int Dir_N = 1;

	public static final int Dir_S = 2;

	public static final int Dir_E = 4;

	public static final int Dir_W = 8;

	public static final int Dir_NE = Dir_N | Dir_E;

	public static final int Dir_NW = Dir_N | Dir_W;

	public static final int Dir_SE = Dir_S | Dir_E;

	public static final int Dir_SW = Dir_S | Dir_W;

	/**
	 * Current edge-scroll direction, set from the pointer by setScrollDirection. While it is not
	 * Dir_None, a press does not start a band, a release does not finish a centring effect and
	 * mouseClicked scrolls one step instead of clearing the selection.
	 */
	public int scrollDirection = Dir_None;

	/**
	 * Pixels the view moves per scroll step on this axis, equal to how far the pointer has gone
	 * into the 20 pixel edge band while the left button is down, and 0 otherwise, so hovering over
	 * an edge changes the cursor without scrolling.
	 */
	int scrollAmtX;

	int scrollAmtY;

	/** Flag used to track whether the user is setting the order for DrawnItems. */
	private boolean setting_order;

	/** Indicates that mouse dragging should draw a freehand selection on the map. */
	private boolean doingFreehand;

	/** Indicates that mouse-clicking should draw a polygon on the map. */
	private boolean doingPolygon;

	/**
	 * Once set, repaint calls stop reaching the component, and setAboutToDispose also passes the
	 * state on to the background.
	 */
	private boolean aboutToDispose;

	/**
	 * Scroll bars taken from the scroll pane in the constructor, so grab and key scrolling can
	 * move the view by adding to their values directly.
	 */
	private JScrollBar hsb;

	private JScrollBar vsb;

	/**
	 * Anchor of a grab scroll in component coordinates. Each drag moves the bars by the distance
	 * from the anchor and then moves the anchor by the same amount, because the component has
	 * moved under the pointer by that distance.
	 */
	private int scrollX;

	private int scrollY;

	//This point stores the previous X, Y location of the potential target location
	// used by right click measurement
	public int tmX = -1;

	/**
	 * Both -1 until targeting records a point. repaintTargetArea and paintTargetArea repaint a 40
	 * by 40 square around this earlier point as well as one around the new pointer, so the old
	 * target marker is erased.
	 */
	public int tmY = -1;

	/** The flag used to indicate whether we're doing a circular effect. */
	private boolean centeringEffect;

	/**
	 * True from the Set scale menu choice until finishMeasuring. It turns off snapping during the
	 * measurement, makes the formatters record scaleDistance, keeps the last leg in measureRect,
	 * disables the label timer, and enables the ctrl-arrow keys that adjust scale and grid offset.
	 */
	private boolean settingScale;

	/**
	 * Text of the last distance formatted while setting the scale, shown in the prompt that asks
	 * what the measurement represents. finishMeasuring substitutes a zero distance when it is null
	 * or empty and clears it afterwards.
	 */
	private String scaleDistance;

	/**
	 * Encounter waiting to be placed. The next left release launches it into the band rectangle,
	 * and while it is set the popup offers Abort Encounter Launch.
	 */
	private EncounterIcon enIcon;

	/**
	 * Dpi read from an XML map. After reading, readXML compares it with the screen resolution and,
	 * when they differ, scales the map units and icon positions by their ratio.
	 */
	private int fileDPI;

	// zooming stuff
	private boolean zoom_from_band;

	/**
	 * Set while S or L is held. While set, releasing a band selects its icons instead of opening
	 * the banding menu, dragging selects in real time, and shift does not square the band.
	 */
	private boolean select_from_band;

	/*
	 * this is the non-settable label used to tell the user the size of a measured selection
	 */
	JLabel measureLabel; // floating label used for measuring

	/**
	 * Background brightness factor passed to adjustMuting. Minus lowers it by 0.1 while it is
	 * above 0.1, shift-plus raises it by 0.1 while it is below 1.9, and plain plus puts it back to
	 * 1.0; it is saved and read as the mute tag in XML.
	 */
	public float backMute = 1.0F;

	private static final String mHead = "<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">";

	private static final String mFoot = "</font></body></html>";

	/**
	 * Created on the first addPropertyChangeListener call, so firePropertyChange does nothing
	 * while nobody has registered.
	 */
	private PropertyChangeSupport changeSupport;

	/**
	 * Icon under the pointer during targeting, set through setPotentialTarget. A press adds it as
	 * a target of every targeter, and measureDistance measures from firstTargeter to it instead of
	 * between points when both are set.
	 */
	private BaseIcon potentialTarget;

	/**
	 * Its centre starts the measuring line in startTargeting, and it is cleared by abortTargeting.
	 */
	private BaseIcon firstTargeter;// The object that started this targeting effort.

	/**
	 * Repeats every 100 ms while a button is held in an edge band, calling scrollMap.
	 * mouseReleased stops it and sets it to null, and the callback also sets it to null once it
	 * finds it stopped.
	 */
	private Timer scrollTimer;

	/**
	 * One-shot 200 ms timer started by the first A press. A second A before it fires stops it and
	 * zooms to the current combatant; if it fires first, the view zooms to all combatants.
	 */
	private Timer zoomTimer;

	public DrawnItemDialog diDialog;

	/**
	 * Scripts attached to this map; it may be null, and the script helpers here check for null
	 * before using it.
	 */
	private ArrayList<ScriptObj> scriptList;

	/**
	 * Set when the pointer leaves the map and cleared when it enters again.
	 */
	public boolean revealSuspended;

	/**
	 * True while the pointer is over an icon. The deferred exit handler returns early when it is
	 * set, so moving from the map onto an icon is not handled as leaving the map.
	 */
	private boolean enteredIcon;

	/**
	 * Separate window used while maps are undocked; dockMap sets it to null when docking and
	 * removeAllIcons disposes it.
	 */
	private MapFrame mapFrame;

	/**
	 * Timer that adds a measurement corner after a pause in dragging. Releasing the mouse or
	 * pressing Escape while measuring stops it and sets it to null.
	 */
	private DragTimer dragTimer;

	/**
	 * Find window opened by shift-F; opening a new one disposes the old one, and removeAllIcons
	 * disposes it.
	 */
	private IconFind iconFind;

	//This stores a count of the number of targets added with the current targeting effort.
	private int targetsAdded;

	/**
	 * Grid size in pixels changed by ctrl-left and ctrl-right while setting the scale. A value of
	 * 0 means the next key press starts from the background's current grid size; choosing Set
	 * scale sets it back to 0.
	 */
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
		// Stores the undocked window's bounds in Mapper.mapFrameBounds whenever an ancestor moves
		// or resizes. loadMapImage registers this listener only when maps are undocked, and
		// undisplay removes it.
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

	/**
	 * Reads the raltaRen.isMaster system property on each call. isPlayer returns its negation, so
	 * each display is in exactly one of the two roles at any moment.
	 */
	private static boolean isMaster()
	{
		return (Boolean.getBoolean("raltaRen.isMaster"));
	}

	private static boolean isPlayer()
	{
		return (!Boolean.getBoolean("raltaRen.isMaster"));
	}

	/**
	 * Stops the scroll timer and releases icons, background, scripts and window through
	 * removeAllIcons(true) when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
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

	/**
	 * Builds the component and a scroll pane with hidden bars and a 50 pixel unit increment. map
	 * is still null afterwards, so setMap, readExternal or readXML must run before any method that
	 * reads the map size or zoom.
	 */
	public MapDisplay()
	{
		icomp = new IComponent(this);

		scale = 100;

		scrollPane = new JScrollPane();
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
			// The null checks matter after removeAllIcons has set scrollPane to null while focus
			// events can still arrive for the component.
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
		// A null listener is ignored rather than registered, which also avoids creating the
		// support object for nothing.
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

	/**
	 * Skips the event when nobody listens, or when both values are non-null and equal. With a null
	 * value on either side the event is passed on, which is how scaleMap reports a zoom with null
	 * values.
	 */
	protected void firePropertyChange(final String propertyName, final Object oldValue,
		final Object newValue)
	{
		PropertyChangeSupport pcs = changeSupport;
		if (pcs == null)
		{
			return;
		}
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

	/**
	 * Compares with equals rather than identity, and returns false when no script list exists.
	 */
	public boolean scriptAssigned(ScriptObj so)
	{
		if (scriptList == null)
		{
			return (false);
		}
		for (ScriptObj tso : scriptList)
		{
			if (tso.equals(so))
			{
				return (true);
			}
		}
		return (false);
	}

	/**
	 * Removes and disposes only the first matching script, then returns; a null list is ignored.
	 */
	public void removeScript(ScriptObj so)
	{
		if (scriptList == null)
		{
			return;
		}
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

	/**
	 * Calls loadStart on each attached script, in list order.
	 */
	public void startScripts()
	{
		if (scriptList != null)
		{
			for (ScriptObj so : scriptList)
			{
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
	 * Index 0 puts a component on top of the others. When the current top component is a
	 * DiceDialog and the new one is not a MeasureLabel, it goes just below, at index 1, so the
	 * dice dialog stays in front.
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

	/**
	 * Returns null for an index outside 0 to count-1 instead of throwing.
	 */
	public Component getComponent(int i)
	{
		if ((i >= 0) && (i < getComponentCount()) && (icomp != null))
		{
			return (icomp.getComponent(i));
		}
		return (null);
	}

	/**
	 * Returns the first IconQuickStat among the component's children, or null when there is none.
	 */
	public IconQuickStat getIQS()
	{
		if (icomp != null)
		{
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
	 * Sizes the background to the full map width and height at the origin.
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
	 * On the master with docked maps, and on players, the display counts as current when it is the
	 * shared current map. An undocked master map counts as current when the top level reports it
	 * loaded.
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

	/**
	 * A docked master map is loaded when the top level lists it or it is current; an undocked one
	 * only when listed. Players treat only the current map as loaded.
	 */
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

	/**
	 * Menu for a tree node with no map display: Import Map, New Map and New Folder, then the
	 * shared edit items. The demo checks disable the first two.
	 */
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

		menu.setInvoker(tree);

		return (menu);
	}

	/**
	 * Adds a Scripts submenu when one-shot map scripts or scripts on this map exist, and a single
	 * Script Manager item otherwise. One-shots come first and start directly when chosen. Each
	 * script on this map gets its own submenu with Start or Stop, chosen from its running state
	 * when the menu was built, plus the script's own menu when it supplies one.
	 */
	private void createScriptMenu()
	{
		// see if we have any one-shots
		ArrayList<ScriptObj> oneShotList = new ArrayList<ScriptObj>();
		for (ScriptObj tso : Mapper.getScripts())
		{
			// A global script counts as a map one-shot when its type has the ST_Map bit set and it
			// is flagged as one-shot.
			if (((tso.getType() & KWScript.ST_Map) != 0) && tso.oneShot())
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
					// The manager is created once and reused with reset on later openings. If the
					// scripting classes cannot be loaded, the error is reported and nothing opens.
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
							return;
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
								// The running state is read again at click time, so an item
								// labelled Start still stops a script that began after the menu
								// was built.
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
							return;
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

  /**
   * Builds the map context menu anew on each call. Players get a short fixed menu and return
   * early; a node that is not mutable gets only New Map and edit items. Otherwise the menu grows
   * with Create, Modify, Options, Save, Select, chat and Send to sections, each gated by whether
   * exactly one node is selected, whether the map is loaded and whether it is current. The invoker
   * is the tree when one is passed, otherwise the map component.
   */
  public JPopupMenu createPopupMenu(BaseIcon obi, final KTree tree) {
    boolean single = true;
    final boolean loaded = isLoaded();

    // Freezes the click position before building items, because mouseX moves while the menu is
    // open and AddIcon places new icons at menuMouseX and menuMouseY.
    menuMouseX = mouseX;
    menuMouseY = mouseY;

    // A master right click on empty map space behaves as if the map's own tree node had been
    // chosen, selecting it in the tree.
    if ((obi == null) && isMaster()) {
      TopLevel.getInstance().cTree.setSelectionPath(new TreePath(mapIcon.getPath()));
      obi = mapIcon;
    }

    if (tree != null) {
      // With several tree paths selected, the creation, rename, options and export entries meant
      // for a single map are left out.
      single = (tree.getSelectionPaths().length == 1);
    }

    menu = new JPopupMenu();
    // Players get circle, square and cone effects or their aborts, docking, chat, paint tools,
    // dice, scripts and image saving, then the method returns.
    if (isPlayer()) {
      if (!centeringEffect()) {
        JMenuItem item = menu.add(new JMenuItem("Center circular effect", ImageCache.getSmallIcon("circle.gif")));
                        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            startCircularEffect();
          } // actionPerformed
        }); // action listener
        item = menu.add(new JMenuItem("Center square effect", ImageCache.getSmallIcon("square.gif")));
                        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            startSquareEffect();
          } // actionPerformed
        }); // action listener
        
        // The cone item toggles: it arms cone mode and shows the cone cursor, and while cone mode
        // is armed the item is labelled as an abort instead.
        if (!Mapper.cone) {
          item = menu.add(new JMenuItem("Cone effect", ImageCache.getSmallIcon("cone.gif")));
        }
        else {
          item = menu.add("Abort cone effect");
        }
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (Mapper.cone) {
              abortCone();
            }
            else {
              Mapper.cone = true;
              setCursor(Mapper.getInstance().cursor_c);
            }
          }
        });

        menu.add(new MyMenuSeparator());
      } 
      else {
        JMenuItem item = menu.add("Abort center effect");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            abortCircularEffect();
          } // actionPerformed
        }); // action listener
        
        menu.add(new MyMenuSeparator());
      }
      
      // dock option      
      JMenuItem item;
      if (Mapper.config.mapsDocked()) {
        item = menu.add("Undock Map");
      } else {
        item = menu.add("Dock Map");
      }
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The view centre is saved before the docking setting flips, so the new container can
          // centre on the same spot.
          setMapPoint();
          Mapper.config.setMapsDocked(!Mapper.config.mapsDocked());
          Mapper.config.save();
          ClientTop.getInstance().dockMaps();
        } // actionPerformed
      }); // action listener
      
      item = menu.add("Enter chat message...");
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Mapper.chatPanel.activate();
        } // actionPerformed
      }); // action listener
      
      // Paint tools menu option
      item = menu.add(new JCheckBoxMenuItem("Paint Tools"));
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                                 Toolkit.getDefaultToolkit()
                                                 .getMenuShortcutKeyMask(),
                                                 true));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          if (cb.isSelected()) {
            Mapper.paintDialog = new PaintDialog(Mapper.getFrame());
            Mapper.paintDialog.setVisible(true);
          } // if
          else {
            if (Mapper.paintDialog != null) {
              Mapper.paintDialog.closeDialog();
              Mapper.paintDialog = null;
            } // if
          } // else
        } // actionPerformed
      }); // action listener
      // The check box shows whether a paint dialog is currently open; choosing it opens a new one
      // or closes the current one.
      item.setSelected(Mapper.paintDialog != null);

      // Dice arbitrary roll menu option
      item = menu.add("Roll arbitrary...");
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 0));
             item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          BaseIcon.arbitraryRoll(null);
        } // actionPerformed
      }); // action listener

      if ((scriptList != null) && (scriptList.size() > 0)) {
        JMenu sub = (JMenu) menu.add(new JMenu("Scripts"));

        item = sub.add("Script Manager");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (Mapper.sm == null) {
              try {
                Mapper.sm = new ScriptManager(Mapper.getFrame(), MapDisplay.this);
              }
              catch (NoClassDefFoundError ex) {
                JOptionPane.showMessageDialog(Mapper.getFrame(), "Scripting library missing -- scripting disabled");
                return;
              }
            }
            else {
              Mapper.sm.reset(MapDisplay.this);
            }
            Mapper.sm.setVisible(true);
          } // actionPerformed
        }); // action listener
        
        Iterator it = scriptList.iterator();

        while (it.hasNext()) {
          final ScriptObj tso = (ScriptObj) it.next();
          JMenu sub2 = (JMenu) sub.add(new JMenu(tso.getScriptName()));

          if (tso.isRunning()) {
            item = sub2.add("Stop");
          }
          else {
            item = sub2.add("Start");
          }
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              try {
                if (tso.isRunning()) {
                  tso.stop();
                }
                else {
                  tso.start();
                }
              }
              catch (Exception ex) {
                JOptionPane.showMessageDialog(Mapper.getFrame(), "Script error:\n" + ex);
              } 
            } // actionPerformed
          }); // action listener
          JMenu tm = tso.getScriptMenu();
          if (tm != null) {
            sub2.add(tm);
          }
        } // while
      } // if
      else {
        item = menu.add("Script Manager");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (Mapper.sm == null) {
              try {
                Mapper.sm = new ScriptManager(Mapper.getFrame(), MapDisplay.this);
              }
              catch (NoClassDefFoundError ex) {
                JOptionPane.showMessageDialog(Mapper.getFrame(), "Scripting library missing -- scripting disabled");
                return;
              }
            }
            else {
              Mapper.sm.reset(MapDisplay.this);
            }
            Mapper.sm.setVisible(true);
          } // actionPerformed
        }); // action listener
      } // else
      
      // save map image option
      item = menu.add("Save map image (full)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(true, false, false);
        } // actionPerformed
      }); // action listener
      item = menu.add("Save map image (visible)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(false, false, false);
        } // actionPerformed
      }); // action listener
      item = menu.add("Save map image (visible to chat)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Holding shift while choosing this item asks for the chat image folder again.
          saveMapImage(false, true, ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0));
        } // actionPerformed
      }); // action listener

      if (tree == null) {
        menu.setInvoker(icomp);
      }
      else {
        menu.setInvoker(tree);
      }
      return (menu);
    } // if

    // For a node that is not mutable only New Map and, from the tree, the edit menu are offered.
    if ((obi != null) && !obi.isMutable()) {
      if (single) {
        JMenuItem item = menu.add("New Map...");
        item.setEnabled(!Mapper.isDemo3());
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newMapAction();
          } // actionPerformed
        }); // action listener
      } // if

      if (tree == null) {
        menu.setInvoker(icomp);
      }
      else {
        TopLevel.getInstance().createPopupEditMenu(tree, obi, menu);
        menu.setInvoker(tree);
      }
      return (menu);
    } // if

    if (enIcon != null) {
      JMenuItem item = menu.add("Abort Encounter Launch");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          enIcon = null;
        } // actionPerformed
      }); // action listener
    } // if

    if (loaded && setting_order) {
      JMenuItem item = menu.add("Stop marching order");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          stopSettingOrder();
        } // actionPerformed
      }); // action listener
    } // if

    if (single) {
      JMenu sub;
      JMenuItem item;
      menu.add(sub = new JMenu("Create"));
      
      // Effects need a loaded map and no targeting in progress, since both use the pointer.
      if (loaded && !isTargeting()) {
        if (!centeringEffect()) {
          sub.add(item = new JMenuItem("Center circular effect", ImageCache.getSmallIcon("circle.gif")));
                          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              startCircularEffect();
            } // actionPerformed
          }); // action listener
          sub.add(item = new JMenuItem("Center square effect", ImageCache.getSmallIcon("square.gif")));
                          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              startSquareEffect();
            } // actionPerformed
          }); // action listener
          
          if (!Mapper.cone) {
            sub.add(item = new JMenuItem("Cone effect", ImageCache.getSmallIcon("cone.gif")));
          }
          else {
            sub.add(item = new JMenuItem("Abort cone effect"));
          }
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              if (Mapper.cone) {
                abortCone();
              }
              else {
                Mapper.cone = true;
                setCursor(Mapper.getInstance().cursor_c);
              }
            }
          });
        } // if
        else {
          item = sub.add("Abort circular effect");
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              abortCircularEffect();
            } // actionPerformed
          }); // action listener
        } // else
      } // if
      sub.add(item = new JMenuItem("Doc...",
                                   ImageCache.getSmallIcon("DocTreeIcon", "doc.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newDocAction(mapIcon);
        } // actionPerformed
      }); // action listener
      
      // Drawn items and encounters are offered only when this map is the current one.
      if (isCurrent()) {
        sub.add(item = new JMenuItem("Drawn Item...",
                                     ImageCache.getSmallIcon("fhand.gif")));
                        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            diDialog = new DrawnItemDialog(TopLevel.getInstance(), map, null,
                                           "New Drawn Item");
            map.setDrawnItem(diDialog.getItem());
            diDialog.setVisible(true);
          } // actionPerformed
        }); // action listener
        sub.add(item = new JMenuItem("Encounter...",
                                     ImageCache.getSmallIcon("EncounterTreeIcon", "encounter.gif")));
                        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newEncounterAction(MapDisplay.this);
          } // actionPerformed
        }); // action listener
      } // if
      
      sub.add(item = new JMenuItem("Folder...",
                                   ImageCache.getSmallIcon("FolderTreeIcon", "folder.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newFolderAction(mapIcon);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Image...",
                                   ImageCache.getSmallIcon("ImageTreeIcon", "image.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newImageAction(mapIcon);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Import icon(s)...", ImageCache.getSmallIcon("CharacterTreeIcon", "Character.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Mapper.getInstance().disableInput();
          TopLevel.getInstance().importIcons(MapDisplay.this,0);
          Mapper.getInstance().enableInput();
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Import Drawn Item...", ImageCache.getSmallIcon("fhand.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Mapper.getInstance().disableInput();
          TopLevel.getInstance().importDrawnItem(MapDisplay.this);
          Mapper.getInstance().enableInput();
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Item...",
                                   ImageCache.getSmallIcon("ItemTreeIcon", "Item.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // From the map the menu event is passed on and the menu's area repainted; from the tree
          // a new event with this display as source and command map is passed instead.
          if (tree == null) {
            TopLevel.getInstance().newItemAction(e);
            repaint(menu.getBounds());
          }
          else {
            TopLevel.getInstance().newItemAction(new ActionEvent(MapDisplay.this, 0, "map"));
          }
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Item (from Browser)...",
                                   ImageCache.getSmallIcon("ItemTreeIcon", "Item.gif")));
      item.setEnabled(!Mapper.isDemo2());
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (TopLevel.getInstance().itemBrowser == null) {
            TopLevel.getInstance().itemBrowser = new IconBrowser(TopLevel.getInstance(), BaseIcon.T_Item);
          }
          TopLevel.getInstance().itemBrowser.setVisible(true);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Movie...", ImageCache.getSmallIcon("MovieTreeIcon", "movie.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newMovieAction(mapIcon);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Note...",
                                   ImageCache.getSmallIcon("NoteTreeIcon", "note.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newNoteAction(mapIcon);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("NPC...",
                                   ImageCache.getSmallIcon("NpcTreeIcon", "NPC.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (tree == null) {
            TopLevel.getInstance().newNpcAction(e);
            repaint(menu.getBounds());
          }
          else {
            TopLevel.getInstance().newNpcAction(new ActionEvent(MapDisplay.this, 0, "map"));
          }
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("NPC (from Browser)...", ImageCache.getSmallIcon("NpcTreeIcon", "NPC.gif")));
      item.setEnabled(!Mapper.isDemo2());
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (TopLevel.getInstance().npcBrowser == null) {
            TopLevel.getInstance().npcBrowser = new IconBrowser(TopLevel.getInstance(), BaseIcon.T_NPC);
          }
          TopLevel.getInstance().npcBrowser.setVisible(true);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Sound...", ImageCache.getSmallIcon("SoundTreeIcon", "sound2.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().addSoundAction(tree, MapDisplay.this);
        } // actionPerformed
      }); // action listener
     sub.add(item = new JMenuItem("URL...", ImageCache.getSmallIcon("UrlTreeIcon", "url.png")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newUrlAction(mapIcon);
        } // actionPerformed
      }); // action listener
    } // if

    JMenu sub;
    menu.add(sub = new JMenu("Modify"));

    if (single) {
      JMenuItem item = sub.add("Map Options...");
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, 0));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().setGridAction(MapDisplay.this);
        } // actionPerformed
      }); // action listener
      
      item = sub.add("Rename...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().renameAction(mapIcon);
        } // actionPerformed
      }); // action listener
    } // if
    
    JMenuItem item = sub.add("Remove");
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        TopLevel.getInstance().removeAction(mapIcon);
      } // actionPerformed
    }); // action listener
    
    if (loaded) {
      if (Mapper.roundPanel != null) {
        item = sub.add("Set initiatives...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Passes a copy of the icon values, so the dialog works on a fixed list even if icons
            // change meanwhile.
            Collection<BaseIcon> o = icons.values();

            setInitiatives(new ArrayList<BaseIcon>(o));
          } // actionPerformed
        }); // action listener
      } // if
      item = sub.add("Set scale...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // When the config asks, a dialog explains the tool first and its check box decides
          // whether to ask next time. On yes, or at once when not asking, settingScale is set, the
          // key-adjusted pixel count goes back to 0 and measuring is turned on.
          if (Mapper.config.askScale()) {
            Object[] message = new Object[2];
            JCheckBox cb = new KCheckBox("Show this dialog next time?", true);
            message[0] = "This will turn on the measurement tool.  Measure\na distance on the map.  When you finish, a dialog\nwill open where you can set the map scale\naccording to the distance you measured.\nContinue?";
            message[1] = cb;
            int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, "Set Map Scale", JOptionPane.YES_NO_OPTION);
            Mapper.config.setAskScale(cb.isSelected());
            Mapper.config.save();
            if (r == JOptionPane.YES_OPTION) {
              settingScale = true;
              settingScaleKeyPixels = 0;
              TopLevel.getInstance().toggleMeasurement();
            }
          }
          else {
            settingScale = true;
            settingScaleKeyPixels = 0;
            TopLevel.getInstance().toggleMeasurement();
          }
        } // actionPerformed
      }); // action listener
    } // if
    item = sub.add("Delete...");
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        TopLevel.getInstance().deleteAction(mapIcon, true);
      } // actionPerformed
    }); // action listener
    TopLevel.getInstance().buildMapPartyMenu(this, menu);

    // options submenu
    if (single && loaded) {
      menu.add(sub = new JMenu("Options"));
      if (iconsAreHidden()) {
        item = sub.add("Reveal hidden Icons");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The undo entry is pushed with the current hidden icons before revealing them, so it
            // holds the set that is about to change.
            Mapper.undo.push(Undo.UT_RevealHiddenIcons, new Object[] {getHiddenIcons()});
            revealIcons();
          } // actionPerformed
        }); // action listener
      } // if
      if (iconsAreDead()) {
        item = sub.add("Hide dead Icons");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            Mapper.undo.push(Undo.UT_HideDeadIcons, new Object[] {getDeadIcons(false)});
            hideDeadIcons();
          } // actionPerformed
        }); // action listener
      } // if

      if (iconsAreHidden() || iconsAreDead()) {
        sub.add(new MyMenuSeparator());
      }

      item = sub.add("Freehand region");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Targeting is aborted first so the region tool does not compete with it for clicks.
          abortTargeting();
          startRevealPath();
        } // actionPerformed
      }); // action listener
      item = sub.add("Polygonal region");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          abortTargeting();
          startRevealPolygon();
        } // actionPerformed
      }); // action listener

      if (map.getObscurementOn()) {
        item = sub.add("Conceal All (GM)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
        	// The undo entry captures the current hidden area before obscureAll replaces it, and
        	// the change is then sent to others.
        	Mapper.undo.push(Undo.UT_ObscureAllGM,
                      new Object[] {MapDisplay.this,
                      map.hiddenArea});

            map.obscureAll();
            SendMsg.obscureAll(MapDisplay.this, 1);  // Group Master/GM
          } // actionPerformed
        }); // action listener
        
        item = sub.add("Reveal All (GM)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Reveals a rectangle covering the image plus its border width and height, then
            // repaints the visible part.
            map.revealArea(new Rectangle(0, 0,
                                         map.getImageWidth() + map.getMapBorderWidth(),
                                         map.getImageHeight() + map.getMapBorderHeight()), true, false);
            map.repaint(getViewRect());
          } // actionPerformed
        }); // action listener
      } // if

      if (map.client_obscure_on) {
        item = sub.add("Conceal All (Client)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (map.clientHiddenArea != null) {
              // An undo entry holding the client hidden area is pushed before concealing, and
              // nothing happens when there is no client hidden area.
              Mapper.undo.push(40,
                        new Object[] {MapDisplay.this,
                        map.clientHiddenArea});
              map.clientObscureAll();
              SendMsg.obscureAll(MapDisplay.this, 2);  // Player
            } // if
          } // actionPerformed
        }); // action listener
      } // if
      // Paint tools menu item
      sub.add(item = new JCheckBoxMenuItem("Paint Tools"));
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                                 Toolkit.getDefaultToolkit()
                                                 .getMenuShortcutKeyMask(),
                                                 true));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          if (cb.isSelected()) {
            Mapper.paintDialog = new PaintDialog(Mapper.getFrame());
            Mapper.paintDialog.setVisible(true);
          } // if
          else {
            if (Mapper.paintDialog != null) {
              Mapper.paintDialog.closeDialog();
              Mapper.paintDialog = null;
            } // if
          } // else
        } // actionPerformed
      }); // action listener
      item.setSelected(Mapper.paintDialog != null);

      sub.add(item = new JCheckBoxMenuItem("Show Obscurement"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          Mapper.undo.push(Undo.UT_ShowObscurement,
                    new Object[] {MapDisplay.this,
                    Boolean.valueOf(map.getObscurementOn()),
                    Boolean.valueOf(map.client_obscure_on)});

          // Turning obscurement off also turns off player obscurement and the reveal brush and
          // restores the cursor. The new state, including fog of war, is then sent and listeners
          // are told.
          map.setObscure(cb.isSelected());
          if (!cb.isSelected()) {
            map.client_obscure_on = false;
            Mapper.revealBrush = false;
            MapDisplay.this.setCursor(Cursor.getDefaultCursor());
          }
          SendMsg.obscureOn(MapDisplay.this, cb.isSelected(),
                            map.client_obscure_on,
                            map.fogOfWar());
          Mapper.getInstance().firePropertyChange("MapObscure");
          Mapper.getInstance().firePropertyChange("PropChanged");
        } // actionPerformed
      }); // action listener
      item.setSelected(map.getObscurementOn());

      sub.add(item = new JCheckBoxMenuItem("Show Player Obscurement"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          Mapper.undo.push(Undo.UT_ShowClientObscurement,
                    new Object[] {MapDisplay.this,
                    Boolean.valueOf(map.getObscurementOn()),
                    Boolean.valueOf(map.client_obscure_on)});

          map.setClientObscure(cb.isSelected());

          SendMsg.obscureOn(MapDisplay.this, map.getObscurementOn(),
                            map.client_obscure_on,
                            map.fogOfWar());
          // After player obscurement changes, each icon with a positive light radius reveals its
          // light brush area again on the client layer.
          for (BaseIcon bi : getIcons()) {
            if (bi.getLightRadius() > 0.0D) {
              map.revealClientArea(bi.getLightBrush(), true, false);
            }
          }
          Mapper.getInstance().firePropertyChange("MapPlayerObscure");
        } // actionPerformed
      }); // action listener
      item.setSelected(map.client_obscure_on);
      
      if (map.client_obscure_on) {
        sub.add(item = new JCheckBoxMenuItem("Enable \"Fog of War\""));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();           
            map.setFogOfWar(cb.isSelected());
          } // actionPerformed
        }); // action listener
        item.setSelected(map.fogOfWar());
      }
      
      sub.add(item = new JCheckBoxMenuItem("Show Grid"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          Mapper.undo.push(Undo.UT_ShowGrid,
                    new Object[] {MapDisplay.this,
                    Boolean.valueOf(map.getGridOn())});

          map.setGridOn(cb.isSelected());
          SendMsg.gridOn(MapDisplay.this, cb.isSelected());
        } // actionPerformed
      }); // action listener
      item.setSelected(map.getGridOn());

      sub.add(new MyMenuSeparator());

      if (!setting_order) {
        item = sub.add("Set marching order");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            startSettingOrder();
          } // actionPerformed
        }); // action listener
      } // if
      
      if (Mapper.config.mapsDocked()) {
        item = sub.add("Undock Maps");
      } else {
        item = sub.add("Dock Maps");
      }
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setMapPoint();
          Mapper.config.setMapsDocked(!Mapper.config.mapsDocked());
          Mapper.config.save();
          TopLevel.getInstance().dockMaps();
        } // actionPerformed
      }); // action listener

      if (loaded) {
        item = sub.add("Unload map");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().unloadMap(MapDisplay.this);
          } // actionPerformed
        }); // action listener
      } // if

      menu.add(sub = new JMenu("Save"));
      item = sub.add("Save map image (full)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(true, false, false);
        } // actionPerformed
      }); // action listener
      item = sub.add("Save map image (visible)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(false, false, false);
        } // actionPerformed
      }); // action listener
      item = sub.add("Save map image (visible to chat)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(false, true, ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0));
        } // actionPerformed
      }); // action listener
    } // if

    menu.add(new MyMenuSeparator());

    if (single) {
      item = menu.add("Export map...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().exportItem(getMapIcon());
        } // actionPerformed
      }); // action listener      
      if (!loaded) {
        item = menu.add("Load map");
        if (tree != null) {
          item.setFont(Mapper.boldFont);
        }
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().loadMapAction(null, false);
          } // actionPerformed
        }); // action listener
      } // if
    } // if

    // Dice arbitrary roll menu option
    item = menu.add("Roll arbitrary...");
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 0));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BaseIcon.arbitraryRoll(null);
      } // actionPerformed
    }); // action listener

    createScriptMenu();
    
    // Selection items need a single node and the current map.
    if (single && isCurrent()) {
      menu.add(sub = new JMenu("Select"));

      item = sub.add("All Icons on Map");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          boolean first = true;

          for (BaseIcon tbi : getIcons()) {

            // select only living PCs and NPCs
            tbi.setSelected(tbi.isAlive() && (tbi.isPC() || tbi.isNPC()));
            // Focus goes only to the first icon that ends up selected.
            if (tbi.isSelected() && first) {
              tbi.requestFocus();
              first = false;
            }
          } // for
        } // actionPerformed
      }); // action listener

      item = sub.add("All Icons in view");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          boolean first = true;
          Rectangle r = Mapper.getViewRect();

          for (BaseIcon tbi : getIcons()) {
            // Icons outside the view rectangle are deselected; inside it only living PCs and NPCs
            // end up selected.
            if (tbi.getBounds().intersects(r)) {
              tbi.setSelected(tbi.isAlive() &&
                              (tbi.isPC() || tbi.isNPC()));
            }
            else {
              tbi.setSelected(false);
            }

            if (tbi.isSelected() && first) {
              tbi.requestFocus();
              first = false;
            }
          } // for
        } // actionPerformed
      }); // action listener
    } // if

    // The chat entry is added only for the map itself, not for the tree menu, and only when
    // loaded.
    if ((tree == null) && loaded) {
      menu.add(new MyMenuSeparator());

      // enter chat message menu option
      item = menu.add("Enter chat message...");
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Mapper.chatPanel.activate();
        } // actionPerformed
      }); // action listener
    } // if

    if (single && loaded) {
      // Each connected client appears under Send to; the entries cast each to ClientIcon and send
      // the map to that client's worker alone.
      final ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();

      if (clients.size() > 0) {
        menu.add(new MyMenuSeparator());
        menu.add(sub = new JMenu("Send to..."));

        item = sub.add("All Players");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            SendMsg.map();
          } // actionPerformed
        }); // action listener
        sub.add(new MyMenuSeparator());
        for (BaseIcon tbi : clients) {
          final ClientWorker w = ((ClientIcon) tbi).client;

          item = sub.add(w.getName());
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              SendMsg.mapToSelected(w);
            } // actionPerformed
          }); // action listener
        } // for
      } // if
    } // if

    if (tree != null) {
      TopLevel.getInstance().createMovePopupMenu(tree, obi, menu);
    }
    TopLevel.getInstance().createPopupEditMenu(tree, obi, menu);

    if (tree == null) {
      menu.setInvoker(icomp);
    }
    else {
      menu.setInvoker(tree);
    }
    return (menu);
  } // createPopupMenu
	
	/**
	 * Applies a finished band to the selection. A freehand path takes precedence over a polygon,
	 * which takes precedence over the rectangle. Phantoms, hidden or locked icons and icons with
	 * phantoms are skipped. Icons touching the shape are set to ss when type is 0 or matches; when
	 * selecting without shift at the press, selected icons outside are cleared. The last icon
	 * inside takes focus.
	 */
	private void selectBanded(boolean ss, int type)
	{
		Shape r;
		if (selPath != null)
		{
			r = selPath;
			// The path is kept in r before cleanup clears the field, so the intersection tests
			// below still have the shape.
			cleanupAfterBanding();
		}
		else if (polyPath != null)
		{
			r = polyPath;
			cleanupAfterBanding();
		}
		else
			r = brect;
		// Nothing happens when no band, path or polygon exists.
		if (r == null)
			return;

		BaseIcon last_bi = null;
		for (BaseIcon bi : getIcons())
		{
			if (bi.isPhantom() || bi.isHidden() || bi.locked || bi.getFirstPhantom() != null)
			{
				// not selectable, left untouched
			}
			else if (r.intersects(bi.getBounds()))
			{
				// Players may only select icons that pass the quiet lock check and selectOK; the
				// master may select any remaining icon.
				if (!isPlayer() || (bi.checkLockQuiet() && bi.selectOK()))
				{
					// type 0 selects icons of every type
					if (type == 0 || bi.getType() == type)
						bi.setSelected(ss);
					last_bi = bi;
				}
			}
			else if (bi.isSelected() && !map.bshift && ss)
			{
				if (isPlayer())
					ClientTop.getInstance().removeSelectNodeForIcon(bi, false);
				bi.setSelected(false);
			}
		}

		if (ss && last_bi != null)
			last_bi.requestFocus();
		
		cleanupAfterBanding();
	}
	
	/**
	 * Live selection used while S or L is held during a drag. It tests icons against the bounding
	 * box of the current shape rather than the shape itself, selects unselected icons inside, and
	 * clears selected icons outside unless shift is down, removing them from the player's list as
	 * well.
	 */
	private void selectBandedRealtime(MouseEvent e)
	{
		Rectangle2D r;
		if (selPath != null)
			r = new Rectangle(selPath.getBounds());
		else if (polyPath != null)
			r = new Rectangle(polyPath.getBounds());
		else
			r = brect;
		
		for (BaseIcon bi : getIcons())
		{
			if (bi.isPhantom() || bi.isHidden() || bi.locked || bi.getFirstPhantom() != null)
			{
				// not selectable, left untouched
			}
			else if (r.intersects(bi.getBounds()))
			{
				if ((!isPlayer() || (bi.checkLockQuiet() && bi.selectOK())) && !bi.isSelected())
					bi.setSelected(true);
			}
			else if (bi.isSelected() && !e.isShiftDown())
			{
				if (isPlayer())
					ClientTop.getInstance().removeSelectNodeForIcon(bi, false);
				bi.setSelected(false);
			}
		}
	}
	
	/**
	 * Ends any band, freehand path or polygon. It clears each shape and keeps a repaint region
	 * from whichever existed, drops the banding menu, repaints that region and restores the
	 * default cursor when no brush, pointer or edge scroll needs another.
	 */
	public void cleanupAfterBanding()
	{
		Rectangle2D r = null;
		banding = false;
		if (brect != null)	
		{
			r = brect;
			bpoint = null;
			brect = null;
		}
		if (selPath != null)
		{
			Rectangle2D rr = selPath.getBounds2D();
			// Path bounds grow by 2 pixels so the stroke's edge is repainted; for example bounds
			// of 10, 10, 50, 30 become 10, 10, 52, 32.
			r = new Rectangle2D.Double(rr.getX(), rr.getY(), rr.getWidth()+2, rr.getHeight()+2);
			selPath = null;
			doingFreehand = false;
		}
		if (polyPath != null)
		{
			Rectangle2D rr = polyPath.getBounds2D();
			r = new Rectangle2D.Double(rr.getX(), rr.getY(), rr.getWidth()+2, rr.getHeight()+2);
			// The last polygon preview is added to the region because its closing edge may lie
			// outside the final path.
			if (lastPolyPath != null)
				r = r.createUnion(lastPolyPath.getBounds2D());
			polyPath = null;
			lastPolyPath = null;
			firstPolyPoint = null;
			doingPolygon = false;
		}
		bandingMenu = null;
		if (r != null)
		{
			if (map != null)
				map.repaint(r.getBounds());
		}
		// switch back to default cursor
		if (!Mapper.revealBrush && !Mapper.gmPointer && !Mapper.clientPointer && scrollDirection == Dir_None)
			setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Saves the whole map, or only the visible part, as an image in the format from
	 * raltaRen.saveImageFormat, jpg by default. Chat images go to a folder chosen once and are
	 * numbered MapImage1, MapImage2 and so on; other saves ask for a file. Rendering and writing
	 * are queued on the event thread, and each early return and each end of the save calls
	 * enableInput.
	 */
	public void saveMapImage(final boolean whole_thing, final boolean map_chat_image, boolean ask_for_dir)
	{
		String fmt = System.getProperty("raltaRen.saveImageFormat", "jpg");
		
		final File f;
		
		if (map_chat_image)
		{
			if (Mapper.chatImageDir == null || ask_for_dir)
			{
				// On the master, unless player view saving is already on, the user may switch it
				// on by setting the playerViewSave property, which then stays on for later saves.
				if (isMaster() && !Boolean.getBoolean("playerViewSave"))
				{
					int rc = JOptionPane.showConfirmDialog(Mapper.getFrame(), "<html>You are about to save the Map image" +
							" in <b>Master View</b> mode.<br>" +
							"Would you like to enable <b>Player View</b> instead?</html>", "Saving Master View Image", JOptionPane.YES_NO_OPTION);
					if (rc == JOptionPane.YES_OPTION)
						System.setProperty("playerViewSave", "true");
				}
				
				File f1;
				if (!Mapper.isMacUI)
				{
					JFileChooser chooser = new JFileChooser();
					chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
	
					chooser.setDialogTitle("Select Chat Map Image Folder");
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int retval = chooser.showDialog(Mapper.getFrame(), "Select");
					if(retval != JFileChooser.APPROVE_OPTION) 
					{
						Mapper.getInstance().enableInput();
						return;
					}
					f1 = chooser.getSelectedFile();
				}
				else
				{
					// On the Mac the native dialog is put into directory mode only for this choice
					// and switched back afterwards.
					System.setProperty("apple.awt.fileDialogForDirectories", "true");
					f1 = FileUtil.macChooseFile("Select Chat Map Image Folder", null, true, null, false, false);
					System.setProperty("apple.awt.fileDialogForDirectories", "false");
				}

				if (f1 == null)
				{
					Mapper.getInstance().enableInput();
					return;
				}
				
				if (f1.exists())
				{
					if (!Mapper.isMacUI)
					{
						int rc = JOptionPane.showConfirmDialog(Mapper.getFrame(), "Append?", "File/Folder Already Exists", JOptionPane.YES_NO_OPTION);
						if (rc == JOptionPane.NO_OPTION)
						{
							Mapper.getInstance().enableInput();
							return;
						}
					}
					// Appending to an existing folder continues after the files already there
					// whose names start with MapImage; with three such files the next image is
					// MapImage4.
					String[] files = f1.list();
					int cnt = 0;
					for (int i = 0; i < files.length; i++)
					{
						if (files[i].startsWith("MapImage"))
							cnt++;
					}
					Mapper.chatImageCount = cnt+1;
				}
				else
				{
					f1.mkdir();
					Mapper.chatImageCount = 1;
				}
				Mapper.chatImageDir = f1;
			}
			
			// The counter advances after the name is built, so the status message later shows
			// chatImageCount-1 as the number just saved.
			f = new File(Mapper.chatImageDir, "MapImage" + Mapper.chatImageCount + "." + fmt);
			Mapper.chatImageCount++;
		}
		else
		{
			if (!Mapper.isMacUI)
			{
				JFileChooser chooser = new JFileChooser();

				ExampleFileFilter filter = new ExampleFileFilter(new String[] { fmt }, "Image Files");
				ExampleFileView fileView = new ExampleFileView();
				fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
				fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
				fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "pngIcon.png"));
				chooser.setFileView(fileView);
				chooser.addChoosableFileFilter(filter);
				
				if (Mapper.imageDir != null)
					chooser.setCurrentDirectory(Mapper.imageDir);
				else
					chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
				chooser.setSelectedFile(new File("MapImage" + Mapper.imageCount + "." + fmt));
				chooser.setDialogTitle("Save Map Image");
				int r = chooser.showDialog(Mapper.getFrame(), "Save");
				if (r != JFileChooser.APPROVE_OPTION)
				{
					Mapper.getInstance().enableInput();
					return;
				}
				f = chooser.getSelectedFile();
			}
			else
			{
				f = FileUtil.macChooseFile("Save Map Image", Mapper.imageDir, "MapImage" + Mapper.imageCount + "." + fmt,
						false, new String[] {"." + fmt}, false, false);
			}
			
			if (f == null)
			{
				Mapper.getInstance().enableInput();
				return;
			}
			if (f.exists() && !Mapper.isMacUI)
			{
				if (JOptionPane.showConfirmDialog(Mapper.getFrame(), "Overwrite file?", "File Exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				{
					Mapper.getInstance().enableInput();
					return;
				}
			}
			Mapper.imageDir = f.getParentFile();
		}
		
		String fn = f.toString();
		// The default name counter advances only when the user kept the suggested name.
		if (!map_chat_image && f.getName().equals("MapImage" + Mapper.imageCount + "." + fmt))
			Mapper.imageCount++;
		
		final String ffn;
		// The format's extension is added when the chosen name lacks it, so map becomes map.jpg
		// with the default format.
		if (fn.endsWith("." + fmt))
			ffn = fn;
		else
			ffn = fn + "." + fmt;
		
		Mapper.getInstance().startSaving();

		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					Rectangle rr = null;
					final BufferedImage img;
					// A full save uses the whole map size; a visible save uses the size of the
					// view rectangle.
					if (whole_thing)
						img = Util.createCompatibleImage(getMapWidth(), getMapHeight());
					else
					{
						rr = getViewRect();
						img = Util.createCompatibleImage(rr.width, rr.height);
					}
					final Graphics2D g2 = img.createGraphics();
					if (whole_thing)
						g2.setClip(0, 0, getMapWidth(), getMapHeight());
					else
						g2.setClip(0, 0, rr.x + rr.width, rr.y + rr.height);
					
					Runnable r = new Runnable()
					{
						public void run()
						{
							// Painting holds the chat panel's lock, so it does not run at the same
							// time as other code that synchronizes on that panel.
							synchronized (Mapper.chatPanel)
							{
								map.paintMapExternal(g2, whole_thing);
							}
						}
					};
						
					Util.runOnDispatchThread(r);
					r = new Runnable()
					{
						public void run()
						{
							try
							{
								// On a write failure the saving state and input are restored and
								// the error shown before returning.
								ImageIO.write(img, fmt, new File(ffn));
							}
							catch (IOException e)
							{
								Mapper.getInstance().finishSaving();
								Mapper.getInstance().enableInput();
								JOptionPane.showMessageDialog(Mapper.getFrame(), "Error saving image: " + e);
								return;
							}

							if (map_chat_image)
							{
								// Chat saves then post the file to the chat and show the image
								// number on the event thread.
								Runnable rr = new Runnable()
								{
									public void run()
									{
										Mapper.getInstance().finishSaving();
										Mapper.chatPanel.append("Map Image", ffn);
										Mapper.getInstance().setStatusText("Map image " + (Mapper.chatImageCount-1) + " saved.");
										Mapper.getInstance().enableInput();
									}
								};
								Util.runOnDispatchThread(rr);
							}
							else
							{
								Mapper.getInstance().finishSaving();
								Mapper.getInstance().enableInput();
							}
						}
					};
					Util.runOnDispatchThread(r);
				}
				catch (Throwable ex)
				{
					Mapper.getInstance().finishSaving();
					Mapper.getInstance().enableInput();
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Error saving image: " + ex);
				}
			}
		};
		
		Util.runOnDispatchThread(r);
	}

	/**
	 * Grows r to include the icon's bounds, starting from the icon's own bounds when r is null.
	 */
	private Rectangle accumulateBounds(Rectangle r, BaseIcon bi)
	{
		if (r == null)
			return bi.getBounds();
		return r.union(bi.getBounds());
	}

	/**
	 * Zooms to the union of active initiative entries on this map, skipping start-of-round markers
	 * and, for players, icons that are not visible. Nothing happens when none qualify.
	 */
	public void zoomToCombatants()
	{
		Rectangle r = null;
		for (InitWrapper iw : Mapper.roundPanel.getInitList())
		{
			if (iw.isActive() && !iw.isStartOfRound() && iw.getIcon() != null && (!isPlayer() || iw.getIcon().isVisible()) && 
					iw.getIcon().getParentMap() == this)
				r = accumulateBounds(r, iw.getIcon());
		}
		if (r != null)
			zoomTo(r);
	}

	/**
	 * With toAll false only PCs are framed; players skip icons that are not visible, and nothing
	 * happens when none qualify.
	 */
	public void zoomToIcons(boolean toAll)
	{
		Rectangle r = null;
		for (BaseIcon bi : getIcons())
		{
			if (toAll || bi.isPC())
			{
				if (!isPlayer() || bi.isVisible())
					r = accumulateBounds(r, bi);
			}
		}
		if (r != null)
			zoomTo(r);
	}
	
	/**
	 * Falls back to all combatants when the entry is missing, has no icon, is a start-of-round
	 * marker or is hidden from a player.
	 */
	public void zoomTo(InitWrapper iw)
	{
		if (iw == null || iw.getIcon() == null || iw.isStartOfRound())
		{
			zoomToCombatants();
			return;
		}

		BaseIcon bi = iw.getIcon();

		if (isPlayer() && !bi.isVisible())
		{
			zoomToCombatants();
			return;
		}

		Rectangle r = bi.getBounds();
		// An icon without targets is framed by a box six times its size reaching three widths left
		// and up; bounds 100, 100, 20, 20 become 40, 40, 120, 120.
		if (bi.getNumTargets() == 0)
		{
			r.x -= r.width * 3;
			r.y -= r.height * 3;
			r.width *= 6;
			r.height *= 6;
		}
		else
		{
			// Otherwise the frame is the union of the icon and each of its targets.
			for (BaseIcon tbi : bi.getTargets())
				r = accumulateBounds(r, tbi);
		}
		zoomTo(r);
	}

	/**
	 * A folder frames its playable children, and nothing happens when it has none; any other icon
	 * is framed as in the initiative version.
	 */
	public void zoomTo(BaseIcon bi)
	{
		Rectangle r = null;
		if (bi.isFolder())
		{
			if (bi.getChildCount() > 0)
			{
				for (int i = 0; i < bi.getChildCount(); i++)
				{
					BaseIcon tbi = (BaseIcon)bi.getChildAt(i);
					if (tbi.isPlayableIcon())
					{
						if (r == null)
							r = tbi.getBounds();
						else
							r = accumulateBounds(r, tbi);
					}
				}
			}
		}
		else
		{
			r = bi.getBounds();
			if (bi.getNumTargets() == 0)
			{
				r.x -= r.width * 3;
				r.y -= r.height * 3;
				r.width *= 6;
				r.height *= 6;
			}
			else
			{
				for (BaseIcon tbi : bi.getTargets())
					r = accumulateBounds(r, tbi);
			}
		}
		if (r != null)
			zoomTo(r);
	}
	
	/**
	 * Picks a zoom that fits the rectangle into the view and asks the shared zoom to centre on it.
	 * The rectangle is first divided by the raw scale to get unscaled pixels, then the scale is
	 * chosen from one side and checked against the other. For example a 400 by 200 rectangle at
	 * raw scale 1 in an 800 by 600 view gives ns = 800/400 = 2, and 200 × 2 = 400 fits within 600.
	 */
	public void zoomTo(Rectangle r)
	{
		double s = map.getRawScale();
		Rectangle vr = Mapper.getViewRect();
		double bx = r.x/s;
		double by = r.y/s;
		double bw = r.width/s;
		double bh = r.height/s;
		double ns;
		if (r.width > r.height)
		{
			if (r.width <= vr.width && r.height >= vr.height)
			{
				ns = vr.getHeight()/bh;
				if (bw*ns > vr.getWidth())
					ns = vr.getWidth()/(bw*ns/ns);
			}
			else
			{
				ns = vr.getWidth()/bw;
				if (bh*ns > vr.getHeight())
					ns = vr.getHeight()/(bh*ns/ns);
			}
		}
		else
		{
			if (r.height <= vr.height && r.width >= vr.width)
			{
				ns = vr.getWidth()/bw;
				if (bh*ns > vr.getHeight())
					ns = vr.getHeight()/(bh*ns/ns);
			}
			else
			{
				ns = vr.getHeight()/bh;
				if (bw*ns > vr.getWidth())
					ns = vr.getWidth()/(bw*ns/ns);
			}
		}
		// The zoom toggle is turned off and all band state is dropped, so nothing stays drawn at
		// the old scale.
		if (isMaster())
			TopLevel.getInstance().zoomToggle.setSelected(false);
		else
			ClientTop.getInstance().zoomToggle.setSelected(false);
		banding = false;
		menu_selPath = null;
		selPath = null;
		polyPath = null;
		firstPolyPoint = null;
		menu_brect = null;
		brect = null;
		bpoint = null;
		Mapper.getInstance().setMapPoint();
		mouseY = -1;
		mouseX = -1;

		// The zoom is passed as a change from the current percent together with the centre in
		// new-scale pixels; in the example 2 × 100 = 200 minus a current 100 gives +100.
		Mapper.getInstance().zoomTo((int)Math.round(ns*100) - map.getScale(), new Point((int)Math.round((bx+bw/2)*ns), (int)Math.round((by+bh/2)*ns)));
	}

	/**
	 * Zooms to whichever menu copy of the band is present: freehand first, then polygon, then
	 * rectangle.
	 */
	private void zoomTo()
	{
		if (menu_selPath != null)
			zoomTo(menu_selPath.getBounds()); 
		else if (menu_polyPath != null)
			zoomTo(menu_polyPath.getBounds());
		else
			zoomTo(menu_brect.getBounds()); 
	}

    /**
     * Builds the menu shown after a band, freehand path or polygon is finished. When it closes,
     * the live shapes are copied into the menu_ fields and cleared; each action copies back what
     * it needs and calls cleanupAfterBanding again so the region is repainted and state reset.
     * Reveal and Conceal appear for the master with obscurement on, Zoom To when a shape exists,
     * and Convert to Drawn Item when drawn items are allowed.
     */
    JPopupMenu createBandingMenu()
    {
        menu_brect = null;
        menu_selPath = null;
        JPopupMenu m = new JPopupMenu();
        m.addPopupMenuListener(new PopupMenuListener()
		{
            public void popupMenuCanceled(PopupMenuEvent e) {
            }


            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }


            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                menu_brect = brect;
                menu_selPath = selPath;
                menu_polyPath = polyPath;
                cleanupAfterBanding();
            }
        });

        if ((isMaster() && map.getObscurementOn()))
        {
            JMenuItem item;
            m.add(item = new JMenuItem("Reveal Area"));
            item.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if (menu_selPath != null) {
                        // Freehand and polygon paths are closed before use so their last point
                        // joins the first.
                        menu_selPath.closePath();
                        map.revealArea(menu_selPath, true);
                        selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                        menu_selPath = null;
                    } else if (menu_polyPath != null) {
                        menu_polyPath.closePath();
                        map.revealArea(menu_polyPath, true);
                        polyPath = menu_polyPath;  //so cleanupAfterBanding doesn't lose it
                        menu_polyPath = null;
                    } else {
                        map.revealArea(menu_brect.getBounds(), true, true);
                        menu_brect = null;
                    }
                    cleanupAfterBanding();
                }
            });
            m.add(item = new JMenuItem("Conceal Area"));
            item.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if (menu_selPath != null) {
                        menu_selPath.closePath();
                        map.revealArea(menu_selPath, false);
                        selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                        menu_selPath = null;
                    } else if (menu_polyPath != null) {
                        menu_polyPath.closePath();
                        map.revealArea(menu_polyPath, false);
                        polyPath = menu_polyPath;  //so cleanupAfterBanding doesn't lose it
                        menu_polyPath = null;
                    } else {
                        map.revealArea(menu_brect.getBounds(), false, true);
                        menu_brect = null;
                    }
                    cleanupAfterBanding();
                }
            });
            m.add(new MyMenuSeparator());
        }

        JMenuItem item;
        m.add(item = new JMenuItem("Select All"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                polyPath = menu_polyPath;
                menu_selPath = null;
                menu_polyPath = null;
                brect = menu_brect;
                menu_brect = null;
                selectBanded(true, 0);  // all
                if (isMaster()) {
                    TopLevel.getInstance().enableEditMenuItems();
                }
            }
        });

        m.add(item = new JMenuItem("Select NPCs"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                menu_selPath = null;
                polyPath = menu_polyPath;
                menu_polyPath = null;
                brect = menu_brect;
                menu_brect = null;
                selectBanded(true, BaseIcon.T_NPC);
                if (isMaster()) {
                    TopLevel.getInstance().enableEditMenuItems();
                }
            }
        });

        m.add(item = new JMenuItem("Select PCs"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                menu_selPath = null;
                polyPath = menu_polyPath;
                menu_polyPath = null;
                brect = menu_brect;
                menu_brect = null;
                selectBanded(true, BaseIcon.T_Character);
                if (isMaster()) {
                    TopLevel.getInstance().enableEditMenuItems();
                }
            }
        });

        m.add(item = new JMenuItem("Deselect All"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                menu_selPath = null;
                polyPath = menu_polyPath;
                menu_polyPath = null;
                brect = menu_brect;
                menu_brect = null;
                selectBanded(false, 0);
                if (isMaster()) {
                    TopLevel.getInstance().enableEditMenuItems();
                }
            }
        });

        // Zoom To is offered only when a shape exists while the menu is built.
        if (brect != null || selPath != null || polyPath != null)
        {
            m.add(item = new JMenuItem("Zoom To"));
            item.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            zoomTo();
                        }
                    });
        }

        // Drawn items can be made by the master, under the raltaRen.masterMode system property, or
        // when the config allows them.
        if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || Mapper.config.allowDrawnItems())
        {
            m.add(new MyMenuSeparator());
            m.add(item = new JMenuItem("Convert to Drawn Item"));
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    DrawnItem di = null;
                    if (menu_selPath != null)
                    {
                        menu_selPath.closePath();
                        di = new DrawnItem(menu_selPath, map);
                        selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                        menu_selPath = null;
                    }
                    else if (menu_polyPath != null)
                    {
                        menu_polyPath.closePath();
                        di = new DrawnItem(menu_polyPath, map);
                        polyPath = menu_polyPath;
                        menu_polyPath = null;
                    }
                    else if (menu_brect != null)
                    {
                        di = new DrawnItem(new GeneralPath(menu_brect), map);
                        menu_brect = null;
                    }
                    cleanupAfterBanding();
                    // With no shape left, nothing is converted or sent.
                    if (di == null)
                    {
                        return;
                    }
                    // The drawn item is sent to others; only the master also adds it to its own
                    // background here.
                    SendMsg.drawnItem(MapDisplay.this, null, di);
                    if (isMaster())
                    {
                        map.addDrawnItem(di);
                    }

                }
            });
        }

        m.add(new MyMenuSeparator());

        m.add(item = new JMenuItem("Cancel"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                brect = menu_brect;
                polyPath = menu_polyPath;
                menu_polyPath = null;
                menu_selPath = null;
                menu_brect = null;
                cleanupAfterBanding();
            }
        });
		m.setInvoker(icomp);
		bandingMenu = m;
        return m;
    }

    public JFrame getFrame()
    {
        return mapFrame;
    }  // return null if map is docked

    public void showMap()
    {
        if (mapFrame != null)
        {
            mapFrame.setState(JFrame.NORMAL);
            mapFrame.setVisible(true);
        }
    } // make preexisting map window visible

    /**
     * When docked, a separate window is disposed and the scroll pane goes to the master or client
     * main window. When undocked, the scroll pane is removed from the main window and a new
     * MapFrame is built on the event thread, then the view centres on the saved map point.
     */
    public void dockMap()
    {
        if (Mapper.config.mapsDocked())
        {
            if (mapFrame != null)
            {
                mapFrame.setVisible(false);
                mapFrame.dispose();
                mapFrame = null;
            }
            if (isMaster())
            {
                TopLevel.getInstance().addMapPane(this);
            }
            else
            {
                ClientTop.getInstance().dockMap();
            }
        }
        else
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    if (isPlayer())
                    {
                        ClientTop.getInstance().mapPane.remove(scrollPane);
                    }
                    else
                    {
                        TopLevel.getInstance().mapPane.remove(scrollPane);
                    }
                    mapFrame = new MapFrame(MapDisplay.this);
                    Util.centerOn(MapDisplay.this, getMapPoint(), false);
                }
            };
            Util.runOnDispatchThread(r);
        }
    }

    /**
     * Returns a new array, so callers may add or remove icons while looping over it.
     */
    public BaseIcon[] getIcons()
    {
        if (icons.size() > 0)
        {
            return icons.values().toArray(new BaseIcon[0]);
        }
        return new BaseIcon[0];
    }

    public BaseIcon[] getIconsNotInTree()
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : getIcons())
        {
            if (!bi.showInTree())
            {
                al.add(bi);
            }
        }
        return al.toArray(new BaseIcon[0]);
    }

    /**
     * Returns true as soon as one selected icon qualifies; an empty map returns false at once.
     */
    public boolean iconsSelectedForTargeting()
    {
        if (icons.isEmpty())
        {
            return false;
        }
        
        for (BaseIcon bi : getIcons())
        {
            if (bi.isSelected())
            {
                // For the master, or under raltaRen.masterMode, any selected icon counts. Everyone
                // else needs a selected icon that is friendly, controlled locally and playable.
                if (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))
                {
                    return true;
                }
                if (bi.isFriendly() && bi.isLocalControl() && bi.isPlayableIcon())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean iconsSelected()
    {
        if (icons.isEmpty())
        {
            return false;
        }
        
        for (BaseIcon bi : getIcons())
        {
            if (bi.isSelected())
            {
                return true;
            }
        }
        return false;
    }

    /** Deselects every icon except bi; in player mode with bi null, also clears the client's selection. */
    public boolean deselectAllBut(BaseIcon bi)
    {
        boolean did_something = false;
        
        for (BaseIcon obi : getIcons())
        {
            if (obi != bi && obi.isSelected())
            {
                obi.setSelected(false);
                did_something = true;
            }
        }

        if (isPlayer() && bi == null)
        {
            ClientTop.getInstance().clearSelectedIcons();
            Mapper.iconOverlay.repaint();
        }
        
        return did_something;
    }

    public int countSelectedIcons()
    {
        int i = 0;
        for (BaseIcon bi : getIcons())
        {
            if (bi.isSelected())
            {
                ++i;
            }
        }
        return i;
    }

    public ArrayList<BaseIcon> getSelectedIconArray()
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : getIcons())
        {
            if (bi.isSelected())
            {
                al.add(bi);
            }
        }
        return al;
    }

    /**
     * Collects icons whose leader id matches bi, recursing so each follower's own followers are
     * listed before it. Selected icons, and the followers reached only through them, are left out.
     */
    public ArrayList<BaseIcon> getFollowers(BaseIcon bi)
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon tbi : getIcons())
        {
            if (bi.getId() == tbi.getLeaderID() && !tbi.isSelected())
            {
                al.addAll(getFollowers(tbi));
                al.add(tbi);
            }
        }
        return al;
    }

    public boolean iconsAreHidden()
    {
        for (BaseIcon bi : getIcons())
        {
            if (bi.isHidden())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Dead icons that are already hidden do not count, matching the condition for the Hide dead
     * Icons menu item.
     */
    public boolean iconsAreDead()
    {
        for (BaseIcon bi : getIcons())
        {
            if (bi.isDead() && !bi.isHidden())
            {
                return true;
            }
        }
        return false;
    }

    public BaseIcon[] getHiddenIcons()
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : getIcons())
        {
            if (bi.isHidden())
            {
                al.add(bi);
            }
        }
        return al.toArray(new BaseIcon[0]);
    }

    /**
     * With ignore_hidden true, hidden dead icons are included as well.
     */
    public BaseIcon[] getDeadIcons(boolean ignore_hidden)
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : getIcons())
        {
            if (bi.isDead() && (ignore_hidden || !bi.isHidden()))
            {
                al.add(bi);
            }
        }
        return al.toArray(new BaseIcon[0]);
    }

    public static void clearInitiatives(List<BaseIcon> list)
    {
        for (BaseIcon bi : list)
        {
            Mapper.roundPanel.removeIcon(bi);
        }
    }

    /**
     * Shows a dialog of playable, unhidden, living icons sorted by name, each with its current
     * initiative or a blank. On OK each value is parsed; a value that fails to parse, or any value
     * at or below -100000, removes the icon from the round panel, and other values set its
     * initiative.
     */
    public static void setInitiatives(List<BaseIcon> list)
    {
        ArrayList<Object[]> iList = new ArrayList<Object[]>();
        for (BaseIcon bi : list)
        {
            if (bi.isPlayableIcon() && !bi.isHidden() && !bi.isDead())
            {
                InitWrapper iw = Mapper.roundPanel.getIconInit(bi);
                if (iw != null)
                {
                    iList.add(new Object[]{ bi, Integer.toString(iw.getInit()) });
                }
                else
                {
                    iList.add(new Object[]{ bi, "" });
                }
            }
        }
        if (iList.size() > 0)
        {
            Object[] message = new Object[2];
            Object[] o = iList.toArray();
            Arrays.sort(o, new Comparator<Object>()
            {
                public int compare(Object oo1, Object oo2)
                {
                    BaseIcon bi1 = (BaseIcon)((Object[])oo1)[0];
                    BaseIcon bi2 = (BaseIcon)((Object[])oo2)[0];
                    return bi1.currentName().compareToIgnoreCase(bi2.currentName());
                }
            });  // sort alphabetically by name
            String[] names = new String[o.length];
            Object[] values = new Object[o.length];
            int[] sizes = new int[]{20, 5};
            for (int i = 0; i < o.length; ++i)
            {
                names[i] = ((BaseIcon)(((Object[])o[i])[0])).currentName();
                values[i] = ((Object[])o[i])[1];
            }
            ListPair lp = new ListPair(names, values, sizes);
            message[0] = "Set the initiative for icons on the map";
            message[1] = lp;
            if (KOptionPane.showConfirmDialog(Mapper.getFrame(), message, "Set Initiatives", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
            {
                values = lp.newGetValues();
                for (int i = 0; i < o.length; ++i)
                {
                    BaseIcon bi = (BaseIcon)(((Object[])o[i])[0]);
                    int init;
                    try
                    {
                        init = KInteger.parseInt((String)values[i]);
                        if (init < -100000)
                        {
                            init = -100000;
                        }
                    }
                    catch (Exception ex)
                    {
                        init = -100000;
                    }
                    if (init == -100000)
                    {
                        Mapper.roundPanel.removeIcon(bi);
                    }
                    else
                    {
                        Mapper.roundPanel.setIconInit(bi, init);
                    }
                }
            }
        }
    }

    public void startPickup(BaseIcon bi)
    {
        pickup = bi;
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    public boolean isPickup()
    {
        return pickup != null;
    }

    public void abortPickup()
    {
        if (pickup != null)
        {
            pickup = null;
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Choosing the same icon, or none, just cancels the pickup.
     */
    public void doPickup(BaseIcon bi)
    {
        if (pickup != null)
        {
            if (!pickup.equals(bi) && bi != null)
            {
                TopLevel.getInstance().pickupIcon(pickup, bi);
            }
            abortPickup();
        }
    }

    /**
     * The radius in pixels is brushSize in map units converted through screen units, dpi and raw
     * scale. The shape is a square or circle twice that size centred on the pointer; with no map
     * the radius is 0.
     */
    public RectangularShape getRevealBrush()
    {
        double bs = 0;
        if (map != null)
        {
            bs = Mapper.brushSize / map.getMapUnits() *
                    map.getScreenUnits() * getDPI() *
                map.getRawScale();
        }
        if (revealSquare)
        {
            return new Rectangle2D.Double(mouseX - bs,
                    mouseY - bs, bs * 2, bs * 2);
        }
        else
        {
            return new Ellipse2D.Double(mouseX - bs,
                    mouseY - bs, bs * 2, bs * 2);
        }
    }

    /**
     * Bounds padded by 2 pixels on each side so the whole outline is repainted.
     */
    public Rectangle getRevealBrushBounds()
    {
        Rectangle r = getRevealBrush().getBounds();
        r.x -= 2;
        r.y -= 2;
        r.width += 4;
        r.height += 4;
        return r;
    }

    /**
     * Arms encounter placement; the next left release launches it into the band rectangle.
     */
    public void startEncounter(EncounterIcon ei)
    {
        enIcon = ei;
    }

    public boolean centeringEffect() { return centeringEffect; }

    public void createFloatingLabel()
    {
        removeFloatingLabel();
        measureLabel = new MeasureLabel();
    }

    /**
     * A NullPointerException during removal is ignored, and the label reference is dropped either
     * way.
     */
    public void removeFloatingLabel()
    {
        if (measureLabel != null)
        {
            try
            {
                map.remove(measureLabel);
                map.repaint(measureLabel.getBounds());
            }
            catch (NullPointerException ex)
            {
            }
            measureLabel = null;
        }
    }

    /**
     * Shows the brush diameter, twice brushSize, with its squares next to the pointer, 16 pixels
     * down and right, then pushes the label back inside the view and the map width. The label is
     * added to the background only when not yet visible.
     */
    public void updateFloatingLabelForSize()
    {
        if (measureLabel == null)
        {
            createFloatingLabel();
        }
        if (measureLabel != null)
        {
            if (Mapper.config.useChatFontSize())
            {
                measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: "
                        + "Arial; font-size: " + Mapper.config.getChatFontSize()
                        + "px;\">" + (Mapper.brushSize * 2.0) +
                        squares(Mapper.brushSize * 2.0)  +
                        "</body></html>");
            }
            else
            {
                measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\">"
                        + "<font FACE=\"Arial\">" + (Mapper.brushSize * 2.0) +
                        squares(Mapper.brushSize * 2.0)
                        + "</font></body></html>");
            }
            Rectangle vr = scrollPane.getViewport().getViewRect();
            Dimension md = measureLabel.getSize();
            Point pp = new Point(mouseX, mouseY);
            pp.x += 16;
            pp.y += 16;
            
            // The view's right edge is checked before the map width; with a view from 0 to 800, a
            // label 100 wide and the pointer at 750, x becomes 700.
            if (pp.x + md.width > vr.x + vr.width)
            {
                pp.x = vr.x + vr.width - md.width;
            }
            else if (pp.x + md.width > getMapWidth())
            {
                pp.x = getMapWidth() - md.width;
            }
            else if (pp.x < 0)
            {
                pp.x = 0;
            }
            if (pp.y + md.height > vr.y + vr.height)
            {
                pp.y = vr.y + vr.height - md.height;
            }
            else if (pp.y < 0)
            {
                pp.y = 0;
            }
            measureLabel.setBounds(pp.x, pp.y, measureLabel.getPreferredSize().width,
                    measureLabel.getPreferredSize().height);
            measureLabel.setLocation(pp);
            if (!measureLabel.isVisible())
            {
                map.add(measureLabel);
                measureLabel.setVisible(true);
            }
        }
    }
	
	/** 
	 * Constrains the given rectangle to contain whole numbers of squares.
	 */
	public void constrainToWholeUnits(Rectangle2D.Double r) {
	    Point2D p;
		// Width and height are rounded up to whole squares, or whole map units, and converted back
		// to pixels; a width measuring 2.3 squares becomes 3 squares wide.
		if (Mapper.csp.useSquares()) {
			double	dw = Math.ceil(measureDistance(r.getWidth()) / map.getScaledGridSize());
			double	dh = Math.ceil(measureDistance(r.getHeight()) / map.getScaledGridSize());
		    p = computeScreenLocation(dw * map.getScaledGridSize(), dh * map.getScaledGridSize());
		} else {
			double	dw = Math.ceil(measureDistance(r.getWidth()));
			double	dh = Math.ceil(measureDistance(r.getHeight()));
			p = computeScreenLocation(dw, dh);
		}
		r.setFrame(r.getX(), r.getY(), p.getX(), p.getY());
	}

	/**
	 * Positions the floating label for the current rectangle being drawn
	 * and sets its text to show the width and height of the rectangle.
	 */
    public void updateFloatingLabelForRect(Point p) {
		// Shows the band's width and height in units (left out on square grids) and in squares, 16
		// pixels below and right of the pointer, kept inside the map and view. Here the map width
		// is checked before the view edge.
		if (measureLabel == null)
			createFloatingLabel();
		if (measureLabel == null || brect == null)
			return;
		String		ms;
		double		dw = measureDistance(brect.getWidth());
		double		dh = measureDistance(brect.getHeight());
		
		if (!Mapper.csp.useSquares()) {
			ms = measureSize(brect.getWidth(), brect.getHeight());
        } else {
            ms = "";
        }
        if (Mapper.config.useChatFontSize()) {
            measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; font-size: "+Mapper.config.getChatFontSize()+"px;\">"
                               + ms
                               + squares(dw, dh) + "</body></html>"
                );
        } else {
            measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">"
                               + ms
                               + squares(dw, dh) + "</font></body></html>"
                );
        }
		Rectangle vr = scrollPane.getViewport().getViewRect();

		Dimension md = measureLabel.getSize();
		// The caller's point is moved in place.
		p.x += 16;
		p.y += 16;
		if (p.x + md.width > getMapWidth()) {
			p.x = getMapWidth() - md.width;
		} else if (p.x + md.width > vr.x + vr.width) {
			p.x = vr.x + vr.width - md.width;
		} else if (p.x < 0) {
			p.x = 0;
		}
		if (p.y + md.height > vr.y + vr.height) {
			p.y = vr.y + vr.height - md.height;
		} else if (p.y < 0) {
			p.y = 0;
		}
		
		measureLabel.setBounds(p.x, p.y, measureLabel.getPreferredSize().width, measureLabel.getPreferredSize().height);
		measureLabel.setLocation(p);
		if (!measureLabel.isVisible()) {
			map.add(measureLabel);
			measureLabel.setVisible(true);
		}
	}

	/**
	* start the square fog dispel effect
	*/
	public void startSquareEffect() {
		// Sets the square flag before the shared setup, which leaves it untouched;
		// abortCircularEffect clears it.
		revealSquare = true;
		startCircularEffect();
	}

	/**
     * Prepares the mapPane for the circular fog dispel effect.
     */
    public void startCircularEffect() {
    	// Uses the reveal brush as the effect shape, so the pointer shows the brush outline and
    	// the label its size.
    	centeringEffect = true;
    	Mapper.revealBrush = true;
    	Mapper.reveal = true;
		setCursor(Mapper.getInstance().cursor_ce);
		createFloatingLabel();
		map.repaint(getRevealBrushBounds());
		updateFloatingLabelForSize();
    }

    /**
     * Turns the current reveal brush into a drawn item on the map and
     * leaves the circular effect mode.
     */
    public void finishCircularEffect() {
		// The brush shape is captured before abortCircularEffect clears revealSquare, so a square
		// effect stays square.
		DrawnItem	di = new DrawnItem(new GeneralPath(getRevealBrush()), map);
		abortCircularEffect();
		SendMsg.drawnItem(this, null, di);
		// Only the master records undo, adds the item to its own background and sends it to the
		// back.
		if (isMaster()) {
			Mapper.undo.push(Undo.UT_CreateCircularEffect, new Object[] {this, di});
			map.addDrawnItem(di);
			sendToBack(di.getComp());
		}
    }

    /**
     * Undoes the prepartion for doing a circular effect on the map. 
     */
    public void abortCircularEffect() {
    	// The floating label is removed even when no effect is active.
    	removeFloatingLabel();
    	if (!centeringEffect) {
			return;
		}
		revealSquare = false;
    	centeringEffect = false;
    	Mapper.revealBrush = false;
		setCursor(Cursor.getDefaultCursor());
		map.repaint(getRevealBrushBounds());
    }

    /**
     * Enter 'measure cones' mode.
     */
    public void startCone() {
    	// Both cone points start at the pointer and a measurement starts there too, so dragging
    	// moves cp2 and shows the distance.
    	Mapper.cone = true;
    	map.cp1 = new Point(mouseX, mouseY);
    	map.cp2 = new Point(mouseX, mouseY);
    	startMeasuring(new Point(mouseX, mouseY));
		setCursor(Mapper.getInstance().cursor_c);
    }

    /**
     * Exit 'measure cones' mode.
     */
    public void abortCone() {
        if (!Mapper.cone) {
            return;
        }
        // The cone bounds are taken before its points are cleared, so the old cone can still be
        // repainted.
        Rectangle r = map.getConeBounds();
        finishMeasuring();
    	map.cp1 = null;
    	map.cp2 = null;
    	Mapper.cone = false;
    	if (r != null) {
    		map.repaint(r);
    	}
		setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Repaint the area around the mouse, the previous target location and all targeters.
     */
    private void repaintTargetArea() {
		// Also records the pointer as the new earlier location, and holds the list's lock while
		// looping over the synchronized list.
		if (targeters.size() > 0) {
			Rectangle r = new Rectangle(mouseX - 20, mouseY - 20, 40, 40);
			if (tmX != -1) {
				r = r.union(new Rectangle(tmX - 20, tmY - 20, 40, 40));
			}
			tmX = mouseX;
			tmY = mouseY;
			synchronized(targeters) {
				for (final BaseIcon bi : targeters) {
					r = r.union(bi.getBorderedImageBounds());
				}
			}
			map.repaint(r);
		}
    }

    // This method returns the targeters as an array, or null if there are none
    public BaseIcon[] getTargeters() {
	  if(targeters.size() > 0)
		return targeters.toArray(new BaseIcon[0]);
	  else 
		return null;
    }

    /**
	 * @return the number of objects that are targeters.
	 */
	public int getNumTargeters() {
		return targeters.size();
	}
	
    // This method sets the flag used to indicate the player is trying to
	// assign targets.
	public void startTargeting(final BaseIcon bi) {
		// Fills targeters from the client's selected icons on players or this map's selection
		// otherwise. When any exist, it shows a crosshair, takes bi or the first targeter as the
		// start, begins measuring at its centre and shows the distance to the pointer, or to the
		// centre itself when there is no pointer.
		targetsAdded = 0;
		targeters.clear();
		if (isPlayer()) {
			targeters.addAll(ClientTop.getInstance().getSelectedIcons());
		} else {
			targeters.addAll(getSelectedIconArray());
		}
		if (targeters.size() > 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			repaintTargetArea();
			if (bi != null) {
				firstTargeter = bi;
			} else {
				firstTargeter = targeters.get(0);
			}
			Point cp = firstTargeter.getCentre();
			if (mouseX > -1 && mouseY > -1) {
				tmX = mouseX;
				tmY = mouseY;
			} else {
				tmX = cp.x;
				tmY = cp.y;
			}
			startMeasuring(cp);
			measureDistance(new Point(tmX, tmY), map.getScale());
			if (potentialTarget != null) {
				potentialTarget.setCursor(getCursor());
			}
		}
	}

	/**
	 * Shows or hides the components of icons that are not visible.
	 */
	public void checkMasterModeIconVisibility(final boolean b) {
		for (final BaseIcon bi : getIcons()) {
			if (!bi.isVisible()) {
				bi.getComp().setVisible(b);
			}
		}
	}
	
	/**
	 * @return the number of targets added in the targeting mode selected by startTargeting().
	 */
	public int getTargetsAdded() {
		return targetsAdded;
	}
	
	/**
	 * Are any icons within this MapDisplay making targets?
	 */
	public boolean isTargeting() {
		return targeters.size() > 0;
	}

	/**
	 * Is a given icon making targets?
	 */
	public boolean isTargeting(final BaseIcon bi) {
		return targeters.contains(bi);
	}
	
	/**
	 * Target an icon with another icon (or set or clear it as leader),
	 * announcing the change in chat on the master and sending it on.
	 */
	public void addTarget(final BaseIcon sbi, final BaseIcon tbi, final boolean from_action) {
		// In leader mode a click on the current leader clears it, otherwise tbi becomes the
		// leader. The master announces the change in chat, to players only when both icons are
		// visible.
		if (settingLeader) {
			final boolean leader = tbi.equals(sbi.getLeader());
			sbi.setLeader(leader ? null : tbi);
			if (isMaster()) {
				ChatMsg	msg = new ChatMsg();
						
				msg.setIcon(sbi);
				msg.setMasterMsg(RollDice.biNameStart + sbi.getName(false) + "</span>" + (leader? " no longer " : " ") + "follows " + tbi.getName(false) + ".");
				msg.setToPlayers(sbi.isVisible() && tbi.isVisible());
				msg.setToMaster(true);
				msg.send();
			}
		} else {
			// targets is the state before the call and added what addTarget returned. The count
			// rises on an add and falls on removing an existing target, and it does not go below
			// zero.
			final boolean targets = sbi.targets(tbi);
			final boolean added	  = sbi.addTarget(tbi, from_action);
			if (added) {
				targetsAdded++;
			} else if (targets && targetsAdded > 0) {
				targetsAdded--;
			}
			if (isMaster()) {
				// A chat message goes out only when the state flipped; added targets include the
				// measured distance.
				if ((targets && !added) || (!targets && added)) {
					final ChatMsg	msg = new ChatMsg();
							final StringBuilder	sb  = new StringBuilder();
							
						msg.setIcon(sbi);
						sb.append(RollDice.biNameStart).append(sbi.getName(false)).append("</span>");
						if (!added) {
								sb.append(" no longer");
						}
						sb.append(" targets ").append(RollDice.biNameStart).append(tbi.getName(false)).append("</span>").append(".");
						if (added) {
								sb.append("  Distance: ");
								sb.append(sbi.getParentMap().measureDistance(sbi, tbi));
						}
					msg.setMasterMsg(sb.toString());
					msg.setToPlayers(sbi.isVisible() && tbi.isVisible());
					msg.setToMaster(true);
					msg.send();
				}
				// The master sends only additions onward, while a player sends each call.
				if (added) {
					SendMsg.addTarget(sbi, tbi);
				}
			} else {
					SendMsg.addTarget(sbi, tbi);
			}
		}
	}
	
	
	/**
	 * Target an icon (or remove an existing target) with every current targeter.
	 */
	public void addTarget(final BaseIcon bi) {
	    // Applies the click to every targeter under the list's lock, marking only the first call
	    // as from an action. The master builds pairs of targeter and target and pushes them as a
	    // leader or target undo entry.
	    Object[] o = null;
	    try {
			int i = 0;
			if (isMaster()) {
				o = new Object[targeters.size()];
			}
			synchronized (targeters) {
				for (final BaseIcon tbi : targeters) {
					if (isMaster()) {
						o[i] = new Object[] {tbi, bi};
					}
					addTarget(tbi, bi, (i==0));
					i++;
				}
			}
	    } catch (final NullPointerException npe) {
		  
	    }
	  if (isMaster() && o != null) {
		  if (settingLeader) {
			  Mapper.undo.push(Undo.UT_SetLeader, o);
		  } else {
			  Mapper.undo.push(Undo.UT_AddTarget, o);
		  }
	  }
	 }
	/*
	 * Makes bi target every selected icon other than itself.
	 */
	public void addTargets(final BaseIcon bi) {
		for (final BaseIcon tbi : getSelectedIconArray()) {
			if (tbi != bi) {
				addTarget(bi, tbi, false);
			}
		}
	}

    /**
     * This method clears the flag used to indicate we're assigning targets.
     */
    public void abortTargeting() {
    	// Clears targeting state, ends the measurement and restores the grab cursor while
    	// scrolling, otherwise the default. Whether or not targeting was on, it resets the
    	// potential target's cursor, shows a chat panel that was force-hidden unless a key forced
    	// it, and notifies listeners when the mouse is acquired.
    	if (targeters.size() > 0) {
			repaintTargetArea();
			
			settingLeader = false;
			targeters.clear();
			firstTargeter = null;
			finishMeasuring();

			// reset the cursor
			if (Mapper.getInstance().isScrolling()) {
				setCursor(Mapper.getInstance().cursor_grab);
			} else {
				setCursor(Cursor.getDefaultCursor());
			}
    	}
		if (potentialTarget != null) {
			if (potentialTarget.isSelected()) {
				potentialTarget.setCursor(Mapper.getInstance().cursor_grab);
			} else {
				potentialTarget.setCursor(Mapper.getInstance().cursor_open_hand);
			}
		}
		if (Mapper.chatPanel.isHidden() && Mapper.chatPanel.isHiddenForced()) {
			if (!Mapper.chatPanel.isHiddenForcedByKey()) {
				Mapper.chatPanel.setHidden(false, true);
			}
		}
		if (Mapper.mouseAcquired) {
			// message to clear the key acquire.
			Mapper.getInstance().firePropertyChange("MapClickUpdate", this, null);
		}
    }

    /**
     * Start drawing a region on the map to be dispelled or hidden.
     */
    public void startRevealPath() {
        // The path starts at the current pointer; the first left press then starts a subpath and
        // sets doingFreehand.
        if (!doingFreehand) {
        	setCursor(Mapper.getInstance().cursor_da);
            selPath = new GeneralPath();
            selPath.moveTo(mouseX, mouseY);
        }
    }
    
    /**
     * Start drawing a polygon on the map to be dispelled or hidden.
     */
    public void startRevealPolygon() {
        // An empty path is created; the first left press sets its first vertex and sets
        // doingPolygon.
        if (!doingPolygon) {
        	setCursor(Mapper.getInstance().cursor_da);
        	polyPath = new GeneralPath();
        }
    }
    
    /**
	 * Enters order-setting mode.
	 */
	public void startSettingOrder() {
		// Also turns on the show-order setting and its menu check box and restarts order numbering
		// at 1.
		if (!setting_order) {
			Mapper.config.setShowOrder(true);
			Mapper.getInstance().order_first = 1;
			TopLevel.getInstance().showOrderItem.setSelected(true);
			setting_order = true;
		}
	}

	public void stopSettingOrder() {
		setting_order = false;
	}

	public boolean isSettingOrder() {
		return setting_order;
	}

	public boolean isDoingPolygon() {
		return doingPolygon;
	}
	
// This method asks the user for a semi transparency level for the icons
	public void setItemOpacity(final BaseIcon obi) {
		// The slider, from 10 to 100 and starting at obi's opacity, previews on all selected icons
		// while the dialog is open. On OK an undo entry holds the icons and their original
		// opacities; afterwards each icon is set for good to the slider value or back to its
		// original.
		final ArrayList<BaseIcon> al = getSelectedIconArray();
		final Object[] message = new Object[3];
		final JPanel panel = new JPanel();
		final JSlider amtSlider = new JSlider();
		final String m1 = "Enter the opacity value for the selected icons";
		final String m2 = "(higher values are less transparent)";
		final int[] orig_o = new int[al.size()];
			
	  // load the original opacity of the icons
		Iterator<BaseIcon> it = al.iterator();
		int i=0;
		BaseIcon bi;
		while (it.hasNext()) {
			bi = it.next();
			orig_o[i++] = bi.getOpacity();
		}
		
	// add slider to panel
		panel.setLayout(new BorderLayout());
		panel.add(amtSlider, BorderLayout.CENTER);
		amtSlider.setOpaque(false);
	  
	// lay out slider numbers 10-100
		amtSlider.setMinimum(10);
		amtSlider.setMaximum(100);
		amtSlider.setValue(obi.getOpacity());
		amtSlider.setMajorTickSpacing(10);
		amtSlider.setPaintTicks(true);
		amtSlider.setMinorTickSpacing(5);
		amtSlider.setPaintLabels(true);
		
	// add event handler for changes in slider value
		amtSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent evt) {
				int v = amtSlider.getValue();
				Iterator<BaseIcon> iit = al.iterator();
				BaseIcon bbi;
				while (iit.hasNext()) {
					bbi = iit.next();
					bbi.setOpacity(v, false);
				}
			}
		});
		
		message[0] = m1;
		message[1] = m2;
		message[2] = panel;
		
	// prompt user for whether or not to keep the change in opacity
		final int r = KOptionPane.showConfirmDialog(TopLevel.getInstance(), message, "Set Item Opacity", JOptionPane.OK_CANCEL_OPTION);
		
	// add to undo stack
		if (r == JOptionPane.OK_OPTION) {
			final Object[] oo = new Object[2];
			final Object[] iob = new Object[al.size()];

			for (i = 0; i < orig_o.length; i++) {
				iob[i] = Integer.valueOf(orig_o[i]);
			}
			oo[0] = al.toArray();
			oo[1] = iob;
			Mapper.undo.push(Undo.UT_IconOpacity, oo);
		}
		
		// set icons to old or new opacity depending on what user selected	  
		for (i = 0; i < al.size(); i++) {
			bi = al.get(i);
			int nv;
			if (r == JOptionPane.OK_OPTION) {
				nv = amtSlider.getValue();
			} else {
				nv = orig_o[i];
			}	 
			bi.setOpacity(nv, true);
		}
	}
	
	public void setMapPoint(final Point p)			{ mapPoint = p; }
	/**
	 * Stores the centre of the current view; a view of 200, 100, 800, 600 gives 600, 400.
	 */
	public void setMapPoint() {
		final Rectangle r = getViewRect();
		if (r != null) {
			mapPoint.x = r.x + r.width / 2;
			mapPoint.y = r.y + r.height / 2;
		}
	}

	/**
	 * Saves the view centre, clears the selection, stops tracking window bounds, moves
	 * client-moved icons to their first phantom's spot, and tells the background.
	 */
	public void undisplay() {
		setMapPoint();
		deselectAllBut(null);
		icomp.removeHierarchyBoundsListener(boundsListener);
		clearAllClientMove();
		map.undisplay();
	}

	/**
	 * Loads the background image, sizes the component to the map and loads each icon's image;
	 * undocked maps also track window bounds.
	 */
	public void loadMapImage() {
		deselectAllBut(null);
		
		map.loadImage(this);
		setPreferredSize(new Dimension(getMapWidth(), getMapHeight()));
		
		for (final BaseIcon bi : getIcons()) {
			bi.loadImage();
		}
		if (!Mapper.config.mapsDocked()) {
			icomp.addHierarchyBoundsListener(boundsListener);
		}
	}

      /**
       * Determine the bounds of the current map.
       * 
       * @return the map bounds.
       */
      public Rectangle getMapBounds() {
		// Map rectangle at the origin, clipped to the parent's width and height.
		final Rectangle r = new Rectangle(0, 0, getMapWidth(), getMapHeight());
		final Rectangle b = getParent().getBounds();
        
  		if (b.width < r.width) {
        	r.width = b.width;
        }
        if (b.height < r.height) {
        	r.height = b.height;
        }
    	return r;
    }
    

	public void AddIcon(final BaseIcon icon, final boolean from_map) {
		AddIcon(icon, from_map, true);
	}
	
	public void AddIcon(final BaseIcon icon, final boolean from_map, final boolean reset_menuMouse) {
		AddIcon(icon, null, from_map, reset_menuMouse);
	}
	
	/**
	 * Places an icon on this map. On the master the location is p, else the last menu click, else
	 * the view centre of the current map or 0, 0. The icon is stored by id; the master sends it as
	 * new and moved, while a player lists it when it is visible and shown in the tree. When icon
	 * tooltips are off, its component is unregistered later.
	 */
	public void AddIcon(final BaseIcon icon, final Point2D p, final boolean from_map, final boolean reset_menuMouse) {
		icon.setParentMap(this);
		icon.setBounds();
		if (!icon.isHidden()) {
			// Index 0 puts the new icon above the background's other components.
			map.add(icon.getComp(), 0);
			icon.repaintFull();
		}
		if (isMaster()) {
			if (p != null) {
				icon.setMapLocation(p);
			} else if (menuMouseX < 0) {
				// Phantoms keep their own location unless p is given.
				if (!icon.isPhantom()) {
					if (isCurrent()) {
						icon.setMapLocation(map.viewRect.x + (map.viewRect.width / 2), map.viewRect.y + (map.viewRect.height / 2));
					} else {
						icon.setMapLocation(0, 0);
					}
				}
			} else {
				if (!icon.isPhantom()) {
					icon.setMapLocation(menuMouseX, menuMouseY);
				}
			}
			
			icon.setLocation(icon.getScreenLocation());

			if (reset_menuMouse) {
				menuMouseY = -1;
				menuMouseX = -1;
			}
		}
		
		// An icon with the same id replaces the earlier entry.
		icons.put(icon.getId(), icon);
		if (isMaster()) {
			if (!icon.isPhantom()) {
				SendMsg.newItem(this, icon, from_map);
				SendMsg.moveItem(null, icon);
			}
		} else {
			if (icon.isVisible() && icon.showInTree() && !icon.isPhantom()) {
				ClientTop.getInstance().addIconToList(icon);
			}
			icon.setLocation(icon.getScreenLocation());
			if (icon.isVisible()) {
				icon.repaintFull();
			}
		}
		
		if (!Mapper.config.iconTooltipsEnabled() && icon.getComp() != null) {
			final BaseIcon ficon = icon;
			// Unregistering is queued to run later on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ToolTipManager.sharedInstance().unregisterComponent(ficon.getComp());
				}
			});
		}
		Mapper.getInstance().firePropertyChange(icon, "AddIcon");
		Mapper.getInstance().firePropertyChange("PropChanged");
	}


    /**
     * Add an icon loaded from a file to the map.
     * 
     * @param icon The icon to be added.
     */
    public void AddIconFromFile(final BaseIcon icon) {
    	// Folders are skipped. Icons that are not hidden go on top; hidden dead icons go to the
    	// background's hidden list. When the id is already in use, setId assigns a new one before
    	// storing.
    	if (icon.isFolder()) {
    		return;
    	}
        icon.setParentMap(this);
		icon.setLocation(icon.getScreenLocation());
		   
		icon.setBounds();
		// Both of the first branches add the component, so each icon that is not hidden is added
		// whether visible or not.
		if (icon.isVisible() && !icon.isHidden()) {
			map.add(icon.getComp(), 0);
		} else if (!icon.isHidden()) {
            map.add(icon.getComp(), 0);
		} else if (icon.isDead()) {
			map.addHiddenIcon(icon);
		}
		if (icons.get(icon.getId()) == null) {
			icons.put(icon.getId(), icon);
		} else {
            icon.setId();
            icons.put(icon.getId(), icon);
        }
	}
    
    
	  /**
	   * Like AddIcon but without menu placement: the master places the icon at loc or the view
	   * centre. The master announces it unless it is a PC moving within the same map. Icons that
	   * are not hidden are brought to front, and a light source reveals its area on the player
	   * layer.
	   */
	  public void AddCharacter(final BaseIcon icon, final Point loc, final boolean from_map, final boolean same_map) {
	    
	    icon.setParentMap(this);
	    icon.setBounds();
	    if (!icon.isHidden()) {
	    	map.add(icon.getComp());
	    }
	    if (isMaster()) {
	    	if (loc != null) {
	    	  	icon.setMapLocation(loc);
	    	} else {
		    	if (isCurrent()) {
		    		icon.setMapLocation(map.viewRect.x + (map.viewRect.width / 2), map.viewRect.y + (map.viewRect.height / 2));
		    	} else {
		    		icon.setMapLocation(0, 0);
		    	}
	    	}
	    	icon.setLocation(icon.getScreenLocation());
	    }
	    
	    icons.put(icon.getId(), icon);
	    // From the map, a PC on the same map sends nothing; any other combination sends the new
	    // item.
	    if (isMaster() && (!from_map || !icon.isPC() || (!same_map))) {
	      SendMsg.newItem(this, icon, from_map);
	    }
	    
	    if (!icon.isHidden()) {
	    	bringToFront(icon.getComp());
	    }

	    if ((map.client_obscure_on) && (icon.getLightRadius() > 0)) {
			map.revealClientArea(icon.getLightBrush(), true, false);
	    }
	    
		Mapper.getInstance().firePropertyChange(icon, "PropChanged");
	  }

	/**
	 * Find and return the icon with the same ID as the given icon.
	 */
	public BaseIcon findIcon(final BaseIcon bi) {
		if (bi != null) {
			return findIcon(bi.getId());
		}
		return null;
	}

	
	/**
	 * Find and return an icon with the specified ID, looking among the
	 * hidden icons if it isn't on the map.
	 */
	public BaseIcon findIcon(final long id) {
		BaseIcon bi = icons.get(id);
	    
	    if (bi == null && map != null) {
	    	bi = map.findHiddenIcon(id);
	    }
	    return bi;
	  }
	  
	  
	/**
	 * Sets tracking on the stored icon with bi's id when it is visible, and turning tracking on
	 * clears it on the others. Returns whether a visible match was found; an icon not on this map
	 * returns false.
	 */
	public boolean trackIcon(final BaseIcon bi, final boolean track) {
		boolean fi;

		if (bi != null && icons.containsKey(bi.getId())) {
			fi = false;
			bi.tracking = false;
			for (final BaseIcon oi : getIcons()) {
				if (oi.getId() == bi.getId() && oi.isVisible()) {
					oi.tracking = track;
					bi.tracking = track;
					fi = true;
				} else if (track) {
					oi.tracking = false;
				}
			}
		} else {
			fi = false;
		}
		return fi;
	  }

	/**
	 * Removes one icon and cleans up other icons' references to it. The matching entry has its
	 * drag state reset, its light reveal undone, and is dropped from storage and the background.
	 * Other icons drop it as a target, and the union of affected bounds is repainted when loaded.
	 */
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
				if (!going_to_map || !same_map)
				{
					long leader = bi.getLeaderID();
					bi.setParentMap(null);
					// The leader id is read before clearing the parent map and set again when
					// going to another map.
					if (going_to_map) bi.setLeader(leader);
				}
				// The master tells others; a player removes it from its list unless it is only
				// moving.
				if (isMaster()) SendMsg.removeItem(this, bi, going_to_map, same_map);
				else
				{
					if (!going_to_map) ClientTop.getInstance().removeIconFromList(bi);
				}
			}
			else
			{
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

	/**
	 * Removes by id without sending messages, also finding hidden icons, and detaches each from
	 * phantoms. The whole component is repainted when threat display is on, otherwise only the
	 * affected area.
	 */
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
		if (loaded && !Mapper.config.showThreat()) repaint(r);
		else if (loaded) repaint();
	}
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

	/**
	 * Empties the icon table first, then for each icon removes its component and either disposes
	 * it or, on the master or when a player's tree no longer holds it, detaches it. It then
	 * disposes the find window, background, scroll pane view, scripts and window and clears
	 * measuring, banding and targeting state.
	 */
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
			// The field is set to null before removing and disposing the background.
			MapBackground mb = map;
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

	/**
	 * When hiding, other icons drop it as a target; the visibility change is sent for the matching
	 * icon.
	 */
	public void SendItemVisibility(BaseIcon icon, boolean v) // server-to-client
	{
		for (BaseIcon bi : getIcons())
		{
			if (bi.targets(icon) && !v) bi.removeTarget(icon);
			if (bi.equals(icon)) SendMsg.itemVisibility(this, bi, v);
		}
	}

	/**
	 * Icons are sent by id only when shown in the tree; drawn items are sent with their own id and
	 * false for the icon flag.
	 */
	public void SendItemStacking(Component icon, boolean to_back) // server-to-client
	{
		if (icon instanceof IComponent)
		{
			IComponent ic = (IComponent) icon;
			if (ic.getBaseIcon() != null && ic.getBaseIcon().showInTree()) SendMsg.itemStacking(this, ic.getBaseIcon().getId(), true, to_back);
			else if (ic.getDrawnItem() != null) SendMsg.itemStacking(this, ic.getDrawnItem().getID(), false, to_back);
		}
	}

	/**
	 * Removes the component and adds it back at index 0 on the event thread. Hidden icons, and
	 * components that are neither icons nor drawn items, stay removed.
	 */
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
							map.add(c, 0);
							Mapper.getInstance().firePropertyChange("PropChanged");
						}
					}
					else
					{
						map.add(c, 0);
						// The tree order follows the stacking for master icons shown in the tree.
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

	/**
	 * Icons are inserted at the index of the first locked drawn item, just above it, so locked
	 * drawn items stay underneath; with none, -1 appends at the bottom. Drawn items go to the
	 * bottom.
	 */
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

	/**
	 * Changes the zoom from os to ns percent. With the scale-map-point setting, the pointer, or
	 * the view origin without one, is unscaled and rescaled, and the view moves by the difference
	 * so the spot under the pointer stays put; otherwise the saved map point is centred. Then
	 * background scale, pointer markers, size and each icon are updated and a Zoom event fires.
	 */
	public void scaleMap(int os, int ns, Point cp)
	{
		Point p;

		if (Mapper.getInstance().getScaleMapPoint())
		{
			// these variables are doubles to eliminate roundoff errors
			double hv = mouseX;
			double vv = mouseY;

			p = scrollPane.getViewport().getViewPosition(); // current view position of scrollpane viewport
			if (mouseX == -1 || mouseY == -1)
			{
				hv = p.getX();
				vv = p.getY();
			}

			// For example mouseX 300 at 150 percent becomes 200 unscaled and 400 at 200 percent,
			// so the view moves right by 100 and mouseX becomes 400.
			if (os != 100) // go back to unscaled pixels
			{
				hv /= (os * 0.01);
				vv /= (os * 0.01);
				os = 100;
			}

			if (ns != os) // scale to new position
			{
				hv *= (ns * 0.01);
				vv *= (ns * 0.01);
			}

			// now reset view point to new coordinate
			if (mouseX != -1 && mouseY != -1)
			{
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

		// Shared pointer positions are kept in map units and projected again at the new scale.
		if (Mapper.rawGmPoint != null)
		{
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
		// A negative origin is raised to 0 before resizing.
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

	/**
	 * Scales a point in place by nscale/oscale; 100, 50 going from 100 to 200 becomes 200, 100. A
	 * null point is ignored.
	 */
	public final void scalePoint(int oscale, int nscale, Point p)
	{
		if (p == null) return;

		double ss = 1;
		ss = (double) nscale / oscale;
		p.setLocation(p.getX() * ss, p.getY() * ss);
	}

	/**
	 * Moves the component; a tracked icon on a player centres the view on it unless dragged,
	 * otherwise r plus the icon's area is repainted.
	 */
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

	/**
	 * Refreshes tree nodes of icons with a marching order and sends the client options.
	 */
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

	/**
	 * Replaces the background, resizes to it and pulls icons past the right or bottom edge back
	 * inside; an icon 40 wide at x 990 on a 1000 wide map moves to 960.
	 */
	public void setMap(MapBackground mb)
	{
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
			if (px > getMapWidth() - oi.getWidth()) px = getMapWidth() - oi.getWidth();
			if (py > getMapHeight() - oi.getHeight()) py = getMapHeight() - oi.getHeight();
			oi.setLocation(px, py);
			oi.setBounds();
		}
	}

	/**
	 * Gathers each distinct real icon behind the phantoms. One whose first phantom exists moves to
	 * that phantom's location, which the master announces, and its phantoms are cleared; one
	 * without is removed.
	 */
	public void clearAllClientMove()
	{
		ArrayList<BaseIcon> pa = new ArrayList<BaseIcon>();
		for (BaseIcon bi : icons.values())
		{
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

	/**
	 * Uses the stored dpi, or the screen resolution when it is 0. With SI units it is multiplied
	 * by 0.03937 to give dots per millimetre, so 96 becomes about 3.78.
	 */
	public double getDPI()
	{
		double i = Mapper.dpi == 0 ? Toolkit.getDefaultToolkit().getScreenResolution() : Mapper.dpi;
		return Mapper.config.siUnits() ? i * 0.03937 : i;
	}

	/**
	 * Image width in map units: pixels divided by screen units times dpi, times map units. On the
	 * master a changed screen resolution replaces the stored dpi and is sent to others, the same
	 * check the other converters repeat.
	 */
	public double computeMapWidth()
	{
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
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

	/**
	 * Unlike the Point2D version this does not divide by the raw scale, so it expects unscaled
	 * pixels.
	 */
	public Point2D computeMapLocation(float x, float y)
	{
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		Point2D.Double p1 = new Point2D.Double();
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

	/**
	 * Screen pixels to map units, undoing the zoom first; with raw scale 2, screen units 1, dpi
	 * 100 and map units 5, x 400 gives 400/2/100 × 5 = 10.
	 */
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

	/**
	 * Map units back to pixels at the current zoom; 10 gives 10/5 × 100 × 2 = 400.
	 * Point.setLocation rounds to whole pixels.
	 */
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

	/**
	 * Converts the shape's frame in place.
	 */
	public void computeScreenLocation(RectangularShape shape)
	{
		if (shape == null) return;
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// server should forward its dpi to all clients
			SendMsg.dpi();
		}
		shape.setFrame(shape.getX() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale(),
				shape.getY() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale(),
				shape.getWidth() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale(),
				shape.getHeight() / map.getMapUnits() * (getDPI() * map.getScreenUnits()) * map.getRawScale());
	}

	/**
	 * Difference p1 minus p2 in map units, using the given zoom percent instead of the
	 * background's.
	 */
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
		p.setLocation((p1.getX() - p2.getX()) / (mscale * 0.01) / (map.getScreenUnits() * getDPI()) * map.getMapUnits(), (p1.getY() - p2.getY()) / (mscale * 0.01) / (map.getScreenUnits() * getDPI()) * map.getMapUnits());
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
	/**
	 * Sets the height of the ceiling.
	 * @param height Ceiling height.
	 */
	public void setCeiling(int height)
	{
		map.setCeiling(height);
	}

	/**
	 * Starts a distance measurement at the given screen point.
	 * 
	 * @param p Start point in screen coordinates.
	 */
	public void startMeasuring(Point p)
	{
		// Starts a measurement at p: a new corner list unless targeting, the start snapped unless
		// setting the scale, a fresh label and the recorded zoom. Outside scale setting a RemTimer
		// later removes the label, fading it when it has text. When not targeting, no drawn item
		// is selected and no cone is active, a drag timer adds a corner whenever the pointer rests
		// for the drag delay.
		if (p == null)
			return;
		if (!isTargeting())
			measureList = new ArrayList<Point>();
			
		Point pp = new Point(p);
				
		if (map.snapOn() && !settingScale)
		{
			Point2D sp1 = map.snapPoint(this.computeMapLocation(new Point2D.Double(pp.x, pp.y)));
			Point2D sp2 = this.computeScreenLocation(sp1);
			pp.x = (int) sp2.getX();
			pp.y = (int) sp2.getY();
		}
		measurePoint1 = pp;
		measurePoint2 = new Point(measurePoint1);
		if (!isTargeting())
			measureList.add(measurePoint1);
		measureRect = new Rectangle();
		measureLabel = new MeasureLabel();
		if (isTargeting())
			measureLabel.setForeground(ImageCache.getThemeColour("TargetingColor", Color.white));

		// The label starts at the raw press point with 2 extra pixels of width.
		measureLabel.setBounds(p.x, p.y, measureLabel.getPreferredSize().width + 2, measureLabel.getPreferredSize().height);
		oscale = map.getScale();
		if (!settingScale)
		{
	    	new RemTimer(this, new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			RemTimer rt = (RemTimer) e.getSource();
	    			removeFloatingLabel();
	    			if (map != null)
	    			{
	    				JLabel l = rt.getLabel();
	    				if (l.getText() != null && l.getText().length() > 0)
	    				{
		    				FadingLabel fl = new FadingLabel(l, false, null);
		    				map.remove(l);
		    				fl.start();
	    				}
	    				else
	    					map.remove(l);
	    			}
	    		}
	    	});
		}
		
		if (!settingScale && !isTargeting())
		{
			if (map == null || map.selectedDrawn != null || Mapper.cone)
				return;
			
			dragTimer = new DragTimer(this, Mapper.config.intDragDelay(), new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
					DragTimer dt = (DragTimer) e.getSource();
					long ct = System.currentTimeMillis();
					long lt = lastDrag;
	    			if (measureList == null || map == null)
	    			{
	    				dt.stop();
	    				return;
	    			}
	    			// A corner is added only after the pointer has not been dragged for the full
	    			// delay, and not twice at the same point.
	    			if (ct - lt < Mapper.config.intDragDelay())
	    				return;
	    			Point ll = measurePoint2;
	    			if (measureList.size() > 0)
	    			{
	    				Point lp = measureList.get(measureList.size() - 1);
	    					if (lp.equals(ll))
	    						return;
	    			}
	    			if (map != null)
	    			{
		    			measureList.add(new Point(measurePoint2.x, measurePoint2.y));
		    			dt.flash();
		    		}
	    			else 
	    				dt.stop();
	    		}
	    	});
			dragTimer.start();
		}
	}

	/**
	 * Distance must be in pixels
	 * @param len Length in pixels.
	 * @return Distance in map units
	 */
	public double measureDistance(double len)
	{
		// Pixel length to map units, dividing by the raw scale when zoomed; 200 pixels at raw
		// scale 2 with screen units 1, dpi 100 and map units 5 gives 100/100 × 5 = 5.
		double	l;

		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			SendMsg.dpi();
		}
		if (map.getScale() != 100)
		l = len / map.getRawScale();
		else
			l = len;
		return (l / (map.getScreenUnits() * getDPI())) * map.getMapUnits();
	}
	
	/**
	 * Distance in map units between two icons. Without snapping it measures between the points
	 * where the centre line leaves each icon's bounds, otherwise centre to centre. Square grids at
	 * altitude 0 use the larger gap, others the straight line. An altitude difference adds whole
	 * grid steps on squares, or forms a right triangle otherwise.
	 */
	public double doubleMeasureDistance(BaseIcon sbi, BaseIcon tbi)
	{
		Rectangle2D sb = sbi.getMapBounds();
		double sbcx = sb.getX() + sb.getWidth() / 2;
		double sbcy = sb.getY() + sb.getHeight() / 2;
		Rectangle2D tb = tbi.getMapBounds();
		double tbcx = tb.getX() + tb.getWidth() / 2;
		double tbcy = tb.getY() + tb.getHeight() / 2;
		double mw, mh, c = 0;
		Point2D sp = null;
		Point2D tp = null;
		if (!map.snapOn())
		{
			sp = map.interRect(new Line2D.Double(sbcx, sbcy, tbcx, tbcy), sb);
			tp = map.interRect(new Line2D.Double(tbcx, tbcy, sbcx, sbcy), tb);
		}
		if (sp != null && tp != null)
		{
			mw = Math.abs(sp.getX() - tp.getX());
			mh = Math.abs(sp.getY() - tp.getY());
		}
		else
		{
			mw = Math.abs(sbcx - tbcx);
			mh = Math.abs(sbcy - tbcy);
		}
		// Gaps of 15 and 10 give 15 on squares and about 18.03 otherwise.
		if (Mapper.csp.useSquares() && sbi.getAltitude() == 0 && tbi.getAltitude() == 0)
			c = Math.max(mh, mw);
		else
			c = Math.sqrt(Math.pow(mh, 2) + Math.pow(mw, 2));
		
		// Factor in any altitude difference.
		if (sbi.getAltitude() != 0 || tbi.getAltitude() != 0)
		{
			if (Mapper.csp.useSquares())
				c += Math.abs(sbi.getAltitude() - tbi.getAltitude()) * map.getScaledGridSize();				
			else
			{
				// Go from map coordinates to scaled pixels.
				double mh2 = Math.abs(sbi.getAltitude() - tbi.getAltitude());
				mh2 = this.computeScreenLocation(new Point2D.Double(mh2, 0)).getX();
				c = Math.sqrt(Math.pow(mh2, 2) + Math.pow(c, 2));
			}
		}
		return c;
	}
	
	/**
	 * SI distances are returned unchanged; others are rounded to the nearest inch, so 30.04 feet
	 * gives 30 and 30.5 stays 30.5.
	 */
	public double measureRoundedDistance(BaseIcon sbi, BaseIcon tbi)
	{
		double mi, ft, d_in;
		int    in;

		double r = doubleMeasureDistance(sbi, tbi);
		
		if (Mapper.config.siUnits())
			return r;
		
		if (r > 5280)
			mi = Math.floor(r / 5280);
		else
			mi = 0;
		ft = Math.floor(r - (mi * 5280));
		
		d_in = r - (mi * 5280) - ft;
		in = (int) Math.round(12 * d_in);
		
		return mi * 5280 + ft + (double) in / 12;
	}

	/**
	 * Width and height in squares without parentheses, or empty when squares are not used.
	 */
	public String squares(double w, double h)
	{
		if (Mapper.csp.useSquares())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("W: ");
			sb.append(squares(w, false));
			sb.append(", H: ");
			sb.append(squares(h, false));
			return sb.toString();
		}
		return "";
	}
	
	public String squares(double r)
	{
		return squares(r, true);
	}
	
	
	/**
	 * Distance in squares, with one decimal when not snapping; a fraction of .98 or more rounds
	 * up. 2.56 squares shows 2.5 squares, 2.99 shows 3 squares, and below 1 shows the
	 * less-than-one text.
	 */
	public String squares(double r, boolean enclose)
	{
		if (Mapper.csp.useSquares())
		{
			double dis = r / map.getScaledGridSize();
			int squares = (int) Math.floor(dis);
			String s;
			
			String open = " (";
			String close = ")";
			if (!enclose)
			{
				open = "";
				close = "";
			}
			int rem = (int) ((dis - squares) * 100);
			if (rem >= 98)
			{
				rem = 0;
				squares++;
			}
			else
				rem /= 10;
			
			
			if (squares < 1)
				s = open + "&lt; 1 square" + close;
			else if (rem > 0 && !map.snapOn())
				s = open + squares + '.' + rem + " squares" + close;
			else
			{
				s = open + squares + " square" + (squares > 1 ? "s" : "") + close;
			}
			
			return s;
		}
		return "";
	}
	
	/**
	 * Formats the icon-to-icon distance in km and m, miles and feet, feet and inches, or squares,
	 * records it as scaleDistance while setting the scale, and moves the label beside the target's
	 * centre. 5300.5 feet shows 1 mi., 20'.
	 */
	public String measureDistance(BaseIcon sbi, BaseIcon tbi)
	{
		double	r = 0;
		int	mi = 0, ft = 0, in = 0;
		double km = 0;
		double m = 0;
		String	s; 
		Point p2 = tbi.getCentre();

		r = doubleMeasureDistance(sbi, tbi);
		
		
		if (!Mapper.csp.useSquares())
		{
			if (Mapper.config.siUnits())
			{
				if (r > 1000)
					km = Math.floor(r / 1000);
				else
					km = 0;
				
				m = r - (km * 1000);
				
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				if (km > 0)
				{
					s = nf.format(km) + " km, " + nf.format(m) + " m";
					if (settingScale)
						scaleDistance = s;
				}
				else
				{
					s = nf.format(m) + " m";
					if (settingScale)
						scaleDistance = s;
				}
			}
			else
			{
				if (r > 5280)
					mi = (int) Math.floor(r / 5280);
				else
					mi = 0;
				ft = (int) Math.floor(r - (mi * 5280));
				
				double d_in = r - (mi * 5280) - ft;
				in = (int) Math.round(12 * d_in);
				// Rounding up to 12 inches carries into the feet, so 9.97 feet shows 10'00".
				if (in == 12)
				{
					in = 0;
					ft++;
				}
				
				if (mi > 0) {
					s = mi + " mi., " + ft + "'";
					if (settingScale)
						scaleDistance = s;
				}
				else
				{
					// Inches are zero-padded to two digits, so 12 feet 3 inches shows 12'03".
					s = ft + "'" + (in < 10 ? "0" : "") + in+"\"";
					if (settingScale)
						scaleDistance = s;
				}
			}
		}
		else
		{
			s = squares(r, false);
			if (settingScale)
				scaleDistance = s;
		}
	
		if (measureLabel != null)
		{
			if (Mapper.config.useChatFontSize())
				measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; font-size: " + Mapper.config.getChatFontSize() + "px;\">" + s + "</body></html>");
			else
				measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">" + s + "</font></body></html>");
			Rectangle vr = scrollPane.getViewport().getViewRect();
			Dimension md = measureLabel.getSize();

			Point pp = new Point(p2);
			pp.x += 16;
			pp.y += 16;

			if (pp.x + md.width > vr.x + vr.width)
				pp.x = vr.x + vr.width - md.width;
			else if (pp.x < 0)
				pp.x = 0;

			if (pp.y + md.height > vr.y + vr.height)
				pp.y = vr.y + vr.height - md.height;
			else if (pp.y < 0)
				pp.y = 0;

			measureLabel.setBounds(pp.x, pp.y, measureLabel.getPreferredSize().width, measureLabel.getPreferredSize().height);
			measureLabel.setLocation(pp);
			if (!measureLabel.isVisible())
			{
				map.add(measureLabel);
				measureLabel.setVisible(true);
			}
		}
		
		return s;
	}
	
	/**
	 * 
	 * @param mp1			Start point of measurement.
	 * @param mp2			End point of measurement.
	 * @param mr			Container for rectangle of measurement.
	 * @param ml			Measurement label.
	 * @param p				Location of cursor in screen coordinates.  This may be the same object
	 * 						as op.  Do not modify this object!
	 * @param op			Location of label in screen coordinates. This may be the same object
	 *						as p.  Do not modify this object!
	 * @param oscale		Scale at which the points were recorded.
	 * @param mscale		Current map scale.
	 * @return						The distance to display in the measure label.
	 */
	public String measureDistance(Point mp1, Point mp2, Rectangle mr, JLabel ml, Point p, Point op, int oscale, int mscale)
	{
		// Moves mp2 to the pointer, snapped unless setting the scale, then totals the legs from
		// the pointer back through each stored corner, or measures straight from mp1 without a
		// list. Each leg's diagonal is unzoomed and converted to map units, and mr grows to cover
		// them. Stored points are rescaled in place when the zoom changed.
		double l, r = 0;
		String s;       // string for measure distance label.
		
		if (mp2 == null || p == null)
			return null;
		
		if (mr == null)
			mr = new Rectangle();
		
		// No snapping while the map scale is being set.
		if (map.snapOn() && !settingScale)
		{
			Point2D sp1 = map.snapPoint(this.computeMapLocation(new Point2D.Double(p.x, p.y)));
			Point2D sp2 = this.computeScreenLocation(sp1);
			mp2.x = (int) sp2.getX();
			mp2.y = (int) sp2.getY();
		}
		else
		{
			mp2.x = p.x;
			mp2.y = p.y;
		}
		// Pixel lengths are divided by the map scale to get unscaled lengths.
	
		Point tp = new Point(p);
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			SendMsg.dpi();
		}
		
		if (measureList != null)
		{
			ListIterator<Point>		it = measureList.listIterator(measureList.size());
			while (it.hasPrevious())
			{
				Rectangle tmr = new Rectangle();	// temporary measure rectangle
				Point pp = it.previous();
				
				// A corner at 100, 40 recorded at 100 percent becomes 150, 60 at 150 percent.
				if (mscale != oscale)
					scalePoint(oscale, mscale, pp);

				if (tp.x < pp.x)
					tmr.setRect(tp.getX(), 0, pp.getX() - tp.getX(), 0);
				else
					tmr.setRect(pp.getX(), 0, tp.getX() - pp.getX(), 0);
				if (tp.y < pp.y)
					tmr.setRect(tmr.getX(), tp.getY(), tmr.getWidth(), pp.getY() - tp.getY());
				else
					tmr.setRect(tmr.getX(), pp.getY(), tmr.getWidth(), tp.getY() - pp.getY());

				// While setting the scale mr is reset to each leg before the union, so it ends as
				// the leg from the first corner.
				if (settingScale)
				{
					mr.x = tmr.x;
					mr.y = tmr.y;
					mr.width = tmr.width;
					mr.height = tmr.height;
				}
	
				if (mscale != 100)
					l = (Math.sqrt(Math.pow(tmr.height, 2) + Math.pow(tmr.width, 2)) / (mscale * .01));
				else
					l = Math.sqrt(Math.pow(tmr.height, 2) + Math.pow(tmr.width, 2));
				// A 300 by 400 pixel leg at 100 percent is 500 pixels, and with screen units 1,
				// dpi 100 and map units 5 adds 25.
				r += ((l / (map.getScreenUnits() * getDPI())) * map.getMapUnits());
				
				Rectangle rr = mr.union(tmr);
				mr.setRect(rr.getX(), rr.getY(), rr.getWidth(), rr.getHeight());
				tp = pp;
			}
		}
		else
		{
			if (mscale != oscale)
				scalePoint(oscale, mscale, mp1);
			if (p.x < mp1.x)
			{
				mr.width = mp1.x - p.x;
				mr.x = p.x;
			}
			else
			{
				mr.x = mp1.x;
				mr.width = p.x - mp1.x;
			}
			if (p.y < mp1.y)
			{
				mr.height = mp1.y - p.y;
				mr.y = p.y;
			}
			else
			{
				mr.y = mp1.y;
				mr.height = p.y - mp1.y;
			}

			if (mscale != 100)
				l = (Math.sqrt(Math.pow(mr.height, 2) + Math.pow(mr.width, 2)) / (mscale * .01));
			else
				l = Math.sqrt(Math.pow(mr.height, 2) + Math.pow(mr.width, 2));
			r = ((l / (map.getScreenUnits() * getDPI())) * map.getMapUnits());
		}

		s = distanceToString(r);
	
		if (ml != null)
		{
			// In cone mode the label also shows the cone size, twice brushSize, and its squares.
			if (Mapper.cone)
			{
				if (Mapper.config.useChatFontSize())
					measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; font-size: " + Mapper.config.getChatFontSize() + "px;\">" + s + " (size: "
						+ (Mapper.brushSize * 2.0) + this.squares(Mapper.brushSize * 2.0) + ")" + "</body></html>");
				else
					ml.setText("<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">" + s + " (size: "
							+ (Mapper.brushSize * 2.0) + this.squares(Mapper.brushSize * 2.0) + ")" + "</font></body></html>");
			}
			else
			{
				if (Mapper.config.useChatFontSize())
					measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; font-size: " + Mapper.config.getChatFontSize() + "px;\">" + s + "</body></html>");
				else
					ml.setText("<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">" + s + "</font></body></html>");
			}
			
			Rectangle vr = scrollPane.getViewport().getViewRect();
			Dimension md = ml.getSize();

			// The label is placed from op, the pointer before snapping, 16 pixels down and right,
			// then kept inside the view.
			Point pp = new Point(op);
			pp.x += 16;
			pp.y += 16;
			
			if (pp.x + md.width > vr.x + vr.width)
				pp.x = vr.x + vr.width - md.width;
			else if (pp.x < 0)
				pp.x = 0;
	
			if (pp.y + md.height > vr.y + vr.height)
				pp.y = vr.y + vr.height - md.height;
			else if (pp.y < 0)
				pp.y = 0;
	
			// Size and shape the measurement label.
			ml.setBounds(pp.x, pp.y, ml.getPreferredSize().width, ml.getPreferredSize().height);
			ml.setLocation(pp);
			if (!ml.isVisible())
			{
				map.add(ml);
				ml.setVisible(true);
			}
		}
		return s;			
	}

	/**
	 * Sums a path in map units from the icon's centre, its location plus half its size, back
	 * through the list newest first; square grids count each leg as its larger side. A null or
	 * empty list gives 0.
	 */
	public double measureTotalDistance(BaseIcon bi, ArrayList<Point2D> list)
	{
		if (list == null || list.isEmpty())
			return 0;
		
		ListIterator<Point2D>		it = list.listIterator(list.size());
		double c, r = 0;
		Point2D p = bi.getMapLocationCopy(); // Map coordinates!
		double xyi = bi.getIconSize() / 2;  // Adjust for anchor to top left of drawing rather than centre.
		p.setLocation(p.getX() + xyi, p.getY() + xyi);
		Rectangle2D mr = new Rectangle2D.Double();	// measure rectangle
		
		while (it.hasPrevious())
		{
			Point2D pp = it.previous();
	
			if (p.getX() < pp.getX())
				mr.setRect(p.getX(), 0, pp.getX() - p.getX(), 0);
			else
				mr.setRect(pp.getX(), 0, p.getX() - pp.getX(), 0);
			if (p.getY() < pp.getY())
				mr.setRect(mr.getX(), p.getY(), mr.getWidth(), pp.getY() - p.getY());
			else
				mr.setRect(mr.getX(), pp.getY(), mr.getWidth(), p.getY() - pp.getY());
				
			if (Mapper.csp.useSquares())
				c = Math.max(mr.getHeight(), mr.getWidth());
			else
				c = Math.sqrt(Math.pow(mr.getHeight(), 2) + Math.pow(mr.getWidth(), 2));
			r += c;
			p = pp;
		}
		return r;			
	}

	/**
	 * Same unit formatting as the icon version, but zero has its own text and the squares count is
	 * appended after non-square units.
	 */
	public String distanceToString(double r)
	{
		String s;
		
		if (!Mapper.csp.useSquares())
		{
			if (r == 0)
			{
				if (Mapper.config.siUnits())
					return "0 m";
				else
					return "0'0\"";
			}

			int	mi = 0, ft = 0, in = 0;
			double km = 0;
			double m = 0;
			
			if (Mapper.config.siUnits())
			{
				if (r > 1000)
					km = Math.floor(r / 1000);
				else
					km = 0;
				
				m = r - (km * 1000);
				
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				if (km > 0)
				{
					s = nf.format(km) + " km, " + nf.format(m) + " m";
					if (settingScale)
						scaleDistance = s;
				}
				else
				{
					s = nf.format(m) + " m";
					if (settingScale)
						scaleDistance = s;
				}
			}
			else
			{
				if (r > 5280)
					mi = (int) Math.floor(r / 5280);
				else
					mi = 0;
				ft = (int) Math.floor(r - (mi * 5280));
				
				double d_in = r - (mi * 5280) - ft;
				in = (int) Math.round(12 * d_in);
				if (in == 12)
				{
					in = 0;
					ft++;
				}
				
				if (mi > 0) {
					s = mi + " mi., " + ft + "'";
					if (settingScale)
						scaleDistance = s;
				}
				else
				{
					s = ft + "'" + (in < 10 ? "0" : "") + in+"\"";
					if (settingScale)
						scaleDistance = s;
				}
			}
			s += squares(r);
		}
		else
		{
			s = squares(r, false);
			if (settingScale)
				scaleDistance = s;
		}
		
		return s;
	}

	/**
	 * Updates the measurement to the pointer: icon to icon when targeting over an icon, otherwise
	 * the corner measurement with the unsnapped point for the label. Then records mscale as the
	 * scale of the stored points.
	 */
	public String measureDistance(Point np, int mscale)
	{
		Point2D sp1, sp2;
		String s = null;
		Point op = new Point(np);
    	
		// np is snapped in place, while op keeps the raw position.
		if (map.snapOn() && !this.settingScale)
		{
			sp1 = map.snapPoint(this.computeMapLocation(new Point2D.Double(np.x, np.y)));
			sp2 = this.computeScreenLocation(sp1);
			np.x = (int) sp2.getX();
			np.y = (int) sp2.getY();
		}

		if (firstTargeter != null && potentialTarget != null)
			s = this.measureDistance(firstTargeter, potentialTarget);
		else
			s = this.measureDistance(this.measurePoint1, this.measurePoint2, this.measureRect, this.measureLabel, np, op, this.oscale, mscale);
	
		this.oscale = mscale;
		return s;
	}
/////////////////////////////////////////////////////////////////////////////
   public void finishMeasuring()
   {
      // Ends measuring and, when setting the scale, turns the measured diagonal into new map
      // units. The typed distance, times grid size on squares, over the diagonal in unscaled
      // pixels gives the new map units per screen unit times dpi. The grid is resized to keep its
      // length in map units, the hex map rebuilt and icons moved.
      if(measurePoint1 == null || measurePoint2 == null)
         return;

      if(isPlayer())
         ClientTop.getInstance().measureAction();
      else 
         TopLevel.getInstance().measureAction();

      Mapper.getInstance().firePropertyChange("EndMeasure", null, this);

      // If we were setting a new scale, get the number and adjust the map
      if(settingScale)
      {
         settingScale = false;
         if(scaleDistance == null || scaleDistance.length() == 0)
         {
            if(Mapper.config.siUnits())
               scaleDistance = "0m";
            else
               scaleDistance = "0'0\"";
         }
         String units;
         if(!Mapper.csp.useSquares())
            units = Mapper.config.siUnits() ? "meters" : "feet";
         else
            units = "squares";
         String result = (String)JOptionPane.showInputDialog
            (Mapper.getFrame(),
             "<html>The distance measured was:<p>" +
             scaleDistance + "<p>" +
             "Enter the distance (in whole " + units + ") that this measurement should represent:</html>",
             "Set Scale", JOptionPane.PLAIN_MESSAGE, null, null, null);
         if(result != null)
         {
            double su = map.getScreenUnits();
            double r;
            try
            {
               r = Double.parseDouble(result);
            }
            catch(NumberFormatException nfe)
            {
               JOptionPane.showMessageDialog(Mapper.getFrame(),
                                             "Invalid number!  Scale unchanged.");
               scaleDistance = null;
               return;
            }
            if(Mapper.csp.useSquares())
               r *= map.getScaledGridSize();

            double l;
            if(map.getScale() != 100)
               l = Math.sqrt(Math.pow(measureRect.height, 2.0) +
                             Math.pow(measureRect.width, 2.0)) / map.getRawScale();
            else
               l = Math.sqrt(Math.pow(measureRect.height, 2.0) +
                             Math.pow(measureRect.width, 2.0));
            double oldMU = map.getMapUnits();
            Mapper.undo.push(Undo.UT_MapScale,
                             new Object[] { this, new Double(map.getScreenUnits()), new Double(map.getMapUnits()) } );
            // Measuring 100 pixels as 50 feet with screen units 1 and dpi 100 gives 50; an old 50
            // pixel grid at map units 5 was 2.5 feet and becomes 2.5/50 × 100 = 5 pixels.
            double newMU = (r / l) * (su * getDPI());
            double oldGridSize = (map.getGridSize() / (double)Mapper.dpi) * oldMU;
            double newGridSize = (oldGridSize / newMU) * (double)Mapper.dpi;
            map.setGridSize(newGridSize);
            map.setMapUnits(su, newMU);
            map.BuildHexMap(true);
            resetIconLocations(oldMU, newMU);
            SendMsg.gridType(this);
         }
         scaleDistance = null;
      }

      // State is cleared whether or not the scale changed; an invalid number returns earlier and
      // leaves the points set.
      measurePoint1 = measurePoint2 = null;
      measureRect = null;
      measureList = null;
   }

/////////////////////////////////////////////////////////////////////////////
   public String measureSize(double w, double h)
   {
      // Formats width and height like measureDistance. Km, or miles, are shown for both only when
      // the width reaches them, and SI values keep two decimals.
      String s;
      if(isMaster())
         if(Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
         {
            Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
            SendMsg.dpi();
         }
      int mi1 = 0, mi2 = 0, ft1 = 0, ft2 = 0, in1 = 0, in2 = 0;
      double d_in1, d_in2;
      double km1 = 0.0, m1 = 0.0, km2 = 0.0, m2 = 0.0;
      double l1, l2;

      // Adjust for scale.
      if(map.getScale() != 100)
      {
         l1 = w / map.getRawScale();
         l2 = h / map.getRawScale();
      }
      else
      {
         l1 = w;
         l2 = h;
      }

      // Scale to map units.
      double r1 = (l1 / (map.getScreenUnits() * getDPI())) * map.getMapUnits();
      if(Mapper.config.siUnits())
      {
         if(r1 > 1000.0)
            km1 = Math.floor(r1/1000.0);
         else
            km1 = 0.0;
         m1 = r1 - (km1 * 1000.0);
      }
      else
      {
         if(r1 > 5280.0)
            mi1 = (int)Math.floor(r1 / 5280.0);
         else
            mi1 = 0;
         ft1 = (int)Math.floor(r1 - (mi1 * 5280));
         d_in1 = r1 - (mi1 * 5280) - ft1;
         in1 = (int)Math.round(d_in1 * 12.0);
         if(in1 == 12)
         {
            in1 = 0;
            ft1++;
         }
      }

      double r2 = (l2 / (map.getScreenUnits() * getDPI())) * map.getMapUnits();
      if(Mapper.config.siUnits())
      {
         if(r2 > 1000.0)
            km2 = Math.floor(r2/1000.0);
         else
            km2 = 0.0;
         m2 = r2 - (km2 * 1000.0);
      }
      else
      {
         if(r2 > 5280.0)
            mi2 = (int)Math.floor(r2 / 5280.0);
         else
            mi2 = 0;
         ft2 = (int)Math.floor(r2 - (mi2 * 5280));
         d_in2 = r2 - (mi2 * 5280) - ft2;
         in2 = (int)Math.round(d_in2 * 12.0);
         if(in2 == 12)
         {
            in2 = 0;
            ft2++;
         }
      }

      if(Mapper.config.siUnits())
      {
         NumberFormat nf = NumberFormat.getInstance();
         nf.setMaximumFractionDigits(2);
         if(km1 > 0.0)
            s = new String("W: " + nf.format(km1) + " km, " + nf.format(m1) + " m  H: " +
                           nf.format(km2) + " km, " + nf.format(m2) + " m");
         else
            s = new String("W: " + nf.format(m1) + " m  H: " + nf.format(m2) + " m");
      }
      else
      {
         if(mi1 > 0)
            s = new String("W: " + mi1 + " mi., " + ft1 + "'  " +
                           "H: " + mi2 + " mi., " + ft2 + "'");
         else
            s = new String("W: " + ft1 + "'" + in1 + "\"  " + "H: " + ft2 + "'" + in2 + "\"");
      }
      return(s);
   }

/////////////////////////////////////////////////////////////////////////////
   public void setPotentialTarget(BaseIcon bi)
   {
      // Also marks whether the pointer is over an icon, which the deferred exit handler checks.
      potentialTarget = bi;
      enteredIcon = (bi != null);
   }

/////////////////////////////////////////////////////////////////////////////
   public BaseIcon getPotentialTarget()
   {
      return(potentialTarget);
   }

/////////////////////////////////////////////////////////////////////////////
   public void setEnteredIcon(boolean b)
   {
      enteredIcon = b;
   }

/////////////////////////////////////////////////////////////////////////////
   public void resetIconLocations(double oldMU, double newMU)
   {
      // Rescales icon locations by newMU/oldMU about their centres: shift to centre, multiply,
      // shift back. Factor 2 moves an icon of size 10 at 20, 20 (centre 25) to centre 50, location
      // 45. The point from getMapLocation is changed in place.
      double factor = newMU / oldMU;
      for(BaseIcon bi : getIcons())
      {
         Point2D pp = bi.getMapLocation();
         double size = bi.getIconSize() / 2.0;
         pp.setLocation(pp.getX() + size, pp.getY() + size);
         pp.setLocation(pp.getX() * factor, pp.getY() * factor);
         pp.setLocation(pp.getX() - size, pp.getY() - size);
         bi.computeScaledSize();
         bi.setLocation(bi.getScreenLocation());
         bi.setBounds();
         bi.invalidateTScache();
      }
   }

/////////////////////////////////////////////////////////////////////////////
   public void invalidateIconCaches()
   {
      for(BaseIcon bi : getIcons())
         bi.invalidateTScache();
   }

/////////////////////////////////////////////////////////////////////////////
   public boolean mouseInUse()
   {
      // True while a tool holds the mouse: targeting, banding, polygon, pickup, measuring,
      // scrolling, brush, pointers, whiteboard or cone.
      return(isTargeting() ||
             banding || polyPath != null ||
             isPickup() || Mapper.getInstance().measuring ||
             Mapper.getInstance().isScrolling() || Mapper.revealBrush ||
             Mapper.gmPointer || Mapper.clientPointer || Mapper.whiteboard ||
             Mapper.cone);
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseEntered(MouseEvent e)
   {
      // Does nothing while chat is visible. Otherwise restores the grab cursor for an active grab,
      // or updates the edge cursor when no button or modifier is down, and redraws the brush.
      if(Mapper.chatPanel.isVisible())
         return;

      if(Mapper.getInstance().isScrolling() && scrolling)
         setCursor(Mapper.getInstance().cursor_grab);
      else
      {
         if(e.getModifiersEx() == 0)
            setScrollDirection(e);
      }

      revealSuspended = false;

      if(Mapper.revealBrush || Mapper.whiteboard)
      {
         map.repaint(getRevealBrushBounds());
         updateFloatingLabelForSize();
      }
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseExited(MouseEvent e)
   {
      // Deferred so that enteredIcon reflects an icon entered meanwhile
      Runnable r = new Runnable()
         {
            // Clears the scroll direction, marks reveal suspended, erases the brush and label and
            // sets the pointer position to -1.
            public void run()
            {
               if(enteredIcon)
                  return;

               setScrollDirection(null);

               revealSuspended = true;

               if(Mapper.revealBrush || Mapper.whiteboard)
               {
                  map.repaint(getRevealBrushBounds());
                  removeFloatingLabel();
               }

               mouseX = -1;
               mouseY = -1;
            }
         };
      SwingUtilities.invokeLater(r);
   }

/////////////////////////////////////////////////////////////////////////////
   public void mousePressed(MouseEvent e)
   {
      // Passes a press to the first tool that claims it: acquired mouse, drawn items, targeting,
      // popup, grab, measuring, edge timer, pointer, middle-button grab, brush or whiteboard,
      // cone, freehand, polygon, then a band start; most branches return. Any press makes this the
      // current map, even while the mouse is acquired.
      Mapper.setCurrentMap(this);

      if(Mapper.mouseAcquired)
         return;

      iconMouseX = mouseX = e.getX();
      iconMouseY = mouseY = e.getY();

      if(map.drawnItemMousePressed(e))
         return;

      if(isTargeting())
      {
         if(potentialTarget != null)
         {
            // Only the master, or a run with the raltaRen.masterMode property, can target icons that
            // are not visible.
            if(isMaster() || Boolean.getBoolean("raltaRen.masterMode") || potentialTarget.isVisible())
               addTarget(potentialTarget);
         }
         else
         {
            requestFocus();
            if(e.isPopupTrigger())
               abortTargeting();
         }
         return;
      }

      requestFocus();

      if(e.isPopupTrigger())
      {
         // During painting, brush work or a polygon, the popup trigger is ignored so those tools
         // keep the mouse.
         if(Mapper.whiteboard || Mapper.revealBrush || doingPolygon)
            return;

         deselectAllBut(null);
         if(isMaster())
            TopLevel.getInstance().enableEditMenuItems();
         Util.showMenu(e, createPopupMenu(null, null));
         return;
      }

      if(Mapper.getInstance().isScrolling())
      {
         scrollX = mouseX;
         scrollY = mouseY;
         return;
      }

      if(Mapper.getInstance().measuring)  // Check for measuring now
      {
         startMeasuring(e.getPoint());
         return;
      }

      setScrollDirection(e);

      if(scrollDirection != Dir_None)
      {
         // Edge scrolling repeats on a timer while held; mouseDragged scrolls directly only when
         // no timer exists.
         scrollTimer = new Timer(100, new ActionListener()
            {
               public void actionPerformed(ActionEvent evt)
               {
                  if(scrollTimer == null)
                     return;
                  if(scrollDirection != Dir_None && scrollTimer.isRunning())
                     scrollMap();
                  else if(!scrollTimer.isRunning())
                     scrollTimer = null;
               }
            });
         scrollTimer.start();
      }

      if(Mapper.gmPointer || Mapper.clientPointer)
      {
         return;
      }

      else if(SwingUtilities.isMiddleMouseButton(e))
      {
         if(!Mapper.getInstance().isScrolling())
         {
            scrollX = mouseX;
            scrollY = mouseY;
            setCursor(Mapper.getInstance().cursor_grab);
            Mapper.getInstance().setScrolling(true);
            scrolling = true;
         }
         return;
      }

      else if((Mapper.revealBrush || Mapper.whiteboard) && SwingUtilities.isLeftMouseButton(e))
      {
         // The whiteboard draws at the press and falls through; the reveal brush returns here when
         // obscurement is on or a centring effect runs, and falls through only with obscurement
         // off.
         if(Mapper.whiteboard)
            map.draw(getRevealBrush(), Mapper.reveal, false);
         // Mapper.revealBrush
         else if(centeringEffect() || !map.getObscurementOn())
         {
            if(centeringEffect())
            {
               return;
            }
         }
         else
            return;
      }

      if(Mapper.cone)
      {
         startCone();
         return;
      }

      if(selPath != null)  // If a selection path's in progress...
      {
         if(SwingUtilities.isLeftMouseButton(e))
         {
            // Each left press starts a new subpath at the pointer, so several strokes can form one
            // region.
            selPath.moveTo(mouseX, mouseY);
            doingFreehand = true;
            banding = true;
            return;
         }
         else
         {
            cleanupAfterBanding();
            return;
         }
      }

      if(polyPath != null)  // If a polygon is in progress...
      {
         if(SwingUtilities.isLeftMouseButton(e))
         {
            if(!doingPolygon)
            {
               firstPolyPoint = new Point2D.Float(mouseX, mouseY);
               polyPath.moveTo(mouseX, mouseY);
               doingPolygon = true;
               banding = true;
            }
            else  // doingPolygon already
            {
               float mx;
               float my;

               // snap to horizontal or vertical unless a modifier key is down
               Point2D lp = polyPath.getCurrentPoint();
               mx = mouseX;
               my = mouseY;
               // Snapping applies unless a modifier besides button 1 is down; with the last vertex
               // at 100, 50, a click at 106, 140 becomes 100, 140.
               if((e.getModifiersEx() & ~MouseEvent.BUTTON1_DOWN_MASK) == 0)
               {
                  if(Math.abs(lp.getX() - mx) < 10)
                     mx = (float)lp.getX();
                  else if(Math.abs(firstPolyPoint.getX() - mx) < 10)
                     mx = (float)firstPolyPoint.getX();
                  if(Math.abs(lp.getY() - my) < 10)
                     my = (float)lp.getY();
                  else if(Math.abs(firstPolyPoint.getY() - my) < 10)
                     my = (float)firstPolyPoint.getY();
               }

               polyPath.lineTo(mx, my);

               // A double click adds the vertex and opens the banding menu.
               if(e.getClickCount() > 1)  // Done!
               {
                  Util.showMenu(e, createBandingMenu());
               }
            }
            return;
         }
         else  // not SwingUtilities.isLeftMouseButton(e)
         {
            cleanupAfterBanding();
            return;
         }
      }

      // If user has double-clicked on the map.
      if(e.getClickCount() > 1 && map.getObscurementOn())
      {
         cleanupAfterBanding();
         setCursor(Cursor.getDefaultCursor());
      }
      else
      {
         if((e.getModifiers() & MouseEvent.SHIFT_MASK) != 0)
            map.bshift = true;
         else
            map.bshift = false;

         if(scrollDirection == Dir_None)
         {
            // A band starts as a 1 by 1 rectangle only inside the map; dragging then turns on
            // banding.
            if(brect == null && (mouseX < getMapWidth()) && (mouseY < getMapHeight()))  // start banding
            {
               brect = new Rectangle2D.Double(mouseX, mouseY, 1, 1);
               bpoint = new Point(mouseX, mouseY);
            }
         }
         else
            cleanupAfterBanding();
      }
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseReleased(MouseEvent e)
   {
      // Finishes what the press or drag began: measuring, edge scroll, grab, brush or whiteboard,
      // centring effect, encounter, cone, popup, then the band. A band selects on a non-left
      // release for the master, zooms or selects when Z or S was held, opens the banding menu when
      // larger than 3 pixels, and is dropped otherwise.
      if(Mapper.mouseAcquired)
         return;

      if(map.drawnItemMouseReleased(e))
         return;

      if(Mapper.getInstance().measuring)
      {
         if(isPlayer())
            ClientTop.getInstance().toggleMeasurement();
         else 
            TopLevel.getInstance().toggleMeasurement();
         if(measureRect != null)
         {
            // The measure rectangle is padded by 2 pixels on each side so its line is fully
            // erased.
            Rectangle mr = new Rectangle(measureRect);
            mr.x -= 2;
            mr.y -= 2;
            mr.width += 4;
            mr.height += 4;
            repaint(mr);
         }
         finishMeasuring();
         if (dragTimer != null) {
            dragTimer.stop();
            dragTimer = null;
         }
         return;
      }

      if(scrollTimer != null)
      {
         scrollTimer.stop();
         scrollTimer = null;
      }

      if(Mapper.gmPointer || Mapper.clientPointer)
      {
         return;
      }

      else if(SwingUtilities.isMiddleMouseButton(e))
      {
         setCursor(Cursor.getDefaultCursor());
         Mapper.getInstance().setScrolling(false);
         scrolling = false;
         map.repaint();
         if(e.getClickCount() == 2)
            Mapper.getInstance().createFloatingToolbar("icon");
         return;
      }
      else if((Mapper.revealBrush || Mapper.whiteboard) && SwingUtilities.isLeftMouseButton(e))
      {
         if(!centeringEffect() && Mapper.revealBrush && map.getObscurementOn())
         {
            map.revealArea(getRevealBrush(), Mapper.reveal, false);
            return;
         }
         else if(Mapper.whiteboard && !centeringEffect())
         {
            map.draw(getRevealBrush(), Mapper.reveal, false);
            return;
         }
         else if(centeringEffect())
         {
            if(scrollDirection == Dir_None)  // don't finish circular effect if re-centering
               finishCircularEffect();

            return;
         }
      }
      if(enIcon != null && SwingUtilities.isLeftMouseButton(e))
      { // start encounter
         // The encounter is launched into the band rectangle and then cleared.
         enIcon.launchEncounter(brect.getBounds());
         cleanupAfterBanding();
         enIcon = null;
         TopLevel.getInstance().enableEditMenuItems();
         return;
      }

      if(Mapper.cone)
      {
         // The cone becomes a drawn item sent to others; the master also records undo, adds it and
         // sends it to the back.
         DrawnItem di = new DrawnItem(map, map.buildCone());
         SendMsg.drawnItem(this, null, di);
         if(isMaster())
         {
            Mapper.undo.push(Undo.UT_CreateConeEffect, new Object[] { this, di });
            map.addDrawnItem(di);
            sendToBack(di.getComp());
         }
         abortCone();
         return;
      }
      if(isTargeting() && e.isPopupTrigger())
      {
         abortTargeting();
         return;
      }

      if(e.isPopupTrigger() && !banding)
      {
         if(Mapper.whiteboard || Mapper.revealBrush)  // paint/unpaint
            return;

         deselectAllBut(null);

         BaseIcon val = null;
         cleanupAfterBanding();
         Util.showMenu(e, createPopupMenu(val, null));
         return;
      }

      if(isTargeting())  // Shouldn't really get here since we should trap MousePressed
         return;

      if(banding)  // If we were banding...
      {
         if(!SwingUtilities.isLeftMouseButton(e) && !isPlayer())
         { // right-mouse-up, finish dragging-box and select the icons
            selectBanded(true, 0);
            if(isMaster())
               TopLevel.getInstance().enableEditMenuItems();
         }
         else if(zoom_from_band)
         {
            zoom_from_band = false;
            select_from_band = false;
            menu_selPath = selPath;
            menu_polyPath = polyPath;
            menu_brect = brect;
            zoomTo();
         }
         else if(select_from_band)
         {
            zoom_from_band = false;
            select_from_band = false;
            selectBanded(true, 0);
            if(isMaster())
               TopLevel.getInstance().enableEditMenuItems();
         }
         else if((brect != null && (brect.getWidth() > 3 || brect.getHeight() > 3)) ||
                 (selPath != null && (selPath.getBounds().width > 3 || selPath.getBounds().height > 3)))
         {
            Util.showMenu(e, createBandingMenu());
         }
         else
         {
            if(polyPath == null)
               cleanupAfterBanding();  // ...and we only banded a little bit...don't pop a menu.
         }
         done_deselecting = false;
      }
      else
         cleanupAfterBanding();
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseClicked(MouseEvent e)
   {
      // When the mouse is acquired, the click is reported in map units. Otherwise an edge click
      // scrolls one step, and a plain left click without shift clears the selection; polygon
      // clicks go to the polygon code, a double click opening its menu.
      if(Mapper.mouseAcquired)
      {
	 Point p = e.getPoint();
	 Mapper.getInstance().firePropertyChange("MapClickUpdate", null,
						 computeMapLocation(new Point2D.Double(p.getX(), p.getY())));
         return;
      }

      if(scrollDirection != Dir_None)
      {
         scrollMap();
         return;
      }

      if(isTargeting())
         return;

      if(polyPath == null)
         cleanupAfterBanding();

      if(!SwingUtilities.isLeftMouseButton(e))
         return;

      if(polyPath != null && bandingMenu == null)
      {
         if(e.getClickCount() > 1)
         {
            Util.showMenu(e, createBandingMenu());
         }
         return;
      }

      if((e.getModifiers() & MouseEvent.SHIFT_MASK) == 0)
      {
         deselectAllBut(null);
         if(isMaster())
         {
            TopLevel.getInstance().clearOtherSelections(null, false, false);
            TopLevel.getInstance().enableEditMenuItems();
         }
      }
   }

/////////////////////////////////////////////////////////////////////////////
   public void mouseWheelMoved(MouseWheelEvent e)
   {
      // Each notch zooms by 10, up zooming in unless inverted; a rotation of -2 gives +20. Shift
      // is passed to the zoom.
      int r = e.getWheelRotation();
      int amt;
      if(Mapper.config.invertMouseWheel())
         amt = r * 10;
      else
         amt = -r * 10;

      Mapper.getInstance().zoom(amt, e.isShiftDown());
   }

  /**
   * Repaints around the old and new pointer and the targeters, and updates the distance label once
   * per move, not once per targeter.
   */
  private void paintTargetArea(MouseEvent e) {
    Rectangle r = new Rectangle(e.getX() - 20, e.getY() - 20, 40, 40);
    boolean first_one = true;
    if (tmX != -1)
      r = r.union(new Rectangle(tmX - 20, tmY - 20, 40, 40));
    tmX = e.getX();
    tmY = e.getY();
    synchronized (targeters) {
      for (BaseIcon bi : targeters) {
        if (first_one) {
          first_one = false;
          measureDistance(e.getPoint(), map.getScale());
        }
        r = r.union(bi.getBorderedImageBounds());
      }
    }
    map.repaint(r);
  }

  /**
   * Ignored while the popup is visible. A grab shifts the bars; otherwise the edge direction is
   * updated and the drag goes to measuring, targeting, brush or whiteboard, cone, freehand or
   * band, in that order. Positions are clamped to the map's width and height, and the freehand
   * path also to 0.
   */
  public void mouseDragged(MouseEvent e) {
    if (menu != null && menu.isVisible())
      return;
    if (map.drawnItemMouseDragged(e))
      return;
    if (Mapper.getInstance().isScrolling()) {
      int dx = scrollX - e.getX();
      int dy = scrollY - e.getY();
      hsb.setValue(hsb.getValue() + dx);
      vsb.setValue(vsb.getValue() + dy);
      scrollX = e.getX() + dx;
      scrollY = e.getY() + dy;
      return;
    }
    setScrollDirection(e);
    if (scrollDirection != Dir_None && scrollTimer == null)
      scrollMap();
    if (Mapper.getInstance().measuring) {
      if (measureRect != null) {
        // The repaint covers small squares around the last corner and the old end point.
        Point pp = measureList.get(measureList.size() - 1);
        Point tp = measurePoint2;
        Rectangle r1 = new Rectangle(pp.x - 2, pp.y - 2, 6, 6);
        Rectangle r2 = new Rectangle(tp.x - 2, tp.y - 2, 6, 6);
        int mpX = e.getX() < getMapWidth() ? e.getX() : getMapWidth();
        int mpY = e.getY() < getMapHeight() ? e.getY() : getMapHeight();
        // snap to the previous point's axis when close to it
        if (settingScale || e.isShiftDown()) {
          // Corner at 100, 50 and pointer at 106, 200 with shift gives 100, 200.
          if (Math.abs(pp.getX() - mpX) < 10)
            mpX = pp.x;
          if (Math.abs(pp.getY() - mpY) < 10)
            mpY = pp.y;
        }
        map.repaint(r1.union(r2));
        measureDistance(new Point(mpX, mpY), map.getScale());
        lastDrag = System.currentTimeMillis();
      }
      else {
        startMeasuring(e.getPoint());
      }
    }
    else if (isTargeting()) {
      paintTargetArea(e);
    }
    else if (!Mapper.gmPointer && !Mapper.clientPointer) {
      // Brush strokes repaint the union of the old and new brush bounds after moving the pointer.
      if ((Mapper.revealBrush && map.getObscurementOn() || Mapper.whiteboard) && SwingUtilities.isLeftMouseButton(e)) {
        Rectangle r1 = getRevealBrushBounds();
        mouseX = (e.getX() < getMapWidth()) ? e.getX() : getMapWidth();
        mouseY = (e.getY() < getMapHeight()) ? e.getY() : getMapHeight();
        if (Mapper.revealBrush) {
          map.revealArea(getRevealBrush(), Mapper.reveal, true);
        }
        else {
          map.draw(getRevealBrush(), Mapper.reveal, true);
        }
        updateFloatingLabelForSize();
        Rectangle r = r1.union(getRevealBrushBounds());
        map.repaint(r);
      }
      else if (Mapper.cone) {
        Rectangle r = map.getConeBounds();
        int cpX = (e.getX() < getMapWidth()) ? e.getX() : getMapWidth();
        int cpY = (e.getY() < getMapHeight()) ? e.getY() : getMapHeight();
        map.cp2 = new Point(cpX, cpY);
        r = r.union(map.getConeBounds());
        map.repaint(r);
        Point p = e.getPoint();
        mouseX = p.x;
        mouseY = p.y;
        measureDistance(p, map.getScale());
      }
      else if ((SwingUtilities.isLeftMouseButton(e) || Mapper.isMac && SwingUtilities.isRightMouseButton(e)) && selPath != null) {
        float ex = e.getX();
        float ey = e.getY();
        if (ex < 0)
          ex = 0;
        else if (ex > getMapWidth())
          ex = getMapWidth();
        if (ey < 0)
          ey = 0;
        else if (ey > getMapHeight())
          ey = getMapHeight();
        selPath.lineTo(ex, ey);
        Rectangle r = new Rectangle(selPath.getBounds());
        r.width += 2;
        r.height += 2;
        map.repaint(r);
      }
      else if (banding && brect != null) {
        // The first drag of a new band clears the selection unless shift is held.
        if (!done_deselecting && !e.isShiftDown()) {
          deselectAllBut(null);
          done_deselecting = true;
        }
        Rectangle2D r = new Rectangle2D.Double(brect.getX() - 2, brect.getY() - 2, brect.getWidth() + 4, brect.getHeight() + 4);
        int ex = (e.getX() < getMapWidth()) ? e.getX() : getMapWidth();
        int ey = (e.getY() < getMapHeight()) ? e.getY() : getMapHeight();
        brect.setFrameFromDiagonal(bpoint.getX(), bpoint.getY(), ex, ey);
        // Shift squares the band on its larger side toward the pointer; anchor 100, 100 and
        // pointer 60, 130 give a 40 by 40 square at 60, 100.
        if (e.isShiftDown() && !select_from_band) {
          double m = Math.max(brect.getWidth(), brect.getHeight());
          double x1 = (ex < bpoint.getX()) ? bpoint.getX() - m : bpoint.getX();
          double y1 = (ey < bpoint.getY()) ? bpoint.getY() - m : bpoint.getY();
          brect.setFrame(x1, y1, m, m);
        }
        // Control, or Command on the Mac, rounds the band up to whole units.
        if (!Mapper.isMac && e.isControlDown() || Mapper.isMac && e.isMetaDown())
          constrainToWholeUnits(brect);
        Rectangle2D r2 = new Rectangle2D.Double(brect.getX() - 2, brect.getY() - 2, brect.getWidth() + 4, brect.getHeight() + 4);
        r = r.createUnion(r2);
        if (select_from_band)
          selectBandedRealtime(e);
        map.repaint(r.getBounds());
        updateFloatingLabelForRect(e.getPoint());
      }
      else if (brect != null && scrollDirection == Dir_None) {
        banding = true;
      }
    }
  }

  /**
   * Tracks the pointer clamped to the map and updates the edge cursor, then redraws the active
   * preview: target marker, brush, shared pointer or polygon closing edge. During key scrolling
   * the view follows the pointer.
   */
  public void mouseMoved(MouseEvent e) {
    Rectangle r1 = getRevealBrushBounds();
    int last_mouseX = mouseX;
    int last_mouseY = mouseY;
    iconMouseX = mouseX = (e.getX() < getMapWidth()) ? e.getX() : getMapWidth();
    iconMouseY = mouseY = (e.getY() < getMapHeight()) ? e.getY() : getMapHeight();
    setScrollDirection(e);

    if (isTargeting()) {
      paintTargetArea(e);
    }
    else {
      if (Mapper.revealBrush || Mapper.whiteboard) {
        Rectangle r = r1.union(getRevealBrushBounds());
        map.repaint(r);
        updateFloatingLabelForSize();
      }
      else if (Mapper.gmPointer || Mapper.clientPointer) {
        SendMsg.pointer(this);
        Rectangle r = new Rectangle(mouseX - 6, mouseY - 6, 12, 12);
        r = r.union(new Rectangle(last_mouseX - 6, last_mouseY - 6, 12, 12));
        map.repaint(r);
      }
      else if (polyPath != null && polyPath.getCurrentPoint() != null && bandingMenu == null) {
        GeneralPath gp = new GeneralPath(polyPath);
        Point2D lp = polyPath.getCurrentPoint();
        float mx = mouseX;
        float my = mouseY;
        if ((e.getModifiersEx() & ~InputEvent.BUTTON1_DOWN_MASK) == 0) {
          if (Math.abs(lp.getX() - mx) < 10)
            mx = (float) lp.getX();
          else if (Math.abs(firstPolyPoint.getX() - mx) < 10)
            mx = (float) firstPolyPoint.getX();
          if (Math.abs(lp.getY() - my) < 10)
            my = (float) lp.getY();
          else if (Math.abs(firstPolyPoint.getY() - my) < 10)
            my = (float) firstPolyPoint.getY();
        }
        gp.lineTo(mx, my);
        gp.closePath();
        Rectangle r = gp.getBounds();
        if (lastPolyPath != null)
          r = r.union(lastPolyPath.getBounds());
        lastPolyPath = gp;
        //grow the region by a margin so it gets good coverage
        int nx = Math.max(0, r.x - 10);
        int ny = Math.max(0, r.y - 10);
        r.width += (r.x - nx) * 2;
        r.height += (r.y - ny) * 2;
        r.x = nx;
        r.y = ny;
        map.repaint(r);
      }
    }
    if (Mapper.getInstance().isScrolling() && scrolling && Mapper.config.scrollWithKey()) {
      int dx = scrollX - e.getX();
      int dy = scrollY - e.getY();
      hsb.setValue(hsb.getValue() + dx);
      vsb.setValue(vsb.getValue() + dy);
      scrollX = e.getX() + dx;
      scrollY = e.getY() + dy;
    }
  }
  
  /**
   * Space press starts targeting when selected icons qualify, shift meaning leader, or on the
   * master starts a freehand path, or a polygon with shift, when the key came from the map.
   * Release ends targeting; on the master it also drops a path or polygon not yet started with the
   * mouse.
   */
  private void handleTargetingKey(boolean pressed, KeyEvent e) {
    if (e.isConsumed())
      return;
    if (pressed) {
      if (!Mapper.getInstance().measuring && !Mapper.revealBrush && !Mapper.gmPointer && !Mapper.clientPointer) {
        if (!isTargeting() && iconsSelectedForTargeting()) {
          settingLeader = e.isShiftDown();
          startTargeting(null);
          // When the key came from another component, its cursor is set to match.
          if (!(e.getSource() == icomp))
            ((Component)e.getSource()).setCursor(getCursor());
        }
        else if (!isTargeting() && isMaster() && e.getSource() == icomp) {
          if (!e.isShiftDown())
            startRevealPath();
          else
            startRevealPolygon();
        }
        e.consume();
      }
    }
    else if (isMaster()) {
      if (isTargeting()) {
        settingLeader = false;
        abortTargeting();
        if (!(e.getSource() == icomp))
          ((Component)e.getSource()).setCursor(getCursor());
      }
      else if (selPath != null && !doingFreehand || polyPath != null && !doingPolygon) {
        cleanupAfterBanding();
      }
      e.consume();
    }
    else {
      if (isTargeting()) {
        settingLeader = false;
        abortTargeting();
        if (!(e.getSource() == icomp))
          ((Component)e.getSource()).setCursor(getCursor());
      }
    }
  }
  
  /**
   * Alt press starts key scrolling: with scroll-with-key the grab cursor shows and the pointer is
   * the anchor, otherwise the open hand. Release ends it only on the display that started it,
   * restoring the crosshair if targeting.
   */
  private void handleScrollKey(boolean pressed, KeyEvent e) {
    if (pressed) {
      if (!Mapper.getInstance().measuring) {
        if (!Mapper.getInstance().isScrolling()) {
          Mapper.getInstance().setScrolling(true);
          scrolling = true;
          if (Mapper.config.scrollWithKey()) {
            setCursor(Mapper.getInstance().cursor_grab);
            scrollX = mouseX;
            scrollY = mouseY;
          }
          else {
            setCursor(Mapper.getInstance().cursor_open_hand);
          }
        }
        e.consume();
      }
    }
    else {
      if (scrolling) {
        if (isTargeting())
          setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        else
          setCursor(Cursor.getDefaultCursor());
        Mapper.getInstance().setScrolling(false);
        scrolling = false;
        e.consume();
        map.repaint();
      }
    }
  }
  
  /**
   * Handles keys that act while held: Tab dims all but one icon, Space starts targeting or paths,
   * Shift switches targeting to leader mode, Alt starts scrolling, Escape cancels the active tool,
   * Z and S arm zoom or select for the next band. Other keys go to the background.
   */
  public void keyPressed(KeyEvent e) {
    
    if (e.isConsumed())
      return;
    
    int key = e.getKeyCode();

    switch (key) {
      case KeyEvent.VK_TAB:
        if (!Mapper.mapTabPressed) {
          Mapper.mapTabPressed = true;
          ArrayList<BaseIcon> selIcons = getSelectedIconArray();
          // With one icon selected it stays undimmed; otherwise the round panel's current icon
          // does.
          if (selIcons.size() == 1)
            Mapper.dimNotTarget = selIcons.get(0);
          else if (Mapper.roundPanel != null)
            Mapper.dimNotTarget = Mapper.roundPanel.getCurrentIcon();
          if (Mapper.dimNotTarget != null)
            map.repaint(Mapper.getViewRect());
        }
        break;
      case KeyEvent.VK_SPACE:
        if (!isTargeting() && brect == null)
          handleTargetingKey(true, e);
        break;
      case KeyEvent.VK_SHIFT:
        if (isTargeting() && !settingLeader) {
          settingLeader = true;
          repaintTargetArea();
        }
        break;
      case KeyEvent.VK_ALT:
        if (!e.isMetaDown() && !e.isShiftDown() && !Mapper.getInstance().isScrolling() && brect == null)
          handleScrollKey(true, e);
        break;
      case KeyEvent.VK_ESCAPE:
        if (isTargeting())
          abortTargeting();
        else if (centeringEffect())
          abortCircularEffect();
        else if (Mapper.cone)
          abortCone();
        else if (isMaster()) {
          if (Mapper.getInstance().measuring) {
            TopLevel.getInstance().toggleMeasurement();      
            if (measureRect != null) {
              Rectangle mr = new Rectangle(measureRect);
              mr.x -= 2;
              mr.y -= 2;
              mr.width += 4;
              mr.height += 4;
              repaint(mr);
            }
            settingScale = false;
            scaleDistance = null;
            finishMeasuring();
            removeFloatingLabel();
            if (dragTimer != null) {
              dragTimer.stop();
              dragTimer = null;
            }
          }
          else if (isSettingOrder())
            stopSettingOrder();
          else if (selPath != null || polyPath != null)
            cleanupAfterBanding();
          else if (Mapper.getCurrentDiceDialogIcon() != null)
            Mapper.getCurrentDiceDialogIcon().showQDD(false);
        }
        else {
          if (Mapper.getCurrentDiceDialogIcon() != null)
            Mapper.getCurrentDiceDialogIcon().showQDD(false);        
        }
        e.consume();
        break;
      case KeyEvent.VK_UP:
        // Ctrl-Up is consumed while setting the scale with the grid on.
        if (e.isControlDown() && settingScale) {
          if (map.getGridOn()) {
            e.consume();
          }
        }
        break;
      case KeyEvent.VK_Z:
      case KeyEvent.VK_SEMICOLON: // ;
        if (!zoom_from_band && e.getModifiers() == 0) {
          zoom_from_band = true;
          e.consume();
        }
        break;
      case KeyEvent.VK_S:
      case KeyEvent.VK_L:
        if (!select_from_band && (e.getModifiers() == 0 || e.isShiftDown())) {
          select_from_band = true;
          e.consume();
        }
        break;
      default:
        if (map != null) {
          map.keyPressed(e);
        }
        break;
    }
  }

  /**
   * Each ctrl-arrow changes the pixel size of a grid step by screen units over map units and
   * recomputes map units so the grid keeps its length in map units. A 50 pixel grid at dpi 100 and
   * map units 5 is 2.5; grown to 50.2 pixels with screen units 1 gives 2.5/50.2 × 100 ≈ 4.98.
   */
  private void adjustScaleByKey(boolean bigger) {
    double num_feet = map.getGridSize()/Mapper.dpi*map.getMapUnits();
    double su = map.getScreenUnits();
    double adj = su/map.getMapUnits();
    if (settingScaleKeyPixels == 0)
      settingScaleKeyPixels = map.getGridSize();
    if (bigger)
      settingScaleKeyPixels += adj;
    else
      settingScaleKeyPixels -= adj;
    double oldMU = map.getMapUnits();
    Mapper.undo.push(Undo.UT_MapScale, new Object[]{this, new Double(map.getScreenUnits()),
      new Double(map.getMapUnits())});
    double newMU = (num_feet/settingScaleKeyPixels)*(su*getDPI());
    double oldGridSize = map.getGridSize()/Mapper.dpi*oldMU;
    double newGridSize = (oldGridSize/newMU)*Mapper.dpi;
    map.setGridSize(newGridSize);
    map.setMapUnits(su, newMU);
    map.BuildHexMap(true);
    map.rebuildDisplay();
    repaint(Mapper.getViewRect());
    Mapper.getInstance().firePropertyChange("PropChanged");
  }

  /**
   * Shifts the grid offset by a quarter step, rebuilds the grid and sends the grid type.
   */
  private void adjustKeyGridOffsetX(boolean left) {
    double x = map.getGridOffsetX();
    if (left)
      x -= .25;
    else
      x += .25;
    map.setGridOffsetX(x);
    map.BuildHexMap(true);
    map.rebuildDisplay();
    repaint(Mapper.getViewRect());
    SendMsg.gridType(this);
    Mapper.getInstance().firePropertyChange("PropChanged");
  }
  

  private void adjustKeyGridOffsetY(boolean up) {
    double y = map.getGridOffsetY();
    if (up)
      y -= .25;
    else
      y += .25;
    map.setGridOffsetY(y);
    map.BuildHexMap(true);
    map.rebuildDisplay();
    repaint(Mapper.getViewRect());
    SendMsg.gridType(this);
    Mapper.getInstance().firePropertyChange("PropChanged");
  }

  public void keyTyped(KeyEvent e) {
  }

	
    /*************************************************
     * 
     * KEYBOARD LISTENER
     * 
     *************************************************/

	public void keyReleased(KeyEvent e) {
		// Most one-shot commands act on release; consumed keys are ignored and drawn items get the
		// first chance.
		if (e.isConsumed())
			return;
		int key = e.getKeyCode();
		TopLevel tl = TopLevel.getInstance();
		
		// give drawn item special keys first choice
        if (map.drawnItemKey(e))
        	return;
		
		switch (key) {
		
		case KeyEvent.VK_MINUS:
		case KeyEvent.VK_UNDERSCORE:
			// Starting from 1.0, nine presses bring it to about 0.1, below which it stops.
			if (backMute > 0.1F) {
				e.consume();
				backMute -= 0.1F;
				map.adjustMuting(backMute);
			}
			break;
		case KeyEvent.VK_EQUALS:
		case KeyEvent.VK_PLUS:
			if (e.isShiftDown()) {
				// make even brighter with SHIFT + "+"
				if (backMute < 1.9F) {
					e.consume();
					backMute += 0.1F;
					map.adjustMuting(backMute);					
				}
			}
			else {
				if (backMute != 1.0F) {
					e.consume();
					backMute = 1.0F;
					map.adjustMuting(backMute);
				}				
			}
			break;
			
		// E = erase mode while painting, otherwise E or SHIFT + E = grid settings (master only)
		case KeyEvent.VK_E:
			if (Mapper.paintDialog != null && map.paintEnabled() && !e.isShiftDown()) {
				e.consume();
				Mapper.paintDialog.setEraseMode();
				
			}
			else if ((e.getModifiers() == 0 || e.isShiftDown()) && isMaster()) {
				tl = TopLevel.getInstance();
				tl.setGridAction(this);
			}
			break;
			// C = paint colour while painting, otherwise toggle the conceal brush
			// SHIFT + C = square conceal brush
		case KeyEvent.VK_C:
			// While painting, C picks the paint colour and stops; otherwise, on the master with
			// obscurement on, it toggles the conceal brush.
			if (Mapper.paintDialog != null && !e.isControlDown() && !e.isMetaDown()) {
				Mapper.paintDialog.setPaintColour();
				break;
			}
			if (isMaster() && !Mapper.chatPanel.isVisible() && map.getObscurementOn() && 
					!e.isControlDown() && !e.isMetaDown() && !Mapper.gmPointer && !Mapper.whiteboard) {
				e.consume();
				// C while the reveal brush is on switches it to conceal without turning it off; C
				// on a conceal brush turns it off.
				if (Mapper.revealBrush) {
					if (!Mapper.reveal) {
						Mapper.revealBrush = !Mapper.revealBrush;
						removeFloatingLabel();
					}
				}
				else
				  Mapper.revealBrush = true;
				if (Mapper.revealBrush)
					setCursor(Mapper.getInstance().cursor_b);
				else
					setCursor(Cursor.getDefaultCursor());
				Mapper.reveal = false;
				revealSquare = e.isShiftDown();
				tl.setStatusText("Conceal brush: "+(Mapper.revealBrush ? "on" : "off")+
						" (size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2)+")");
				if (Mapper.revealBrush)
					updateFloatingLabelForSize();
				map.repaint(getRevealBrushBounds());
			}	
			break;
			// SHIFT + F = find icons
		case KeyEvent.VK_F:
			if (e.isShiftDown()) {
				e.consume();
				if (iconFind != null)
					iconFind.dispose();
				iconFind = new IconFind(this);
			}
			break;
		case KeyEvent.VK_2:
			if (e.isShiftDown()) {
				// Shift-2 and shift-1 change the shared drop shadow offset in steps of 0.01
				// between about 0.01 and 0.25 and make unlocked shadowed icons recompute their
				// bounds.
				if (BaseIcon.DropShadowOffset < 0.25) {
					BaseIcon.DropShadowOffset += 0.01;
					BaseIcon [] icons = getIcons();
					for (BaseIcon bi: icons)
						if (bi.useDropShadow() && !bi.locked) {
							bi.bounds_set = false;
							bi.repaint();
						}
				}
			}
			break;
		case KeyEvent.VK_1:
			if (e.isShiftDown()) {
				if (BaseIcon.DropShadowOffset > 0.01) {
					BaseIcon.DropShadowOffset -= 0.01;
					BaseIcon [] icons = getIcons();
					for (BaseIcon bi: icons)
						if (bi.useDropShadow() && !bi.locked) {
							bi.bounds_set = false;
							bi.repaint();
						}
				}
			}
			break;
			
			
			// Ctrl + P (Cmd + P on Mac) = paint dialog
			// P = pointer
		case KeyEvent.VK_P:
			// Ctrl-P, or Cmd-P on the Mac, opens or closes the paint dialog; closing repaints the
			// brush area when the whiteboard was on.
			if (e.isControlDown() && !e.isMetaDown() && !Mapper.isMac || e.isMetaDown() && Mapper.isMac && !e.isControlDown()) {
				if (Mapper.paintDialog == null) {
					Mapper.paintDialog = new PaintDialog(Mapper.getFrame());
					Mapper.paintDialog.setVisible(true);
				}
				else {
					boolean need_repaint = Mapper.whiteboard;
					Mapper.paintDialog.closeDialog();
					Mapper.paintDialog = null;
					if (need_repaint)
						map.repaint(getRevealBrushBounds());
				}
				break;
			}
			// Plain P toggles the pointer after stopping measuring. The master toggles it
			// directly; a player asks for the shared player pointer, which succeeds on a null
			// reply and names the holder on a non-empty one.
			if (e.getModifiers() == 0 && !Mapper.revealBrush && !Mapper.whiteboard){
				e.consume();
				if (Mapper.getInstance().measuring) {
					// kill measurement
					if (isPlayer())
						ClientTop.getInstance().toggleMeasurement();
					else 
						TopLevel.getInstance().toggleMeasurement();
				}
				if (isMaster()) {
					Mapper.gmPointer = !Mapper.gmPointer;
					if (Mapper.gmPointer)
						setCursor(Mapper.getInstance().cursor_b);
					else {
						setCursor(Cursor.getDefaultCursor());
						map.repaint(new Rectangle(mouseX-6, mouseY-6, 12, 12));
					}
					tl.setStatusText("Pointer: "+(Mapper.gmPointer ? "on" : "off"));
				    SendMsg.pointer(this);
				}
				else {
				    if (Mapper.clientPointer) {
				    	SendMsg.releaseClientPointer();
				    	Mapper.clientPointer = false;
				    	setCursor(Cursor.getDefaultCursor());
				    }
					else {
						String s = SendMsg.requestClientPointer();
						if (s == null) {
							Mapper.clientPointer = true;
							setCursor(Mapper.getInstance().cursor_b);
							SendMsg.pointer(this);
						}
						else if (s.length() > 0)
							JOptionPane.showMessageDialog(Mapper.getFrame(), "Player pointer already in use by "+s);
					}
					Mapper.getInstance().setStatusText("Pointer: "+(Mapper.clientPointer ? "on" : "off"));
				}
			}
			break;
			// A = zoom to combatants, pressed twice quickly = zoom to the current combatant
			// SHIFT + A = zoom to icons
		case KeyEvent.VK_A:
			e.consume();
			if (e.isShiftDown()) {
				if (Mapper.roundPanel != null)
					zoomToIcons(false);
				else
					zoomToIcons(true);
			}
			else if (Mapper.roundPanel != null) {
				if (Mapper.roundPanel.countIconsInInit() > 0) {
					if (zoomTimer == null) {
						// wait briefly for a second press before zooming to all combatants
						zoomTimer = new Timer(200, new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								MapDisplay.this.zoomTimer = null;
								MapDisplay.this.zoomToCombatants();
							}
						});
						zoomTimer.setRepeats(false);
						zoomTimer.start();
					}
					else {
						zoomTimer.stop();
						zoomTimer = null;
						zoomTo(Mapper.roundPanel.getCurrent());
					}
				}
				else
					zoomToIcons(true);
			}
			else
				zoomToIcons(false);
			break;
			// B = paint mode
		case KeyEvent.VK_B:
			if (Mapper.paintDialog != null && map.paintEnabled()) {
				e.consume();
				Mapper.paintDialog.setPaintMode();
			}
			break;
		case KeyEvent.VK_D:
			if (e.getModifiers() == 0) {
				e.consume();
				BaseIcon.arbitraryRoll(null);
			}
			break;
			// M = toggle measurement
		case KeyEvent.VK_M:
			// M is ignored while the reveal brush is on; otherwise targeting, pickup, bands and
			// pointers are stopped before measuring is toggled.
			if (Mapper.revealBrush)
				break;
			abortTargeting();
			abortPickup();
			cleanupAfterBanding();
			if (isPlayer()) {
				if (Mapper.clientPointer) {
					SendMsg.releaseClientPointer();
					Mapper.clientPointer = false;
					setCursor(Cursor.getDefaultCursor());
				}
				ClientTop.getInstance().toggleMeasurement();
			}
			else {
				if (Mapper.gmPointer) {
					Mapper.gmPointer = false;
					setCursor(Cursor.getDefaultCursor());
					SendMsg.pointer(this);
				}
				TopLevel.getInstance().toggleMeasurement();
			}
			e.consume();
			break;
	    case KeyEvent.VK_L:			
	    case KeyEvent.VK_S:
	    	if (select_from_band && (e.getModifiers() == 0 || e.isShiftDown())) {
	    		e.consume();
	    		select_from_band = false;  
	    	}
	    	break;
			// R = toggle the reveal brush
			// SHIFT + R = square reveal brush
		case KeyEvent.VK_R:
			if (isMaster() && !Mapper.chatPanel.isVisible() && map.getObscurementOn() && 
					!e.isControlDown() && !e.isMetaDown() && !Mapper.gmPointer && !Mapper.whiteboard) {
				e.consume();
				// R on a conceal brush switches it to reveal; R on a reveal brush turns it off.
				if (Mapper.revealBrush) {
					if (Mapper.reveal) {
						Mapper.revealBrush = !Mapper.revealBrush;
						removeFloatingLabel();
					}
				}
				else
				  Mapper.revealBrush = true;
				if (Mapper.revealBrush)
					setCursor(Mapper.getInstance().cursor_b);
				else
					setCursor(Cursor.getDefaultCursor());
				Mapper.reveal = true;
				revealSquare = e.isShiftDown();
				tl.setStatusText("Reveal brush: "+(Mapper.revealBrush ? "on" : "off")+
						" (size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2)+")");
				if (Mapper.revealBrush)
					updateFloatingLabelForSize();
				map.repaint(getRevealBrushBounds());
			}
			break;
	    case KeyEvent.VK_LEFT:
    		// shift-left rotates -60 degrees
	        if (e.isShiftDown() && !e.isControlDown()) {
				e.consume();
				ArrayList al;
	        	if (isPlayer())
	    			al = ClientTop.getInstance().getSelectedIcons();
	        	else
	        		al = getSelectedIconArray();
	        	Iterator it = al.iterator();
	        	while (it.hasNext()) {
	        		BaseIcon bi = (BaseIcon) it.next();
	        		// Non-friendly icons are rotated only by the master, or when the system
	        		// property raltaRen.masterMode is "true".
	        		if (!bi.isFriendly() && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
	        			continue;
	        		// Rotation 0 becomes -60, and 120 becomes 60.
	        		int r = bi.getRotation();
	        		bi.setRotation(r - 60, true);
	        	}
	        }
			else if (e.isControlDown() && settingScale && map.getGridOn()) {
	    		e.consume();
	    		if (e.isShiftDown())
	    			adjustKeyGridOffsetX(true);
	    		else
	    			adjustScaleByKey(false);
			}
	        break;
    	case KeyEvent.VK_UP:
			// Shift-Up zooms in unless the grid keys are active.
			if (e.isShiftDown() && (!settingScale || !map.getGridOn())) {
				e.consume();
	    		Mapper.getInstance().zoomIn(e.isControlDown());
	    	}
			else if (e.isControlDown()) {
				e.consume();
        		if (e.isShiftDown() && settingScale && map.getGridOn())
        			adjustKeyGridOffsetY(true);
			}			
	    	break;
    	case KeyEvent.VK_DOWN:
			if (e.isShiftDown() && (!settingScale || !map.getGridOn())) {
				e.consume();
   	    		Mapper.getInstance().zoomOut(e.isControlDown());
    	    }
			else if (e.isControlDown() && e.isShiftDown() && settingScale && map.getGridOn()) {
				e.consume();
				adjustKeyGridOffsetY(false);
			}
        	break;
    	case KeyEvent.VK_RIGHT:
    		// shift-right rotates 60 degrees
	        if (e.isShiftDown() && !e.isControlDown()) {
				e.consume();
				ArrayList al;
	        	if (isPlayer())
	    			al = ClientTop.getInstance().getSelectedIcons();
	        	else
	        		al = getSelectedIconArray();
	        	Iterator it = al.iterator();
	        	while (it.hasNext()) {
	        		BaseIcon bi = (BaseIcon) it.next();
	        		if (!bi.isFriendly() && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
	        			continue;
	        		int r = bi.getRotation();
	        		bi.setRotation(r + 60, true);
	        	}
	        }
			else if (e.isControlDown() && settingScale && map.getGridOn()) {
	    		e.consume();
	    		if (e.isShiftDown())
	        		adjustKeyGridOffsetX(false);
	    		else
	    			adjustScaleByKey(true);
			}	        
	        break;
			// SPACE = add a measurement point while measuring
		case KeyEvent.VK_SPACE:
			// While measuring, space pins the current end point as a corner and flashes the drag
			// timer; otherwise it is the release half of targeting.
			if (!Mapper.getInstance().measuring) {
				handleTargetingKey(false, e);
				break;
			}
			if (measureList != null) {	
				e.consume();
				measureList.add(new Point(measurePoint2.x, measurePoint2.y));
				if (dragTimer != null) {
					dragTimer.flash();
				}
			}
			break;
	    case KeyEvent.VK_SHIFT:
			if (isTargeting()) {
		       	settingLeader = false;
		       	repaintTargetArea();
			}
	    	break;
	    case KeyEvent.VK_ALT:
    		if (Mapper.getInstance().isScrolling())
    			handleScrollKey(false, e);
    	    break; 
	    case KeyEvent.VK_ESCAPE:
	    	if (!e.isConsumed() && e.getSource() == icomp) {
	    		if (isMaster()) {
	    			if (isTargeting())
	    				abortTargeting();
	    			else if (selPath != null && !doingFreehand || polyPath != null && !doingPolygon)
	    				cleanupAfterBanding();
	    		}
	    		else if (isTargeting())
	    			abortTargeting();
	    		e.consume();
	    	}
	    	break;
	    	// , or [ = smaller cone or brush
	    case KeyEvent.VK_COMMA:
	    case KeyEvent.VK_OPEN_BRACKET:
	    	if (Mapper.cone) {
	    		Rectangle or = map.getConeBounds();
	    		e.consume();
	    		// Sizes shrink by 1 above 10, by 0.5 above 1 and by 0.25 above 0.25, so 0.25 is
	    		// the smallest; 1.0 becomes 0.75.
	    		if (Mapper.brushSize > 10.0)
	    			Mapper.brushSize -= 1.0;
	    		else if (Mapper.brushSize > 1.0)
	    			Mapper.brushSize -= 0.5;
	    		else if (Mapper.brushSize > 0.25)
	    			Mapper.brushSize -= 0.25;
	    		Mapper.getInstance().setStatusText("Size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2));
	    		measureDistance(new Point(mouseX, mouseY), map.getScale());
	    		map.repaint(or);
	    	}
	    	else if (!Mapper.chatPanel.isVisible() && 
	    			(Mapper.revealBrush && map.getObscurementOn() || Mapper.whiteboard || centeringEffect())) {
	    		Rectangle or = getRevealBrushBounds();
	    		e.consume();
	    		if (Mapper.brushSize > 10.0)
	    			Mapper.brushSize -= 1.0;
	    		else if (Mapper.brushSize > 1.0)
	    			Mapper.brushSize -= 0.5;
	    		else if (Mapper.brushSize > 0.25)
	    			Mapper.brushSize -= 0.25;
	    		Mapper.getInstance().setStatusText("Size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2));
	    		updateFloatingLabelForSize();
	    		if (Mapper.revealBrush || Mapper.whiteboard)
	    			map.repaint(or);
	    	}
	    	break;
	    	// . or ] = larger cone or brush, otherwise reveal polygon handling
	    case KeyEvent.VK_PERIOD:
	    case KeyEvent.VK_CLOSE_BRACKET:
	    	if (Mapper.cone) {
	    		e.consume();
	    		// Sizes grow by 0.25 below 1, 0.5 below 10 and 1 otherwise; 0.75 becomes 1.0.
	    		if (Mapper.brushSize < 1.0)
	    			Mapper.brushSize += 0.25;
	    		else if (Mapper.brushSize < 10.0)
	    			Mapper.brushSize += 0.5;
	    		else
	    			Mapper.brushSize += 1.0;
	    		Mapper.getInstance().setStatusText("Size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2));
	    		measureDistance(new Point(mouseX, mouseY), map.getScale());
	    		map.repaint(map.getConeBounds());
	    	}
	    	else if (!Mapper.chatPanel.isVisible() && 
	    			(Mapper.revealBrush && map.getObscurementOn() || Mapper.whiteboard || centeringEffect())) {
	    		e.consume();
	    		if (Mapper.brushSize < 1.0)
	    			Mapper.brushSize += 0.25;
	    		else if (Mapper.brushSize < 10.0)
	    			Mapper.brushSize += 0.5;
	    		else
	    			Mapper.brushSize += 1.0;
	    		Mapper.getInstance().setStatusText("Size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2));
	    		updateFloatingLabelForSize();
	    		if (Mapper.revealBrush || Mapper.whiteboard)
	    			map.repaint(getRevealBrushBounds());
	    	}
	    	else if (!doingPolygon) {
	    		e.consume();
	    		if (polyPath == null)
	    			startRevealPolygon();
	    		else
	    			cleanupAfterBanding();
	    	}
	    	else {
	    		// add a polygon point; without modifiers snap to the last or first point when close
	    		Point2D lp = polyPath.getCurrentPoint();
	    		float mx = mouseX;
	    		float my = mouseY;
	    		if (e.getModifiersEx() == 0) {
	    			if (Math.abs(lp.getX() - mx) < 10.0)
	    				mx = (float) lp.getX();
	    			else if (Math.abs(firstPolyPoint.getX() - mx) < 10.0)
	    				mx = (float) firstPolyPoint.getX();
	    			if (Math.abs(lp.getY() - my) < 10.0)
	    				my = (float) lp.getY();
	    			else if (Math.abs(firstPolyPoint.getY() - my) < 10.0)
	    				my = (float) firstPolyPoint.getY();
	    		}
	    		polyPath.lineTo(mx, my);
	    		createBandingMenu().show(icomp, mouseX, mouseY);
	    	}
	    	break;
	    	// / = close chat, CTRL + / = toggle icon tooltips
	    case KeyEvent.VK_SLASH:
	    	if (!e.isMetaDown()) {
	    		e.consume();
	    		if (e.isControlDown()) {
	    			Mapper.config.setIconTooltipsEnabled(!Mapper.config.iconTooltipsEnabled());
	    			Mapper.toggleIconTooltips();
	    			Mapper.config.save();
	    		}
	    		else
	    			Mapper.chatPanel.forceRemove(true);
	    	}
	    	break;
	    	// 0 = save map image, CTRL + 0 = toggle master/player view for saved images
	    case KeyEvent.VK_0:
	    	e.consume();
	    	// Ctrl-0 or Cmd-0 on the master flips between master and player view saving; plain 0
	    	// saves the visible map to the chat folder, shift asking for the folder again.
	    	if (isMaster() && (e.isControlDown() || e.isMetaDown())) {
	    		if (Boolean.getBoolean("playerViewSave")) {
	    			System.clearProperty("playerViewSave");
	    			Mapper.getInstance().setStatusText("Map image mode: Master View");
	    		}
	    		else {
	    			System.setProperty("playerViewSave", "true");
	    			Mapper.getInstance().setStatusText("Map image mode: Player View");
	    		}
	    	}
	    	else
	    		saveMapImage(false, true, e.isShiftDown());
	    	break;
	    	// SHIFT + 8 = toggle mini round panel
	    case KeyEvent.VK_8:
	    	if (e.isShiftDown() && Mapper.roundPanel != null && Mapper.config.useMiniRP() 
	    			&& Mapper.roundPanel.mini != null) {
	    		Mapper.roundPanel.mini.setVisible(!Mapper.roundPanel.mini.isVisible());
	    		e.consume();
	    	}
	    	break;
	    	// SHIFT + Z = enter zoom percent
	    case KeyEvent.VK_SEMICOLON:
	    case KeyEvent.VK_Z:
	    	if (e.getModifiers() == 0) {
	    		zoom_from_band = false;
	    		e.consume();
	    	}
	    	else if (e.isShiftDown() && !zoom_from_band) {
	    		e.consume();
	    		String rs = (String) JOptionPane.showInputDialog(Mapper.getFrame(), "Enter Zoom percent:", 
	    				"Set Zoom", JOptionPane.PLAIN_MESSAGE, null, null, null);
	    		if (rs != null) {
	    			int z = 0;
	    			try {
	    				z = Integer.parseInt(rs);
	    			} catch (NumberFormatException ex) {}
	    			if (z > 0) {
	    				// zoom by the difference to the clamped target scale
	    				z = Math.max(map.getMinScale(), Math.min(z, 5000)) - map.getScale();
	    				Mapper.getInstance().setZoom(z);
	    			}
	    		}
	    	}
	    	break;
	    case KeyEvent.VK_O:
	    	if (e.getModifiers() == 0) {
	    		e.consume();
	    		if (isMaster()) {
	    			TopLevel.getInstance().zoomToggle.setSelected(!TopLevel.getInstance().zoomToggle.isSelected());
	    			TopLevel.getInstance().zoomAction();
	    		}
	    		else {
	    			ClientTop.getInstance().zoomToggle.setSelected(!ClientTop.getInstance().zoomToggle.isSelected());
	    			ClientTop.getInstance().zoomAction();
	    		}
	    	}
	    	break;
		case KeyEvent.VK_Q:
		case KeyEvent.VK_QUOTE:
			if (e.getModifiers() == 0) {
				e.consume();
				Mapper.createMapThumbWindow();
			}
			break;
		case KeyEvent.VK_X:
			if (e.isControlDown() || e.isMetaDown())
				break;
			e.consume();
			if (isMaster())
				TopLevel.getInstance().setChatter(null);
			else
				ClientTop.getInstance().setChatter(null);
			break;
		case KeyEvent.VK_MULTIPLY:
			if (Mapper.roundPanel != null && Mapper.config.useMiniRP() && Mapper.roundPanel.mini != null) {
				Mapper.roundPanel.mini.setVisible(!Mapper.roundPanel.mini.isVisible());
				e.consume();
			}
			break;
		// backspace = remove the last measurement point while measuring, otherwise same as delete
		case KeyEvent.VK_BACK_SPACE:
            // Backspace removes the newest corner while measuring, keeping the start; when not
            // measuring it falls through to Delete.
            if (Mapper.getInstance().measuring) {
            	if (measureList != null && measureList.size() > 1) {
            		measureList.remove(measureList.size() - 1);
            		e.consume();
            	    repaint(Mapper.getViewRect());
            	}           	
            	break;
            }
		case KeyEvent.VK_DELETE:
			if (isMaster() && !Mapper.chatPanel.isVisible()) {
				e.consume();
				// delete the selected drawn item, otherwise pass on to the top level delete
				if (map.selectedDrawn != null)
					map.selectedDrawn.removeDrawnItem(true);
				else
					tl.deleteAction(null, !e.isShiftDown());
			}
			break;
		case KeyEvent.VK_TAB:
			if (Mapper.mapTabPressed) {
				Mapper.mapTabPressed = false;
				if (Mapper.dimNotTarget != null) {
					Mapper.dimNotTarget = null;
					map.repaint(Mapper.getViewRect());
				}
			}
			break;
    	default:
    		if (map != null)
    			map.keyReleased(e);
    		break;
    	}
	}	

	public void clearScrollDirection()
	{
		scrollDirection = Dir_None;
		scrollAmtY = 0;
		scrollAmtX = 0;
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * If the mouse is on a scroll area, sets the direction of scroll
	 * with 1,2,4,8 being north, south, east and west, respectively,
	 * and updates the cursor to match.
	 */
	private void setScrollDirection(MouseEvent e)
	{
		Rectangle vr = null;
		try { vr = scrollPane.getViewport().getViewRect(); }
		catch (NullPointerException ex) { return; }

		Cursor c = null;
		int old_sd = scrollDirection;
		scrollDirection = Dir_None;
		scrollAmtY = 0;
		scrollAmtX = 0;

		if (e != null)
		{
			int mx = e.getX(); int my = e.getY();

			// An edge scrolls only when the map is larger than the view that way; a 20 pixel band
			// sets the flag. With the view at x 0 to 800 and the pointer at 790, east is set with
			// a step of 10 while the left button is down.
			if (getMapWidth() > vr.width)
			{
				if (mx <= (vr.x + 20) && mx >= vr.x) 
				{ 
					scrollDirection += Dir_W; 
					if (SwingUtilities.isLeftMouseButton(e)) scrollAmtX = (vr.x + 20) - mx;
				}
				else if (mx >= (vr.x + vr.width - 20) && mx <= (vr.x + vr.width)) 
				{ 
					scrollDirection += Dir_E; 
					if (SwingUtilities.isLeftMouseButton(e)) scrollAmtX = mx - (vr.x + vr.width - 20);
				}
			}

			if (map.getMapHeight() > vr.height)
			{
				if (my <= (vr.y + 20) && my >= vr.y)  
				{ 
					scrollDirection += Dir_N; 
					if (SwingUtilities.isLeftMouseButton(e)) scrollAmtY = (vr.y + 20) - my;
				}
				else if (my >= (vr.y + vr.height - 20) && my <= (vr.y + vr.height)) 
				{ 
					scrollDirection += Dir_S; 
					if (SwingUtilities.isLeftMouseButton(e)) scrollAmtY = my - (vr.y + vr.height - 20);
				}
			}
		}

		switch (scrollDirection)
		{
		case Dir_N: c = Mapper.getInstance().cursor_n; break;
		case Dir_S: c = Mapper.getInstance().cursor_s; break;
		case Dir_E: c = Mapper.getInstance().cursor_e; break;
		case Dir_NE: c = Mapper.getInstance().cursor_ne; break;
		case Dir_SE: c = Mapper.getInstance().cursor_se; break;
		case Dir_W: c = Mapper.getInstance().cursor_w; break;
		case Dir_NW: c = Mapper.getInstance().cursor_nw; break;
		case Dir_SW: c = Mapper.getInstance().cursor_sw; break;
		case Dir_None:
		{ if (old_sd != scrollDirection) 
		{
			if (Mapper.revealBrush || Mapper.gmPointer || Mapper.clientPointer)
				c = Mapper.getInstance().cursor_b;
			else
				c = Cursor.getDefaultCursor();
		} 
		break;
		}
		}

		// The cursor changes only with the direction and when no band, path, grab, targeting or
		// measuring sets its own; brush and whiteboard keep the brush cursor.
		if (c != null && old_sd != scrollDirection && selPath == null && polyPath == null && !banding 
				&& !Mapper.getInstance().isScrolling() && !isTargeting() && !Mapper.getInstance().measuring) 
			setCursor(c);
		else if (Mapper.revealBrush || Mapper.whiteboard)
			setCursor(Mapper.getInstance().cursor_b);
	}

	/**
	 * Scrolls the map in the direction told to by scrollDirection, and in scrollAmt
	 */
	private void scrollMap()
	{
		// Moves the view by the step amounts and clamps to the map; a view at x 0 and 800 wide on
		// a 1000 wide map moves at most 200.
		if (scrollDirection == Dir_None) return;

		Rectangle r = scrollPane.getViewport().getViewRect();
		int mx = r.x; int my = r.y;

		switch (scrollDirection)
		{
		case Dir_N: //north
			my -= scrollAmtY; break;
		case Dir_S: //south
			my += scrollAmtY; break;
		case Dir_E: //east
			mx += scrollAmtX; break;
		case Dir_NE: //north-east
			mx += scrollAmtX; my -= scrollAmtY; break;
		case Dir_SE: //south-east
			mx += scrollAmtX; my += scrollAmtY; break;
		case Dir_W: //west
			mx -= scrollAmtX; break;
		case Dir_NW: //north-west
			mx -= scrollAmtX; my -= scrollAmtY; break;
		case Dir_SW: //south-west
			mx -= scrollAmtX; my += scrollAmtY; break;
		}

		int xs, ys;
		try
		{
			xs = getMapWidth() - r.width - r.x;
			ys = getMapHeight() - r.height - r.y;
		}
		catch (NullPointerException ex) { return; }

		if (mx < 0) mx = 0;
		else if (xs < 0) mx = 0;
		else if (mx - r.x > xs) mx = r.x + xs;
		if (my < 0) my = 0;
		else if (ys < 0) my = 0;
		else if (my - r.y > ys) my = r.y + ys;

		setViewPosition(new Point(mx, my));
	}

	public void addScrollChangeListener(ChangeListener c)
	{
		try { scrollPane.getViewport().addChangeListener(c); }
		catch (Exception e) { }
	}

	public void removeScrollChangeListener(ChangeListener c)
	{
		try { scrollPane.getViewport().removeChangeListener(c); }
		catch (Exception e) { }
	}

	public int getMaxHorizontalScroll()
	{
		try { return scrollPane.getHorizontalScrollBar().getMaximum(); }
		catch (Exception e) { return 0; }
	}

	public int getMaxVerticalScroll()
	{
		try { return scrollPane.getVerticalScrollBar().getMaximum(); }
		catch (Exception e) { return 0; }
	}

	public JComponent getScrollComponent()
	{ return scrollPane; }

	/**
	 * Returns an empty rectangle when the scroll pane is gone.
	 */
	public Rectangle getViewRect()
	{
		try { return scrollPane.getViewport().getViewRect(); }
		catch (Exception e) { return new Rectangle(); }
	}

	public Point getViewPosition()
	{
		try { return scrollPane.getViewport().getViewPosition(); }
		catch (Exception e) { return new Point(); }
	}

	public void setViewPosition(Point p)
	{
		try { scrollPane.getViewport().setViewPosition(p); }
		catch (Exception e) {  }
	}


	/**
	 * maps can "link" to other maps - if all map ID's have just been updated, relink these
	 */
	public void repairMapLinks()
	{
		// Relinks each map link icon to the tree node with its stored link id; links whose node is
		// missing are left as they are.
		for (BaseIcon bi : getIcons())
		{
			// 240 is the map link icon type
			if (bi.getType() == BaseIcon.T_MapLink)
			{
				BaseIcon tbi = TopLevel.getInstance().findIconInTree(((MapLinkIcon)bi).getLinkID());
				if (tbi != null) ((MapLinkIcon)bi).setLink((MapIcon)tbi);
			}
		}
	}


	/**
	 * Stores the icon without adding a component or sending anything.
	 */
	public void addIcon(BaseIcon bi)
	{
		if (bi != null) icons.put(bi.getId(), bi);
	}

	/**
	 * Reads in writeExternal's order: background, dpi, SI flag, icon count, icon array, target
	 * lists ended by a negative id, icon scale and map point. The shared dpi and SI setting take
	 * the sender's values.
	 */
	public void readExternal(ObjectInput oi) throws IOException
	{
		Mapper.getInstance().setStatusText("Receiving:  Map");
		try { map = (MapBackground)oi.readObject(); }
		catch (ClassNotFoundException ex) { }
		if (map != null)
		{
			map.setDisplay(this);
			map.setBounds(0,0,getMapWidth(),getMapHeight());
			setPreferredSize(new Dimension(getMapWidth(),getMapHeight()));
			add(map.getComp());
		}

		Mapper.dpi = oi.readInt();

		Mapper.config.setSIUnits(oi.readBoolean());

		int num_icons = oi.readInt();
		// The count sets the progress range; the icons come from the array after it.
		Mapper.getInstance().setStatusRange(0, num_icons);

		//put these into the display
		Object[] o = null;
		try { o = (Object[]) oi.readObject(); }
		catch (ClassNotFoundException ex) { }
		if (o != null)
		{
			for (int i = 0; i < o.length; i++)
			{
				BaseIcon bi = (BaseIcon)o[i];
				bi.setParentMap(this);
				bi.setLocation(bi.getScreenLocation());
				bi.setBounds();
				bi.setTipText();
				if (!bi.isHidden()) map.add(bi.getComp(),0);
				icons.put(bi.getId(), bi);
			}
		}

		//set the targets on these icons
		Long l;
		// Each entry is an icon id then an array of target ids; ids not found or not positive are
		// skipped, and the loop ends on a negative id or an unreadable class.
		while (true)
		{
			try { l = (Long)oi.readObject(); }
			catch (ClassNotFoundException ex) { break; }
			if (l < 0) break;
			BaseIcon bi = findIcon(l.longValue());
			try { o = (Object[]) oi.readObject(); }
			catch (ClassNotFoundException ex) { break; }
			if (bi == null) continue;
			for (int i = 0; i < o.length; i++)
			{
				l = (Long)o[i];
				if (l > 0) 
				{	
					BaseIcon obi = findIcon(l.longValue());
					if (obi != null) bi.addTargetQuiet(obi);
				}
			}
		}

		scale = oi.readInt();
		try { mapPoint = (Point)oi.readObject(); }
		catch (ClassNotFoundException ex) { }
	}

	/**
	 * Writes icons in reverse component order so readExternal's adds at index 0 rebuild the same
	 * stacking; encounters and map links are left out.
	 */
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		//write all of the object trees out
		oo.writeObject(map);

		// A dpi of 0 is replaced by the screen resolution before writing.
		if (Mapper.dpi == 0) Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		oo.writeInt(Mapper.dpi);

		oo.writeBoolean(Mapper.config.siUnits());

		Component[] c = map.getComponents();
		ArrayList<Object> al = new ArrayList<Object>();
		for (int i = c.length - 1; i >= 0; i--)
		{
			if (c[i] instanceof IComponent)
			{
				Object obj = ((IComponent)c[i]).getObject();
				if (obj instanceof BaseIcon)
				{
					//encounter and map link icons are left out here
					if (!(obj instanceof EncounterIcon) && !(obj instanceof MapLinkIcon)) al.add(obj);
				}
			}
		}

		oo.writeInt(al.size()); //num icons
		oo.writeObject(al.toArray()); //icons

		//now write out the targets of each icon
		for (BaseIcon bi : getIcons())
		{
			BaseIcon[] targets = bi.getTargets();
			if (targets == null || targets.length <= 0) continue;

			oo.writeObject(bi.getId()); //the originating icon 
			Object[] o = new Object[targets.length];
			int i = 0;
			for (BaseIcon obi : targets)
				o[i++] = new Long(obi.getId());
			oo.writeObject(o); //the targeted ones
		}
		oo.writeObject(new Long(-1)); //signals that we are finished

		oo.writeInt(scale);
		oo.writeObject(mapPoint);
	}


	/**
	 * The map supports XML files w/ the following top-level tags:
	 * <br>
	 * &lt;dpi&gt;
	 * <br>
	 * &lt;map-back&gt;
	 * <br>
	 * &lt;scale&gt;
	 * <br>
	 * &lt;map-point-x&gt;
	 * <br>
	 * &lt;map-point-y&gt; 
	 */
	public void readXML(XMLReadUtil xml) throws ParseException, Exception
	{
		// Reads tags until the block ends. An icon tag creates that type, read right after the tag
		// checks, stored, added to the top-level table and placed: visible icons on top, other
		// non-hidden ones at the back. Unknown tags are skipped.
		xml.pushXMLBuffer();

		BaseIcon bi = null;
		String token;
		while ((token = xml.nextToken()) != null)
		{
			// read a sub-object
			if (token.equals("map-back")) 
			{
				map = new MapBackground();
				map.readXML(xml);
				map.setDisplay(this);
				map.setBounds(0,0,getMapWidth(),getMapHeight());
				setPreferredSize(new Dimension(getMapWidth(),getMapHeight()));
				add(map.getComp());
			}
			// read dpi info; adjusted once the map is read (dpi is written before map-back)
			else if (token.equals("dpi")) fileDPI = xml.tokenValueAsInt();
			// equip an icon based on type
			else if (token.equals("character")) bi = new CharacterIcon();
			else if (token.equals("doc")) bi = new DocIcon();
			else if (token.equals("image")) bi = new ImgIcon();
			else if (token.equals("movie")) bi = new MovieIcon();
			else if (token.equals("sound")) bi = new SoundIcon();
			else if (token.equals("encounter")) bi = new EncounterIcon();
			else if (token.equals("item")) bi = new ItemIcon();
			else if (token.equals("maplink")) bi = new MapLinkIcon();
			else if (token.equals("note")) bi = new NoteIcon();
			else if (token.equals("url")) bi = new UrlIcon();
			// read various display/save size params
			else if (token.equals("scale")) scale = xml.tokenValueAsInt();
			else if (token.equals("map-point-x")) mapPoint.x = xml.tokenValueAsInt();
			else if (token.equals("map-point-y")) mapPoint.y = xml.tokenValueAsInt();
			//read scripts
			else if (token.equals("scripts"))
			{
				xml.pushXMLBuffer();

				if (scriptList == null) scriptList = new ArrayList<ScriptObj>();
				while ((token = xml.nextToken()) != null)
				{
					if (token.equals("script")) 
					{
						ScriptObj so = new ScriptObj();
						so.readXML(xml);
						scriptList.add(so);
					}
					else xml.tokenSkip();
				}

				// check for error
				if (!xml.isValid()) 
					throw new ParseException(xml.getErrorString());

				// done reading sub-script objects; throw away our buffer
				xml.popXMLBuffer();
			}
			else if (token.equals("mute")) backMute = xml.tokenValueAsFloat();
			else xml.tokenSkip(); // unknown tag

			// error check
			if (!xml.isValid()) 
				throw new ParseException(xml.getErrorString());

			// if we had no error and are holding a base icon, read it from a text buffer
			if (bi != null) 
			{
				bi.readXML(xml);
				icons.put(bi.getId(), bi);
				TopLevel.getInstance().addIconToTable(bi);
				bi.setParentMap(this);
				bi.setLocation(bi.getScreenLocation());
				bi.setBounds();
				// put in low index so it shows on top or behind
				if (bi.isVisible() && !bi.isHidden()) map.add(bi.getComp(),0);
				else if (!bi.isHidden()) map.add(bi.getComp(),-1);
				bi = null;
			}
		}
		// adjust to this screen's dpi if needed
		if (fileDPI != 0) 
		{
			// When the file's dpi differs from this screen, map units scale by their ratio and
			// icons move; 96 opened at 120 multiplies by 1.25.
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			// fix the icon locations and scale size
			if (Mapper.dpi != fileDPI) 
			{
				double oldMU = map.getMapUnits();
				double newMU = oldMU * ((double) Mapper.dpi / fileDPI);
				map.setMapUnits(map.getScreenUnits(),newMU);
				resetIconLocations(oldMU, newMU);
			}
		}
		// check for error
		if (!xml.isValid()) 
			throw new ParseException(xml.getErrorString());

		// done reading map display object; throw away our buffer
		xml.popXMLBuffer();
	}

	public void writeXML(XMLUtil xml) throws IOException
	{
		// Writes dpi, scale, map point and mute, then the background, icons neither phantom nor in
		// the tree, and scripts.
		xml.startBlock("map-display");

		// The dpi written is the current screen resolution, which readXML compares with the screen
		// where the file is opened.
		xml.addTag("dpi",Toolkit.getDefaultToolkit().getScreenResolution());
		xml.addTag("scale",scale);
		if (mapPoint != null) 
		{
			xml.addTag("map-point-x",mapPoint.x);
			xml.addTag("map-point-y",mapPoint.y);
		}
		xml.addTag("mute",backMute);
		if (map != null) map.writeXML(xml);
		//write out the icons that are neither phantoms nor shown in the tree
		for (BaseIcon bi : getIcons())
		{
			if (!bi.isPhantom() && !bi.showInTree()) bi.writeXML(xml);
		}
		// write scripts blocks (if needed)
		if (scriptList != null && scriptList.size() > 0)
		{
			xml.startBlock("scripts");
			for (ScriptObj so : scriptList) so.writeXML(xml);
			xml.finishBlock();
		}

		xml.finishBlock();
	}
}
