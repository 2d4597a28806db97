/*
 * Models one timed effect on an icon: a description, a duration and a remaining time counted in
 * rounds, the rules for when it ends, and a list of modification objects that it applies.
 * Durations can also be held as text such as "2h". The text is parsed into rounds when the effect
 * is copied or written to XML, and unparse turns rounds back into text. setStartOnIcon ties the
 * effect to an icon's initiative and uses the round panel to work out endRound. The effect is
 * stored in two forms: XML (readXML/writeXML) and Java externalization
 * (readExternal/writeExternal). Each pair must read fields in the order they were written.
 */
package com.raltaRen.Werks.ieffects;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.Mapper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.NumberFormat;
import java.util.ArrayList;

public class IconEffect implements Externalizable, Comparable
{
	private static final long serialVersionUID = 33388811L;

	//---------------------------------------------------------------------------------------
	// Member variables
	//---------------------------------------------------------------------------------------

	// The parent Icon this effect belongs to
	private BaseIcon pbi;

	// The Description of this effect
	private String desc = "Description";

	// The Duration of this effect
	private double duration = 1.0;

	// The remaining effect duration
	private double remaining = 1.0;

	// The icon (and its id) on whose initiative this effect is counted
	private long startOnId;
	/**
	 * Cached reference to the icon named by startOnId; it is not externalized, so getStartOnIcon
	 * looks it up again from the id when needed.
	 */
	private BaseIcon startOnIcon;
	private int startOnAttack = 1;
	private int recentCount; // while non-zero the description is shown in bold

	// We sometimes have to set these when reading a file
	private String strDuration;
	private String strRemaining;

	// The round in which this effect ends, derived from the round order when the start icon is set
	private int endRound;

	// Is this effect currently in use?
	private boolean active = true;

	// When the effect ends: at the start or end of the start icon's turn, or at the end of the encounter
	public enum EndBehavior
	{
		/**
		 * readXML and readExternal match these constant names as literal strings, so renaming a
		 * constant breaks files that were already saved.
		 */
		Start, End, Encounter;
	}

	private EndBehavior endBehavior = EndBehavior.Start;

	/**
	 * As with EndBehavior, saved data refers to these constants by name.
	 */
	public enum Show
	{
		YES, NO, DESC_ONLY;
	}

	// Where this effect is shown: YES, NO or DESC_ONLY
	private Show show = Show.YES;

	// This is where we put in all of the modifications to our character
	private ArrayList<IconEffectBaseMod> list = new ArrayList<IconEffectBaseMod>();

	/**
	 * When true, the effect is to be removed once it has expired, rather than left inactive.
	 */
	private boolean removeWhenExpired;

	// Keep this effect until the end
	private boolean saveToEnd;

	/**
	 * Drops references to shared objects when the effect is finalized.
	 */
	protected void finalize() throws Throwable
	{
		this.pbi = null;
		this.desc = null;
		this.strDuration = null;
		this.strRemaining = null;
		this.list = null;
		this.startOnIcon = null;
		super.finalize();
	}

	/**
	 * One formatter shared by every instance for unparse, allowing at most two fraction digits, so
	 * 1.333 is shown as "1.33".
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	static
	{
		nf.setMaximumFractionDigits(2);
	}

	//---------------------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------------------

	public IconEffect()
	{
	}

	/**
	 * Builds an effect from a numeric show code: 0 is NO, 1 is DESC_ONLY and 2 is YES. Any other
	 * code keeps the default YES. The mods text is parsed through the shared parser.
	 */
	public IconEffect(String desc, double dur, double rem, int show, boolean affected, boolean removeWhenExpired, boolean saveToEnd,
					  String mods)
	{
		this.desc = desc;
		duration = dur;
		remaining = rem;
		active = affected;
		this.saveToEnd = saveToEnd;
		this.removeWhenExpired = removeWhenExpired;
		switch (show)
		{
			case 0:
				this.show = Show.NO;
				break;
			case 1:
				this.show = Show.DESC_ONLY;
				break;
			case 2:
				this.show = Show.YES;
				break;
			default:
				break;
		}
		list = Mapper.csp.parseOldEffects(mods);
	}

