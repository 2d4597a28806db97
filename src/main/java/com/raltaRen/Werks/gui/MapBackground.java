/*
 * Holds one map's background and everything painted over it: a composed image (source, border,
 * optional overlay and baked-in grid), a paint layer, master and client obscurement areas, drawn
 * items, dead hidden icons and spell effects. Geometry is stored in unscaled map pixels and
 * multiplied by scale for the screen, so the reveal, paint and repaint methods convert between the
 * two. loadImage must run before real painting, and BuildHexMap re-renders the image when grid or
 * overlay settings change. The raltaRen.isMaster property splits behaviour: the master records
 * undo steps and broadcasts through SendMsg, while players mostly apply changes locally.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.ieffects.IconEffectRingMod;
import com.raltaRen.Werks.impl.Grid;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.jdesktop.animation.timing.TimingTarget;

/**
 * Every drawImage call below passes this object as the ImageObserver. As an Externalizable, its
 * field order is fixed jointly by writeExternal and readExternal, so the two must always be
 * changed together.
 */
public class MapBackground implements Externalizable, ImageObserver {
	private static final long serialVersionUID = 1111750L;
	private long id;

	/**
	 * Values for grid_type. BuildHexMap draws hexagons for GT_Hex and squares for any other value,
	 * GT_Rect included.
	 */
	public static final int GT_Hex = 0;
	public static final int GT_Rect = 1;

