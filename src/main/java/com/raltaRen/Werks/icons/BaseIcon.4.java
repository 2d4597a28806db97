package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectRingMod;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Map icon that is also a tree node. It holds its targets, carried items (child icons searched for
 * rings), effects, pending XP awards and phantom copies, and caches its threat shapes.
 */
public class BaseIcon extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener {

	protected CharSheet charSheet;
	private BufferedImage saveCountImg;
	long id;	
	boolean mutable = true;
	MapDisplay parentMap;
	public BaseIcon parentIcon;
	boolean visible;
	boolean hidden;
	boolean held;
	boolean showFullDesc;

	/**
	 * Synchronized lists. Loops here iterate a toArray snapshot rather than the list, so a
	 * concurrent add does not break the loop.
	 */
	private final List<BaseIcon> targetList = Collections.synchronizedList(new ArrayList<BaseIcon>());
	private final List<BaseIcon> itemList = Collections.synchronizedList(new ArrayList<BaseIcon>());

	/**
	 * Keyed by the other icon's id, not by reference.
	 */
	private HashMap<Long, Double> distanceCache = new HashMap<Long, Double>();

	private int marching_order;
	
	private boolean phantom = false;
	
	// used by phantom icons to point back to "real" icon
	private BaseIcon realPhantom;
	
	// used by "real" icon to point to phantom list
	private ArrayList<BaseIcon> phantomList = new ArrayList<BaseIcon>();
	
	// chat message colour
	private Color chatColour;
	
	// XP awards
	private ArrayList<XPAward> xpList = new ArrayList<XPAward>();
	
	protected final List<IconEffect> eList = Collections.synchronizedList(new ArrayList<IconEffect>());
	
	// threat area caches
	private Rectangle cachedTSbounds;
	private Shape cachedMapTS;
	private Shape cachedTS;
	
	private BaseIcon currentTarget;
	
	private BaseIcon rollTargets[];

	// XP needed
	public int getXpNeeded() throws Exception {
		// Only the master, the raltaRen.masterMode property, or a friendly icon with full
		// description may see this. Everyone else gets an exception.
		if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !(isFriendly() && showFullDesc)) {
			throw new Exception("incomplete data");	
		}

		int php = pendingXP();
		int cxp = getTotalXPasInt();

		int nxp = getNextXp();

		if (nxp > 0) {
			// Pending awards count as already earned. With next 1000, current 800 and pending 150,
			// this returns 50. Zero or below means the level is reached.
			return nxp - (cxp + php);
		}