	/**
	 * Like the previous constructor, but the effect is bound to an icon's initiative. An end code
	 * of 2 means Encounter, 1 means End and any other value means Start. setStartOnIcon runs last,
	 * so endRound is worked out from the current round panel.
	 */
	public IconEffect(String desc, int end, BaseIcon startOnIcon, int show, boolean affected, boolean removeWhenExpired, boolean saveToEnd,
					  String mods)
	{
		this.desc = desc;
		active = affected;
		this.saveToEnd = saveToEnd;
		this.removeWhenExpired = removeWhenExpired;
		if (end == 2)
			endBehavior = EndBehavior.Encounter;
		else
		if (end == 1)
			endBehavior = EndBehavior.End;
		else
			endBehavior = EndBehavior.Start;
		switch (show)
		{
			case 0:
				this.show = Show.NO;
				break;
			case 1:
				this.show = Show.DESC_ONLY;
				break;
			case 2:
				this.show = Show.YES;
				break;
			default:
				break;
		}
		list = Mapper.csp.parseOldEffects(mods);
		setStartOnIcon(startOnIcon);
	}

	/**
	 * Copies an effect onto another parent icon; pbi is the only field the copy constructor leaves
	 * unset.
	 */
	public IconEffect(BaseIcon bi, IconEffect ie)
	{
		this(ie);
		pbi = bi;
	}

	// clone
	public IconEffect(IconEffect ie)
	{
		if (ie.desc != null)
			this.desc = ie.desc;
		// Any pending duration text is parsed into rounds instead of being copied, so the copy
		// carries only numbers and no cached text.
		if (ie.strDuration != null)
			this.duration = IconEffect.parseDuration(ie.strDuration);
		else
			this.duration = ie.duration;
		if (ie.strRemaining != null)
			this.remaining = IconEffect.parseDuration(ie.strRemaining);
		else
			this.remaining = ie.remaining;
		this.active = ie.active;
		this.endBehavior = ie.endBehavior;
		this.show = ie.show;
		this.startOnId = ie.startOnId;
		this.startOnIcon = ie.startOnIcon;
		this.startOnAttack = ie.startOnAttack;
		this.recentCount = ie.recentCount;
		this.removeWhenExpired = ie.removeWhenExpired;
		this.saveToEnd = ie.saveToEnd;
		this.endRound = ie.endRound;
		// With special handling, a copied effect lasts one round; any other duration
		// becomes an encounter-long effect instead.
		if (Mapper.csp.specialIconEffectHandling())
		{
			if (this.duration != 1.0)
			{
				this.duration = 1.0;
				this.endBehavior = EndBehavior.Encounter;
			}
			this.remaining = 1.0;
		}
		// Copies the mods one by one into the list that was created with the field, so the two
		// effects never share mod objects.
		this.cloneMods(ie.list.toArray(new IconEffectBaseMod[0]));
	}

	/**
	 * An effect bumped recently is wrapped in HTML bold so that Swing components render it in
	 * bold.
	 */
	public String toString()
	{
		if (recentCount > 0)
			return "<html><b>" + desc + "</b></html>";
		return desc;
	}

	/**
	 * Appends a copy of each mod by matching its concrete type; a mod of any class other than
	 * these six is not copied. The bool mod copy uses the base-type constructor, which copies the
	 * name and token.
	 */
	private void cloneMods(IconEffectBaseMod[] mods)
	{
		for (IconEffectBaseMod bm : mods)
		{
			if (bm instanceof IconEffectIntMod)
				list.add(new IconEffectIntMod((IconEffectIntMod) bm));
			else
			if (bm instanceof IconEffectHpMod)
				list.add(new IconEffectHpMod((IconEffectHpMod) bm));
			else
			if (bm instanceof IconEffectBoolMod)
				list.add(new IconEffectBoolMod(bm));
			else
			if (bm instanceof IconEffectDoubleMod)
				list.add(new IconEffectDoubleMod((IconEffectDoubleMod) bm));
			else
			if (bm instanceof IconEffectStringMod)
				list.add(new IconEffectStringMod((IconEffectStringMod) bm));
			else
			if (bm instanceof IconEffectRingMod)
				list.add(new IconEffectRingMod((IconEffectRingMod) bm));
		}
	}