	static {
    // create the color toggle texture
		BufferedImage bi = Util.createCompatibleImage(20, 20,
		    Transparency.TRANSLUCENT);

		// Each pixel's colour depends on the parity of x and y, so horizontal and vertical
		// neighbours always differ. Because 20 is even, the pattern continues unbroken across tile
		// edges when the 20x20 texture repeats.
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 20; x++) {
				if (x % 2 == 0) {
					if (y % 2 == 0)
						bi.setRGB(x, y, 0xaa000000);
					else
						bi.setRGB(x, y, 0xaaffffff);
				}
				else {
					if (y % 2 == 0)
						bi.setRGB(x, y, 0xaaffffff);
					else
						bi.setRGB(x, y, 0xaa000000);
				}
			}
		}
		// The anchor rectangle matches the image size, so the texture repeats every 20 pixels from
		// the origin of whatever shape is filled with it.
		texture = new TexturePaint(bi, new Rectangle(0, 0, 20, 20));
	}

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
	 * case. An unset property makes this instance behave as a player.
	 */
	private static boolean isMaster() {
		return Boolean.getBoolean("raltaRen.isMaster");
	}

	private static boolean isPlayer() {
		return !isMaster();
	}

	/**
	 * Runs dispose before the object is reclaimed. A second dispose call finds the images null and
	 * the drawn list empty, so it does no further work on them.
	 */
	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	/**
	 * Tears down the map. The zoom listener is detached before the display reference is dropped,
	 * because the display is needed to remove it. Both images are flushed, each drawn item's
	 * component is removed before the item is disposed, and the cached shapes and colours are
	 * nulled. Most fields are null afterwards.
	 */
	public void dispose() {
		if (mapDisplay != null && zoomListener != null) {
			mapDisplay.removePropertyChangeListener("Zoom", zoomListener);
			zoomListener = null;
		}
		mapDisplay = null;
		grid = null;
		name = null;
		imageName = null;
		paintColour = null;
		components = null;
		hiddenIcons.clear();
		overlayFileName = null;
		if (paintImage != null) {
			paintImage.flush();
			paintImage = null;
		}
		if (backImage != null) {
			backImage.flush();
			backImage = null;
		}
		viewRect = null;
		hiddenArea = clientHiddenArea = null;
		haCache = chaCache = null;
		// The size check skips locking when the list is empty. Iterating a
		// Collections.synchronizedList must hold the list's own lock.
		if (drawnList.size() > 0) {
			synchronized (drawnList) {
				Iterator it = drawnList.iterator();

				while (it.hasNext()) {
					DrawnItem di = (DrawnItem) it.next();
					remove(di.getComp());
					di.dispose();
				}
			}
			drawnList.clear();
		}
		selectedDrawn = null;
		newDrawnItem = null;
		grid_colour = null;
		obscure_colour = null;
		client_obscure_colour = null;
		cp1 = cp2 = null;
		spellEffectList.clear();
		icomp = null;
	}

	/**
	 * The display this map is shown in, set by setDisplay or loadImage. Painting reads the view
	 * rectangle, icons, DPI and targeting state from it.
	 */
	private MapDisplay mapDisplay;
	/**
	 * The Swing component that represents the map. Bounds, repaints and child components (icons,
	 * drawn items, measure labels) are all delegated to it.
	 */
	private IComponent icomp;
	String name;
	String imageName;
	/**
	 * Composed image in unscaled map pixels: a border fill, the source image offset by half the
	 * border, then the overlay and grid lines. Its size is (w + border width) by (h + border
	 * height).
	 */
	BufferedImage backImage;
	/**
	 * Cached scale transform used to draw backImage. setScale nulls it and the paint methods
	 * rebuild it on demand.
	 */
	AffineTransform biTransform;
	/**
	 * Optional paint layer in the same map-pixel space as backImage. pg2 draws into it; a null
	 * layer means painting is disabled.
	 */
	BufferedImage paintImage;
	Graphics2D pg2;
	/**
	 * Last view rectangle in screen pixels, copied in paintMap. Several setters set its x to -1 to
	 * mark the view for rebuilding.
	 */
	Rectangle viewRect;
	private int w, h;
	/**
	 * Zoom factor where 1.0 means 100%; a screen coordinate equals the map coordinate times scale.
	 */
	private double scale;
	private double gridSize;
	private double gridOffsetX;
	private double gridOffsetY;
	int grid_type;
	boolean grid_on;
	boolean snap_to_grid;
	boolean obscure_on;
	boolean client_obscure_on;
	boolean fog_of_war;
	boolean show_numbers;
	boolean hoff, voff;
	/**
	 * Once setAboutToDispose has set this, repaint requests and the paint methods return without
	 * doing anything.
	 */
	boolean aboutToDispose;
	float opacity;
	float grid_opacity;
	boolean bshift;
	private double units_on_screen, units_on_map;
	/**
	 * Areas that are still hidden, in map pixels. hiddenArea is the master's obscurement and
	 * clientHiddenArea the player-side one; each is guarded by its matching lock object below.
	 */
	MapArea hiddenArea, clientHiddenArea;
	final Object haLock_obj = new Object();
	final Object chaLock_obj = new Object();
	/**
	 * Screen-scaled copies of the two areas, built on demand in paintMapDetail. Any change to an
	 * area or to scale must null the matching cache, or the old shape gets painted.
	 */
	Area haCache, chaCache;
	/**
	 * Drawn items attached to this map. Iterating it must hold the list's own lock, as
	 * Collections.synchronizedList requires.
	 */
	final List<DrawnItem> drawnList = Collections
	    .synchronizedList(new ArrayList<DrawnItem>());
	/**
	 * selectedDrawn is the item last selected on the map; newDrawnItem is the one currently being
	 * created by mouse input.
	 */
	public DrawnItem selectedDrawn, newDrawnItem;
	public static TexturePaint texture;
	private String overlayFileName;
	private float overlayOpacity;
	private Color grid_colour;
	private Color obscure_colour;
	private Color client_obscure_colour;
	/**
	 * Two corner points of the cone tool in screen pixels. buildCone clamps them to the map in
	 * place.
	 */
	Point cp1, cp2;
	private final List<SpellEffect> spellEffectList = Collections
	    .synchronizedList(new ArrayList<SpellEffect>());
	/**
	 * Stays true until the first reveal or conceal step of a drag has pushed its undo entry, so a
	 * whole drag undoes as one step. It is set back to true when a non-drag call finishes.
	 */
	private boolean first_drag_reveal;
	private int floor;
	private int ceiling;
	private int lastMinScale;
	private Color paintColour;
	private float gridStroke;
	/**
	 * Cached result of icomp.getComponents(). add and remove clear it so that getComponents
	 * fetches a fresh array after the child list changes.
	 */
	private Component components[];
	private Grid grid;
	private double borderSize;
	private Color borderColour;
	/**
	 * Dead icons kept off the display, keyed by icon id. paintMapDetail draws them through
	 * paintHiddenIcon.
	 */
	final HashMap<Long, BaseIcon> hiddenIcons;
	private PropertyChangeListener zoomListener;

	/**
	 * A new map starts at 100% scale with 1 screen unit to 5 map units, a rectangular grid, master
	 * obscurement on and 75% obscure opacity. The grid and snap flags come from the user
	 * configuration.
	 */
	public MapBackground() {
		this.id = BaseIcon.getUniqueID();
		this.scale = 1.0;
		this.units_on_screen = 1.0;
		this.units_on_map = 5.0;
		this.floor = 0;
		this.ceiling = 20;
		this.paintColour = Color.black;
		this.grid_type = MapBackground.GT_Rect;
		this.obscure_on = true;
		this.client_obscure_on = false;
		this.fog_of_war = false;
		this.hiddenIcons = new HashMap<Long, BaseIcon>();

		this.opacity = 0.75F;
		this.grid_opacity = 1.0F;
		this.overlayOpacity = .1F;
		this.grid_colour = Color.white;
		this.obscure_colour = Color.black;
		this.client_obscure_colour = Color.black;
		this.first_drag_reveal = true;
		this.gridStroke = 1.0F;

		this.pg2 = null;

		this.icomp = new IComponent(this);
		this.icomp.setDoubleBuffered(true);
		this.w = 0;
		this.h = 0;
		this.setBounds(0, 0, w, h);

		// The default cell size equals the screen's dots per inch, so at 100% scale one cell spans
		// one inch of screen.
		this.gridSize = Toolkit.getDefaultToolkit().getScreenResolution();

		this.borderSize = .1d;
		this.borderColour = Color.black;
		// Snap is read from the configuration only when the grid is on; otherwise it keeps its
		// false default.
		this.grid_on = Mapper.config.mapGridOn();
		if (this.grid_on)
			this.snap_to_grid = Mapper.config.mapGridSnap();
	}

	/**
	 * Sizes the component to the request, but never smaller than the current view, so it still
	 * fills the viewport when the map is small. For example, an 800x600 view with a 500x900 map
	 * gives 800x900.
	 */
	public void setBounds(int x, int y, int w, int h) {
		Rectangle vr = this.getViewRect();
		int nw = (vr != null && vr.width >= w) ? vr.width : w;
		int nh = (vr != null && vr.height >= h) ? vr.height : h;

		icomp.setBounds(x, y, nw, nh);
	}

	public void validate() {
		icomp.validate();
	}

	/**
	 * Every repaint variant is dropped once setAboutToDispose has run.
	 */
	public void repaint() {
		if (!aboutToDispose)
			icomp.repaint();
	}

	public void repaint(int x, int y, int w, int h) {
		if (icomp != null && !aboutToDispose)
			icomp.repaint(x, y, w, h);
	}

	public void repaint(Rectangle r) {
		if (r != null && !aboutToDispose)
			icomp.repaint(r);
	}

	/**
	 * Only icons whose isDead() returns true are stored; a live icon is ignored without notice.
	 */
	public void addHiddenIcon(BaseIcon bi) {
		if (bi.isDead())
			hiddenIcons.put(Long.valueOf(bi.getId()), bi);
	}

	/**
	 * Fires PropChanged so that listeners treat the map as modified.
	 */
	public void removeHiddenIcon(BaseIcon bi) {
		hiddenIcons.remove(Long.valueOf(bi.getId()));
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Adding or removing a child clears the cached components array before delegating to icomp.
	 */
	public void add(Component c) {
		components = null;
		icomp.add(c);
	}

	public void add(Component c, int i) {
		components = null;
		icomp.add(c, i);
	}

	public void remove(Component c) {
		// invalidate the cached component list
		components = null;
		icomp.remove(c);
	}

	public Color getBackground() {
		return icomp.getBackground();
	}

	public Graphics getGraphics() {
		return icomp.getGraphics();
	}

	public IComponent getComp() {
		return icomp;
	}

	/**
	 * Returns the shared cached array, so callers must not modify it. It stays the same until the
	 * next add or remove.
	 */
	public Component[] getComponents() {
		if (components == null) {
			components = icomp.getComponents();
		}

		return components;
	}

	public MapDisplay getDisplay() {
		return mapDisplay;
	}

	public void setDisplay(MapDisplay md) {
		mapDisplay = md;
	}

	/**
	 * Frees both images but keeps all other state. Until loadImage rebuilds the images, paintMap
	 * only fills the background.
	 */
	public void undisplay() {
		if (paintImage != null)
			paintImage.flush();

		if (backImage != null)
			backImage.flush();

		backImage = paintImage = null;
		repaint();
	}

	/**
	 * Prepares the map for display on md and advances the status bar through six steps. It
	 * resolves and loads the image, creates the default obscurement areas, composes backImage,
	 * loads any saved paint layer, bakes in the grid and overlay through BuildHexMap, then
	 * repaints. Until this has run, paintMap and paintMapExternal only fill with the background
	 * colour.
	 */
	public void loadImage(com.raltaRen.Werks.gui.MapDisplay md) {
		mapDisplay = md;
		Mapper.getInstance().setStatusRange(0, 6);
		Mapper.getInstance().bumpStatusValue(1);
		String new_name = null;

		// Only the master resolves the stored name through FileUtil.addContent. A null result
		// leaves the name unchanged.
		if (isMaster())
			new_name = FileUtil.addContent(imageName);

		if (new_name != null) {
			imageName = new_name;
		}

		ImageIcon img = ImageCache.loadImage(imageName);
		w = img.getIconWidth();
		h = img.getIconHeight();

		// A failed or empty load yields non-positive sizes. Clamping them to 1x1 keeps the image
		// creation and area sizes below valid.
		if (w <= 0 || h <= 0) {
			h = w = 1;
		}

		// A newly obscured map hides the whole bordered image. An area already read from a save is
		// kept as it is.
		if (hiddenArea == null && obscure_on)
			synchronized (haLock_obj) {
				hiddenArea = new MapArea(new Rectangle(w + this.getMapBorderWidth(),
				    h + this.getMapBorderHeight()));
			}

		// The client area is a rectangle 1000 times the bordered map size, centred on the origin.
		// For a 1100x1100 bordered map it spans -550000 to 550000 on each axis.
		if (clientHiddenArea == null && client_obscure_on) {
			synchronized (chaLock_obj) {
				int ww = (w + this.getMapBorderWidth()) * 1000;
				int hh = (h + this.getMapBorderHeight()) * 1000;
				clientHiddenArea = new MapArea(new Rectangle(-(ww / 2), -(hh / 2),
				    ww, hh));
			}
		}

		this.setBounds(0, 0, this.getMapWidth(), this.getMapHeight());
		Mapper.getInstance().bumpStatusValue(1);

		// The border fill covers the whole image and the source is drawn at half the border width,
		// which centres it. For example, w=1000 with borderSize 0.1 gives an 1100-wide image with
		// the picture starting at x=50.
		backImage = Util.createCompatibleImage(w + this.getMapBorderWidth(), h
		    + this.getMapBorderHeight(), Transparency.TRANSLUCENT);

		Graphics2D g2 = backImage.createGraphics();
		if (this.getMapBorderWidth() > 0) {
			g2.setPaint(this.borderColour);
			g2.fillRect(0, 0, w + this.getMapBorderWidth(), h
			    + this.getMapBorderHeight());
		}
		Mapper.getInstance().bumpStatusValue(1);
		g2.drawImage(img.getImage(), this.getMapBorderWidth() / 2,
		    this.getMapBorderHeight() / 2, null);
		g2.dispose();

		// If FileUtil.readPaintLayer throws IOException, the exception is ignored and paintImage
		// keeps its earlier value. pg2 is created only for a non-null layer.
		try {
			paintImage = FileUtil.readPaintLayer(id);

			if (paintImage != null)
				pg2 = paintImage.createGraphics();
		}
		catch (IOException e) {
		}

		Mapper.getInstance().bumpStatusValue(1);
		// The map is handed to the display first. BuildHexMap(false) then draws the grid and
		// overlay onto the freshly composed image without reloading the source.
		md.setMap(this);
		BuildHexMap(false);
		Mapper.getInstance().bumpStatusValue(1);
		rebuildDisplay();
		Mapper.getInstance().bumpStatusValue(1);

		if (mapDisplay != null && mapDisplay.isCurrent())
			repaint(this.getViewRect());

		Mapper.getInstance().setStatusValue(0);
	}

	/**
	 * Replaces the paint layer with a new image the size of ii and copies ii into it, using the
	 * same rendering hints as enablePaint.
	 */
	public void setPaintImage(ImageIcon ii) {
		paintImage = Util.createCompatibleImage(ii.getIconWidth(),
		    ii.getIconHeight(), Transparency.TRANSLUCENT);
		pg2 = paintImage.createGraphics();

		pg2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
		    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		pg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON);
		pg2.drawImage(ii.getImage(), 0, 0, null);
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String s) {
		imageName = s;
	}

	public String getOverlayImageName() {
		return overlayFileName;
	}

	/**
	 * Only stores the name. The overlay reaches backImage the next time BuildHexMap runs.
	 */
	public void setOverlayImageName(String s) {
		overlayFileName = s;

		if (mapDisplay != null && mapDisplay.isCurrent())
			mapDisplay.repaint(viewRect);

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public float getOverlayOpacity() {
		return overlayOpacity;
	}

	/**
	 * Stores the overlay opacity that BuildHexMap uses. The view is repainted only when an overlay
	 * name is set and this map is current.
	 */
	public void setOverlayOpacity(float f) {
		overlayOpacity = f;

		if ((mapDisplay != null) && mapDisplay.isCurrent()
		    && overlayFileName != null)
			mapDisplay.repaint(viewRect);

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public void setGridType(int i) {
		this.grid_type = i;
	}

	public void setShowNumbers(boolean b) {
		this.show_numbers = b;
	}

	public void setSnapOn(boolean b) {
		this.snap_to_grid = b;
	}

	public void setHorizOffset(boolean b) {
		this.hoff = b;
	}

	public void setVertOffset(boolean b) {
		this.voff = b;
	}

	public void setAboutToDispose() {
		aboutToDispose = true;
	}

	/**
	 * Toggling the grid re-renders backImage from the source image, because grid lines are baked
	 * into it and cannot be removed any other way.
	 */
	public void setGridOn(boolean b) {
		if (b != grid_on) {
			grid_on = b;
			BuildHexMap(true);

			if (viewRect != null)
				viewRect.x = -1;

			if (mapDisplay != null && mapDisplay.isCurrent())
				repaint(this.getViewRect());

			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	/**
	 * Takes a percentage, so 75 becomes 0.75; getOpacity converts back with rounding.
	 * paintMapDetail uses the value for the obscurement alpha. The refresh happens only while
	 * obscurement is on.
	 */
	public void setOpacity(int i) {
		opacity = (float) (i * 0.01);

		if (obscure_on) {
			rebuildDisplay();

			if (mapDisplay != null && mapDisplay.isCurrent())
				repaint(this.getViewRect());

			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	/**
	 * Turning obscurement on with no area builds a fully hidden one through obscureAll, which
	 * repaints on its own. Any other change only marks the view and repaints.
	 */
	public void setObscure(boolean o) {
		if (o != obscure_on) {
			obscure_on = o;

			if (obscure_on && hiddenArea == null)
				obscureAll();
			else {
				rebuildDisplay();

				if (mapDisplay != null && mapDisplay.isCurrent())
					repaint(this.getViewRect());
			}

			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	/**
	 * Has the same effect as setGridOn, except that the view rectangle is not marked with x = -1.
	 */
	public void showGrid(boolean s) {
		if (s != grid_on) {
			grid_on = s;
			BuildHexMap(true);

			if (mapDisplay != null && mapDisplay.isCurrent())
				repaint(this.getViewRect());

			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	public int getLastMinScale() {
		return lastMinScale;
	}

	public void setLastMinScale(int i) {
		lastMinScale = i;
	}

	/**
	 * Returns the percentage that fits the whole bordered map in the view, limited by the tighter
	 * dimension. With an 800x600 view and an 1100x1100 map, 800/1100 gives 0.727, but 1100 x 0.727
	 * exceeds 600, so 600/1100 is used and 55 is returned. With no view, or an image of width 1 or
	 * less, it returns 10.
	 */
	public int getMinScale() {
		Rectangle r = getViewRect();

		if (r == null || w <= 1)
			return 10;

		double s = (double) r.width / (w + this.getMapBorderWidth());

		if (((h + this.getMapBorderHeight()) * s) > r.height)
			s = (double) r.height / (h + this.getMapBorderHeight());

		return Math.round((float) s * 100.0f);
	}

	/**
	 * Takes a percentage, so 150 sets scale to 1.5. It drops every scale-dependent cache, resizes
	 * the component, and gives each drawn item the new render scale before repainting.
	 */
	public void setScale(int i) {
		scale = (double) i * 0.01;
		biTransform = null;
		this.setBounds(0, 0, this.getMapWidth(), this.getMapHeight());
		chaCache = haCache = null;
		if (viewRect != null)
			viewRect.x = -1;

		Iterator it = drawnList.iterator();

		while (it.hasNext()) {
			DrawnItem di = (DrawnItem) it.next();
			di.setRenderScale(scale);
		}

		if (mapDisplay != null && mapDisplay.isCurrent())
			repaint(this.getViewRect());
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int i) {
		floor = i;
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public int getCeiling() {
		return ceiling;
	}

	public void setCeiling(int i) {
		ceiling = i;
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public void setMapUnits(double us, double um) {
		setMapUnits(us, um, false);
	}

	/**
	 * Stores the ratio of screen units to map units; unchanged values are ignored unless force is
	 * true. Every icon on the display is then re-laid out, and the master broadcasts the values
	 * exactly as they were passed in.
	 */
	public void setMapUnits(double us, double um, boolean force) {
		if ((us == units_on_screen) && (um == units_on_map) && !force)
			return;

		// In SI mode the inputs are stored multiplied by 0.03937 and divided by 0.3048
		// respectively. getScreenUnits and getMapUnits apply the inverse, so callers read back
		// what they passed; for example, us=25.4 is stored as about 1.0.
		if (Mapper.config.siUnits()) {
			units_on_screen = us * 0.03937;
			units_on_map = um / 0.3048;
		}
		else {
			this.units_on_screen = us;
			this.units_on_map = um;
		}

		MapDisplay md = mapDisplay;
		if (md != null) {
			for (BaseIcon bi : md.getIcons()) {
				bi.setBounds();
				bi.setLocation(bi.getScreenLocation());
			}
		}

		if (isMaster()) {
			SendMsg.mapScale(mapDisplay, us, um, gridSize);
		}
	}

	public MapArea getHiddenArea() {
		synchronized (haLock_obj) {
			return hiddenArea;
		}
	}

	/**
	 * The cache is dropped under the same lock as the swap, so the next paint cannot fill the old
	 * shape.
	 */
	public void setHiddenArea(MapArea ma) {
		synchronized (haLock_obj) {
			hiddenArea = ma;
			haCache = null;
		}

		if (viewRect != null)
			viewRect.x = -1;

		if ((mapDisplay != null) && mapDisplay.isCurrent())
			repaint(this.getViewRect());
	}

	public MapArea getClientHiddenArea() {
		synchronized (chaLock_obj) {
			return clientHiddenArea;
		}
	}

	/**
	 * The view is repainted only while client obscurement is on, because paintMapDetail ignores
	 * the client area otherwise.
	 */
	public void setClientHiddenArea(MapArea ma) {
		synchronized (chaLock_obj) {
			clientHiddenArea = ma;
			chaCache = null;
		}

		if (client_obscure_on && viewRect != null) {
			viewRect.x = -1;

			if (mapDisplay != null && mapDisplay.isCurrent())
				repaint(this.getViewRect());
		}
	}

	public BufferedImage getImage() {
		return backImage;
	}

	public int getImageWidth() {
		return w;
	}

	public int getImageHeight() {
		return h;
	}

	public double getGridSize() {
		return gridSize;
	}

	/**
	 * Cell size in map units: gridSize pixels divided by Mapper.dpi, times getMapUnits(). A
	 * 96-pixel cell at 96 dpi with 5 map units gives 5.
	 */
	public double getScaledGridSize() {
		return gridSize / Mapper.dpi * getMapUnits();
	}

	public double getGridOffsetX() {
		return gridOffsetX;
	}

	public double getGridOffsetY() {
		return gridOffsetY;
	}

	public void setGridSize(double i) {
		gridSize = i;
	}

	public void setGridOffsetX(double i) {
		gridOffsetX = i;
	}

	public void setGridOffsetY(double i) {
		gridOffsetY = i;
	}

	public Color getBorderColour() {
		return borderColour;
	}

	public void setBorderColour(Color c) {
		borderColour = c;
	}

	public Color getGridColour() {
		return grid_colour;
	}

	public Color getObscureColour() {
		return obscure_colour;
	}

	public Color getClientObscureColour() {
		return client_obscure_colour;
	}

	public boolean fogOfWar() {
		return fog_of_war;
	}

	public void setFogOfWar(boolean b) {
		if (b == fog_of_war)
			return;

		fog_of_war = b;

		if (isMaster())
			SendMsg.fogOfWar(mapDisplay, fog_of_war);

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public void setGridColour(Color c) {
		grid_colour = c;
	}

	public void setObscureColour(Color c) {
		obscure_colour = c;
	}

	public void setClientObscureColour(Color c) {
		client_obscure_colour = c;
	}

	public double getScreenUnits() {
		if (Mapper.config.siUnits())
			return units_on_screen / 0.03937;

		return units_on_screen;
	}

	public double getMapUnits() {
		if (Mapper.config.siUnits())
			return units_on_map * 0.3048;

		return units_on_map;
	}

	public int getGridType() {
		return grid_type;
	}

	public boolean getGridOn() {
		return grid_on;
	}

	public boolean showNumbers() {
		return show_numbers;
	}

	/**
	 * Snapping needs the Grid object, and BuildHexMap builds it only while both the grid and
	 * snapping are on.
	 */
	public boolean snapOn() {
		return grid_on && (grid != null) && snap_to_grid;
	}

	public boolean horizOffset() {
		return hoff;
	}

	public boolean vertOffset() {
		return voff;
	}

	/**
	 * Converts the stored fraction back to a rounded percentage; for example, 0.456 returns 46.
	 */
	public int getOpacity() {
		return (int) Math.round(opacity * 100.0);
	}

	public float getGridOpacity() {
		return grid_opacity;
	}

	/**
	 * Values from 0 to 100 inclusive are accepted; any other value is ignored.
	 */
	public void setGridOpacity(float f) {
		if (f >= 0 && f <= 100)
			grid_opacity = f;
	}

	public int getScale() {
		return (int) Math.round(scale * 100.0);
	}

	public float getRawOpacity() {
		return opacity;
	}

	public double getRawScale() {
		return scale;
	}

	public boolean getObscurementOn() {
		return obscure_on;
	}

	public boolean getClientObscurementOn() {
		return client_obscure_on;
	}

	/**
	 * Hides the entire bordered map by replacing hiddenArea. The refresh and PropChanged happen
	 * only while obscurement is on.
	 */
	public void obscureAll() {
		synchronized (haLock_obj) {
			hiddenArea = new MapArea(new Rectangle(w + getMapBorderWidth(), h
			    + getMapBorderHeight()));
			haCache = null;
		}

		if (obscure_on) {
			rebuildDisplay();

			if (mapDisplay != null && mapDisplay.isCurrent())
				repaint(this.getViewRect());

			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	/**
	 * Rebuilds the client area as in loadImage: 1000 times the bordered map, centred on the
	 * origin. The refresh happens only while client obscurement is on.
	 */
	public void clientObscureAll() {
		synchronized (chaLock_obj) {
			int ww = (w + this.getMapBorderWidth()) * 1000;
			int hh = (h + this.getMapBorderHeight()) * 1000;
			clientHiddenArea = new MapArea(new Rectangle(-(ww / 2), -(hh / 2), ww,
			    hh));
			chaCache = null;
		}

		if (client_obscure_on) {
			rebuildDisplay();

			if (mapDisplay != null && mapDisplay.isCurrent())
				repaint(this.getViewRect());

			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	public void clearObscure() {
		hiddenArea = null;
		haCache = null;
	}

	public void clearClientObscure() {
		clientHiddenArea = null;
		chaCache = null;
	}

	/**
	 * Turning client obscurement on always starts from a fully hidden client area, and turning it
	 * off discards the area. Earlier client reveals therefore do not survive a toggle.
	 */
	public void setClientObscure(boolean b) {
		if (b == client_obscure_on)
			return;

		client_obscure_on = b;

		synchronized (chaLock_obj) {
			chaCache = null;

			if (client_obscure_on) {
				int ww = (w + this.getMapBorderWidth()) * 1000;
				int hh = (h + this.getMapBorderHeight()) * 1000;
				clientHiddenArea = new MapArea(new Rectangle(-(ww / 2), -(hh / 2),
				    ww, hh));
			}
			else
				clientHiddenArea = null;
		}

		rebuildDisplay();

		if (mapDisplay != null && mapDisplay.isCurrent())
			repaint(this.getViewRect());

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public double getBorderSize() {
		return borderSize;
	}

	/**
	 * Negative sizes are ignored. The value is a fraction of the image size, not a pixel count.
	 */
	public void setBorderSize(double d) {
		if (d >= 0.0d) {
			borderSize = d;
		}
	}

	/**
	 * Total border in pixels over both sides. With w=1000 and borderSize 0.1 this is 100, drawn as
	 * 50 on each side.
	 */
	public int getMapBorderWidth() {
		return (int) (w * borderSize);
	}

	public int getMapBorderHeight() {
		return (int) (h * borderSize);
	}

	/**
	 * Screen width of the bordered map; at 150% this is (1000 + 100) x 1.5 = 1650.
	 */
	public int getMapWidth() {
		return (int) ((w + this.getMapBorderWidth()) * scale);
	}

	public int getMapHeight() {
		return (int) ((h + this.getMapBorderHeight()) * scale);
	}

	/**
	 * Takes a path in screen pixels and scales it by 1/scale into map pixels. It then subtracts it
	 * from hiddenArea (reveal) or adds it (conceal). On the master, an undo entry holding the
	 * display and the area is pushed before the change, and the map-space shape is broadcast.
	 * hiddenArea must not be null.
	 */
	public void revealArea(GeneralPath gp, boolean reveal) {
		AffineTransform af = new AffineTransform();
		af.scale(1.0 / scale, 1.0 / scale);
		haCache = null;

		MapArea mat = new MapArea(gp.createTransformedShape(af));

		if (reveal) {
			if (isMaster())
				synchronized (haLock_obj) {
					Mapper.undo.push(Undo.UT_RevealArea, new Object[] {
					    mapDisplay, hiddenArea });
				}

			synchronized (haLock_obj) {
				hiddenArea.subtract(mat);
			}
		}
		else {
			if (isMaster())
				synchronized (haLock_obj) {
					Mapper.undo.push(Undo.UT_ConcealArea, new Object[] {
					    mapDisplay, hiddenArea });
				}

			synchronized (haLock_obj) {
				hiddenArea.add(mat);
			}
		}

		if (isMaster()) {
			SendMsg.reveal(mat, reveal);
		}

		Mapper.getInstance().firePropertyChange("MapObscure");
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Applies an area that is already in map space, with no undo or broadcast. It then repaints
	 * only the screen bounds of that area.
	 */
	public void revealArea(MapArea ma, boolean reveal) {
		synchronized (haLock_obj) {
			haCache = null;
			if (reveal)
				hiddenArea.subtract(ma);
			else
				hiddenArea.add(ma);
		}

		Area a = new Area(ma.createTransformedArea(AffineTransform
		    .getScaleInstance(scale, scale)));
		repaint(a.getBounds());

		Mapper.getInstance().firePropertyChange("MapObscure");
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Reveals or conceals a rectangle given in screen pixels when do_scale is true, or in map
	 * pixels otherwise. The map-space rectangle is clipped to the bordered map. The master pushes
	 * undo and broadcasts it, while a player repaints the matching screen rectangle instead.
	 * Nothing happens without a hidden area.
	 */
	public void revealArea(Rectangle r, boolean reveal, boolean do_scale) {
		if (hiddenArea == null || r == null)
			return;

		haCache = null;
		Rectangle rr;

		// When do_scale is false, rr is the caller's own rectangle, so the clipping below also
		// changes r.
		if (do_scale)
			rr = new Rectangle((int) Math.round(r.x / scale), (int) Math.round(r.y
			    / scale), (int) Math.round(r.width / scale), (int) Math.round(r.height
			    / scale));
		else
			rr = r;

		// Clips a negative origin; for example, x=-20 with width 100 becomes x=0 with width 80.
		if (rr.x < 0) {
			rr.width += rr.x;
			rr.x = 0;
		}

		if (rr.y < 0) {
			rr.height += rr.y;
			rr.y = 0;
		}

		// The right and bottom edges are limited to the bordered size; with an 1100-wide map,
		// x=1050 with width 100 becomes width 50.
		if ((rr.x + rr.width) > (w + this.getMapBorderWidth()))
			rr.width = (w + this.getMapBorderWidth()) - rr.x;

		if ((rr.y + rr.height) > (h + this.getMapBorderHeight()))
			rr.height = (h + this.getMapBorderHeight()) - rr.y;

		if (reveal) {
			if (isMaster())
				synchronized (haLock_obj) {
					Mapper.undo.push(Undo.UT_RevealArea, new Object[] {
					    mapDisplay, hiddenArea });
				}

			synchronized (haLock_obj) {
				hiddenArea.subtract(new Area(rr));
			}
		}
		else {
			if (isMaster())
				synchronized (haLock_obj) {
					Mapper.undo.push(Undo.UT_ConcealArea, new Object[] {
					    mapDisplay, hiddenArea });
				}

			synchronized (haLock_obj) {
				hiddenArea.add(new Area(rr));
			}
		}

		if (isMaster()) {
			SendMsg.reveal(rr, reveal);
		}
		else if ((mapDisplay != null) && mapDisplay.isCurrent()) {
			// Converts back to screen pixels for the repaint when the input was in map pixels.
			if (!do_scale) {
				rr = new Rectangle((int) Math.round(r.x * scale), (int) Math.round(r.y
				    * scale), (int) Math.round(r.width * scale), (int) Math.round(r.height
				    * scale));
			}
			else
				rr = r;

			repaint(rr);
		}

		Mapper.getInstance().firePropertyChange("MapObscure");
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Brush variant for clicks and drags. c arrives in screen pixels and is rewritten in place
	 * into map pixels. The master with obscurement on edits hiddenArea, and a player with client
	 * obscurement edits clientHiddenArea. first_drag_reveal limits the master to one undo entry
	 * per drag. It returns early unless every enabled obscurement has its area.
	 */
	public void revealArea(RectangularShape c, boolean reveal, boolean drag) {
		if ((!obscure_on && !client_obscure_on)
		    || (obscure_on && (hiddenArea == null))
		    || (client_obscure_on && (clientHiddenArea == null)))
			return;

		haCache = null;

		Rectangle bounds = null;

		// The screen bounds are taken before setFrame rewrites c, so the final repaint covers the
		// region the user actually touched.
		if (!drag)
			bounds = c.getBounds();

		c.setFrame(c.getX() / scale, c.getY() / scale, c.getWidth() / scale, c
		    .getHeight()
		    / scale);

		if (reveal) {
			if (isMaster() && obscure_on) {
				if (first_drag_reveal) {
					synchronized (haLock_obj) {
						Mapper.undo.push(Undo.UT_RevealArea, new Object[] {
						    mapDisplay, hiddenArea });
					}

					if (drag)
						first_drag_reveal = false;
				}

				synchronized (haLock_obj) {
					hiddenArea.subtract(new Area(c));
				}
			}
			else if (isPlayer() && client_obscure_on)
				synchronized (chaLock_obj) {
					chaCache = null;
					clientHiddenArea.subtract(new Area(c));
				}
		}
		else if (isMaster() && obscure_on) {
			if (first_drag_reveal) {
				synchronized (haLock_obj) {
					Mapper.undo.push(Undo.UT_ConcealArea, new Object[] {
					    mapDisplay, hiddenArea });
				}

				if (drag)
					first_drag_reveal = false;
			}

			Rectangle r;

			synchronized (haLock_obj) {
				hiddenArea.add(new Area(c));

				// Concealing near an edge would push hiddenArea outside the map, so 1000-pixel
				// strips beyond the crossed edges are cut away again. Per call, only one of
				// left/right and one of top/bottom is trimmed.
				if (c.getX() < 0.0) {
					r = new Rectangle(-1000, -(h + getMapBorderHeight()), 1000,
					    (h + getMapBorderHeight()) * 2);
					hiddenArea.subtract(new Area(r));
				}
				else if ((c.getX() + c.getWidth()) > w) {
					r = new Rectangle(w + getMapBorderWidth() + 1,
					    -(h + getMapBorderHeight()), 1000,
					    (h + getMapBorderHeight()) * 2);
					hiddenArea.subtract(new Area(r));
				}

				if (c.getY() < 0.0) {
					r = new Rectangle(-(w + getMapBorderWidth()), -1000,
					    (w + getMapBorderWidth()) * 2, 1000);
					hiddenArea.subtract(new Area(r));
				}
				else if ((c.getY() + c.getHeight()) > h) {
					r = new Rectangle(-(w + getMapBorderWidth()), h
					    + getMapBorderHeight() + 1, (w + getMapBorderWidth()) * 2, 1000);
					hiddenArea.subtract(new Area(r));
				}
			}
		}
		else if (isPlayer() && client_obscure_on)
			synchronized (chaLock_obj) {
				chaCache = null;
				clientHiddenArea.add(new Area(c));
			}

		// A non-drag call ends the operation: it repaints the original screen bounds and re-arms
		// the undo push for the next drag.
		if (!drag) {
			repaint(bounds);
			first_drag_reveal = true;
		}

		// The third argument passes whether c is a Rectangle2D.Double.
		if (isMaster() && obscure_on)
			SendMsg.reveal(c, reveal,
			    c instanceof Rectangle2D.Double);

		Mapper.getInstance().firePropertyChange("MapObscure");
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Map-space variant for master obscurement only. It edits hiddenArea under its lock and
	 * repaints the shape's bounds converted to screen pixels, with no undo, broadcast or
	 * MapObscure event.
	 */
	public void revealArea(RectangularShape c, boolean reveal) {
		if (!obscure_on)
			return;

		synchronized (haLock_obj) {
			haCache = null;
			if (reveal)
				hiddenArea.subtract(new Area(c));
			else
				hiddenArea.add(new Area(c));
		}

		repaint((int) (c.getX() * scale), (int) (c.getY() * scale),
		    (int) (c.getWidth() * scale), (int) (c.getHeight() * scale));

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Paints or erases an ellipse on the paint layer. x, y, w and h are map pixels, and here w and
	 * h shadow the image-size fields. Reveal uses AlphaComposite.Clear, which resets pixels to
	 * transparent instead of painting c. The repaint uses the ellipse scaled to screen. The master
	 * broadcasts the stroke; a player fires Paint instead.
	 */
	public void draw(int x, int y, int w, int h, Color c, boolean reveal) {
		if (paintImage == null)
			return;

		double cx = x * scale;
		double cy = y * scale;
		double cw = w * scale;
		double ch = h * scale;

		Ellipse2D.Double cc = new Ellipse2D.Double(cx, cy, cw, ch);

		if (reveal)
			pg2.setComposite(AlphaComposite.Clear);
		else {
			pg2.setComposite(AlphaComposite.SrcOver);
			pg2.setPaint(c);
		}

		pg2.fillOval(x, y, w, h);
		repaint(cc.getBounds());

    if (isMaster())
      SendMsg.paint(mapDisplay, x, y, w, h, c, reveal);
    else
      Mapper.getInstance().firePropertyChange("Paint");

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Screen-space variant: the shape's bounds are converted to map pixels and an ellipse filling
	 * them is painted with paintColour. The composite and paint are chosen only when drag is
	 * false, so drag steps reuse whatever the preceding non-drag call set on pg2.
	 */
	public void draw(java.awt.Shape c, boolean reveal, boolean drag) {
		if (paintImage == null)
			return;

		Rectangle cb = c.getBounds();
		int cx = (int) Math.round(cb.x / scale);
		int cy = (int) Math.round(cb.y / scale);
		int cw = (int) Math.round(cb.width / scale);
		int ch = (int) Math.round(cb.height / scale);

		if (!drag) {
			if (reveal)
				pg2.setComposite(AlphaComposite.Clear);
			else {
				pg2.setComposite(AlphaComposite.SrcOver);
				pg2.setPaint(paintColour);
			}
		}

		pg2.fillOval(cx, cy, cw, ch);
		repaint(c.getBounds());

    SendMsg.paint(mapDisplay, cx, cy, cw, ch, paintColour, reveal);

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Edits the client obscurement. A player goes through the brush version of revealArea. The
	 * master converts the shape to map pixels, leaving c unchanged, and uses a square or a circle
	 * depending on Mapper.csp.useSquares(). Nothing happens when client obscurement is off or c is
	 * null.
	 */
	public void revealClientArea(RectangularShape c, boolean reveal, boolean drag) {
		if (!client_obscure_on || c == null)
			return;

		if (isPlayer()) {
			revealArea(c, reveal, drag);

			return;
		}

		double cx = c.getX() / scale;
		double cy = c.getY() / scale;
		double cw = c.getWidth() / scale;
		double ch = c.getHeight() / scale;

		synchronized (chaLock_obj) {
			chaCache = null;
		}

		java.awt.Shape cc;

		if (Mapper.csp.useSquares())
			cc = new Rectangle2D.Double(cx, cy, cw, ch);
		else
			cc = new Ellipse2D.Double(cx, cy, cw, ch);

		synchronized (chaLock_obj) {
			if (reveal)
				clientHiddenArea.subtract(new Area(cc));
			else
				clientHiddenArea.add(new Area(cc));
		}

		if (!drag)
			repaint(c.getBounds());

		Mapper.getInstance().firePropertyChange("MapObscure");
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public void setPaintColour(Color c) {
		paintColour = c;
	}

	public Color getPaintColour() {
		return paintColour;
	}

	public boolean paintEnabled() {
		return paintImage != null;
	}

	/**
	 * Enabling creates a fresh transparent layer the size of the bordered map, discarding any
	 * existing paint. Disabling frees the layer and deletes its saved file under Paint Layers,
	 * named by id. In both cases the master broadcasts the change.
	 */
	public void enablePaint(boolean b) {
		if (b) {
			paintImage = Util.createCompatibleImage(w + this.getMapBorderWidth(), h
			    + this.getMapBorderHeight(), Transparency.TRANSLUCENT);

			pg2 = paintImage.createGraphics();
			pg2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
			    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			pg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			    RenderingHints.VALUE_ANTIALIAS_ON);
		}
		else {
			if (paintImage != null)
				paintImage.flush();

			paintImage = null;

			File f = new File(FileUtil.addContent("Paint Layers/" + id));

			if (f.exists())
				f.delete();

			pg2 = null;

			repaint(this.getViewRect());

			Mapper.getInstance().firePropertyChange("Paint");
		}

		if (isMaster()) {
			SendMsg.enablePaint(mapDisplay, b);
		}

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Deselects the previous in-progress item before replacing it; passing null just clears it.
	 */
	public void setDrawnItem(DrawnItem di) {
		if (newDrawnItem != null)
			newDrawnItem.setSelected(false);

		newDrawnItem = di;
	}

	/**
	 * The mouse handlers return true when a drawn item consumed the event, and always false for
	 * players. A press starts an unselected new item or deselects a selected one. Otherwise it
	 * clears selectedDrawn and deselects that item if it was still selected.
	 */
	public boolean drawnItemMousePressed(MouseEvent e) {
		if (isPlayer())
			return false;

		if (newDrawnItem != null) {
			if (!newDrawnItem.isSelected())
				newDrawnItem.start(e);
			else
				newDrawnItem.setSelected(false);

			return true;
		}

		if (selectedDrawn != null) {
			DrawnItem di = selectedDrawn;
			selectedDrawn = null;

			if (di.isSelected()) {
				di.setSelected(false);
				return true;
			}
		}

		return false;
	}

	public boolean drawnItemMouseReleased(MouseEvent e) {
		if (isPlayer())
			return false;

		if (newDrawnItem != null) {
			newDrawnItem.finish();
			return true;
		}

		return false;
	}

	/**
	 * Only left-button drags extend the item under construction.
	 */
	public boolean drawnItemMouseDragged(MouseEvent e) {
		if (isPlayer())
			return false;

		if (!SwingUtilities.isLeftMouseButton(e))
			return false;

		if (newDrawnItem != null) {
			newDrawnItem.drawTo(e);
			return true;
		}

		return false;
	}

	/**
	 * Delete or Backspace removes the selected item, passing false when Shift is held. While a new
	 * item is being drawn, the key is consumed and nothing is removed.
	 */
	public boolean drawnItemKey(KeyEvent e) {
		if (isPlayer())
			return false;

		int key = e.getKeyCode();

		if ((key != KeyEvent.VK_DELETE) && (key != KeyEvent.VK_BACK_SPACE))
			return false;

		if (newDrawnItem != null) {
			e.consume();
			return true;
		}

		if (selectedDrawn != null) {
			selectedDrawn.removeDrawnItem(e.isShiftDown() == false);
			e.consume();
			return true;
		}

		return false;
	}

	public void addDrawnItem(DrawnItem di) {
		addDrawnItem(di, true);
	}

	/**
	 * Attaches the item to this map, adds its component and list entry, and raises it unless it is
	 * locked or bring_to_front is false. Raising uses mapDisplay, so a display must be set in that
	 * case.
	 */
	public void addDrawnItem(DrawnItem di, boolean bring_to_front) {
		if (di == null)
			return;

		di.setMap(this);
		add(di.getComp());
		drawnList.add(di);

		if (bring_to_front && !di.isLocked())
			mapDisplay.bringToFront(di.getComp());

		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Runs on the Swing event thread through Util.runOnDispatchThread, because it changes the
	 * component tree. The repaint covers the item's last bounds.
	 */
	public void removeDrawnItem(final DrawnItem di) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				remove(di.getComp());
				drawnList.remove(di);
				repaint(di.getBounds());

				Mapper.getInstance().firePropertyChange("PropChanged");
			}
		};

		Util.runOnDispatchThread(r);
	}

	/**
	 * Finds the first item with the matching id under the list lock. Returning straight after the
	 * removal means the iterator is never advanced over the changed list.
	 */
	public void removeDrawnItem(final long id) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized (drawnList) {
					Iterator it = drawnList.iterator();

					while (it.hasNext()) {
						DrawnItem di = (DrawnItem) it.next();

						if (di.getID() == id) {
							remove(di.getComp());
							drawnList.remove(di);
							repaint(di.getBounds());
							Mapper.getInstance().firePropertyChange("PropChanged");
							return;
						}
					}
				}
			}
		};

		Util.runOnDispatchThread(r);
	}

	public DrawnItem findDrawnItem(long id) {
		synchronized (drawnList) {
			Iterator it = drawnList.iterator();

			while (it.hasNext()) {
				DrawnItem di = (DrawnItem) it.next();

				if (di.getID() == id)
					return di;
			}
		}

		return null;
	}

	/**
	 * Moves the item to index 0 of drawnList; drawnItemToBack moves it to the end instead.
	 */
	public void drawnItemToFront(DrawnItem odi) {
		drawnList.remove(odi);
		drawnList.add(0, odi);

		Mapper.getInstance().firePropertyChange("PropChanged");
		repaint(odi.getBounds());
	}

	public void drawnItemToBack(DrawnItem odi) {
		drawnList.remove(odi);
		drawnList.add(odi);
		Mapper.getInstance().firePropertyChange("PropChanged");
		repaint(odi.getBounds());
	}

	/**
	 * Swaps in an item received from a client. The item with id oid, if there is one, is removed
	 * from the list and the container. cdi is then appended, attached, scaled and shown; with no
	 * match, cdi is simply added.
	 */
	public void addDrawnItemFromClient(long oid, DrawnItem cdi) {
		DrawnItem tdi = null;

		synchronized (drawnList) {
			Iterator it = drawnList.iterator();

			while (it.hasNext()) {
				DrawnItem di = (DrawnItem) it.next();

				if (di.getID() == oid) {
					drawnList.remove(di);
					tdi = di;

					break;
				}
			}

			drawnList.add(cdi);
		}

		if (tdi != null) {
			remove(tdi.getComp());
			repaint(tdi.getBounds());
		}

		cdi.setMap(this);
		cdi.setRenderScale(scale);
		add(cdi.getComp());
		repaint(cdi.getBounds());

		Mapper.getInstance().firePropertyChange("DrawnItem");
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	/**
	 * Only marks the cached view rectangle by setting its x to -1; nothing is redrawn here.
	 */
	public void rebuildDisplay() {
		if (viewRect != null)
			viewRect.x = -1;
	}

	/**
	 * Finds where a line crosses a rectangle's border, testing the left, top, right and bottom
	 * edges in that order. It returns the crossing on the first edge the line meets. It returns
	 * null when r is null, when no edge is met, or when that first edge is parallel to the line.
	 */
	public Point2D.Float interRect(Line2D.Float line, Rectangle r) {
		if (r == null)
			return null;
		Line2D.Float l = null;

		for (int i = 0; i < 4; i++) {
			switch (i) {
			case 0:
				l = new Line2D.Float(r.x, r.y, r.x, r.y + r.height);
				break;
			case 1:
				l = new Line2D.Float(r.x, r.y, r.x + r.width, r.y);
				break;
			case 2:
				l = new Line2D.Float(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
				break;
			case 3:
				l = new Line2D.Float(r.x, r.y + r.height, r.x + r.width, r.y
				    + r.height);
				break;
			default:
				break;
			}

			if (line.intersectsLine(l)) {
				double px = line.getX1();
				double py = line.getY1();
				double rx = line.getX2() - px;
				double ry = line.getY2() - py;
				double qx = l.getX1();
				double qy = l.getY1();
				double sx = l.getX2() - qx;
				double sy = l.getY2() - qy;
				double det = sx * ry - sy * rx;

				if (det == 0) {
					return null;
				}

				// z is the crossing's fraction along the line from (x1,y1). For the line
				// (0,5)-(20,5) and the left edge (10,0)-(10,10), det = -200 and z = -100 / -200 =
				// 0.5, which gives (10,5). An exact 0 or 1 returns the line's own endpoint.
				double z = (sx * (qy - py) + sy * (px - qx)) / det;

				if (z == 0) {
					return new Point2D.Float((float) line.getX1(), (float) line
					    .getY1());
				}

				if (z == 1) {
					return new Point2D.Float((float) line.getX2(), (float) line
					    .getY2());
				}

				return new Point2D.Float((float) (px + z * rx), (float) (py + z * ry));
			}
		}

		return null;
	}

	/**
	 * Double-precision copy of the float version, with the same edge order and return rules.
	 */
	public Point2D interRect(Line2D line, Rectangle2D r) {
		if (r == null)
			return null;
		Line2D l = null;

		for (int i = 0; i < 4; i++) {
			switch (i) {
			case 0:
				l = new Line2D.Double(r.getX(), r.getY(), r.getX(), r.getY()
				    + r.getHeight());
				break;
			case 1:
				l = new Line2D.Double(r.getX(), r.getY(), r.getX() + r.getWidth(), r
				    .getY());
				break;
			case 2:
				l = new Line2D.Double(r.getX() + r.getWidth(), r.getY(), r.getX()
				    + r.getWidth(), r.getY() + r.getHeight());
				break;
			case 3:
				l = new Line2D.Double(r.getX(), r.getY() + r.getHeight(), r.getX()
				    + r.getWidth(), r.getY() + r.getHeight());
				break;
			default:
				break;
			}

			if (line.intersectsLine(l)) {
				double px = line.getX1();
				double py = line.getY1();
				double rx = line.getX2() - px;
				double ry = line.getY2() - py;
				double qx = l.getX1();
				double qy = l.getY1();
				double sx = l.getX2() - qx;
				double sy = l.getY2() - qy;
				double det = sx * ry - sy * rx;

				if (det == 0) {
					return null;
				}

				double z = (sx * (qy - py) + sy * (px - qx)) / det;

				if (z == 0) {
					return new java.awt.geom.Point2D.Double(line.getX1(), line.getY1());
				}

				if (z == 1) {
					return new java.awt.geom.Point2D.Double(line.getX2(), line.getY2());
				}

				return new java.awt.geom.Point2D.Double(px + z * rx, py + z * ry);
			}
		}

		return null;
	}

	/**
	 * Builds a closed triangle with one vertex at (dx,dy). The other two vertices are 3*strokeSize
	 * from it, at angles theta plus and minus half of arrowAngleWidth.
	 */
	public static GeneralPath buildArrow(float strokeSize, int sx, int sy, int dx,
	    int dy) {
		float arrowAngleWidth = 20.0f;
		float arrowLength = 3.0f * strokeSize;

		Line2D.Float theLine = new Line2D.Float(sx, sy, dx, dy);
		// theta is the direction from the source to the destination: atan2 of the reversed
		// difference, plus pi.
		float theta = (float) (Math.atan2(theLine.y1 - theLine.y2, theLine.x1
		    - theLine.x2) + Math.PI);
		float thetaPlus = theta + (arrowAngleWidth / 2);
		float thetaMinus = theta - (arrowAngleWidth / 2);
		float x1 = (arrowLength * (float) Math.cos(thetaPlus)) + theLine.x2;
		float y1 = (arrowLength * (float) Math.sin(thetaPlus)) + theLine.y2;
		float x2 = (arrowLength * (float) Math.cos(thetaMinus)) + theLine.x2;
		float y2 = (arrowLength * (float) Math.sin(thetaMinus)) + theLine.y2;

		GeneralPath triPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 3);
		triPath.moveTo(theLine.x2, theLine.y2);
		triPath.lineTo(x1, y1);
		triPath.lineTo(x2, y2);
		triPath.closePath();

		return triPath;
	}

	/**
	 * Six-point outline: the source point, a point one third of the way from the first barb toward
	 * the second, the first barb, the destination, the second barb, and the point one third back
	 * from it. The barbs are placed as in buildArrow, and the closed path narrows to a point at
	 * the source.
	 */
	public static GeneralPath buildTargetArrow(float strokeSize, int sx, int sy,
	    int dx, int dy) {
		float arrowAngleWidth = 20.0f;
		float arrowLength = 3.0f * strokeSize;

		Line2D.Float theLine = new Line2D.Float(sx, sy, dx, dy);
		float theta = (float) (Math.atan2(theLine.y1 - theLine.y2, theLine.x1
		    - theLine.x2) + Math.PI);

		float thetaPlus = theta + (arrowAngleWidth / 2);
		float thetaMinus = theta - (arrowAngleWidth / 2);

		float x1 = (arrowLength * (float) Math.cos(thetaPlus)) + theLine.x2;
		float y1 = (arrowLength * (float) Math.sin(thetaPlus)) + theLine.y2;

		float x2 = (arrowLength * (float) Math.cos(thetaMinus)) + theLine.x2;
		float y2 = (arrowLength * (float) Math.sin(thetaMinus)) + theLine.y2;

		Point2D.Float p1 = new Point2D.Float();
		Point2D.Float p2 = new Point2D.Float();
		double ddx = x2 - x1;
		double ddy = y2 - y1;
		p1.x = (float) (x1 + ddx / 3);
		p1.y = (float) (y1 + ddy / 3);
		p2.x = (float) (x2 - ddx / 3);
		p2.y = (float) (y2 - ddy / 3);

		GeneralPath triPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 6);
		triPath.moveTo(theLine.x1, theLine.y1);
		triPath.lineTo(p1.x, p1.y);
		triPath.lineTo(x1, y1);
		triPath.lineTo(theLine.x2, theLine.y2);
		triPath.lineTo(x2, y2);
		triPath.lineTo(p2.x, p2.y);
		triPath.closePath();

		return triPath;
	}

	/**
	 * Computes barbs for both directions as in buildTargetArrow, once from source to destination
	 * and once back. The outline runs through both heads and joins their one-third points, so the
	 * shaft lies between two arrowheads.
	 */
	public static GeneralPath buildDoubleTargetArrow(float strokeSize, int sx,
	    int sy, int dx, int dy) {
		float arrowAngleWidth = 20.0f;
		float arrowLength = 3.0f * strokeSize;

		Line2D.Float lineStoD = new Line2D.Float(sx, sy, dx, dy);
		Line2D.Float lineDtoS = new Line2D.Float(dx, dy, sx, sy);

		float thetaStoD = (float) (Math.atan2(lineStoD.y1 - lineStoD.y2,
		    lineStoD.x1 - lineStoD.x2) + Math.PI);
		float thetaDtoS = (float) (Math.atan2(lineDtoS.y1 - lineDtoS.y2,
		    lineDtoS.x1 - lineDtoS.x2) + Math.PI);

		float thetaPlusStoD = thetaStoD + (arrowAngleWidth / 2);
		float thetaPlusDtoS = thetaDtoS + (arrowAngleWidth / 2);
		float thetaMinusStoD = thetaStoD - (arrowAngleWidth / 2);
		float thetaMinusDtoS = thetaDtoS - (arrowAngleWidth / 2);

		float x1StoD = (arrowLength * (float) Math.cos(thetaPlusStoD))
		    + lineStoD.x2;
		float y1StoD = (arrowLength * (float) Math.sin(thetaPlusStoD))
		    + lineStoD.y2;
		float x2StoD = (arrowLength * (float) Math.cos(thetaMinusStoD))
		    + lineStoD.x2;
		float y2StoD = (arrowLength * (float) Math.sin(thetaMinusStoD))
		    + lineStoD.y2;

		float x1DtoS = (arrowLength * (float) Math.cos(thetaPlusDtoS))
		    + lineDtoS.x2;
		float y1DtoS = (arrowLength * (float) Math.sin(thetaPlusDtoS))
		    + lineDtoS.y2;
		float x2DtoS = (arrowLength * (float) Math.cos(thetaMinusDtoS))
		    + lineDtoS.x2;
		float y2DtoS = (arrowLength * (float) Math.sin(thetaMinusDtoS))
		    + lineDtoS.y2;

		Point2D.Float p1StoD = new Point2D.Float();
		Point2D.Float p2StoD = new Point2D.Float();
		Point2D.Float p1DtoS = new Point2D.Float();
		Point2D.Float p2DtoS = new Point2D.Float();

		double ddxStoD = x2StoD - x1StoD;
		double ddyStoD = y2StoD - y1StoD;

		double ddxDtoS = x2DtoS - x1DtoS;
		double ddyDtoS = y2DtoS - y1DtoS;

		p1StoD.x = (float) (x1StoD + ddxStoD / 3);
		p1StoD.y = (float) (y1StoD + ddyStoD / 3);
		p2StoD.x = (float) (x2StoD - ddxStoD / 3);
		p2StoD.y = (float) (y2StoD - ddyStoD / 3);

		p1DtoS.x = (float) (x1DtoS + ddxDtoS / 3);
		p1DtoS.y = (float) (y1DtoS + ddyDtoS / 3);
		p2DtoS.x = (float) (x2DtoS - ddxDtoS / 3);
		p2DtoS.y = (float) (y2DtoS - ddyDtoS / 3);

		GeneralPath triPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 10);
		triPath.moveTo(p2DtoS.x, p2DtoS.y);
		triPath.lineTo(p1StoD.x, p1StoD.y);
		triPath.lineTo(x1StoD, y1StoD);
		triPath.lineTo(lineStoD.x2, lineStoD.y2);
		triPath.lineTo(x2StoD, y2StoD);
		triPath.lineTo(p2StoD.x, p2StoD.y);
		triPath.lineTo(p1DtoS.x, p1DtoS.y);
		triPath.lineTo(x1DtoS, y1DtoS);
		triPath.lineTo(lineDtoS.x2, lineDtoS.y2);
		triPath.lineTo(x2DtoS, y2DtoS);
		triPath.closePath();

		return triPath;
	}

	/**
	 * Returns null when either cone point is unset.
	 */
	public Rectangle getConeBounds() {
		GeneralPath gp = buildCone();

		if (gp != null) {
			return gp.getBounds();
		}

		return null;
	}

	/**
	 * Builds the cone triangle from p1 to two corners placed around p2. The side length is size
	 * converted from map units to screen pixels: size 30 with 5 map units per screen unit, 96 dpi
	 * and scale 1 gives 30/5*1*96 = 576. The points are clamped to the map in place, and the
	 * corners' y is capped at the map height. Returns null when either point is null; mapDisplay
	 * must be set.
	 */
	public GeneralPath buildCone(Point p1, Point p2, double size) {
		if (p1 == null || p2 == null)
			return null;

		float arrowAngleWidth = 135.0f;
		float arrowLength = (float) ((size) / getMapUnits() * getScreenUnits()
		    * mapDisplay.getDPI() * scale);

		if (p1.x > this.getMapWidth())
			p1.x = this.getMapWidth();
		else if (p1.x < 0)
			p1.x = 0;

		if (p2.x > this.getMapWidth())
			p2.x = this.getMapWidth();
		else if (p2.x < 0)
			p2.x = 0;

		if (p1.y > this.getMapHeight())
			p1.y = this.getMapHeight();
		else if (p1.y < 0)
			p1.y = 0;

		if (p2.y > this.getMapHeight())
			p2.y = this.getMapHeight();
		else if (p2.y < 0)
			p2.y = 0;

		Line2D.Float theLine = new Line2D.Float(p1.x, p1.y, p2.x, p2.y);
		float theta = (float) (Math.atan2(theLine.y1 - theLine.y2, theLine.x1
		    - theLine.x2) + Math.PI);
		float thetaPlus = theta + (arrowAngleWidth / 2);
		float thetaMinus = theta - (arrowAngleWidth / 2);
		float x1 = (arrowLength * (float) Math.cos(thetaPlus)) + theLine.x2;
		float y1 = (arrowLength * (float) Math.sin(thetaPlus)) + theLine.y2;
		float x2 = (arrowLength * (float) Math.cos(thetaMinus)) + theLine.x2;
		float y2 = (arrowLength * (float) Math.sin(thetaMinus)) + theLine.y2;

		if (y1 > this.getMapHeight())
			y1 = this.getMapHeight();

		if (y2 > this.getMapHeight())
			y2 = this.getMapHeight();

		GeneralPath triPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 3);
		triPath.moveTo(theLine.x1, theLine.y1);
		triPath.lineTo(x1, y1);
		triPath.lineTo(x2, y2);
		triPath.closePath();
		return triPath;
	}

	public GeneralPath buildCone() {
		return buildCone(cp1, cp2, Mapper.brushSize);
	}

	/**
	 * Starts an icon-to-icon effect whose end callback flashes the target with fa when both are
	 * given. The optional sound plays before the effect starts.
	 */
	public void addSpellEffect(BaseIcon sbi, BaseIcon ebi, String effect,
	    String sound, final FlashAnimator fa) {
		TimingTarget tt = new TimingTarget() {
			public void timingEvent(float fraction) {
			}

			public void begin() {
			}

			public void end() {
				if (fa != null && ebi != null)
					ebi.flashIcon(fa);
			}

			public void repeat() {
			}
		};

		SpellEffect se = new SpellEffect(sbi, ebi, effect, tt);
		this.spellEffectList.add(se);

		if (sound != null)
			ClientTop.getInstance().playSound(false, false, sound);

		se.start();
	}

	/**
	 * Point effect variant that has no timing callback.
	 */
	public void addSpellEffect(MapDisplay md, Point2D spoint, double size,
	    String effect, String sound) {
		SpellEffect se = new SpellEffect(md, spoint, size, effect, null);
		this.spellEffectList.add(se);

		if (sound != null)
			ClientTop.getInstance().playSound(false, false, sound);

		se.start();
	}

	public void removeSpellEffect(SpellEffect se) {
		spellEffectList.remove(se);
	}

	/**
	 * Sends one effect per target with no timing callback; a null array does nothing.
	 */
	public static void staticCreateSpellEffect(BaseIcon sbi, BaseIcon[] targets,
	    boolean send, String effect, String sound) {
		if (targets != null) {
			for (BaseIcon bi : targets) {
				staticCreateSpellEffect(sbi, bi, send, effect, sound, null);
			}
		}
	}

	/**
	 * On the master, the effect is broadcast only for a visible source with send set, and shown
	 * locally only once the display is loaded. A player always sends the request, passing null in
	 * place of the effect, and also shows the effect locally.
	 */
	public void createSpellEffect(BaseIcon sbi, BaseIcon ebi, boolean send,
	    String effect, String sound, TimingTarget timingTarget, FlashAnimator fa) {
		SpellEffect se = new SpellEffect(sbi, ebi, effect, timingTarget);

		if (isMaster()) {
			if (sbi != null && sbi.isVisible() && send)
				SendMsg.spellEffect(sbi, ebi, effect, sound, se);

			if (mapDisplay.isLoaded()) {
				this.spellEffectList.add(se);

				se.start();
			}

			if (sound != null)
				TopLevel.getInstance().playSound(false, sound);
		}
		else {
			SendMsg.spellEffect(sbi, ebi, effect, sound, null);
			this.spellEffectList.add(se);

			se.start();

			if (sound != null)
				ClientTop.getInstance().playSound(sound);
		}
	}

	/**
	 * A player only sends the request here and shows nothing itself.
	 */
	public void createSpellEffect(MapDisplay md, Point2D spoint, double size,
	    boolean send, String effect, String sound, TimingTarget timingTarget) {
		SpellEffect se = new SpellEffect(md, spoint, size, effect, timingTarget);

		if (isMaster()) {
			if (send)
				SendMsg.spellEffect(md, spoint, size, effect, sound, se);

			if (mapDisplay.isLoaded()) {
				this.spellEffectList.add(se);

				se.start();
			}

			if (sound != null)
				TopLevel.getInstance().playSound(true, sound);
		}
		else {
			SendMsg.spellEffect(md, spoint, size, effect, sound, null);
		}
	}

	/**
	 * Never shows an effect locally. The master plays the sound and broadcasts when the source is
	 * visible and send is set; a player sends the request.
	 */
	public static void staticCreateSpellEffect(BaseIcon sbi, BaseIcon ebi,
	    boolean send, String effect, String sound, TimingTarget timingTarget) {
		if (isMaster()) {
			SpellEffect se = new SpellEffect(sbi, ebi, effect, timingTarget);

			if (sound != null)
				TopLevel.getInstance().playSound(false, sound);

			if (sbi != null && sbi.isVisible() && send)
				SendMsg.spellEffect(sbi, ebi, effect, sound, se);
		}
		else
			SendMsg.spellEffect(sbi, ebi, effect, sound, null);
	}

	/**
	 * Never returns null: without a display, an empty rectangle is returned.
	 */
	public Rectangle getViewRect() {
		if (mapDisplay != null)
			return mapDisplay.getViewRect();

		return new Rectangle();
	}

	/**
	 * Autoboxes id to a Long key, matching how addHiddenIcon and readExternal store the entries.
	 */
	public BaseIcon findHiddenIcon(long id) {
		return hiddenIcons.get(id);
	}

	/**
	 * Registers the listener at most once. On each Zoom change, every hidden icon recomputes its
	 * size, location and bounds and invalidates its cached transform.
	 */
	private void setupZoomListener() {
		if (zoomListener == null) {
			zoomListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					for (BaseIcon bi : hiddenIcons.values()) {
						bi.computeScaledSize();
						bi.setLocation(bi.getScreenLocation());
						bi.setBounds();
						bi.invalidateTScache();
					}
				}
			};

			mapDisplay.addPropertyChangeListener("Zoom", zoomListener);
		}
	}

	/**
	 * Puts each hidden icon onto the display as visible through setVisibilityQuiet. The zoom
	 * listener that keeps these icons sized is installed first.
	 */
	public void fixHiddenIcons() {
		this.setupZoomListener();

		for (BaseIcon bi : hiddenIcons.values()) {
			bi.getComp().setVisible(true);
			bi.setVisibilityQuiet(true);
			bi.setParentMap(mapDisplay);
			mapDisplay.addIcon(bi);
			bi.setLocation(bi.getScreenLocation());
			bi.setBounds();
		}

		return;
	}

	/**
	 * Runs when bi's target corner is positive and tbi is its corner target. It draws four lines
	 * from the chosen point on bi (1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left, 5
	 * centre) to tbi's four corners. Any other corner value draws nothing.
	 */
	private void paintCornerLines(Graphics2D g2, BaseIcon bi, BaseIcon tbi) {
		if ((bi.getTargetCorner() > 0) && (tbi == bi.getTargetCornerTarget())) {
			Rectangle sr = bi.getImageBounds();
			Point tp = null;

			switch (bi.getTargetCorner()) {
			case 1:
				tp = new Point(sr.x, sr.y);
				break;
			case 2:
				tp = new Point((sr.x + sr.width), sr.y);
				break;
			case 3:
				tp = new Point((sr.x + sr.width), (sr.y + sr.height));
				break;
			case 4:
				tp = new Point(sr.x, (sr.y + sr.height));
				break;
			case 5:
				tp = new Point((sr.x + (sr.width / 2)), (sr.y + (sr.height / 2)));
				break;
			default:
				break;
			}

			if (tp != null) {
				Graphics2D gg = (Graphics2D) g2.create();
				Rectangle tr = tbi.getImageBounds();
				gg.setStroke(new BasicStroke(1.0f));
				gg.setPaintMode();
				gg.setPaint(ImageCache.getThemeColour("MeasuringColor", Color.yellow));
				gg.drawLine(tp.x, tp.y, tr.x, tr.y);
				gg.drawLine(tp.x, tp.y, (tr.x + tr.width), tr.y);
				gg.drawLine(tp.x, tp.y, (tr.x + tr.width), (tr.y + tr.height));
				gg.drawLine(tp.x, tp.y, tr.x, (tr.y + tr.height));
				gg.dispose();
			}
		}
	}

	/**
	 * Paints everything above the background and paint layer, in this order: hidden icons, spell
	 * effects, targeting arrows, icons with rings, drawn items, measure labels, threat outlines,
	 * leader and target arrows, drag tethers, both obscurement fills, selection shapes, the
	 * measuring line, the reveal brush, the cone and the pointers. Later layers cover earlier
	 * ones, so obscurement hides the icons and arrows beneath it. asPlayer hides master-only
	 * detail.
	 */
	private void paintMapDetail(Graphics g, boolean painting_local, boolean asPlayer) {
		if (aboutToDispose)
			return;

		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle cr = g2.getClipBounds();

		// Hidden icons that are no longer dead are skipped. Only those meeting the clip are
		// painted, each in its own translated copy of the context.
		if (hiddenIcons.size() > 0) {
			Iterator<BaseIcon> it = hiddenIcons.values().iterator();

			while (it.hasNext()) {
				BaseIcon bi = it.next();

				if (bi.isDead()) {
					bi.setBounds(g2);

					Rectangle bib = bi.getBounds();

					if (bib.intersects(cr)) {
						Graphics2D gg = (Graphics2D) g2.create();
						gg.setClip(bib.intersection(cr));
						gg.translate(bi.x, bi.y);

						try {
							bi.paintHiddenIcon(gg);
						}
						catch (NullPointerException e) {
							// icons may be removed while painting; skip them
						}

						gg.dispose();
					}
				}
			}
		}

		// The list is copied first so that effects can add or remove themselves while painting.
		SpellEffect[] effects = spellEffectList
		    .toArray(new SpellEffect[0]);

		// Show spell effects
		for (SpellEffect se : effects) {
			se.paintEffect(g2, asPlayer);
		}

		// turn on antialiasing if we can
		if (!Mapper.getInstance().isScrolling()) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			    RenderingHints.VALUE_ANTIALIAS_ON);
		}

		// strokeSize allows us to scale tethers (and arrow lengths)
		float strokeSize = (float) Math.min(3.5, Math.max(1, (Math
		    .round((Mapper.csp.getDefaultIconSize() / getMapUnits() * getScreenUnits()
		        * mapDisplay.getDPI() * scale))
		    / 20.0)));

		// strokeSize above converts the default icon size to screen pixels, divides by 20 and
		// clamps to the range 1..3.5. Size 5 at 5 map units per screen unit, 96 dpi and scale 1
		// gives 96/20 = 4.8, which is clamped to 3.5. Follow lines use a dashed stroke; threat and
		// outline strokes are a half and a quarter of strokeSize.
		Stroke followStroke = new BasicStroke(strokeSize, BasicStroke.CAP_ROUND,
		    BasicStroke.JOIN_ROUND, 1.0f, new float[] { strokeSize, strokeSize * 2,
		        strokeSize, strokeSize * 2 }, 0.0f);
		Stroke basicStroke = new BasicStroke(strokeSize);
		Stroke threatStroke = new BasicStroke(strokeSize / 2.0f);
		Stroke outlineStroke = new BasicStroke(strokeSize * 0.25f);

		// While the user is picking targets, an arrow runs from each targeting icon's centre to
		// the mouse point. When setting a leader, the line stops at the centre of the arrowhead's
		// bounds.
		if (mapDisplay.isTargeting() && !asPlayer) {
			Graphics2D gg = (Graphics2D) g2.create();

			if (mapDisplay.settingLeader)
				gg.setStroke(followStroke);
			else
				gg.setStroke(basicStroke);

			for (BaseIcon tbi : mapDisplay.getTargeters()) {
				Rectangle icr = tbi.getBorderedImageBounds();
				int sx = icr.x + Math.round(icr.width / 2);
				int sy = icr.y + Math.round((icr.height / 2));
				int dx = mapDisplay.tmX;
				int dy = mapDisplay.tmY;
				GeneralPath gp;

				Paint paint;

				if (mapDisplay.settingLeader) {
					gp = buildArrow(strokeSize, sx, sy, dx, dy);

					Rectangle abounds = gp.getBounds();
					dx = abounds.x + (abounds.width / 2);
					dy = abounds.y + (abounds.height / 2);
				}
				else {
					gp = buildTargetArrow(strokeSize, sx, sy, dx, dy);
				}

				Rectangle abounds = gp.getBounds();
				Color endColour;

				if (mapDisplay.settingLeader)
					endColour = ImageCache.getThemeColour("FollowIconColor",
					    Color.yellow);
				else {
					if (tbi.isFriendly())
						endColour = ImageCache.getThemeColour("FriendlyIconColor",
						    Color.blue);
					else if (tbi.isHostile())
						endColour = ImageCache.getThemeColour("HostileIconColor",
						    Color.red);
					else
						endColour = ImageCache.getThemeColour("NeutralIconColor",
						    Color.gray);
				}

				// Theme colours are rebuilt with alpha 190 so arrows stay partly see-through. With
				// gradients on, they fade to translucent white at the mouse end.
				endColour = new Color(endColour.getRed(), endColour.getGreen(),
				    endColour.getBlue(), 190);

				if (Mapper.config.useGradient()) {
					paint = new GradientPaint(dx, dy, new Color(255, 255, 255, 190), sx,
					    sy, endColour);
				}
				else
					paint = endColour;

				gg.setPaint(paint);

				if (mapDisplay.settingLeader)
					gg.drawLine(sx, sy, dx, dy);

				if (abounds.intersects(cr)) {
					gg.fill(gp);

					// draw the outline
					if (!mapDisplay.settingLeader) {
						gg.setPaint(endColour);

						gg.setStroke(outlineStroke);
						gg.draw(gp);
					}
				}
			}

			gg.dispose();
		}

		java.awt.Component[] icons = getComponents();
		ArrayList<BaseIcon> doubleTargetList = new ArrayList<BaseIcon>();

		// Walks the children from last to first, so lower-indexed children, which Swing treats as
		// frontmost, are painted last and end up on top.
		for (int ii = icons.length - 1; ii >= 0; ii--) {
			// measure labels paint themselves when drawn locally
			if (painting_local && (!asPlayer || mapDisplay.isTargeting())
			    && (icons[ii] instanceof MeasureLabel))
				continue;

			// A missing backImage stops the whole paint at the first map child.
			if (icons[ii] instanceof IComponent) {
				if (backImage == null)
					return;

				Object obj = ((IComponent) icons[ii]).getObject();

				if (obj instanceof BaseIcon) {
					BaseIcon bi = (BaseIcon) obj;

					// Because && binds tighter than ||, an icon is painted when it is visible,
					// when the viewer is the master (or masterMode is set) and not viewing as a
					// player, or when it is fading.
					if (!(bi.isVisible() || (!isPlayer()
					    || Boolean.getBoolean("raltaRen.masterMode")) && !asPlayer || bi
					    .isFading()))
						continue;

					if (!Mapper.getInstance().zoom_active
					    || Mapper.config.renderZoom()) {
						ArrayList<IconEffectRingMod> al = bi.getRings(asPlayer);

						// paint any effect rings
						if (al.size() > 0) {
							Graphics2D gap = (Graphics2D) g2.create();
							gap.setStroke(threatStroke);

							for (IconEffectRingMod rm : al) {
								Shape shape = rm.getShape();

								if (shape == null) {
									shape = bi.makeCircle(rm);
								}

								Rectangle cb = shape.getBounds();

								// Ring alpha rules: a fading icon uses the lower of its fade level
								// and the ring's opacity, floored at 0. When some other icon is
								// the dim target and does not target this one, the alpha is 0.2.
								// Otherwise the ring's own opacity applies.
								if (cb.intersects(cr)) {
									// dim this icon's rings unless it is the dim target
									// or one of its targets
									if (bi.isFading())
										gap.setComposite(AlphaComposite.getInstance(
										    AlphaComposite.SRC_ATOP, Math.max(0, Math.min(bi
										        .getFading(), (float) rm.getOpacity()))));
									else if ((Mapper.dimNotTarget != null)
									    && (Mapper.dimNotTarget != bi)
									    && !Mapper.dimNotTarget.targets(bi))
										gap.setComposite(AlphaComposite.getInstance(
										    AlphaComposite.SRC_ATOP, 0.2f));
									else
										gap.setComposite(AlphaComposite.getInstance(
										    AlphaComposite.SRC_ATOP, (float) rm.getOpacity()));

									// Filled rings draw a cached image stretched to the ring
									// bounds, or a cyclic gradient from the opaque colour at the
									// centre to transparent at the corner. The continue skips the
									// outline that unfilled rings get.
									if (rm.isFilled()) {
										if (rm.canUseImage()) {
											BufferedImage img = rm.getImage();

											if (img == null) {
												img = rm.createImage(cb);
											}

											gap.drawImage(img, cb.x, cb.y, cb.x + cb.width,
											    cb.y + cb.height, 0, 0, img.getWidth(), img
											        .getHeight(), this);
										}
										else {
											Color c = rm.getColour();
											GradientPaint gpa = new GradientPaint(cb.x
											    + cb.width / 2, cb.y + cb.height / 2,
											    new Color(c.getRed(), c.getGreen(),
											        c.getBlue(), 255), cb.x, cb.y, new Color(c
											        .getRed(), c.getGreen(), c.getBlue(), 0), true);
											gap.setPaint(gpa);
											gap.fill(shape);
										}

										continue;
									}

									gap.setPaint(rm.getColour());
									gap.draw(shape);
								}
							}

							gap.dispose();
						}
					}

					Rectangle bib = bi.getBounds();

					if (bib.intersects(cr)) {
						Graphics2D gg = (Graphics2D) g2.create();
						gg.setClip(bib.intersection(cr));
						gg.translate(bi.x, bi.y);

						try {
							bi.paintIcon(gg, asPlayer);
						}
						catch (NullPointerException e) {
							// icons may be removed while painting; skip them
						}

						gg.dispose();
					}
				}
				else if (obj instanceof DrawnItem) {
					// Drawn items are rescaled on every paint so they match the current zoom.
					DrawnItem di = (DrawnItem) obj;

					if (!Mapper.getInstance().zoom_active)
						g2.setPaintMode();

					di.setRenderScale(scale);
					di.paintItem(g2, asPlayer);
				}
			}
			else if (icons[ii] instanceof MeasureLabel) {
				// Reached for measure labels when painting for output, or as a player outside
				// targeting. Each label is painted with the original context translated to its
				// position.
				Graphics2D gg = (Graphics2D) g.create();
				MeasureLabel ml = (MeasureLabel) icons[ii];
				gg.translate(ml.getX(), ml.getY());
				ml.paintAll(gg);
				gg.dispose();
			}
		}

		if (!Mapper.getInstance().zoom_active || Mapper.config.renderZoom()) {
			// paint threat regions
			if (Mapper.config.showThreat()) {
				// and draw the paths
				Graphics2D gg = (Graphics2D) g2.create();
				gg.setStroke(threatStroke);

				for (int ii = icons.length - 1; ii >= 0; ii--) {
					if (icons[ii] instanceof IComponent) {
						Object obj = ((IComponent) icons[ii]).getObject();

						if (obj instanceof BaseIcon) {
							BaseIcon bi = (BaseIcon) obj;

							if (!(bi.isVisible() || (!isPlayer()
							    || Boolean.getBoolean("raltaRen.masterMode")) && !asPlayer || bi
							    .isFading()))
								continue;

							// checkThreat receives the full component array so that each icon can
							// test the others. The alpha is the fade level, 190 when the icon is
							// selected or is the dim target, and 90 otherwise.
							Shape ta = bi.checkThreat(icons, asPlayer);

							if ((ta != null)
							    && bi.getThreatenedShapeBounds().intersects(cr)) {
								int alpha = 0;

								if (bi.isFading())
									alpha = (int) (255.0 * bi.getFading());
								else if (bi.isSelected() || (Mapper.dimNotTarget == bi)) {
									alpha = 190;
								}
								else
									alpha = 90;

								Color colour;

								if (bi.isHostile())
									colour = ImageCache.getThemeColour("ThreatColorHostile",
									    Color.red);
								else
									colour = ImageCache.getThemeColour("ThreatColor",
									    Color.yellow);

								colour = new Color(colour.getRed(), colour.getGreen(),
								    colour.getBlue(), alpha);

								gg.setPaint(colour);
								gg.draw(ta);
							}
						}
					}
				}

				gg.dispose();
			}

			for (int ii = icons.length - 1; ii >= 0; ii--) {
				if (icons[ii] instanceof IComponent) {
					Object obj = ((IComponent) icons[ii]).getObject();

					if (obj instanceof BaseIcon) {
						BaseIcon bi = (BaseIcon) obj;

						if (!(bi.isVisible() || (!isPlayer()
						    || Boolean.getBoolean("raltaRen.masterMode")) && !asPlayer || bi
						    .isFading()))
							continue;

						// Arrows start and end where the centre-to-centre line leaves each icon's
						// bordered bounds, found with interRect. If either crossing is missing,
						// the arrow is skipped.
						Rectangle icr = bi.getBorderedImageBounds();
						int dx, dy, ssx, ssy, sx, sy;
						Line2D.Float line;

						ssx = icr.x + Math.round(icr.width / 2);
						ssy = icr.y + Math.round((icr.height / 2));

						// draw leader arrow
						if ((bi.getLeader() != null)
						    && (bi.getLeader().getParentMap() == mapDisplay)) {
							line = new Line2D.Float();

							Rectangle dicr = bi.getLeader().getBorderedImageBounds();
							dx = dicr.x + Math.round(dicr.width / 2);
							dy = dicr.y + Math.round((dicr.height / 2));

							java.awt.geom.Point2D.Float sp = interRect(new Line2D.Float(ssx,
							    ssy, dx, dy), icr);
							java.awt.geom.Point2D.Float p2 = interRect(new Line2D.Float(ssx,
							    ssy, dx, dy), dicr);

							if ((p2 != null) && (sp != null)) {
								sx = (int) sp.getX();
								sy = (int) sp.getY();

								dx = (int) p2.getX();
								dy = (int) p2.getY();

								GeneralPath gp = buildArrow(strokeSize, sx, sy, dx, dy);

								Rectangle abounds = gp.getBounds();
								dx = abounds.x + (abounds.width / 2);
								dy = abounds.y + (abounds.height / 2);

								// the line goes only to the centre of the arrow
								line.setLine(sx, sy, dx, dy);

								Graphics2D gg = (Graphics2D) g2.create();

								Color colour = ImageCache.getThemeColour("FollowIconColor",
								    Color.yellow);

								int alpha;

								// Leader arrow alpha: the fade level, 51 when another icon is the
								// dim target and does not target this one, and 190 otherwise.
								if (bi.isFading())
									alpha = (int) (255.0 * bi.getFading());
								else if ((Mapper.dimNotTarget != null)
								    && (Mapper.dimNotTarget != bi)
								    && !Mapper.dimNotTarget.targets(bi))
									alpha = 51;
								else
									alpha = 190;

								colour = new Color(colour.getRed(), colour.getGreen(),
								    colour.getBlue(), alpha);

								if (Mapper.config.useGradient()) {
									GradientPaint gpa = new GradientPaint(dx, dy,
									    new Color(255, 255, 255, alpha), sx, sy, colour);
									gg.setPaint(gpa);
								}
								else
									gg.setPaint(colour);

								if (line.intersects(cr)) {
									gg.setStroke(followStroke);
									gg.draw(line);
								}

								if (abounds.intersects(cr))
									gg.fill(gp);

								gg.dispose();
							}
						}

						// Target arrows are drawn only for targets the viewer may see, and not
						// when the two icons' bounds overlap.
						BaseIcon[] targets = bi.getTargets();

						if (targets != null) {
							g2.setStroke(basicStroke);

							for (BaseIcon tbi : targets) {
								if ((!isPlayer() || Boolean
								    .getBoolean("raltaRen.masterMode"))
								    && !asPlayer || tbi.isVisible()) {
									Rectangle dicr = tbi.getBorderedImageBounds();

									if (!(icr.intersects(dicr))) {
										boolean doubleTarget = tbi.targets(bi);

										// A boolean to determine if the two targets have
										// already been drawn by an earlier loop.
										// This prevents
										// double arrows
										// We still set the doubleTargetList though so
										// that corner indicators can be drawn from
										// bi --> tbi

										if (doubleTarget) {
											// When two icons target each other, one double-headed
											// arrow serves both. The pair is recorded on the first
											// visit, and on the second visit only the corner lines
											// are drawn.
											if ((doubleTargetList.contains(tbi)
											    && doubleTargetList.contains(bi))) {
												// both icons have already been evaluated
												// in the inner for-loop, but the current
												// target may have changed
												// so we still need to call the
												// paintCornerLines function
												paintCornerLines(g2, bi, tbi);
												continue;
											}

											doubleTargetList.add(tbi);
											doubleTargetList.add(bi);
										}

										dx = dicr.x + Math.round(dicr.width / 2);
										dy = dicr.y + Math.round((dicr.height / 2));

										java.awt.geom.Point2D.Float sp = interRect(
										    new Line2D.Float(ssx, ssy, dx, dy), icr);

										java.awt.geom.Point2D.Float p2 = interRect(
										    new Line2D.Float(ssx, ssy, dx, dy), dicr);

										if ((p2 != null) && (sp != null)) {
											sx = (int) sp.getX();
											sy = (int) sp.getY();

											dx = (int) p2.getX();
											dy = (int) p2.getY();

											GeneralPath gp;

											if (doubleTarget)
												gp = buildDoubleTargetArrow(strokeSize, sx,
												    sy, dx, dy);
											else
												gp = buildTargetArrow(strokeSize, sx, sy,
												    dx, dy);

											Paint paint;
											Rectangle abounds = gp.getBounds();

											Color startColour;
											// For mutual targets, the start colour reflects the
											// target's side, or uses the current-target colour
											// when this icon is the target's current target.
											// One-way arrows start white. The end colour follows
											// the same rules from this icon's side.
											if (doubleTarget) {
												if (bi == tbi.getCurrentTarget())
													startColour = ImageCache.getThemeColour(
													    "CurrentTargetColor", Color.orange);
												else {
													if (tbi.isFriendly())
														startColour = ImageCache
														    .getThemeColour("FriendlyIconColor",
														        Color.blue);
													else if (tbi.isHostile())
														startColour = ImageCache
														    .getThemeColour("HostileIconColor",
														        Color.red);
													else
														startColour = ImageCache.getThemeColour(
														    "NeutralIconColor", Color.gray);
												}
											}
											else
												startColour = Color.white;

											Color endColour;
											if (tbi == bi.getCurrentTarget())
												endColour = ImageCache.getThemeColour(
												    "CurrentTargetColor", Color.orange);
											else {
												if (bi.isFriendly())
													endColour = ImageCache.getThemeColour(
													    "FriendlyIconColor", Color.blue);
												else if (bi.isHostile())
													endColour = ImageCache.getThemeColour(
													    "HostileIconColor", Color.red);
												else
													endColour = ImageCache.getThemeColour(
													    "NeutralIconColor", Color.gray);
											}

											if (abounds.intersects(cr)) {
												Graphics2D gg = (Graphics2D) g2.create();

												int alpha;

												// The alpha is the fade level, 51 whenever some
												// other icon is the dim target, and 190 otherwise.
												// The outline reverses the gradient direction.
												if (bi.isFading())
													alpha = (int) (255.0 * bi.getFading());
												else if ((Mapper.dimNotTarget != null)
												    && (Mapper.dimNotTarget != bi))
													alpha = 51;
												else
													alpha = 190;

												startColour = new Color(startColour.getRed(),
												    startColour.getGreen(), startColour
												        .getBlue(), alpha);
												endColour = new Color(endColour.getRed(),
												    endColour.getGreen(), endColour.getBlue(),
												    alpha);

												if (Mapper.config.useGradient()) {
													paint = new GradientPaint(sx, sy,
													    startColour, dx, dy, endColour);
												}
												else
													paint = endColour;

												gg.setPaint(paint);
												gg.fill(gp);

												// now draw the outline
												if (Mapper.config.useGradient()) {
													paint = new GradientPaint(sx, sy,
													    endColour, dx, dy, startColour);
												}
												else
													paint = endColour;

												gg.setPaint(paint);

												gg.setStroke(outlineStroke);
												gg.draw(gp);

												gg.dispose();
											}

											paintCornerLines(g2, bi, tbi);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		g2.setStroke(new BasicStroke(1.0f));
		g2.setPaintMode();

		// Tethers join each dragged icon's centre to its recorded drag points, newest first, with
		// each point converted to screen pixels. Pending deletes use a darker colour.
		Iterator it = Mapper.iconDragHandler.getDragInfo().iterator();

		// draw any tethers being displayed (from dragging icons)
		while (it.hasNext()) {
			DragInfo di = (DragInfo) it.next();

			if (di.getMap() != mapDisplay)
				continue;

			ArrayList<Point2D> dl = di.getDragPoints();

			if (dl != null) {
				java.awt.geom.Point2D pp, p = di.getIcon().getCentre();

				if (di.getIcon().getChatColour() != null)
					if (di.isPendingDelete())
						g2.setPaint(di.getIcon().getChatColour().darker());
					else
						g2.setPaint(di.getIcon().getChatColour());
				else if (di.isPendingDelete())
					g2.setPaint(ImageCache.getThemeColour("MeasuringColor", Color.yellow)
					    .darker());
				else
					g2.setPaint(ImageCache.getThemeColour("MeasuringColor", Color.yellow));

				ListIterator<Point2D> lit = dl.listIterator(dl.size());
				Line2D.Double line = new Line2D.Double();

				while (lit.hasPrevious()) {
					pp = mapDisplay.computeScreenLocation(lit.previous());

					line.setLine(p, pp);

					if (line.intersects(cr))
						g2.draw(line);

					p = pp;
				}
			}
		}

		Color c;

		// Obscurement is filled under its lock so the area cannot change mid-paint, and the scaled
		// cache is rebuilt only after a change. Players get an opaque fill. The master (when not
		// viewing as a player), or masterMode, uses alpha 255*(1-opacity), so opacity 0.75 gives
		// 63.
		synchronized (haLock_obj) {
			if (obscure_on && (hiddenArea != null)) {
				Graphics2D gg = (Graphics2D) g2.create();

				if (haCache == null)
					haCache = hiddenArea.createTransformedArea(AffineTransform
					    .getScaleInstance(scale, scale));

				int alpha = 255;

				// if master drawing control is on, only use specified opacity for
				// master
				if ((isMaster() && !asPlayer)
				    || Boolean.getBoolean("raltaRen.masterMode"))
					alpha = (int) (255 * (1 - opacity));

				gg.setPaint(new Color(obscure_colour.getRed(), obscure_colour.getGreen(),
				    obscure_colour.getBlue(), alpha));

				gg.fill(haCache);

				gg.dispose();
			}
		}

		synchronized (chaLock_obj) {
			if (client_obscure_on && (clientHiddenArea != null)) {
				Graphics2D gg = (Graphics2D) g2.create();

				if (chaCache == null)
					chaCache = clientHiddenArea.createTransformedArea(AffineTransform
					    .getScaleInstance(scale, scale));

				int alpha = 255;

				if ((isMaster() && !asPlayer)
				    || Boolean.getBoolean("raltaRen.masterMode"))
					alpha = (int) (255 * (1 - opacity));

				gg.setPaint(new Color(client_obscure_colour.getRed(),
				    client_obscure_colour.getGreen(), client_obscure_colour.getBlue(),
				    alpha));

				gg.fill(chaCache);

				gg.dispose();
			}
		}

		// Selection shapes are filled with the select colour at alpha 64 and edged in the full
		// colour. The rubber band is skipped while it is exactly 1x1.
		Color cc = ImageCache.getThemeColour("SelectColor", Color.white);
		c = new Color(cc.getRed(), cc.getGreen(), cc.getBlue(), 64);

		// paint rubber band
		if (!asPlayer
		    && (mapDisplay.brect != null)
		    && ((mapDisplay.brect.getWidth() != 1) || (mapDisplay.brect.getHeight() != 1))) {
			Graphics2D gg = (Graphics2D) g2.create();
			gg.setPaint(c);
			gg.fill(mapDisplay.brect);

			gg.setPaint(cc);
			gg.draw(mapDisplay.brect);

			gg.dispose();
		}

		// paint lasso
		if (!asPlayer && (mapDisplay.selPath != null)) {
			Graphics2D gg = (Graphics2D) g2.create();
			gg.setPaint(c);
			gg.fill(mapDisplay.selPath);

			gg.setPaint(cc);
			gg.draw(mapDisplay.selPath);

			gg.dispose();
		}

		// paint poly-lasso
		if (!asPlayer && (mapDisplay.lastPolyPath != null)) {
			Graphics2D gg = (Graphics2D) g2.create();
			gg.setPaint(c);
			gg.fill(mapDisplay.lastPolyPath);

			gg.setPaint(cc);
			gg.draw(mapDisplay.lastPolyPath);

			gg.dispose();
		}

		// handle measuring
		if (!asPlayer && Mapper.getInstance().measuring
		    && (mapDisplay.measurePoint1 != null)) {
			Graphics2D gg = (Graphics2D) g2.create();

			// The default measuring colour contrasts with the background pixel under the first
			// point: brightness below 130 gives yellow, otherwise black. It is passed as the
			// default for the theme lookup. The polyline then runs from measurePoint2 back through
			// the stored points.
			int brightness = ColourUtil
			    .brightness(backImage.getRGB((int) (mapDisplay.measurePoint1.x / scale),
			        (int) (mapDisplay.measurePoint1.y / scale)));

			cc = ImageCache.getThemeColour("MeasuringColor",
			    (brightness < 130) ? Color.yellow : Color.black);
			gg.setPaint(cc);

			ListIterator it1 = mapDisplay.measureList
			    .listIterator(mapDisplay.measureList.size());
			Point p = mapDisplay.measurePoint2, pp;

			while (it1.hasPrevious()) {
				pp = (Point) it1.previous();
				gg.drawLine(p.x, p.y, pp.x, pp.y);

				p = pp;
			}

			gg.dispose();
		}

		// handle reveal region
		if (!asPlayer && !mapDisplay.revealSuspended
		    && (Mapper.revealBrush || Mapper.whiteboard)) {
			Graphics2D gg = (Graphics2D) g2.create();

			Shape bs = mapDisplay.getRevealBrush();

			// When concealing or painting (Mapper.reveal false), the brush is tinted with the
			// obscure or paint colour at alpha 64. The yellow outline is always drawn.
			if (!Mapper.reveal) {
				if (Mapper.revealBrush)
					cc = obscure_colour;
				else
					cc = paintColour;

				c = new Color(cc.getRed(), cc.getGreen(), cc.getBlue(), 64);
				gg.setPaint(c);
				gg.fill(bs);
			}

			gg.setPaint(Color.yellow);
			gg.draw(bs);

			gg.dispose();
		}

		// handle cone tool
		if (!asPlayer && Mapper.cone && (cp1 != null) && (cp2 != null)) {
			Graphics2D gg = (Graphics2D) g2.create();
			gg.setPaint(new Color(255, 0, 0, 64));
			// The cone preview is drawn in translucent red while both points are set.
			GeneralPath gp = buildCone();
			gg.fill(gp);
			gg.dispose();
		}

		// show where gm is pointing to
		if ((asPlayer && Mapper.gmPointer) || ((Mapper.gmPoint != null) && cr
		    .contains(Mapper.gmPoint))) {
			// Draws a 10-pixel dot centred on the gm point, or on the mouse when no point is set.
			// It appears for players with the pointer enabled, or whenever the point lies inside
			// the clip.
			Graphics2D gg = (Graphics2D) g2.create();

			gg.setPaint(Color.black);

			if (Mapper.gmPoint != null)
				gg.fillOval(Mapper.gmPoint.x - 5, Mapper.gmPoint.y - 5, 10, 10);
			else
				gg.fillOval(mapDisplay.mouseX - 5, mapDisplay.mouseY - 5, 10, 10);

			gg.setPaint(Color.yellow);

			if (Mapper.gmPoint != null)
				gg.drawOval(Mapper.gmPoint.x - 5, Mapper.gmPoint.y - 5, 10, 10);
			else
				gg.drawOval(mapDisplay.mouseX - 5, mapDisplay.mouseY - 5, 10, 10);

			gg.dispose();
		}

		// show where a client is pointing to
		Point cp = Mapper.clientPoint;

		// The client pointer, a green dot with a yellow rim, is drawn only inside the clip.
		if ((cp != null) && cr.contains(cp)) {
			Graphics2D gg = (Graphics2D) g2.create();
			gg.setPaint(Color.green);
			gg.fillOval(cp.x - 5, cp.y - 5, 10, 10);

			gg.setPaint(Color.yellow);
			gg.drawOval(cp.x - 5, cp.y - 5, 10, 10);

			gg.dispose();
		}

		g2.dispose();
	}

	/**
	 * Paints the map for output outside the live view. With whole_thing, the clip region of both
	 * images is drawn scaled from the context origin. Otherwise the context is shifted by the view
	 * origin and restored at the end. The playerViewSave system property decides whether details
	 * are drawn as a player sees them.
	 */
	public void paintMapExternal(Graphics g, boolean whole_thing) {
		if (aboutToDispose)
			return;

		Graphics2D g2 = (Graphics2D) g;
		Rectangle cr = new Rectangle(g.getClipBounds());

		if (backImage == null) {
			g2.setPaint(getBackground());
			g2.fillRect(cr.x, cr.y, cr.width, cr.height);
			return;
		}

		if (Mapper.config.renderQuality()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
			    RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}

		// Background muting: below 1, the image is drawn with alpha backMute. Above 1, the view is
		// filled white first and the image is drawn with alpha 2 - backMute, so 1.25 gives 0.75.
		// The composite is reset to opaque before the paint layer is drawn.
		if (mapDisplay.backMute != 1) {
			if (mapDisplay.backMute < 1) {
				g2.setPaint(Color.black);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				    mapDisplay.backMute));
			}
			else {
				g2.setPaint(Color.white);
				g2.fill(viewRect);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				    1.0f + (1.0f - mapDisplay.backMute)));
			}
		}

		// Source coordinates are the clip divided by scale. A clip of (300,150,600,400) at scale
		// 1.5 reads map pixels (200,100) to (600,367).
		if (whole_thing) {
			g2.drawImage(backImage, 0, 0, cr.width, cr.height, (int) Math
			    .round(cr.x / scale), (int) Math.round(cr.y / scale), (int) Math
			    .round(cr.x / scale)
			    + (int) Math.round(cr.width / scale), (int) Math.round(cr.y / scale)
			    + (int) Math.round(cr.height / scale), this);

			if (mapDisplay.backMute != 1)
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));

			if (paintImage != null)
				g2.drawImage(paintImage, 0, 0, cr.width, cr.height, (int) Math
				    .round(cr.x / scale), (int) Math.round(cr.y / scale), (int) Math
				    .round(cr.x / scale)
				    + (int) Math.round(cr.width / scale), (int) Math.round(cr.y / scale)
				    + (int) Math.round(cr.height / scale), this);

			paintMapDetail(g, false, Boolean.getBoolean("playerViewSave"));
		}
		else {
			Rectangle rr = this.getViewRect();

			g2.translate(-rr.x, -rr.y);

			if (biTransform == null)
				biTransform = AffineTransform.getScaleInstance(scale, scale);

			g2.drawImage(backImage, biTransform, this);

			if (mapDisplay.backMute != 1)
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));

			if (paintImage != null)
				g2.drawImage(paintImage, 0, 0, cr.width, cr.height, (int) Math
				    .round(cr.x / scale), (int) Math.round(cr.y / scale), (int) Math
				    .round(cr.x / scale)
				    + (int) Math.round(cr.width / scale), (int) Math.round(cr.y / scale)
				    + (int) Math.round(cr.height / scale), this);

			paintMapDetail(g, false, Boolean.getBoolean("playerViewSave"));
			g2.translate(rr.x, rr.y);
		}
	}

	/**
	 * Muting is read from mapDisplay.backMute while painting, so only a repaint of the view is
	 * needed here.
	 */
	public void adjustMuting(float backMute) {
		repaint(this.getViewRect());
	}

	/**
	 * Returns true for every update, which tells AWT to keep delivering image updates.
	 */
	public boolean imageUpdate(Image img, int infoFlags, int x, int y, int w, int h) {
		return true;
	}

	/**
	 * Live on-screen paint for the view vr, in screen pixels. It records vr as viewRect, which
	 * clears the x = -1 mark, and draws backImage through the cached scale transform. It then
	 * draws the matching slice of the paint layer, followed by paintMapDetail.
	 */
	public void paintMap(Graphics g, Rectangle vr, boolean asPlayer) {
		Graphics2D g2 = (Graphics2D) g;

		if (vr == null || aboutToDispose)
			return;

		if (backImage == null) {
			Rectangle cr = g.getClipBounds();
			g2.setPaint(getBackground());
			g2.fillRect(cr.x, cr.y, cr.width, cr.height);
			return;
		}

		// map smaller than the view: clamp the view and clear the background
		if (this.getMapWidth() < vr.width || this.getMapHeight() < vr.height) {
			// When the scaled map is smaller than the view in either direction, the view shrinks
			// to the map and the clip is cleared to the background.
			vr = new Rectangle(0, 0, this.getMapWidth(), this.getMapHeight());
			Rectangle cr = g.getClipBounds();
			g2.setPaint(getBackground());
			g2.fillRect(cr.x, cr.y, cr.width, cr.height);
		}

		if (viewRect == null) {
			viewRect = new Rectangle(vr);
		}
		else {
			viewRect.setBounds(vr);
		}

		if (mapDisplay.backMute != 1) {
			if (mapDisplay.backMute < 1) {
				g2.setPaint(Color.black);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				    mapDisplay.backMute));
			}
			else {
				g2.setPaint(Color.white);
				g2.fill(viewRect);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				    1.0f + (1.0f - mapDisplay.backMute)));
			}
		}

		if (!Mapper.getInstance().isScrolling()) {
			if (Mapper.config.renderQuality()) {
				g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				    RenderingHints.VALUE_RENDER_QUALITY);
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			}
		}

		// Created on first use and kept until setScale clears it.
		if (biTransform == null)
			biTransform = AffineTransform.getScaleInstance(scale, scale);

		g2.drawImage(backImage, biTransform, this);

		if (mapDisplay.backMute != 1)
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));

		// The paint layer slice is the view divided by scale, stretched onto the view rectangle.
		if (paintImage != null)
			g2.drawImage(paintImage, viewRect.x, viewRect.y, viewRect.x
			    + viewRect.width, viewRect.y + viewRect.height, (int) Math
			    .round(viewRect.x / scale), (int) Math.round(viewRect.y / scale),
			    (int) Math.round(viewRect.x / scale)
			        + (int) Math.round(viewRect.width / scale), (int) Math
			        .round(viewRect.y / scale)
			        + (int) Math.round(viewRect.height / scale), this);

		paintMapDetail(g, true, asPlayer);
	}

	/**
	 * Turns a map-space rectangle into a padded screen rectangle, changing r itself. At scale 2,
	 * (100,100,20,20) becomes (190,190,60,60), which adds a 5-pixel map margin on each side.
	 */
	void repaintRect(Rectangle r) {
		if (aboutToDispose)
			return;

		r.x = (int) Math.round((r.x - 5) * scale);
		r.y = (int) Math.round((r.y - 5) * scale);
		r.width = (int) Math.round((r.width + 10) * scale);
		r.height = (int) Math.round((r.height + 10) * scale);
		repaint(r);
	}

	// snap to grid if needed
	public Point2D snapPoint(BaseIcon bi) {
		// Returns a copy of the icon's map location, snapped so the icon's centre sits on the
		// nearest grid point. Icons larger than a cell and an exact multiple of it are placed half
		// a cell off that point instead. On 5-unit cells, size 10 gives the point minus 2.5 and
		// size 4 gives the point minus 2. Without the grid, snapping or a Grid object, the
		// location is returned unchanged.
		java.awt.geom.Point2D p = bi.getMapLocationCopy();

		if (grid_on && snap_to_grid && (grid != null)) {
			double iconSize = bi.getIconSize();
			double iconSizeH = iconSize / 2;

			Point2D pp;
			pp = grid.nearest(new java.awt.geom.Point2D.Double((p.getX() + iconSizeH),
			    (p.getY() + iconSizeH)));

			if (pp != null) {
				double scaledGridSize = this.getScaledGridSize();
				if (iconSize > scaledGridSize
				    && (int) iconSize % (int) scaledGridSize == 0) {
					// icon spans whole grid cells: offset by half a cell
					p.setLocation((pp.getX() - (scaledGridSize / 2)), (pp.getY() - (scaledGridSize / 2)));
				}
				else
					p.setLocation((pp.getX() - iconSizeH), (pp.getY() - iconSizeH));
			}
		}

		return p;
	}

	/**
	 * Returns the nearest grid point, or p itself when snapping is off or no point is found.
	 */
	public Point2D snapPoint(Point2D p) {
		if (grid_on && snap_to_grid && (grid != null)) {
			Point2D pp;
			pp = grid.nearest(p);

			if (pp != null) {
				p = pp;
			}
		}

		return p;
	}

	public float getGridStroke() {
		return gridStroke;
	}

	/**
	 * Only a positive, changed width triggers a rebuild. The grid is re-rendered from the source
	 * image because the old lines are part of backImage.
	 */
	public void setGridStroke(float f) {
		if (f > 0 && f != gridStroke) {
			gridStroke = f;

			if (grid_on)
				BuildHexMap(true);

			rebuildDisplay();
		}
	}

	// redraw the background image with its overlay and grid
	public void BuildHexMap(boolean reload_image) {
		// Re-renders the grid and overlay into backImage. Pass true whenever settings change,
		// because earlier lines are baked into the image and only redrawing the source clears
		// them. Pass false for a freshly composed image. Does nothing before loadImage has built
		// backImage.
		if ((w == 0) || (h == 0) || (backImage == null))
			return;

		Graphics2D g2 = backImage.createGraphics();

		// first, load up the original image
		if (reload_image) {
			ImageIcon img = ImageCache.loadImage(imageName);
			if (this.getMapBorderWidth() > 0) {
				g2.setPaint(this.borderColour);
				g2.fillRect(0, 0, w + this.getMapBorderWidth(), h
				    + this.getMapBorderHeight());
			}
			g2.drawImage(img.getImage(), this.getMapBorderWidth() / 2,
			    this.getMapBorderHeight() / 2, null);
		}

		BufferedImage bimg = null;
		TexturePaint overlayTexture = null;

		// An overlay smaller than the image in both directions is tiled over the image area. Any
		// other size is drawn once at the image's top-left corner.
		if (overlayFileName != null) {
			bimg = ImageCache.loadBufferedImage(overlayFileName);

			if (bimg != null) {
				if ((bimg.getWidth() < w) && (bimg.getHeight() < h)) {
					overlayTexture = new TexturePaint(bimg, new Rectangle(0, 0, bimg
					    .getWidth(), bimg.getHeight()));

					bimg = null;
				}
				else
					overlayTexture = null;
			}
			else
				overlayTexture = null;
		}
		else
			overlayTexture = null;

		if ((overlayTexture != null) || (bimg != null)) {
			Graphics2D gg = (Graphics2D) g2.create();
			gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
			    overlayOpacity));

			if (overlayTexture != null) {
				gg.setPaint(overlayTexture);
				gg.fillRect(this.getMapBorderWidth() / 2, this.getMapBorderHeight()/2, w, h);
			}
			else
				gg.drawImage(bimg, this.getMapBorderWidth() / 2, this
				    .getMapBorderHeight()/2, null);

			gg.dispose();
			overlayTexture = null;
		}

		// With the grid off or a non-positive size, the Grid used for snapping is cleared as well.
		if (!grid_on || (gridSize <= 0)) {
			this.grid = null;
			g2.dispose();

			return;
		}

		// With gridSize 96, hexh33 is 26.88 and hexh66 is 57.6, so hex rows step by 84.48 and
		// alternate rows shift right by 48.
		double hexh33 = gridSize * 0.28d; // one-third hex height
		double hexh66 = gridSize * 0.6d; // two-thirds hex height
		double hexw5 = gridSize * 0.5d; // half hex width
		double hexh5 = gridSize * 0.5d; // half hex height (rect)

		// The Grid collects each cell shape for snapPoint, and it exists only while snapping is
		// on.
		if (snap_to_grid)
			this.grid = new Grid(this.mapDisplay);
		else
			this.grid = null;

		g2.setColor(grid_colour);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(gridStroke));
		// Grid lines are drawn with SRC_ATOP at grid_opacity over the composed image.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
		    grid_opacity));

		GeneralPath hex;
		int cnt = 1;
		double xs, x, y;

		if (grid_type == MapBackground.GT_Hex) {
			boolean odd = false;

			for (y = (hexh33 + gridOffsetY); y < (h + this.getMapBorderHeight() + gridOffsetY); y += (hexh66 + hexh33)) {
				xs = odd ? hexw5 : 0;
				hex = new GeneralPath(GeneralPath.WIND_NON_ZERO, 6);
				hex.moveTo((float) (xs + gridOffsetX), (float) y);
				hex.lineTo((float) (xs + hexw5 + gridOffsetX), (float) (y - hexh33)); // mid
				hex.lineTo((float) (xs + gridSize + gridOffsetX), (float) y);
				hex.lineTo((float) (xs + gridSize + gridOffsetX), (float) (y + hexh66));
				hex.lineTo((float) (xs + hexw5 + gridOffsetX), (float) (y + hexh66
				    + hexh33)); // mid
				hex.lineTo((float) (xs + gridOffsetX), (float) (y + hexh66));
				hex.closePath();

				// Hex rows run half a cell past the right edge so that shifted rows still reach
				// it. Cells are numbered from 1, left to right and top to bottom, and a number is
				// drawn only if it is narrower than a cell. The second argument to add marks a
				// row's first cell.
				for (x = (xs + gridOffsetX); x < (w + this.getMapBorderWidth() + hexw5 + gridOffsetX); x += (gridSize)) {
					if (grid != null)
						grid.add(hex, x == (xs + gridOffsetX));

					g2.draw(hex);

					if (show_numbers) {
						String num = String.valueOf(cnt);

						Rectangle2D sb = g2.getFont().getStringBounds(num,
						    g2.getFontRenderContext());
						if (sb.getWidth() < gridSize)
							g2.drawString(num, (float) (x + ((gridSize - sb.getWidth()) / 2)),
							    (float) ((y + gridSize) - g2.getFont().getSize()));
					}

					cnt++;
					hex.transform(AffineTransform.getTranslateInstance(gridSize, 0));
				}

				odd = !odd;
			}
		}
		else {
			// Square grid: hoff and voff start the grid half a cell left or up, which is 48 pixels
			// for a 96-pixel cell.
			float startX = 0, startY = 0;

			if (hoff)
				startX -= hexw5;

			if (voff)
				startY -= hexh5;

			int mapBorderHeight = this.getMapBorderHeight();
			AffineTransform at = AffineTransform.getTranslateInstance(gridSize, 0);
			for (y = (startY + gridOffsetY); y < (h + mapBorderHeight + gridOffsetY); y += gridSize) {
				hex = new GeneralPath(GeneralPath.WIND_NON_ZERO, 4);
				hex.moveTo((float) (startX + gridOffsetX), (float) y);
				hex.lineTo((float) (startX + gridSize + gridOffsetX), (float) y);
				hex.lineTo((float) (startX + gridSize + gridOffsetX), (float) (y
				    + gridSize));
				hex.lineTo((float) (startX + gridOffsetX), (float) (y + gridSize));
				hex.closePath();

				for (x = (startX + gridOffsetX); x < (w + this.getMapBorderWidth() + gridOffsetX); x += (gridSize)) {
					if (grid != null)
						grid.add(hex, x == (startX + gridOffsetX));

					g2.draw(hex);

					if (show_numbers) {
						String num = String.valueOf(cnt);

						Rectangle2D sb = g2.getFont().getStringBounds(num,
						    g2.getFontRenderContext());

						if (sb.getWidth() < this.getGridSize())
							g2.drawString(num, (float) (x + ((gridSize - sb.getWidth()) / 2)),
							    (float) ((y + gridSize) - 3));
					}

					cnt++;
					hex.transform(at);
				}
			}
		}

		g2.dispose();
	}

	/**
	 * Enter opens the chat panel unless the event was already consumed.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.isConsumed())
			return;

		int key = e.getKeyCode();

		if (key == KeyEvent.VK_ENTER) {
			e.consume();
			Mapper.chatPanel.activate();
		}
	}

	/**
	 * T without Ctrl or Meta opens chat. C on the master, with exactly one icon selected, first
	 * makes that icon the chat speaker.
	 */
	public void keyReleased(KeyEvent e) {
		int key = e.getKeyCode();

		if ((key == KeyEvent.VK_T) && !e.isControlDown() && !e.isMetaDown()) {
			e.consume();
			Mapper.chatPanel.activate();
		}
		else if ((key == KeyEvent.VK_C) && isMaster() && !e.isControlDown()
		    && !e.isMetaDown()) {
			ArrayList al = mapDisplay.getSelectedIconArray();

			if (al.size() == 1) {
				BaseIcon bi = (BaseIcon) al.get(0);
				e.consume();
				TopLevel.getInstance().setChatter(bi);
				Mapper.chatPanel.activate();
			}
		}
	}

	/**
	 * Reads fields in exactly the order writeExternal writes them. A ClassNotFoundException on the
	 * drawn-item or hidden-icon array stops reading there, leaving the later data unread. The
	 * image files follow those arrays, then an optional paint layer flagged by a boolean.
	 */
	public void readExternal(ObjectInput oi) throws IOException {
		id = oi.readLong();
		try {
			name = (String) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			name = null;
		}

		try {
			imageName = (String) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			imageName = null;
		}

		try {
			overlayFileName = (String) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			overlayFileName = null;
		}

		overlayOpacity = oi.readFloat();
		w = oi.readInt();
		h = oi.readInt();
		borderSize = oi.readDouble();

		try {
			borderColour = (Color) oi.readObject();
		}
		catch (ClassNotFoundException e) {
		}

		gridSize = oi.readDouble();
		gridOffsetX = oi.readDouble();
		gridOffsetY = oi.readDouble();
		grid_type = oi.readInt();
		grid_on = oi.readBoolean();
		show_numbers = oi.readBoolean();
		snap_to_grid = oi.readBoolean();
		hoff = oi.readBoolean();
		voff = oi.readBoolean();
		obscure_on = oi.readBoolean();
		client_obscure_on = oi.readBoolean();
		grid_opacity = oi.readFloat();
		opacity = oi.readFloat();
		scale = oi.readDouble();
		floor = oi.readInt();
		ceiling = oi.readInt();
		units_on_screen = oi.readDouble();
		units_on_map = oi.readDouble();

		try {
			grid_colour = (Color) oi.readObject();
			obscure_colour = (Color) oi.readObject();
			client_obscure_colour = (Color) oi.readObject();
		}
		catch (ClassNotFoundException e) {
		}

		try {
			hiddenArea = (MapArea) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			hiddenArea = null;
		}

		// Matches writeExternal, which writes this area only when the flag is set.
		if (client_obscure_on) {
			try {
				clientHiddenArea = (MapArea) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				clientHiddenArea = null;
			}
		}

		fog_of_war = oi.readBoolean();
		gridStroke = oi.readFloat();

		Object[] o;

		try {
			o = (Object[]) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			return;
		}

		// read in drawn items
		for (int i = 0; i < o.length; i++) {
			// Drawn items are reattached to this map and scaled before they join the container and
			// the list.
			DrawnItem di = (DrawnItem) o[i];
			di.setMap(this);
			di.setRenderScale(scale);
			this.add(di.getComp());
			drawnList.add(di);
		}

		BaseIcon[] hidden_icons = null;

		try {
			hidden_icons = (BaseIcon[]) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			return;
		}

		if (hidden_icons != null)
			for (BaseIcon bi : hidden_icons) {
				hiddenIcons.put(Long.valueOf(bi.getId()), bi);
			}

		// Files are received in the same order that sendFile wrote them.
		FileUtil.receiveFile(oi, imageName);
		FileUtil.receiveFile(oi, overlayFileName);

		if (oi.readBoolean()) {
			try {
				ImageIcon ii = (ImageIcon) oi.readObject();
				paintImage = Util.createCompatibleImage(ii.getIconWidth(),
				    ii.getIconHeight(), Transparency.TRANSLUCENT);
				pg2 = paintImage.createGraphics();
				pg2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				pg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				    RenderingHints.VALUE_ANTIALIAS_ON);

				pg2.drawImage(ii.getImage(), 0, 0, null);
			}
			catch (ClassNotFoundException e) {
			}
		}
	}

	/**
	 * Image names are written through FileUtil.stripContent, and the image files follow as data.
	 * hiddenArea and clientHiddenArea are written while holding their locks.
	 */
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeLong(id);
		oo.writeObject(name);
		oo.writeObject(FileUtil.stripContent(imageName));
		oo.writeObject(FileUtil.stripContent(overlayFileName));
		oo.writeFloat(overlayOpacity);
		oo.writeInt(w);
		oo.writeInt(h);
		oo.writeDouble(borderSize);
		oo.writeObject(borderColour);
		oo.writeDouble(gridSize);
		oo.writeDouble(gridOffsetX);
		oo.writeDouble(gridOffsetY);
		oo.writeInt(grid_type);
		oo.writeBoolean(grid_on);
		oo.writeBoolean(show_numbers);
		oo.writeBoolean(snap_to_grid);
		oo.writeBoolean(hoff);
		oo.writeBoolean(voff);
		oo.writeBoolean(obscure_on);
		oo.writeBoolean(client_obscure_on);
		oo.writeFloat(grid_opacity);
		oo.writeFloat(opacity);
		oo.writeDouble(scale);
		oo.writeInt(floor);
		oo.writeInt(ceiling);
		oo.writeDouble(units_on_screen);
		oo.writeDouble(units_on_map);
		oo.writeObject(grid_colour);
		oo.writeObject(obscure_colour);
		oo.writeObject(client_obscure_colour);

		synchronized (haLock_obj) {
			oo.writeObject(hiddenArea);
		}

		if (client_obscure_on)
			synchronized (chaLock_obj) {
				oo.writeObject(clientHiddenArea);
			}

		oo.writeBoolean(fog_of_war);
		oo.writeFloat(gridStroke);
		oo.writeObject(drawnList.toArray());
		oo.writeObject(hiddenIcons.values().toArray(new BaseIcon[0]));
		FileUtil.sendFile(imageName, false, oo);
		FileUtil.sendFile(overlayFileName, false, oo);
		// A boolean tells readExternal whether a paint layer ImageIcon follows.
		oo.writeBoolean(paintImage != null);

		if (paintImage != null) {
			ImageIcon ii = new ImageIcon(paintImage);
			oo.writeObject(ii);
		}
	}

	/**
	 * Reads a map-back block. Several boolean settings are present-means-true tags, so those flags
	 * are cleared first. Drawn items are inserted at the front of the list and the end of the
	 * container, and the image names are resolved through FileUtil.locateFile at the end. An
	 * invalid stream raises ParseException.
	 */
	public void readXML(XMLReadUtil xml) throws ParseException, Exception {
		String token;

		xml.pushXMLBuffer();
		show_numbers = obscure_on = hoff = voff = grid_on = false;

		while ((token = xml.nextToken()) != null) {
			if (token.equals("id")) {
				id = xml.tokenValueAsLong();
			}
			else if (token.equals("name")) {
				name = xml.tokenValue();
			}
			else if (token.equals("image-name")) {
				imageName = xml.tokenValue();
			}
			else if (token.equals("overlay-image-name")) {
				overlayFileName = xml.tokenValue();
			}
			else if (token.equals("overlay-opacity")) {
				overlayOpacity = xml.tokenValueAsFloat();
			}
			else if (token.equals("width")) {
				w = xml.tokenValueAsInt();
			}
			else if (token.equals("height")) {
				h = xml.tokenValueAsInt();
			}
			else if (token.equals("border-size")) {
				borderSize = xml.tokenValueAsDouble();
			}
			else if (token.equals("border-color")) {
				borderColour = XMLUtil.readColour(xml.tokenValue());
			}
			else if (token.equals("grid-width") || token.equals("grid-size")) {
				gridSize = xml.tokenValueAsDouble();
			}
			else if (token.equals("grid-offset-x")) {
				gridOffsetX = xml.tokenValueAsDouble();
			}
			else if (token.equals("grid-offset-y")) {
				gridOffsetY = xml.tokenValueAsDouble();
			}
			else if (token.equals("grid-type")) {
				grid_type = xml.tokenValueAsInt();
			}
			else if (token.equals("grid-on")) {
				grid_on = true;
			}
			else if (token.equals("grid-show-num")) {
				show_numbers = true;
			}
			else if (token.equals("grid-snap")) {
				snap_to_grid = true;
			}
			else if (token.equals("grid-h-off")) {
				hoff = true;
			}
			else if (token.equals("grid-v-off")) {
				voff = true;
			}
			else if (token.equals("grid-color")) {
				grid_colour = XMLUtil.readColour(xml.tokenValue());
			}
			else if (token.equals("grid-stroke")) {
				gridStroke = xml.tokenValueAsFloat();
			}
			else if (token.equals("obscure")) {
				obscure_on = true;
			}
			else if (token.equals("client-obscure")) {
				client_obscure_on = true;
			}
			else if (token.equals("opacity")) {
				opacity = xml.tokenValueAsFloat();
			}
			else if (token.equals("grid-opacity")) {
				grid_opacity = xml.tokenValueAsFloat();
			}
			else if (token.equals("scale")) {
				scale = xml.tokenValueAsDouble();
			}
			else if (token.equals("floor")) {
				floor = xml.tokenValueAsInt();
			}
			else if (token.equals("ceiling")) {
				ceiling = xml.tokenValueAsInt();
			}
			else if (token.equals("screen-units")) {
				units_on_screen = xml.tokenValueAsDouble();
			}
			else if (token.equals("map-units")) {
				units_on_map = xml.tokenValueAsDouble();
			}
			else if (token.equals("obscure-color")) {
				obscure_colour = XMLUtil.readColour(xml.tokenValue());
			}
			else if (token.equals("client-obscure-color")) {
				client_obscure_colour = XMLUtil.readColour(xml.tokenValue());
			}
			else if (token.equals("hidden-area"))
				synchronized (haLock_obj) {
					hiddenArea = new MapArea();
					hiddenArea.readXML(xml);
				}
			else if (token.equals("client-hidden-area"))
				synchronized (chaLock_obj) {
					clientHiddenArea = new MapArea();
					clientHiddenArea.readXML(xml);
				}
			else if (token.equals("fog-of-war")) {
				fog_of_war = true;
			}
			else if (token.equals("drawn-item")) {
				DrawnItem di = new DrawnItem();
				di.readXML(xml);
				di.setMap(this);
				di.setRenderScale(scale);
				add(di.getComp(), -1);
				drawnList.add(0, di);
			}
			else if (token.equals("paint-layer")) {
				// A missing paint layer file is reported on standard output, and parsing
				// continues.
				try {
					FileUtil.readPaintLayer(id);
				}
				catch (IOException ex) {
					System.out.println("Could not find Map paint layer file: " + id);
				}
			}
			else {
				xml.tokenSkip();
			}
		}

		if (!xml.isValid())
			throw new ParseException(xml.getErrorString());

		xml.popXMLBuffer();

		imageName = FileUtil.locateFile("Map Image", FileUtil
		    .addContent(imageName));

		if (overlayFileName != null) {
			overlayFileName = FileUtil.locateFile("Map Overlay Image", FileUtil
			    .addContent(overlayFileName));
		}
	}

	/**
	 * Writes the settings that readXML reads and bundles the image files through xml.addFile. A
	 * paint layer in memory is saved to its file first, and that file is referenced when it exists
	 * or was just written. Both areas are written under their locks, and the item still being
	 * drawn is left out.
	 */
	public void writeXML(XMLUtil xml) throws IOException {
		xml.startBlock("map-back");
		xml.addTag("id", id);
		xml.addTag("name", name);
		xml.addTag("image-name", FileUtil.fixForExport(imageName));
		xml.addFile(imageName);
		xml.addTag("overlay-image-name", FileUtil.fixForExport(overlayFileName));
		xml.addFile(overlayFileName);
		xml.addTag("overlay-opacity", overlayOpacity);
		xml.addTag("width", w);
		xml.addTag("height", h);
		xml.addTag("border-size", borderSize);
		xml.addTag("border-color", borderColour);
		xml.addTag("grid-size", gridSize);
		xml.addTag("grid-offset-x", gridOffsetX);
		xml.addTag("grid-offset-y", gridOffsetY);
		xml.addTag("grid-type", grid_type);
		xml.addTag("grid-on", grid_on);
		xml.addTag("grid-show-num", show_numbers);
		xml.addTag("grid-snap", snap_to_grid);
		xml.addTag("grid-h-off", hoff);
		xml.addTag("grid-v-off", voff);
		xml.addTag("grid-color", grid_colour);
		xml.addTag("grid-stroke", gridStroke);
		xml.addTag("obscure", obscure_on);
		xml.addTag("client-obscure", client_obscure_on);
		xml.addTag("opacity", opacity);
		xml.addTag("grid-opacity", grid_opacity);
		xml.addTag("scale", scale);
		xml.addTag("floor", floor);
		xml.addTag("ceiling", ceiling);
		xml.addTag("screen-units", units_on_screen);
		xml.addTag("map-units", units_on_map);
		xml.addTag("obscure-color", obscure_colour);
		xml.addTag("client-obscure-color", client_obscure_colour);
		xml.addTag("fog-of-war", fog_of_war);

		File f = new File(FileUtil.addContent("Paint Layers/" + id));

		if (f.exists() || (paintImage != null)) {
			xml.addTag("paint-layer", true);

			if (paintImage != null) {
				FileUtil.writePaintLayer(id, paintImage);
			}

			xml.addFile("Paint Layers/" + Long.toString(id));
		}

		synchronized (haLock_obj) {
			if (hiddenArea != null)
				hiddenArea.writeXML(false, xml);
		}

		synchronized (chaLock_obj) {
			if (clientHiddenArea != null) {
				clientHiddenArea.writeXML(true, xml);
			}
		}

		// Iterating the synchronized list requires holding its lock.
		synchronized (drawnList) {
			Iterator<DrawnItem> it = drawnList.iterator();

			while (it.hasNext()) {
				DrawnItem di = it.next();

				if ((newDrawnItem != null) && newDrawnItem.equals(di))
					continue;

				di.writeXML(xml);
			}
		}

		xml.finishBlock();
	}
}