		// A next-level value of zero or less also throws, so callers cannot tell it apart from
		// hidden data.
		throw new Exception("incomplete data");
	}

	public int getTotalXPasInt() {
		int xp = 0;

		try {
			// Any parse failure gives 0 XP.
			xp = KInteger.parseInt(getTotalXP());
		}
		catch (Exception x) {
			// swallow - returns 0
		}

		return xp;
	}

	public String getTotalXP() {
		return Mapper.csp.getCurrentXP(charSheetData());
	}

	public boolean hasXP() {
		return (xpList != null && xpList.size() > 0);
	}

	// send message
	public void addPendingXP(XPAward xpa) {
		// Added before the tooltip update and the send, so both include this award.
		xpList.add(xpa);
		setTipText();

		SendMsg.xp(this);

		ChatMsg msg = new ChatMsg(); 

		msg.setIcon(this);
		msg.setMasterMsg("Pending XP award: "+xpa.getAmount()+".");
		msg.setToMaster(true);
		msg.setToPlayers(true);
		msg.setSpecial(true);

		msg.send();

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	// get pending XP list
	public XPAward[] getPendingXP() {
		if (xpList != null) {
			return xpList.toArray(new XPAward[ 0 ]);
		}

		return new XPAward[ 0 ];
	}

	// set
	public void setPendingXP(XPAward[] xpa) {
		if (xpList == null) {
			xpList = new ArrayList<XPAward>();
		}

		xpList.clear();

		if (xpa != null) {
			xpList.addAll(Arrays.asList(xpa));
		}

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	// total pending XP
	public int pendingXP() {
		int pxp = 0;

		if (xpList != null) {
			for (XPAward xpa : xpList) {
				pxp += xpa.getAmount();
			}
		}

		return pxp;
	}

	// reset current XP
	public void resetCurrentXP() {
		// With no pending awards, nothing is written, sent or played.
		if (xpList == null || xpList.isEmpty()) {
			return;
		}

		// Baseline taken before the sheet changes. With 800 plus awards of 100 and 50, the sheet
		// becomes 950.
		int curXP = getTotalXPasInt();
		int bumpXP = 0;

		StringBuilder sb = new StringBuilder();
		sb.append("==== ").append(new Date().toString()).append(" ====\n");

		for (XPAward xpa : xpList) {
			String date = xpa.getDate();

			if (date != null && date.length() > 0) {
				sb.append(xpa.getReason()).append(" - ").append(xpa.getAmount()).append(" (").append(date).append(")\n");
			}
			else {
				sb.append(xpa.getReason()).append(" - ").append(xpa.getAmount()).append("\n");
			}

			bumpXP += xpa.getAmount();
		}

		sb.append("\n");

		// The note is written even when the awards sum to zero; only the XP field is skipped.
		charSheetAddNote("XP Awards", sb.toString(), true);

		if (bumpXP != 0) {
			charSheetSetCurrentXP(Integer.toString(curXP + bumpXP));
		}

		// Must be cleared after the sheet is bumped and before getXpNeeded. Otherwise the awards
		// would be counted twice, once in total XP and once as pending.
		xpList.clear();

		SendMsg.xp(this);
		setTipText();

		boolean level_up = false;
		int xpNeeded = 0;

		ChatMsg msg = new ChatMsg();

		// On exception level_up stays false and xpNeeded stays 0, so the message reads "Next level
		// in 0".
		try {
			xpNeeded = getXpNeeded();
			level_up = (xpNeeded <= 0);
		}
		catch (Exception x) {
			// swallow
		}

		msg.setIcon(this);
		msg.setMasterMsg("XP award: "+bumpXP+(level_up ? ". <b><i>Level-up!</i></b>" : ". Next level in "+xpNeeded+"."));
		msg.setToMaster(true);
		msg.setToPlayers(true);
		msg.setSpecial(true);

		msg.send();

		if (isMaster()) {
			TopLevel.getInstance().playSound(true, Mapper.csp.xpSound());
		}
		else {
			ClientTop.getInstance().playSound(Mapper.csp.xpSound());
		}

		// Flash and sound only when the old total was below the threshold. With next 1000 and old
		// total 1050, a further award does not flash again.
		if (level_up && curXP < getNextXp()) {
			flashIcon(0, Color.yellow, true,  FlashAnimator.ImageType.LevelUp);

			if (isMaster()) {
				TopLevel.getInstance().playSound(true, Mapper.csp.levelUpSound());
			}
			else {
				ClientTop.getInstance().playSound(Mapper.csp.levelUpSound());
			}
		}
		
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	// apply explicit XP award
	public void applyXP(String reason, int amt, String date) {
		// Applies one award directly, leaving the pending list and its broadcast untouched.
		// Pending awards still count in getXpNeeded, so they can trigger a level-up here.
		int curXP = getTotalXPasInt();
		int bumpXP = 0;

		StringBuilder sb = new StringBuilder();
		sb.append("==== ").append(new Date().toString()).append(" ====\n");

		if (date != null && date.length() > 0) {
			sb.append(reason).append(" - ").append(amt).append(" (").append(date).append(")\n");
		}
		else {
			sb.append(reason).append(" - ").append(amt).append("\n");
		}

		bumpXP += amt;

		sb.append("\n");

		charSheetAddNote("XP Awards", sb.toString(), true);

		if (bumpXP != 0) {
			charSheetSetCurrentXP(Integer.toString(curXP + bumpXP));
		}

		setTipText();

		boolean level_up = false;
		int xpNeeded = 0;

		ChatMsg msg = new ChatMsg();

		try {
			xpNeeded = getXpNeeded();
			level_up = (xpNeeded <= 0);
		}
		catch (Exception x) {
			// swallow
		}

		msg.setIcon(this);
		msg.setMasterMsg(currentName()+" XP award: "+amt+(level_up ? ". <b><i>Level-up!</i></b>" : ". Next level in "+xpNeeded+"."));
		msg.setToMaster(true);
		msg.setToPlayers(true);
		msg.setSpecial(true);

		msg.send();

		if (isMaster()) {
			TopLevel.getInstance().playSound(true, Mapper.csp.xpSound());
		}
		else {
			ClientTop.getInstance().playSound(Mapper.csp.xpSound());
		}

		if (level_up && curXP < getNextXp()) {
			flashIcon(0, Color.yellow, true,  FlashAnimator.ImageType.LevelUp);

			if (isMaster()) {
				TopLevel.getInstance().playSound(true, Mapper.csp.levelUpSound());
			}
			else {
				ClientTop.getInstance().playSound(Mapper.csp.levelUpSound());
			}
		}
		
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}
		
	/**
	 * Clears screen-space shapes only. The map-space shape and the distance cache survive until
	 * clearAllCaches.
	 */
	public void invalidateTScache() {
		cachedTS = null;
		clearRingCaches();
		cachedTSbounds = null;
		saveCountImg = null;
	}

	public Rectangle getThreatenedShapeBounds() {
		// Bounds are padded 3 pixels on every side. Bounds (10,10,100,100) become (7,7,106,106).
		if (cachedTSbounds == null && cachedTS != null) {
			cachedTSbounds = cachedTS.getBounds();
			cachedTSbounds.x -= 3;
			cachedTSbounds.y -= 3;
			cachedTSbounds.width += 6;
			cachedTSbounds.height += 6;
		}
		else if (cachedTS == null) {
			// Bounds never outlive the shape they came from.
			cachedTSbounds = null;
		}

		return cachedTSbounds;
	}

	public void clearAllCaches() {
		cachedMapTS = null;
		cachedTSbounds = null;
		distanceCache.clear();
		clearRingCaches();
		cachedTS = null;
	}

	public void removeFromDistanceCache(BaseIcon bi) {
		if (bi != null && distanceCache != null) {
			distanceCache.remove(Long.valueOf(bi.id));
		}
	}
	
	
	public void clearRingCaches() {
		// Carried items are cleared recursively, so their rings rebuild too.
		IconEffect fx[] = eList.toArray(new IconEffect[ 0 ]);

		for (IconEffect ie : fx) {
			for (IconEffectBaseMod bm : ie.getMods()) {
				if (bm instanceof IconEffectRingMod) {
					((IconEffectRingMod)bm).setShape(null);
				}
			}
		}

		if (itemList.size() > 0) {
			BaseIcon items[] = itemList.toArray(new BaseIcon[ 0 ]);

			for (BaseIcon bi : items) {
				bi.clearRingCaches();
			}
		}
	}

	public Shape getMaxRing() {
		Shape c;
		Shape cc = null;
		IconEffect fx[];
		IconEffectRingMod trm = null;

		fx = eList.toArray(new IconEffect[ 0 ]);

		for (IconEffect ie : fx) {
			if (ie.isActive()) {
				// && binds tighter than ||. The master sees every active ring. Others see one only
				// if the icon is visible or fading and the effect's show flag is YES. Hidden icons
				// show none.
				if (!hidden && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isVisible() || isFading()) && ie.getShow() == IconEffect.Show.YES)) {

					for (IconEffectBaseMod bm : ie.getMods()) {
						if (bm instanceof IconEffectRingMod) {
							IconEffectRingMod rm = (IconEffectRingMod) bm;

							// Largest radius wins; on a tie the first found is kept.
							if (trm == null || rm.getRadius() > trm.getRadius()) {
								trm = rm;
							}
						}
					}
				}
			}
		}

		if (itemList.size() > 0) {
			BaseIcon items[] = itemList.toArray(new BaseIcon[ 0 ]);

			for (BaseIcon bi : items) {
				Shape ccc = bi.getMaxRing();

				if (ccc != null) {
					// Item rings are compared by bounds width, not radius.
					if (cc == null || ccc.getBounds().getWidth() > cc.getBounds().getWidth()) {
						cc = ccc;
					}
				}
			}
		}


		if (trm != null) {
			c = trm.getShape();

			// Ring shapes are built lazily and cached on the ring mod until clearRingCaches.
			if (c == null) {
				c = makeCircle(trm);
			}

			if (cc != null && c != null) {
				if (cc.getBounds().getWidth() > c.getBounds().getWidth()) {
					return cc;
				}
				else {
					return c;
				}
			}

			return c;
		}

		if (cc != null) {
			return cc;
		}

		return null;
	}

	public ArrayList<IconEffectRingMod> getRings(boolean asPlayer) {
		ArrayList<IconEffectRingMod> al = new ArrayList<IconEffectRingMod>();

		IconEffect fx[] = eList.toArray(new IconEffect[ 0 ]);

		for (IconEffect ie : fx) {
			if (ie.isActive()) {
				// Unlike getMaxRing there is no visible or fading check. asPlayer=true hides
				// master-only rings from the master.
				if (!hidden && ((isMaster() && asPlayer == false) || Boolean.getBoolean("raltaRen.masterMode") || ie.getShow() == IconEffect.Show.YES)) {
					for (IconEffectBaseMod bm : ie.getMods()) {
						if (bm instanceof IconEffectRingMod) {							
							al.add((IconEffectRingMod)bm);
						}
					}
				}
			}
		}

		if (itemList.size() > 0) {
			BaseIcon items[] = itemList.toArray(new BaseIcon[ 0 ]);

			for (BaseIcon bi : items) {
				al.addAll(bi.getRings(asPlayer));
			}
		}

		return al;
	}

	public Shape makeCircle(IconEffectRingMod rm) {
		double tsx;
		double tsy;
		BaseIcon bi;

		// rings are drawn around the top-level icon
		if (parentIcon != null) {
			// Walks up to the root icon, since rings are centred on it and sized from its icon
			// size.
			for (bi = parentIcon; bi.parentIcon != null; bi = bi.parentIcon) {
				; 
			}
		}
		else {
			bi = this;
		}

		// An icon off any map has no ring shape.
		if (bi.parentMap == null) {
			return null;
		}

		MapBackground mb = bi.parentMap.getMap();
		// Diameter in pixels: (2 × radius + icon size) in map units, converted to screen units,
		// then by DPI and scale. Radius 10, icon 5, map units 5, screen units 1, DPI 96, scale 1
		// gives 480.
		double ss = (rm.getRadius() * 2 + bi.getIconSize()) / mb.getMapUnits() * mb.getScreenUnits() * bi.parentMap.getDPI() * mb.getRawScale();

		Point bic = bi.getCentre();
		tsx = bic.getX() - ss / 2;
		tsy = bic.getY() - ss / 2;

		if (rm.isSquare()) {
			rm.setShape(new Rectangle2D.Double(tsx, tsy, ss, ss));
		}
		else {
			rm.setShape(new Ellipse2D.Double(tsx, tsy, ss, ss));
		}

		return rm.getShape();
	}

	public Shape getMapThreatenedShape(boolean ignore_show) {
		double ss;
		double sx;
		double sy;

		// Map-unit shape, not pixels. ignore_show bypasses only the config switch; held, hidden or
		// disabled icons still return null.
		if ((!Mapper.config.showThreat() && !ignore_show) || held || hidden || (charSheet != null && Mapper.csp.isDisabled(this))) {
			return null;
		}
		else if (cachedMapTS == null) {
			ss = getThreatenedArea() * 2 + getIconSize();

			Point2D bic = getMapLocationCopy();

			// Map location is the top-left corner; adding half the icon size gives the centre.
			bic.setLocation(bic.getX() + getIconSize() / 2, bic.getY() + getIconSize() / 2);

			sx = bic.getX() - ss / 2;
			sy = bic.getY() - ss / 2;

			if (Mapper.csp.useSquares()) {
				cachedMapTS = new Rectangle2D.Double(sx, sy, ss, ss);
			}
			else {
				cachedMapTS = new Ellipse2D.Double(sx, sy, ss, ss);
			}
		}

		return cachedMapTS;
	}

	public Shape getThreatenedShape() {
		double ss;
		double sx;
		double sy;

		// The screen shape needs a loaded map, because pixel size depends on its scale and DPI.
		if (Mapper.config.showThreat() && !held && !hidden && (charSheet == null || !Mapper.csp.isDisabled(this)) && parentMap != null && parentMap.isLoaded()) {
			if (cachedTS == null) {
				MapBackground mb = parentMap.getMap();
				ss = (getThreatenedArea() * 2 + getIconSize()) / mb.getMapUnits() * mb.getScreenUnits() * parentMap.getDPI() * mb.getRawScale();

				Point bic = getCentre();
				sx = bic.getX() - ss / 2;
				sy = bic.getY() - ss / 2;

				if (Mapper.csp.useSquares()) {
					cachedTS = new Rectangle2D.Double(sx, sy, ss, ss);
				}
				else {
					cachedTS = new Ellipse2D.Double(sx, sy, ss, ss);
				}
			}

			return cachedTS;
		}

		return null;
	}

	public double getThreatenedArea() {
		if (charSheet != null) {
			return Mapper.csp.getThreatenedArea(charSheet.data());
		}

		// With no character sheet the threat area is 0, so the shape is just the icon's own size.
		return 0;
	}

	public Color getChatColour() {
		return chatColour;
	}

	public void setChatColour(Color c) {
		chatColour = c;

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public boolean isPhantom() {
		return phantom;
	}

	
	public void setRealPhantom(BaseIcon bi) {
		realPhantom = bi;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}
	
	public BaseIcon getRealPhantom() {
		return realPhantom;
	}
	
	public void addPhantom() {
		BaseIcon bi;

		// Only NPC or PC icons get phantoms, so the cast holds. The suffix is the count after
		// adding, e.g. " [1]" for the first. parentMap must be set.
		if (Mapper.config.usePhantoms() && (isNPC() || isPC())) {			
			bi = new CharacterIcon((CharacterIcon)this, true);

			phantomList.add(bi);
			bi.setName(bi.currentName()+" [" + phantomList.size() + "]");

			parentMap.AddIcon(bi, true);
		}
	}	

	public BaseIcon getFirstPhantom() {
		if (phantomList.size() > 0) {
			return phantomList.get(0);
		}

		return null;
	}
	
	public void clearPhantoms() {
		// Fired even when there are no phantoms.
		Mapper.getInstance().firePropertyChange(this, "IconDragClear");
		
		if (phantomList.isEmpty()) {
			return;
		}
		
		Long[] ids = new Long[phantomList.size()];
		
		int i = 0;		
		for (BaseIcon bi : phantomList) {
			if (this.parentMap != null) {
				ids[i++] = new Long(bi.id);
			}
			else {
				ids[i++] = new Long(0);
			}
		}

		if (this.parentMap != null) {
			if (isMaster()) {
				// Only the master broadcasts the clear; every side removes its own copies.
				SendMsg.clearPhantoms(this.parentMap, this.id);
			}
			
			this.parentMap.removeIcons(ids);
		}

		phantomList.clear();

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	/**
	 * An overload, not an override of equals(Object). List.contains and indexOf call
	 * equals(Object), so they do not use this id comparison.
	 */
	public boolean equals(BaseIcon bi) {
		if (bi != null) {
			return (this.id == bi.id);
		}

		return false;
	}
	
	public String toFullString() {
		if (mutable && isPlayableIcon()) {
			String s = currentName();
			String c = Mapper.csp.getIconClass(charSheetData());
			
			if (c == null) {
				c = "";
			}
			
			// Names starting with "!" show as "???" and drop the class for non-master viewers.
			if (currentName().startsWith("!") && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) {
				s = "???";
				c = "";
			}
			
			if (c != null && c.length() > 0) {
				c = " [" + c + "]";
			}

			if (isFriendly() || isMaster() || Boolean.getBoolean("raltaRen.masterMode")) {
				// Marching order shows only when positive and enabled in config.
				if (marching_order > 0 && Mapper.config.showOrder()) {
					s = "[" + marching_order + "] " + s + c;
				}
				else {
					s += c;
				}
			}			
			
			if (Mapper.csp.healthDefined(charSheetData()) && (showCondition() || isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
				s += " (" + Mapper.csp.getCurMaxHPs(charSheetData()) + ")";
			}

			return s;
		}

		return currentName();		
	}

	@Override
	public String toString() {
		// The fullIconToString system property makes tree labels use the full form.
		if (Boolean.getBoolean("fullIconToString")) {
			return toFullString();
		}

		if (mutable && isPlayableIcon()) {
			String s = currentName();

			if (currentName().startsWith("!") && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) {
				s = "???";
			}
		
			return s;		
		}

		return currentName();		
	}
	
	/**
	 * Maps stored type codes to display names; unlisted codes give "Unknown".
	 */
	public static String typeToString(int t) {
		switch (t) {
			case 100: return "Base";
			case 110: return "Map";
			case 120: return "Adventure";
			case 125: return "Folder";
			case 130: return "Campaign";
			case 140: return "Item";
			case 150: return "Character";
			case 160: return "NPC";
			case 170: return "Doc";
			case 172: return "URL";
			case 175: return "Note";
			case 177: return "Movie";
			case 180: return "Image";
			case 190: return "Sound";
			case 200: return "Player";
			case 210: return "Party";
			case 220: return "PartyMember";
			case 230: return "Encounter";
			case 240: return "Map Link";
			default: return "Unknown";
		}
	}

	public boolean isBloodied() {
		return Mapper.csp.isBloodied(this);
	}
	
	public boolean isAlive() {
		return !Mapper.csp.isDead(this);
	}

	public boolean isDead() {
		return !isAlive();
	}
	
	// adds a target without sound, messages or repaint
	public void addTargetQuiet(BaseIcon bi) {
		// Appends at the end. addTarget inserts at the front instead.
		if (!targetList.contains(bi)) {
			targetList.add(bi);

			Mapper.getInstance().firePropertyChange(this, "PropChanged");
		}		
	}

	
	public boolean addTarget(BaseIcon bi, boolean from_action) {
		// Acts as a toggle: an existing target is removed and false is returned. New targets need
		// a playable icon and a visible target.
		if (!targetList.contains(bi)) {
			if (isPlayableIcon() && bi.isVisible()) {
				targetList.add(0, bi);

				if (isMaster()) {
					TopLevel.getInstance().playSound(isVisible(), Mapper.csp.addTargetSound());
				}

				Mapper.getInstance().firePropertyChange(this, "IconTarget");
				Mapper.getInstance().firePropertyChange(this, "PropChanged");
				
				// Auto-selection only applies once there are two or more targets. The first add of
				// an action selects, later ones clear.
				if (from_action && targetList.size() > 1) {
					if (this.parentMap.getTargetsAdded() == 0) {
						autoSetCurrentTarget(bi);
					}
					else {
						autoSetCurrentTarget(null);
					}
				}
				
				if (from_action && Mapper.config.autoOpenDicePanel() && !Mapper.getInstance().mapItemsHidden() && !qddVisible() && parentMap != null && parentMap.getNumTargeters() == 1) {
					showQDD(true);
				}

				if (!hidden && (visible || isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
					parentMap.getMap().repaint(getBounds().union(bi.getBounds()));
				}

				return true;
			}
		}
		else {
			removeTarget(bi);
		}

		return false;
	}

	public void removeTarget(BaseIcon tbi) {
		int i = targetList.indexOf(tbi);

		if (i != -1) {
			BaseIcon bi = targetList.remove(i);
			parentMap.getMap().repaint(getBounds().union(bi.getBounds()));
			bi.setSelected(false);

			Mapper.getInstance().firePropertyChange(this, "IconTarget");
			Mapper.getInstance().firePropertyChange(this, "PropChanged");

			// Removing the current target clears the selection.
			if (bi == currentTarget) {
				autoSetCurrentTarget(null);
			}

			if (isMaster()) {				
				SendMsg.removeTarget(this, bi);
				TopLevel.getInstance().playSound(isVisible(), Mapper.csp.removeTargetSound());
			}
		}
	}

	public void clearTargetList() {
		// Repaints even when the list is already empty.
		repaintFull();

		if (targetList.size() > 0) {
			targetList.clear();

			SendMsg.clearTargetList(this);

			Mapper.getInstance().firePropertyChange(this, "IconTarget");
			Mapper.getInstance().firePropertyChange(this, "PropChanged");
		}
	}

	public BaseIcon[] getTargets() {
		if (targetList != null && targetList.size() > 0) {
			return targetList.toArray(new BaseIcon[ 0 ]);
		}

		// Returns null, not an empty array, when there are no targets.
		return null;
	}
	
	public void setRollTargets(BaseIcon[] targets) {
		rollTargets = targets;
	}
	
	public BaseIcon[] getRollTargets() {
		return rollTargets;
	}

	public int getNumTargets() {
		if (targetList != null) {
			return targetList.size();
		}

		return 0;    	
	}

	public boolean targets(BaseIcon tbi) {
		return targetList.contains(tbi);
	}		

}