	 /**
	   * Orders effects by recent count, highest first.
	   *
	   */
	public int compareTo(Object o)
	{
		// Sorts in descending order of recentCount. For example, if this effect has 1 and the
		// other has 3, the result is 2, so this effect sorts after the other. Any non-effect
		// argument compares as greater.
		if (o instanceof IconEffect)
		{
			IconEffect ie = (IconEffect)o;
			return (ie.getRecentCount() - recentCount);
		}
		return 1;
	}

	public long getStartOnId()
	{
		return startOnId;
	}

	public int getStartOnAttack()
	{
		return startOnAttack;
	}

	public BaseIcon getStartOnIcon()
	{
		// An id of 0 (the default) or -1 (after clearing) means no icon, so the lookup is
		// attempted only for positive ids.
		if (startOnIcon == null && startOnId > 0)
			startOnIcon = Mapper.findIcon(startOnId);
		return startOnIcon;
	}

	public void setStartOnIcon(BaseIcon bi)
	{
		// Passing the icon that is already set does nothing, so endRound is not worked out again.
		if (bi != startOnIcon)
		{
			if (bi != null)
			{
				this.startOnIcon = bi;
				this.startOnId = bi.getId();
				// This handles if we are at the last spot of the round, or the first spot of the round.
				if (Mapper.roundPanel != null)
				{
					// find the Icon in the Round order, then check to see if it acts before or after the current init.
					int r = Mapper.roundPanel.getRound();
					int cinit = Mapper.roundPanel.getInit();
					InitWrapper iw = Mapper.roundPanel.getIconInit(bi);
					// An icon that is not in the round order is treated as sitting at the current
					// initiative, so the effect lands in the next round.
					int iinit = (iw != null ? iw.getInit() : cinit);
					// handle both initiative orders
					if ((Mapper.csp.initHighToLow() && iinit >= cinit) || (Mapper.csp.initLowToHigh() && iinit <= cinit))
					{
						// this starts at the beginning of next round.
						this.endRound = r+1;
					}
					else
					{
						this.endRound = r;
					}
				}
			}
			else
			{
				this.startOnIcon = null;
				// Clearing the icon stores -1, which getStartOnIcon treats as no icon.
				this.startOnId = -1;
			}
		}
	}

	public void bumpRecentCount()
	{
		recentCount++;
	}

	public void clearRecentCount()
	{
		recentCount = 0;
	}

	public int getRecentCount()
	{
		return recentCount;
	}

	public BaseIcon getPbi()
	{
		return pbi;
	}

	public void setPbi(BaseIcon pbi)
	{
		this.pbi = pbi;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String s)
	{
		// A null or empty description is ignored, and the old one is kept.
		if (s != null && s.length() > 0)
			desc = s;
	}

	public boolean removeWhenExpired()
	{
		return removeWhenExpired;
	}

	public void setRemoveWhenExpired(boolean removeWhenExpired)
	{
		this.removeWhenExpired = removeWhenExpired;
	}

	public boolean saveToEnd()
	{
		return saveToEnd;
	}

	public void setSaveToEnd(boolean saveToEnd)
	{
		this.saveToEnd = saveToEnd;
	}

	public String unparse(double d)
	{
		// if we are at least being a day's worth.
		// 1440 == 1 day in minutes
		if (d >= 1440 * (60 / Mapper.csp.roundDuration()))
			return (nf.format(d / (1440.0 * (60.0 / Mapper.csp.roundDuration()))) + "d");
		// 60 == 60 minutes in one hour
		if (d >= 60 * (60 / Mapper.csp.roundDuration()))
			return (nf.format(d / (60.0 * (60.0 / Mapper.csp.roundDuration()))) + "h");
		if (d >= (60 / Mapper.csp.roundDuration()))
			return (nf.format(d / ((60.0 / Mapper.csp.roundDuration()))) + "m");
		return nf.format(d);
	}

