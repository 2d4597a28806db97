/*
 * Represents one entry in an initiative order, tied to an icon by its ID and ordered by attack,
 * init value, nudge and icon ID. The order direction follows Mapper.csp.initHighToLow(). The icon
 * is resolved lazily from its ID when it is needed. Entries travel over the network through the
 * Externalizable methods, where the master also sends the icon itself, and they are saved and
 * loaded as "init" XML blocks. setNudge renumbers nudges so that entries tied on init keep a
 * chosen order.
 */
package com.raltaRen.Werks.comm;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class InitWrapper implements Externalizable, Comparable<InitWrapper> {
	/*
	 * Stream format:
	 * long iconID  (-1 if there is no icon; the master also sends the icon itself)
	 * double init
	 * int attack
	 * boolean active
	 * boolean startOfRound
	 * boolean current 
	 * double nudge
	 */

	
	private static final long serialVersionUID = 4901129L;
	private BaseIcon icon;
	private int init;
	private int nudge;
	private int attack = 1;
	private boolean startOfRound;
	private long iconID;
	private boolean active = true;
	private boolean current;
	
	/**
	 * Boolean.getBoolean is true only when the system property equals "true", so any instance
	 * without that property set acts as a player.
	 */
	private static boolean isPlayer() { return Boolean.getBoolean("raltaRen.isMaster") == false; }
	
	@Override
	protected void finalize() {
		icon = null;
	}

	/*
	 * Collects the entries with the same init value around 'before' and 'after',
	 * places this one between them and renumbers their nudges in that order.
	 */
	public ArrayList<InitWrapper> setNudge(List<InitWrapper> initList, InitWrapper before, InitWrapper after) {
		// Collects the run of entries sharing this entry's init value, in list order, that ends at
		// 'before' and continues from 'after'.
		ArrayList<InitWrapper> al = new ArrayList<InitWrapper>();
		if (before != null) {
			// The iterator starts just past 'before', so the first previous() returns 'before'
			// itself. Entries are prepended, which keeps their list order. If 'before' is absent,
			// indexOf gives -1, the iterator starts at 0, and nothing is collected.
			ListIterator<InitWrapper> it = initList.listIterator(initList.indexOf(before) + 1);
			while (it.hasPrevious()) {
				InitWrapper iw = it.previous();
				if (iw.getInit() != init) {
					break;
				}
				if (iw != this) {
					al.add(0, iw);
				}
			}
		}
		al.add(this);
		if (after != null) {
			// The iterator starts at 'after', so the first next() returns it. 'after' must be in
			// the list, because listIterator(-1) throws.
			ListIterator<InitWrapper> it = initList.listIterator(initList.indexOf(after));
			while (it.hasNext()) {
				InitWrapper iw = it.next();
				if (iw.getInit() != init) {
					break;
				}
				if (iw != this) {
					al.add(iw);
				}
			}
		}
		// Nudges step away from 100000 in the sort direction. For example, three tied entries with
		// high-to-low ordering get 100000, 99900 and 99800, and compareTo then orders them as
		// collected. A lone entry keeps its nudge.
		if (al.size() > 1) {
			int nudge_base = 100000;
			for (InitWrapper iw : al) {
				iw.nudge = nudge_base;
				nudge_base += Mapper.csp.initHighToLow() ? -100 : 100;
			}
		}
		return al;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}
	public boolean isCurrent() {
		return current;
	}
	public void setNudge(int i) { nudge = i; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public int getNudge() { return nudge; }
	public int getInit() { return init; }
	public void setInit(int i) { init = i; }
	public BaseIcon getIcon() { 
		// An iconID of -1 means no icon, so no lookup is tried.
		if (icon == null && iconID != -1) {
			icon = Mapper.findIcon(iconID);
		}
		return icon; 
	}
	/**
	 * Keeps iconID in step with the icon, with -1 for null, so serialization and equality still
	 * work after the icon reference is cleared.
	 */
	public void setIconWithoutNudge(BaseIcon bi) {
		icon = bi;
		if (icon != null) {
			iconID = icon.getId();
		} else {
			iconID = -1;
		}
	}
	public void setIcon(BaseIcon mi) {
		setIconWithoutNudge(mi);
		if (icon != null) {
			// The nudge is derived from the icon's character sheet, for example a resolution of 3
			// gives 300000.
			nudge = Mapper.csp.getInitResolution(icon.charSheetData()) * 100000;
		}
	}
	
	public int getAttack() { return attack; }
	public void setAttack(int i) {
		// Attack counts from 1, so zero or negative values are clamped to 1.
		if (i < 1) {
			attack = 1;
		} else {
			attack = i;
		}
	}
	
	public void startOfRound() {
		startOfRound = true;
	}
	public boolean isStartOfRound() {
		return startOfRound;
	}
	
	/**
	 * Attack always sorts ascending whatever the direction. Ties then fall to init, nudge and icon
	 * ID in the configured direction. For example, with high-to-low ordering and inits 18 and 12,
	 * comparing the 18 entry gives 12 - 18 = -6, so it sorts first.
	 */
	public int compareTo(InitWrapper o) {
		if (o.attack == attack) {
			if (o.getInit() == init) {
				if (nudge == o.getNudge()) {
					if (Mapper.csp.initHighToLow()) {
						return (int) (o.getIconID() - iconID);
					} else {
						return (int) (iconID - o.getIconID());
					}
				} else if (Mapper.csp.initHighToLow()) {
					return o.getNudge() - nudge;
				} else {
					return (nudge - o.getNudge());
				}
			} else if (Mapper.csp.initHighToLow()) {
				return (o.getInit() - init);
			} else { 
				return (init - o.getInit());
			}
		} else {
			return attack - o.attack;
		}
	}

	public boolean allowDone() {
		return ((icon != null) 
				&& icon.isFriendly() 
				&& icon.isLocalControl()); 
	}
	
	public long getIconID() {
		return iconID;
	}

	public String getName() {
		if (icon == null) {
			return "Unknown";
		}
		// In verbose debug mode the icon's current name is returned without any colour markup.
		if (Mapper.vdebug) {
			return icon.currentName();
		}
		// When the IW.useColours system property is "true", the name is wrapped in an HTML span
		// coloured by disposition from the theme. Start-of-round entries are always black.
		if (Boolean.getBoolean("IW.useColours") == true) {
			StringBuilder sb = new StringBuilder();

			sb.append("<span style=\"color:#");
			if (startOfRound) {
				sb.append("000000");
			} else if (icon.isFriendly()) {
				sb.append(ColourUtil.toHex(ImageCache.getThemeColour("FriendlyIconColor", Color.blue)));
			} else if (icon.isHostile()) {
				sb.append(ColourUtil.toHex(ImageCache.getThemeColour("HostileIconColor", Color.red)));
			} else if (icon.isNeutral()) {
				sb.append(ColourUtil.toHex(ImageCache.getThemeColour("NeutralIconColor", Color.gray)));
			} else {
				sb.append("000000");
			}
			sb.append(";\">");			

			sb.append(icon.getName(false));
			sb.append("</span>");

			return sb.toString();
		}
		return icon.getName(false);
	}
	
	public String toDebugString() {
		if (icon != null) {
			return getName() + " (" + icon.getId() + "):" + 
			init + ":" + attack + ":" + nudge + ":" + active + ":" + current + (startOfRound ? ":SOR" : "");
		} else {
			return getName() + " (" + iconID + "):" + 
			init + ":" + attack + ":" + nudge + ":" + active + ":" + current + (startOfRound ? ":SOR" : "");			
		}
	}
	
	@Override
	public String toString() {
		if (Mapper.config.groupAttacks()) {
			return Integer.toString(init) + ": " + getName(); 
		} else {
			return Integer.toString(init) + ":" + attack + ": " + getName(); 
		}
	}
	
	/**
	 * Compares only against a loaded icon, so this returns false while the icon is unresolved even
	 * if iconID matches.
	 */
	public boolean equals(long id) {
		return icon != null && icon.getId() == id;
	}
	
	public boolean equals(InitWrapper iw) {
		// Uses icon IDs when both icons are present, where iw.getIcon() may trigger a lookup, and
		// otherwise falls back to the stored IDs.
		if (icon != null && iw.getIcon() != null) {
			return (icon.getId() == iw.getIcon().getId()); 
		} else {
			return (iconID == iw.getIconID());
		}
	}
	
	/**
	 * Reads the fields in the same order writeExternal writes them. Icon data follows the ID only
	 * when a non-master reads a real ID, matching the master-only sendIcon on the writing side. If
	 * no icon can be decoded, it falls back to a local lookup.
	 */
	public void readExternal(ObjectInput oi) throws IOException {
		iconID = oi.readLong();
		if (isPlayer() && iconID != -1) { 
			BaseIcon bi = FileUtil.receiveIcon(oi);
			if (bi != null) {
				icon = bi;
			} else {
				icon = Mapper.findIcon(iconID);
			}
		} else {
			icon = Mapper.findIcon(iconID);
		}
		// The stream carries doubles, which are floored back to int, so 7.9 becomes 7.
		init = (int) Math.floor(oi.readDouble());
		attack = oi.readInt();
		active = oi.readBoolean();
		startOfRound = oi.readBoolean();
		current = oi.readBoolean();
		nudge = (int) Math.floor(oi.readDouble());
		if (Mapper.vdebug) {
			Mapper.vdebugLog("  IW: " + toDebugString());
		}
	}

	public void writeExternal(ObjectOutput oo) throws IOException {
		if (Mapper.vdebug) {
			Mapper.vdebugLog("  IW: " + toDebugString());
		}
		if (icon != null) {
			oo.writeLong(icon.getId());
			// Only the master includes the full icon after its ID.
			if (Boolean.getBoolean("raltaRen.isMaster") == true) { 
				FileUtil.sendIcon(icon, oo);
			}
		} else {
			oo.writeLong(-1);
		}
		// Init and nudge are widened to double to match the stream format read back in
		// readExternal.
		oo.writeDouble(init);
		oo.writeInt(attack);
		oo.writeBoolean(active);
		oo.writeBoolean(startOfRound);
		oo.writeBoolean(current);
		oo.writeDouble(nudge);
	}

	public void readXML(XMLReadUtil xml) throws ParseException {
		String token;

		// Each recognized token sets one field, and absent flag tokens leave the field defaults.
		// An icon that is hidden forces the entry inactive, but a later "active" token can still
		// override this.
		xml.pushXMLBuffer();
		while ((token = xml.nextToken()) != null) {
			if (token.equals("id")) {
				final BaseIcon bi = Mapper.findIcon(xml.tokenValueAsLong());
				setIconWithoutNudge(bi);
				if (bi != null && bi.isHidden()) {
					active = false;
				}
			} else if (token.equals("init-value")) {
				init = (int) Math.floor(xml.tokenValueAsDouble());
			} else if (token.equals("active")) {
				active = true;
			} else if (token.equals("inactive")) {
				active = false;
			} else if (token.equals("attack")) {
				attack =  xml.tokenValueAsInt(); 
			} else if (token.equals("start-of-round")) {
				startOfRound = true;
			} else if (token.equals("current")) {
				current = true;
			} else if (token.equals("nudge")) {
				nudge = (int) Math.floor(xml.tokenValueAsDouble());
			} else {
				// Unknown token;  skip it
				xml.tokenSkip();
			}
		}
		// Validity is checked only after all tokens are consumed, and a failure throws before the
		// buffer is popped.
		if (!xml.isValid()) throw new ParseException(xml.getErrorString());
		xml.popXMLBuffer();
	}
	
	public void writeXML(XMLUtil xml) throws IOException {
		// Entries without a loaded icon are not written at all.
		if (icon != null) {
			xml.startBlock("init");
			xml.addTag("id", icon != null ? icon.getId() : -1L);
			xml.addTag("init-value", init);
			xml.addTag("active", "inactive", active);
			xml.addTag("attack", attack);
			xml.addTag("start-of-round", startOfRound);
			xml.addTag("current", current);
			xml.addTag("nudge", nudge);
			xml.finishBlock();
		}
	}
	
}