	public String getStringDuration()
	{
		// The text is built once and then cached. Later calls to setDuration do not refresh it;
		// only setStringDuration replaces it.
		if (strDuration == null)
			strDuration = unparse(duration);
		return strDuration;
	}

	public void setStringDuration(String s)
	{
		strDuration = s;
	}

	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double d)
	{
		duration = d;
	}

	public String getStringRemaining()
	{
		if (strRemaining == null)
			strRemaining = unparse(remaining);
		return strRemaining;
	}

	public void setStringRemaining(String s)
	{
		strRemaining = s;
	}

	public double getRemaining()
	{
		return remaining;
	}

	public void setRemaining(double d)
	{
		remaining = d;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean b)
	{
		active = b;
	}

	public EndBehavior getEndBehavior()
	{
		return endBehavior;
	}

	public void setEndBehavior(EndBehavior e)
	{
		endBehavior = e;
	}

	public Show getShow()
	{
		return show;
	}

	public void setShow(Show s)
	{
		show = s;
	}

	public ArrayList<IconEffectBaseMod> getMods()
	{
		return list;
	}

	public void setMods(IconEffectBaseMod [] mods)
	{
		// Replaces the list with copies of the given mods, so the caller's array and mod objects
		// stay separate from this effect.
		list = new ArrayList<IconEffectBaseMod>();
		cloneMods(mods);
	}

	public void setMods(String mods)
	{
		list = Mapper.csp.parseOldEffects(mods);
	}

	public int getEndRound()
	{
		return endRound;
	}

	public String getModsString(boolean for_tip)
	{
		StringBuilder sb = new StringBuilder();
		// Builds comma-separated TOKEN=value pairs, leaving out "=" when a mod's string is empty.
		// A bool mod with token ICAP gives "ICAP=TRUE", or just "ICAP" when building a tooltip.
		for (IconEffectBaseMod bm : list)
		{
			if (sb.length() > 0)
				sb.append(",");
			String mod;
			sb.append(bm.getToken());
			if ((mod = bm.getModString(for_tip)).length() > 0)
			{
				sb.append("=");
				sb.append(mod);
			}
		}
		return sb.toString();
	}

	public static double parseDuration(String s)
	{
		// Returns -1 for null, empty or unusable text. A plain number is taken as a count of
		// rounds.
		if (s == null || s.length() == 0)
			return -1;
		double duration = -1;
		double d;
		try
		{
			duration = KDouble.parseDouble(s);
		}
		catch (NumberFormatException e)
		{
			int idx = 0;
			d = 0;
			// If the text is not a plain number, it reads a leading run of digits and dots, then
			// scales by the single suffix character that follows. With 6-second rounds, "2h"
			// becomes 2 × 60 × 10 = 1200 rounds. A value of zero or less returns -1, and an
			// unknown suffix keeps the number as rounds.
			while (idx < s.length() && (s.charAt(idx) == '.' || Character.isDigit(s.charAt(idx))))
				idx++;
			try
			{
				d = KDouble.parseDouble(s.substring(0, idx));
			}
			catch (NumberFormatException ex)
			{
				return duration;
			}
			if (d <= 0)
				return duration;
			switch (s.charAt(idx))
			{
				case 'd':
				case 'D':
					duration = d * 24 * 60 * (60 / Mapper.csp.roundDuration());
					break;
				case 'h':
				case 'H':
					duration = d * 60 * (60 / Mapper.csp.roundDuration());
					break;
				case 'm':
				case 'M':
					duration = d * (60 / Mapper.csp.roundDuration());
					break;
				default:
					duration = d;
			}
		}
		return duration;
	}

	public void readXML(XMLReadUtil xml) throws ParseException
	{
		xml.pushXMLBuffer();
		String token;
		// Flags such as active, remove and save are set by the presence of their tag alone; the
		// tag's value is never read. active is cleared first, so an effect read without the tag
		// ends up inactive.
		active = false;
		while ((token = xml.nextToken()) != null)
		{
			if (token.equals("desc"))
			{
				desc = xml.tokenValue();
			}
			else
			if (token.equals("duration"))
			{
				duration = xml.tokenValueAsDouble();
			}
			else
			if (token.equals("remaining"))
			{
				remaining = xml.tokenValueAsDouble();
			}
			else
			if (token.equals("start-on-id"))
			{
				startOnId = xml.tokenValueAsLong();
			}
			else
			if (token.equals("end-round"))
			{
				endRound = xml.tokenValueAsInt();
			}
			else
			if (token.equals("start-on-attack"))
			{
				startOnAttack = xml.tokenValueAsInt();
			}
			else
			if (token.equals("recent-count"))
			{
				recentCount = xml.tokenValueAsInt();
			}
			else
			if (token.equals("active"))
			{
				active = true;
			}
			else
			if (token.equals("remove"))
			{
				removeWhenExpired = true;
			}
			else
			if (token.equals("save"))
			{
				saveToEnd = true;
			}
			else
			if (token.equals("show"))
			{
				String s = xml.tokenValue();
				// Any show value other than YES or NO is read as DESC_ONLY, and below, any end
				// value other than End or Start is read as Encounter.
				if (s.equals("YES"))
					show = Show.YES;
				else
				if (s.equals("NO"))
					show = Show.NO;
				else
					show = Show.DESC_ONLY;
			}
			else
			if (token.equals("end"))
			{
				String s = xml.tokenValue();
				if (s.equals("End"))
					endBehavior = EndBehavior.End;
				else
				if (s.equals("Start"))
					endBehavior = EndBehavior.Start;
				else
					endBehavior = EndBehavior.Encounter;
			}
			else
			if (token.equals("mod-list"))
			{
				// The mod list is a nested block, so it gets its own buffer push and pop, kept
				// separate from the effect's own fields.
				xml.pushXMLBuffer();
				while ((token = xml.nextToken()) != null)
				{
					if (token.equals("int-mod"))
					{
						IconEffectBaseMod ie = new IconEffectIntMod();
						ie.readXML(xml);
						// Int mods carrying the ICAP or IUS token are replaced with bool mods of
						// the same token.
						if (ie.getToken().equals("ICAP"))
							list.add(new IconEffectBoolMod("Incapacitated", "ICAP"));
						else
						if (ie.getToken().equals("IUS"))
							list.add(new IconEffectBoolMod("User State", "IUS"));
						else
							list.add(ie);
					}
					else
					if (token.equals("hp-mod"))
					{
						IconEffectBaseMod ie = new IconEffectHpMod();
						ie.readXML(xml);
						list.add(ie);
					}
					else
					if (token.equals("bool-mod"))
					{
						IconEffectBaseMod ie = new IconEffectBoolMod();
						ie.readXML(xml);
						list.add(ie);
					}
					else
					if (token.equals("double-mod"))
					{
						IconEffectBaseMod ie = new IconEffectDoubleMod();
						ie.readXML(xml);
						list.add(ie);
					}
					else
					if (token.equals("str-mod"))
					{
						IconEffectBaseMod ie = new IconEffectStringMod();
						ie.readXML(xml);
						list.add(ie);

					}
					else
					if (token.equals("ring-mod"))
					{
						IconEffectBaseMod ie = new IconEffectRingMod();
						ie.readXML(xml);
						list.add(ie);
					}
					else
						xml.tokenSkip();
				}
				if (!xml.isValid())
					throw new ParseException(xml.getErrorString());
				xml.popXMLBuffer();
			}
			else
				xml.tokenSkip();
		}
		if (!xml.isValid())
			throw new ParseException(xml.getErrorString());
		xml.popXMLBuffer();
	}

	public void writeXML(XMLUtil xml) throws IOException
	{
		// the following is to sort of protect me from not calling this before saving
		if (strDuration != null)
			duration = parseDuration(strDuration);
		if (strRemaining != null)
			remaining = parseDuration(strRemaining);
		xml.startBlock("icon-effect");
		xml.addTag("desc", desc);
		xml.addTag("duration", duration);
		xml.addTag("remaining", remaining);
		xml.addTag("start-on-id", startOnId);
		xml.addTag("end-round", endRound);
		xml.addTag("start-on-attack", startOnAttack);

		// recent-count is written only when positive; when it is absent, readXML leaves the field
		// as it was.
		if (recentCount > 0)
			xml.addTag("recent-count", recentCount);

		xml.addTag("active", active);
		xml.addTag("remove", removeWhenExpired);
		xml.addTag("save", saveToEnd);
		xml.addTag("show", show);
		xml.addTag("end", endBehavior);
		// The mod-list block is left out when there are no mods; reading such an effect then keeps
		// whatever list the object already had.
		if (list != null && list.size() > 0)
		{
			xml.startBlock("mod-list");
			for (IconEffectBaseMod im : list)
			{
				im.writeXML(xml);
			}
			xml.finishBlock();
		}
		xml.finishBlock();
	}

	public void readExternal(ObjectInput ois) throws IOException
	{
		// If the show object cannot be read as the current class, the next object is read as a
		// string instead. That string is applied only after the mod list has been read.
		String tshow = null; // set when the show value could not be read as the current class
		try
		{
			desc = (String) ois.readObject();
			duration = ois.readDouble();
			remaining = ois.readDouble();
			startOnId = ois.readLong();
			startOnAttack = ois.readInt();
			endRound = ois.readInt();
			active = ois.readBoolean();
			removeWhenExpired = ois.readBoolean();
			saveToEnd = ois.readBoolean();
		}
		catch (ClassNotFoundException e)
		{
		}
		try
		{
			// The end behavior is read as its constant's name; a name that is not recognized
			// leaves endBehavior unchanged.
			String ebs = (String) ois.readObject();
			if (ebs.equals("End"))
				endBehavior = EndBehavior.End;
			else
			if (ebs.equals("Start"))
				endBehavior = EndBehavior.Start;
			else
			if (ebs.equals("Encounter"))
				endBehavior = EndBehavior.Encounter;
		}
		catch (ClassNotFoundException e)
		{
		}
		try
		{
			// Accepts either a Show object or its name as a string; writeExternal writes the name.
			Object o = ois.readObject();
			if (o instanceof Show)
				show = (Show) o;
			else
			if (o instanceof String)
			{
				String s = (String) o;
				if (s.equals("YES"))
					show = Show.YES;
				else
				if (s.equals("NO"))
					show = Show.NO;
				else
					show = Show.DESC_ONLY;
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (InvalidClassException ex)
		{
			try
			{
				tshow = (String) ois.readObject();
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		try
		{
			list = (ArrayList<IconEffectBaseMod>) ois.readObject();
		}
		catch (ClassNotFoundException e)
		{
		}
		if (tshow != null)
		{
			if (tshow.equals("YES"))
				show = Show.YES;
			else
			if (tshow.equals("NO"))
				show = Show.NO;
			else
				show = Show.DESC_ONLY;
		}
	}

	/**
	 * The write order must match readExternal exactly. pbi, startOnIcon, recentCount and the
	 * cached duration texts are not written.
	 */
	public void writeExternal(ObjectOutput oos) throws IOException
	{
		oos.writeObject(desc);
		oos.writeDouble(duration);
		oos.writeDouble(remaining);
		oos.writeLong(startOnId);
		oos.writeInt(startOnAttack);
		oos.writeInt(endRound);
		oos.writeBoolean(active);
		oos.writeBoolean(removeWhenExpired);
		oos.writeBoolean(saveToEnd);
		oos.writeObject(endBehavior.toString());
		oos.writeObject(show.toString());
		oos.writeObject(list);
	}
}
