/*
 * Holds the definition of one roll or menu action: a type code, titles, a dice expression string,
 * critical rules, sounds, script references and nested lists of further expressions. The
 * expression text is worked out on demand: getExpr runs the parse script, then each parse ScriptEx
 * in turn, and falls back to the stored expr; runPostScript and getAdjustment run post and adjust
 * scripts in the same way. Every script run goes through preRunScript and postRunScript, which
 * share a nesting counter kept in system properties. Instances are read back from an
 * Externalizable stream whose leading int decides which fields are present, and are emitted as
 * nested XML blocks by writeXML; reset clears the per-roll outcome between uses.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.ScriptEx;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Most setters for String fields store an empty string as null, so callers can test for presence
 * with a null check. Fields read directly in readExternal skip that normalisation.
 */
public class DiceExpression implements Externalizable
{
	private static final long serialVersionUID = 42108L;

	/**
	 * The value getType(String) returns for null or unknown names. setType and setTypeForButton
	 * reject it because it is below T_Custom, so it never becomes the stored type; as
	 * typeForButton's initial value it means "no button type set".
	 */
	public static final int T_Any = -1;

	/**
	 * Type codes run from 0 to T_Last; setType, setTypeForButton and readExternal all range-check
	 * against T_Custom..T_Last. A new code above T_PowerAttack is only accepted if T_Last is
	 * raised to match.
	 */
	public static final int T_Custom = 0;
	public static final int T_Init = 1;
	public static final int T_Attack = 2;
	public static final int T_Damage = 3;
	public static final int T_Attrib = 4;
	public static final int T_Save = 5;
	public static final int T_Skill = 6;
	public static final int T_Spell = 7;
	public static final int T_CLC = 8;
	public static final int T_BeginMenu = 9;
	public static final int T_EndMenu = 10;
	public static final int T_MenuSep = 11;
	public static final int T_BeginSubMenu = 12;
	public static final int T_EndSubMenu = 13;
	public static final int T_Toggle = 14;
	public static final int T_Field = 15;
	public static final int T_Button = 16;
	public static final int T_SpellSetup = 17;
	public static final int T_ExprList = 18;
	public static final int T_Combo = 19;
	public static final int T_Power = 20;
	public static final int T_Info = 21;	
	public static final int T_Filter = 22;
	public static final int T_PowerAttack = 23;
	public static final int T_Last = 23;	

	
	/**
	 * Maps lowercase names to type codes for getType(String) and validType. Both lookups lowercase
	 * their input first, so every key here must be lowercase. "attrib" and "stat" both map to
	 * T_Attrib, and "any" maps to T_Any.
	 */
	private static final HashMap<String, Integer> typeNames = new HashMap<String, Integer>();

	static {
		typeNames.put("any", T_Any);
		typeNames.put("custom", T_Custom);
		typeNames.put("init", T_Init);
		typeNames.put("attack", T_Attack);
		typeNames.put("damage", T_Damage);
		typeNames.put("attrib", T_Attrib);
		typeNames.put("stat", T_Attrib);
		typeNames.put("save", T_Save);
		typeNames.put("skill", T_Skill);
		typeNames.put("spell", T_Spell);
		typeNames.put("clc", T_CLC);
		typeNames.put("beginmenu", T_BeginMenu);
		typeNames.put("endmenu", T_EndMenu);
		typeNames.put("menusep", T_MenuSep);
		typeNames.put("beginsubmenu", T_BeginSubMenu);
		typeNames.put("endsubmenu", T_EndSubMenu);
		typeNames.put("toggle", T_Toggle);
		typeNames.put("field", T_Field);
		typeNames.put("button", T_Button);
		typeNames.put("spellsetup", T_SpellSetup);
		typeNames.put("exprlist", T_ExprList);
		typeNames.put("combo", T_Combo);
		typeNames.put("power", T_Power);
		typeNames.put("filter", T_Filter);
		typeNames.put("powerattack", T_PowerAttack);		
		typeNames.put("info", T_Info);
	}

	/**
	 * Boolean.getBoolean reads the system property and is false when it is absent or not "true".
	 * Any process that has not set raltaRen.isMaster to true is therefore treated as a player.
	 */
	private static boolean isPlayer()
	{
		return !Boolean.getBoolean("raltaRen.isMaster");
	}

	@Override
	protected void finalize() throws Throwable
	{
		dispose();
	}

	/**
	 * Drops references to strings, lists, UI parts and the owner so they can be collected sooner.
	 * Primitive fields and id are left as they are. After this call, getExpr returns null unless a
	 * script still resolves.
	 */
	public void dispose()
	{
		title = null;
		subTitle = null;
		staticTitle = null;
		icon = null;
		tooltip = null;
		expr = null;
		parse_script = null;
		post_script = null;
		critical = null;
		critical_miss = null;
		raw_title = null;
		desc_title = null;
		modify_on_roll = null;
		postScriptExList = null;
		parseScriptExList = null;
		adjustScriptExList = null;
		staticLabelScript = null;
		hit_list = null;
		dmg_list = null;
		dmg_reduce_list = null;
		hit_reduce_list = null;
		sound = null;
		hand = null;
		target_ac = null;
		rep_expr = null;
		add_to_roll = null;
		hit_sound = null;
		miss_sound = null;
		critical_hit_sound = null;
		critical_miss_sound = null;
		damage_sound = null;
		spell_sound = null;
		applied_effect = null;
		effect = null;
		target_value = null;
		base_expr = null;
		expr_mod = null;
		roll_mod = null;
		colour = null;
		background_colour = null;
		min_value = null;
		owner = null;
		targets = null;
		tableData = null;
		field = null;
		spellSetup = null;
		combo = null;
		filter = null;
		expressionList = null;
		subExpressionList = null;
		buttonList = null;
		armedField = null;
		stowedField = null;
		availableField = null;
	}

	/**
	 * Each instance, including one made by the copy constructor, draws a fresh id here because the
	 * copy constructor does not copy id.
	 */
	private long id = BaseIcon.getUniqueID();
	private int type = T_Custom;
	/**
	 * Stays -1 (T_Any) until a valid code is set; writeXML then falls back to type.
	 */
	private int typeForButton = -1;
	private String title;
	private String subTitle;
	private String staticTitle;
	private String icon;
	private String tooltip;
	private String expr;
	private String parse_script;
	private String post_script;
	private String critical;
	private String critical_miss;
	private String raw_title;
	private String desc_title;
	private String sound;
	private String hand;
	private String target_ac;
	private String rep_expr;
	private String add_to_roll;
	private String hit_sound;
	private String miss_sound;
	private String critical_hit_sound;
	private String critical_miss_sound;
	private String damage_sound;
	private String spell_sound;
	private String applied_effect;
	private String effect;
	private String target_value;
	private String base_expr;
	private String expr_mod;
	private String roll_mod;
	private boolean use_name;
	private boolean ignore_targets;
	private boolean high_to_succeed = true;
	private boolean ignore_suppress;
	private boolean discard_remainder;
	private boolean remainder_round_up;
	private boolean remainder_round_down;
	private boolean max_roll;
	private boolean armed, stowed;
	private Object[] modify_on_roll;
	private ArrayList<ScriptEx> postScriptExList;
	private ArrayList<ScriptEx> parseScriptExList;
	private ArrayList<ScriptEx> adjustScriptExList;
	private boolean from_sheet = true;
	private Object[] hit_list;
	private Object[] dmg_list;
	private Object[] dmg_reduce_list, hit_reduce_list;
	private boolean roll_modified, mods_only, is_hit, is_critical_hit, is_critical_miss, dm_only;
	private String critical_mult;
	/**
	 * Passed to the static label script as the row argument; -1 until setRow is called.
	 */
	private int row = -1;
	private int exclude_above, exclude_below, reroll_above, reroll_below, reroll_above_save, reroll_below_save,
			success_above, success_below;
	/**
	 * Both start at -1; readExternal overwrites them only when the leading int is above 38009.
	 */
	private int total_exprs = -1;
	private int use_expr = -1;
	private double num_remaining;
	private Integer min_value;
	private Color colour, background_colour;
	private BaseIcon owner;
	private BaseIcon targets[];
	private Object tableData[];
	private int ridx = -1; // goes with tableData
	private int atk_num; // current attack number
	private int result;
	private Field field, armedField, stowedField, availableField;
	private boolean available = true;
	private boolean availableFromField;
	private SpellSetup spellSetup;
	private Combo combo;
	private FilterField filter;
	private ArrayList<DiceExpression> expressionList;
	private ArrayList<DiceExpression> subExpressionList;
	private ArrayList<DiceExpression> buttonList;
	private boolean noDamage;
	private int quantity;
	private int curQuantity;
	private boolean aborted;
	private boolean missing_requirement;
	private boolean append_value;
	
	private ScriptEx staticLabelScript;
	
	
	/**
	 * Routed through the setters so empty title, expression or critical strings become null.
	 */
	public DiceExpression(String t, String e, String c)
	{
		setTitle(t);
		setExpr(e);
		setCritical(c);
	}

	public DiceExpression(String t, String e)
	{
		this(t, e, null);
	}

	public DiceExpression()
	{
		this(null, null, null);
	}

	/**
	 * A shallow copy. Arrays, script lists, expression lists, Field, Combo, owner and targets are
	 * shared with the source, so mutating one of them affects both objects. The per-roll outcome
	 * (hit and critical flags, critical multiplier, result) and id are not copied and start at
	 * their defaults.
	 */
	public DiceExpression(DiceExpression de)
	{
		setTitle(de.title);
		setSubTitle(de.subTitle);
		setStaticTitle(de.staticTitle);
		setStaticLabelScript(de.staticLabelScript);
		setIcon(de.icon);
		setTooltip(de.tooltip);
		setExpr(de.expr);
		setParseScript(de.parse_script);
		setPostScript(de.post_script);
		setCritical(de.critical);
		setCriticalMiss(de.critical_miss);
		setFromSheet(de.from_sheet);
		setRawTitle(de.raw_title);
		setDescTitle(de.desc_title);
		setUseName(de.use_name);
		setIgnoreTargets(de.ignore_targets);
		setRollModified(de.roll_modified);
		setModsOnly(de.mods_only);
		setDmOnly(de.dm_only);
		setType(de.type);
		setTypeForButton(de.typeForButton);
		setModifyOnRoll(de.modify_on_roll);
		setPostScriptExList(de.postScriptExList);
		setParseScriptExList(de.parseScriptExList);
		setAdjustScriptExList(de.adjustScriptExList);
		setHitList(de.hit_list);
		setDamageList(de.dmg_list);
		setDamageReduceList(de.dmg_reduce_list);
		setHitReduceList(de.hit_reduce_list);
		setSound(de.sound);
		setHand(de.hand);
		setArmedField(de.armedField);
		setArmed(de.armed);
		setStowedField(de.stowedField);
		setStowed(de.stowed);
		setAvailableField(de.availableField);
		setAvailableFromField(de.availableFromField);
		setTargetAC(de.target_ac);
		setReplacementExpression(de.rep_expr);
		setAddToRoll(de.add_to_roll);
		setHitSound(de.hit_sound);
		setMissSound(de.miss_sound);
		setCriticalHitSound(de.critical_hit_sound);
		setCriticalMissSound(de.critical_miss_sound);
		setDamageSound(de.damage_sound);
		setSpellSound(de.spell_sound);
		setAppliedEffect(de.applied_effect);
		setEffect(de.effect);
		setTargetValue(de.target_value);
		setBaseExpr(de.base_expr);
		setExprMod(de.expr_mod);
		setRollMod(de.roll_mod);
		setHighToSucceed(de.high_to_succeed);
		setIgnoreSuppress(de.ignore_suppress);
		setDiscardRemainder(de.discard_remainder);
		setRemainderRoundUp(de.remainder_round_up);
		setRemainderRoundDown(de.remainder_round_down);
		setMaxRoll(de.max_roll);
		setAppendValue(de.append_value);
		setRow(de.row);
		setExcludeAbove(de.exclude_above);
		setExcludeBelow(de.exclude_below);
		setRerollAbove(de.reroll_above);
		setRerollBelow(de.reroll_below);
		setRerollAboveSave(de.reroll_above_save);
		setRerollBelowSave(de.reroll_below_save);
		setSuccessAbove(de.success_above);
		setSuccessBelow(de.success_below);
		setTotalExprs(de.total_exprs);
		setNumRemaining(de.num_remaining);
		setUseExpr(de.use_expr);
		setColour(de.colour);
		setBackgroundColour(de.background_colour);
		setMinValue(de.min_value);
		setOwner(de.owner);
		setTargets(de.targets);
		setTableRow(de.ridx);
		setAttack(de.atk_num);
		setTableData(de.tableData);
		setField(de.field);
		setAvailable(de.available);
		setNoDamage(de.noDamage);
		setQuantity(de.quantity);
		setAborted(de.aborted);
		setMissingRequirement(de.missing_requirement);
		setCurQuantity(de.curQuantity);
		setSpellSetup(de.spellSetup);
		setCombo(de.combo);
		setFilter(de.filter);
		// The lists are shared, not duplicated, so addExpression on the copy also appends to the
		// source when the source list was non-null.
		setExpressionList(de.getExpressionList());
		setSubExpressionList(de.getSubExpressionList());
		setButtonList(de.getButtonList());
	}

	/**
	 * Builds one expression from several, using dea[0] as the template. dea[0] must be non-null,
	 * and its getExpr must yield text containing a '}'. Example: dea[0] raw title "Sword",
	 * expression "Sword: {1d20+5} vs AC", base "1d20", mod "+5"; dea[1] raw title "Bless",
	 * mods_only, mod "+1". The result is "Sword+Bless: {1d20+5+1} vs AC".
	 */
	public static DiceExpression mergeExprs(DiceExpression[] dea)
	{

		DiceExpression de = new DiceExpression(dea[0]);

		// getExpr runs the parse scripts, so any script-produced expression is what gets split
		// here.
		String s = de.getExpr();

		String title = new String();

		// The combined title joins every non-null raw title with "+" and replaces whatever
		// preceded '{' in the template expression.
		for (int i = 0; i < dea.length; i++) {
			if (dea[i] != null) {
				title += dea[i].getRawTitle();
				if (i < dea.length - 1) {
					title += "+";
				}
			}
		}
		title += ": ";

		// eidx is searched from the '{'. If there is no '}', eidx is -1 and the substring below
		// throws StringIndexOutOfBoundsException.
		int sidx = s.indexOf('{');
		int eidx = s.indexOf('}', sidx);

		String expr_start = title;

		String expr_mid = de.getBaseExpr();
		expr_mid += de.getExprMod();
		// expr_end starts at the closing brace, so the "}" and any trailing text are kept.
		String expr_end = s.substring(eidx);

		for (int i = 1; i < dea.length; i++) {
			if (dea[i] != null) {
				// A mods_only entry contributes only its modifier, with no leading "+" and no base
				// dice.
				if (dea[i].mods_only) {
					s = dea[i].getExprMod();
				}
				else {
					s = "+" + dea[i].getBaseExpr() + dea[i].getExprMod();
				}
				// Pieces that are empty or a bare "+" are dropped; for example, a mods_only entry
				// with no modifier gives "" from getExprMod and adds nothing.
				if (s != null && s.length() != 0 && !s.equals("+")) {
					expr_mid += s;
				}
			}
		}

		de.setExpr(expr_start + "{" + expr_mid + expr_end);

		return de;
	}

	/**
	 * Clears only the outcome of the last roll; the definition fields are untouched, so the same
	 * object can be rolled again.
	 */
	public void reset()
	{
		setIsHit(false);
		setIsCriticalHit(false);
		setIsCriticalMiss(false);
		setCriticalMultiplier(null);
		setResult(0);
		setCurQuantity(0);
		setAborted(false);
	}

	/**
	 * Out-of-range codes, including T_Any, are ignored silently and the previous type is kept.
	 */
	public void setType(int t)
	{
		if (t < T_Custom || t > T_Last) return;
		type = t;
	}

	public int getType()
	{
		return type;
	}

	public void setTypeForButton(int t)
	{
		if (t < T_Custom || t > T_Last) return;
		typeForButton = t;
	}

	public int getTypeForButton()
	{
		return typeForButton;
	}

	
	
	public boolean isAttack()
	{
		return type == T_Attack;
	}

	public boolean isAttrib()
	{
		return type == T_Attrib;
	}

	public boolean isSave()
	{
		return type == T_Save;
	}

	public boolean isSkill()
	{
		return type == T_Skill;
	}

	public boolean isDamage()
	{
		return type == T_Damage;
	}

	public boolean isSpell()
	{
		return type == T_Spell;
	}

	public boolean isInit()
	{
		return type == T_Init;
	}

	public boolean isCustom()
	{
		return type == T_Custom;
	}

	public boolean isCLC()
	{
		return type == T_CLC;
	}
	
	public boolean isPower()
	{
		return type == T_Power;
	}	

	public boolean isInfo()
	{
		return type == T_Info;
	}	
		
	
	public SpellSetup getSpellSetup()
	{
		return spellSetup;
	}

	public void setSpellSetup(SpellSetup ss)
	{
		spellSetup = ss;
	}

	public Combo getCombo()
	{
		return combo;
	}

	public void setCombo(Combo c)
	{
		combo = c;
	}

	public FilterField getFilter()
	{
		return filter;
	}

	public void setFilter(FilterField c)
	{
		filter = c;
	}

	public void setModifyOnRoll(Object[] o)
	{
		modify_on_roll = o;
	}

	public Object[] getModifyOnRoll()
	{
		return modify_on_roll;
	}

	/**
	 * True when any modify-on-roll data is present, whatever it contains.
	 */
	public boolean modifyOnRoll()
	{
		return modify_on_roll != null;
	}

	public void setPostScriptExList(ArrayList<ScriptEx> al)
	{
		postScriptExList = al;
	}

	public ArrayList<ScriptEx> getPostScriptExList()
	{
		return postScriptExList;
	}

	public void setParseScriptExList(ArrayList<ScriptEx> al)
	{
		parseScriptExList = al;
	}

	public ArrayList<ScriptEx> getParseScriptExList()
	{
		return parseScriptExList;
	}

	/**
	 * A non-null but empty list counts as having no parse scripts, which is what keeps getExpr
	 * from iterating it.
	 */
	public boolean hasParseScriptEx()
	{
		return parseScriptExList != null && parseScriptExList.size() > 0;
	}

	public boolean hasPostScriptEx()
	{
		return postScriptExList != null && postScriptExList.size() > 0;
	}

	public void setAdjustScriptExList(ArrayList<ScriptEx> al)
	{
		adjustScriptExList = al;
	}

	public ArrayList<ScriptEx> getAdjustScriptExList()
	{
		return adjustScriptExList;
	}

	public boolean hasAdjustScriptEx()
	{
		return adjustScriptExList != null && adjustScriptExList.size() > 0;
	}

	public void setHitList(Object[] o)
	{
		hit_list = o;
	}

	public Object[] getHitList()
	{
		return hit_list;
	}

	public boolean hasHitList()
	{
		return hit_list != null;
	}

	public void setDamageList(Object[] o)
	{
		dmg_list = o;
	}

	public Object[] getDamageList()
	{
		return dmg_list;
	}

	public boolean hasDamageList()
	{
		return dmg_list != null;
	}

	public void setDamageReduceList(Object[] o)
	{
		dmg_reduce_list = o;
	}

	public Object[] getDamageReduceList()
	{
		return dmg_reduce_list;
	}

	public boolean hasDamageReduceList()
	{
		return dmg_reduce_list != null;
	}

	public void setHitReduceList(Object[] o)
	{
		hit_reduce_list = o;
	}

	public Object[] getHitReduceList()
	{
		return hit_reduce_list;
	}

	public boolean hasHitReduceList()
	{
		return hit_reduce_list != null;
	}

	public void setExcludeAbove(int i)
	{
		exclude_above = i;
	}

	public int getExcludeAbove()
	{
		return exclude_above;
	}

	public void setExcludeBelow(int i)
	{
		exclude_below = i;
	}

	public int getExcludeBelow()
	{
		return exclude_below;
	}

	public void setRerollAbove(int i)
	{
		reroll_above = i;
	}

	public int getRerollAbove()
	{
		return reroll_above;
	}

	public void setRerollBelow(int i)
	{
		reroll_below = i;
	}

	public int getRerollBelow()
	{
		return reroll_below;
	}

	public void setRerollAboveSave(int i)
	{
		reroll_above_save = i;
	}

	public int getRerollAboveSave()
	{
		return reroll_above_save;
	}

	public void setRerollBelowSave(int i)
	{
		reroll_below_save = i;
	}

	public int getRerollBelowSave()
	{
		return reroll_below_save;
	}

	public void setSuccessAbove(int i)
	{
		success_above = i;
	}

	public int getSuccessAbove()
	{
		return success_above;
	}

	public void setSuccessBelow(int i)
	{
		success_below = i;
	}

	public int getSuccessBelow()
	{
		return success_below;
	}

	public void setTotalExprs(int i)
	{
		total_exprs = i;
	}

	public int getTotalExprs()
	{
		return total_exprs;
	}

	public void setNumRemaining(double i)
	{
		num_remaining = i;
	}

	public double getNumRemaining()
	{
		return num_remaining;
	}

	public ArrayList<DiceExpression> getExpressionList()
	{
		return expressionList;
	}

	public void setExpressionList(ArrayList<DiceExpression> expressionList)
	{
		this.expressionList = expressionList;
	}

	/**
	 * The list is created on first use, so a fresh object reports one roll until something is
	 * added.
	 */
	public void addExpression(DiceExpression de)
	{
		if (expressionList == null) {
			expressionList = new ArrayList<DiceExpression>();
		}
		expressionList.add(de);
	}

	/**
	 * Counts this expression plus any extras; both a null list and an empty list give 1. writeXML
	 * uses a result above 1 as its signal that the list is non-empty.
	 */
	public int getNumberOfRolls()
	{
		if (expressionList != null) {
			return expressionList.size() + 1;
		}
		else {
			return 1;
		}
	}

	public int getNumberOfSubRolls()
	{
		if (subExpressionList != null) {
			return subExpressionList.size() + 1;
		}
		else {
			return 1;
		}
	}

	public ArrayList<DiceExpression> getSubExpressionList()
	{
		return subExpressionList;
	}

	public void setSubExpressionList(ArrayList<DiceExpression> subExpressionList)
	{
		this.subExpressionList = subExpressionList;
	}

	public void addSubExpression(DiceExpression de)
	{
		if (subExpressionList == null) {
			subExpressionList = new ArrayList<DiceExpression>();
		}
		subExpressionList.add(de);
	}

	public ArrayList<DiceExpression> getButtonList()
	{
		return buttonList;
	}

	public void setButtonList(ArrayList<DiceExpression> buttonList)
	{
		this.buttonList = buttonList;
	}

	public void addButton(DiceExpression de)
	{
		if (buttonList == null) {
			buttonList = new ArrayList<DiceExpression>();
		}
		buttonList.add(de);
	}

	public void setUseExpr(int i)
	{
		use_expr = i;
	}

	public int getUseExpr()
	{
		return use_expr;
	}

	public void setColour(Color c)
	{
		colour = c;
	}

	public Color getColour()
	{
		return colour;
	}

	public void setBackgroundColour(Color c)
	{
		background_colour = c;
	}

	public Color getBackgroundColour()
	{
		return background_colour;
	}

	/**
	 * Accepts null to clear the minimum; the int overload below always stores a boxed value.
	 */
	public void setMinValue(Integer i)
	{
		min_value = i;
	}

	public void setMinValue(int i)
	{
		min_value = new Integer(i);
	}

	public Integer getMinValue()
	{
		return min_value;
	}

	public Field getField()
	{
		return field;
	}

	public void setField(Field f)
	{
		field = f;
	}

	/**
	 * Case-insensitive lookup; for example, "Stat" becomes "stat" and yields T_Attrib (4). Null or
	 * unmatched names give T_Any.
	 */
	public static int getType(String s)
	{
		if (s == null) return T_Any;
		s = s.toLowerCase();
		Integer i = typeNames.get(s);
		if (i != null) return i;
		return T_Any;
	}

	/**
	 * True for codes T_Custom through T_CLC (0–8) plus T_Toggle and T_Button. Menu markers,
	 * fields, combos, power, info and filter entries are not actions, so matches and equals return
	 * false for them.
	 */
	public boolean validAction()
	{
		return type == T_Toggle || type == T_Button || (type >= T_Custom && type <= T_CLC);
	}

	/**
	 * s must be non-null because it is lowercased before lookup. "any" counts as valid even though
	 * setType would reject its code.
	 */
	public static boolean validType(String s)
	{
		s = s.toLowerCase();

		return typeNames.get(s) != null;
	}

	public void setTitle(String s)
	{
		if (s != null && s.length() > 0) {
			title = s;
		}
		else {
			title = null;
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setSubTitle(String s)
	{
		if (s != null && s.length() > 0) {
			subTitle = s;
		}
		else {
			subTitle = null;
		}
	}

	public String getSubTitle()
	{
		return subTitle;
	}

	public void setStaticTitle(String s)
	{
		if (s != null && s.length() > 0) {
			staticTitle = s;
		}
		else {
			staticTitle = null;
		}
	}

	public String getStaticTitle()
	{
		return staticTitle;
	}

	/**
	 * Appends the hand in parentheses before wrapping; for example, staticTitle "Longsword" and
	 * hand "main" wrap "Longsword (main)". Returns null when there is no static title, even if
	 * hand is set.
	 */
	public String getStaticTitleHtml()
	{
		if (staticTitle != null) {
			if (hand != null) {
				return Mapper.csp.surroundWithHtml(staticTitle + " (" + hand + ")");
			}
			else {
				return Mapper.csp.surroundWithHtml(staticTitle);
			}
		}
		else {
			return null;
		}
	}

	public void setStaticLabelScript(ScriptEx sx)
	{
		staticLabelScript = sx;
	}

	/**
	 * Same as the three-argument form with forPlayers false.
	 */
	public String getStaticTitleFromScript(BaseIcon bi, int num_buttons)
	{
		return getStaticTitleFromScript(bi, num_buttons, false);
	}

	/**
	 * Returns the label produced by the static label script, or null when there is no script, it
	 * cannot be found, it throws, or it yields an empty string. A non-master client with a valid
	 * master connection looks the script up by its cached file from ClientTop; otherwise it looks
	 * it up by name. A player that still has no script builds a ScriptObj from the cached file and
	 * registers it with Mapper.
	 */
	public String getStaticTitleFromScript(BaseIcon bi, int num_buttons, boolean forPlayers)
	{
		if (staticLabelScript != null) {
			ScriptObj so;

			if (!Boolean.getBoolean("raltaRen.isMaster") && SendMsg.isMasterConnectionValid()) {
				so = Mapper.getScript(ClientTop.getInstance().getFileFromCache(staticLabelScript.getScript()));
			}
			else {
				so = Mapper.getScript(staticLabelScript.getScript());
			}

			if (so == null && isPlayer()) {
				try {
					so = new ScriptObj(Mapper.csp, ClientTop.getInstance().getFileFromCache(
							staticLabelScript.getScript()));
					Mapper.addScript(so);
				}
				catch (NoClassDefFoundError ex) {
					so = null; // ignore
				}
				catch (Exception ex) {
					Mapper.updateDebug("Could not executue script:  scripting unavailable.");
					so = null;
				}
			}

			if (so != null) {
				String s = null;
				// The script's own CSParser is swapped for Mapper.csp only for this call and
				// restored afterwards. Because exceptions from getLabel are caught first, the
				// restore always runs.
				CSParser csp = so.getCSP();
				so.setCSP(Mapper.csp);
				try {
					// Sets the privilege flag directly instead of through the nesting counter that
					// preRunScript uses, and clears it to false after the call regardless of its
					// earlier value.
					System.setProperty("raltaRen.privilegedScript", Boolean.toString(true));
					s = so.getLabel(bi, getRow(), staticLabelScript, num_buttons, forPlayers);
				}
				catch (Exception ex) {
					Mapper.updateDebug(ex);
				}
				so.setCSP(csp);

				System.setProperty("raltaRen.privilegedScript", Boolean.toString(false));

				if (s != null && s.length() > 0) {
					return s;
				}
			}
			else {
				Mapper.updateDebug("Script not found: " + staticLabelScript);
			}
		}

		return null;
	}

	public void setIcon(String s)
	{
		if (s != null && s.length() > 0) {
			icon = s;
		}
		else {
			icon = null;
		}
	}

	public String getIcon()
	{
		return icon;
	}

	public long getId()
	{
		return id;
	}

	public void setTooltip(String s)
	{
		if (s != null && s.length() > 0) {
			tooltip = s;
		}
		else {
			tooltip = null;
		}
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public void setRawTitle(String s)
	{
		if (s != null && s.length() > 0) {
			raw_title = s;
		}
		else {
			raw_title = null;
		}
	}

	/**
	 * Falls back to title when no raw title is set, so mergeExprs and getDescTitle still get a
	 * name.
	 */
	public String getRawTitle()
	{
		if (raw_title != null) {
			return raw_title;
		}
		else {
			return title;
		}
	}

	public void setDescTitle(String s)
	{
		if (s != null && s.length() > 0) {
			desc_title = s;
		}
		else {
			desc_title = null;
		}
	}

	/**
	 * Resolves in the order desc title, then raw title, then title; matches and equals compare
	 * against this value.
	 */
	public String getDescTitle()
	{
		if (desc_title != null) {
			return desc_title;
		}
		else {
			return getRawTitle();
		}
	}

	public void setNoDamage(boolean b)
	{
		noDamage = b;
	}

	public boolean noDamage()
	{
		return noDamage;
	}

	public void setQuantity(int i)
	{
		quantity = i;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setAborted(boolean b)
	{
		aborted = b;
	}

	public boolean isAborted()
	{
		return aborted;
	}

	public void setMissingRequirement(boolean b)
	{
		missing_requirement = b;
	}

	public boolean missingRequirement()
	{
		return missing_requirement;
	}

	public void setCurQuantity(int i)
	{
		curQuantity = i;
	}

	public int getCurQuantity()
	{
		return curQuantity;
	}

	public void setAvailable(boolean b)
	{
		available = b;
	}

	public boolean isAvailable()
	{
		return available;
	}

	public void setIgnoreTargets(boolean b)
	{
		ignore_targets = b;
	}

	public boolean ignoreTargets()
	{
		return ignore_targets;
	}

	public void setUseName(boolean b)
	{
		use_name = b;
	}

	public boolean useName()
	{
		return use_name;
	}

	public void setRollModified(boolean b)
	{
		roll_modified = b;
	}

	public boolean rollModified()
	{
		return roll_modified;
	}

	public void setModsOnly(boolean b)
	{
		mods_only = b;
	}

	public boolean modsOnly()
	{
		return mods_only;
	}

	public void setDmOnly(boolean b)
	{
		dm_only = b;
	}

	public boolean dmOnly()
	{
		return dm_only;
	}

	public void setIsHit(boolean b)
	{
		is_hit = b;
	}

	public boolean isHit()
	{
		return is_hit;
	}

	public void setIsCriticalMiss(boolean b)
	{
		is_critical_miss = b;
	}

	public boolean isCriticalMiss()
	{
		return is_critical_miss;
	}

	public void setIsCriticalHit(boolean b)
	{
		is_critical_hit = b;
	}

	public boolean isCriticalHit()
	{
		return is_critical_hit;
	}

	public void setCriticalMultiplier(String s)
	{
		critical_mult = s;
	}

	/**
	 * Non-empty multipliers get a leading space so they can be appended straight to text, for
	 * example "x2" becomes " x2". Null and "" are returned unchanged.
	 */
	public String getCriticalMultiplier()
	{
		if (critical_mult != null && critical_mult.length() > 0) {
			return " " + critical_mult;
		}
		else {
			return critical_mult;
		}
	}

	public String getParseScript()
	{
		return parse_script;
	}

	public void setParseScript(String s)
	{
		if (s != null && s.length() > 0) {
			parse_script = s;
		}
		else {
			parse_script = null;
		}
	}

	public String getPostScript()
	{
		return post_script;
	}

	public void setPostScript(String s)
	{
		if (s != null && s.length() > 0) {
			post_script = s;
		}
		else {
			post_script = null;
		}
	}

	/**
	 * Concatenates the output of post_script and then each post ScriptEx in list order; a null or
	 * unfound script contributes nothing. Returns null rather than "" when nothing produced text.
	 */
	public String runPostScript()
	{
		StringBuilder sb = new StringBuilder();

		String r1 = runScript(post_script, null);

		if (r1 != null) {
			sb.append(r1);
		}

		if (postScriptExList != null && postScriptExList.size() > 0) {
			for (ScriptEx sx : postScriptExList) {
				r1 = runScript(sx.getScript(), sx);

				if (r1 != null) {
					sb.append(r1);
				}
			}
		}

		if (sb.length() > 0) {
			return sb.toString();
		}
		else {
			return null;
		}
	}

	/**
	 * Resolves a script name to a ScriptObj using the same lookup as getStaticTitleFromScript. A
	 * player that falls back to building the object from the cache registers it only when
	 * forClient() is true. A non-null return means the counter has been incremented, and the
	 * caller must call postRunScript exactly once.
	 */
	private ScriptObj preRunScript(String script)
	{
		if (script != null) {
			ScriptObj so;

			if (!Boolean.getBoolean("raltaRen.isMaster") && SendMsg.isMasterConnectionValid()) {
				so = Mapper.getScript(ClientTop.getInstance().getFileFromCache(script));
			}
			else {
				so = Mapper.getScript(script);
			}

			if (so == null && isPlayer()) {
				try {
					so = new ScriptObj(ClientTop.getInstance().getFileFromCache(script));
					if (so.forClient()) {
						Mapper.addScript(so);
					}
				}
				catch (NoClassDefFoundError ex) {
					so = null; // ignore
				}
				catch (Exception ex) {
					Mapper.updateDebug("Could not executue script:  scripting unavailable.");
					so = null;
				}
			}

			if (so != null) {
				// nesting counter: privilege is granted on the first run and revoked in postRunScript
				Integer pvi = Integer.getInteger("raltaRen.privilegedScriptVal");
				int pv = 0;
				if (pvi != null) {
					pv = pvi;
				}

				// Example: an outer run takes the counter from 0 to 1 and raises the flag; a
				// script run from inside it takes it to 2 and leaves the flag alone.
				pv++;
				System.setProperty("raltaRen.privilegedScriptVal", Integer.toString(pv));

				if (pv == 1) {
					System.setProperty("raltaRen.privilegedScript", Boolean.toString(true));
				}

				return so;
			}

			// Reached when a name was given but no object was found. The counter is not touched,
			// so callers must skip postRunScript in this case, as runScript and runAdjustScript
			// do.
			Mapper.updateDebug("Script not found: " + script);
		}

		return null;
	}

	/**
	 * The property must already hold a number from preRunScript; if it is absent, unboxing pvi
	 * throws NullPointerException. Continuing the earlier example, the inner call drops the
	 * counter from 2 to 1 and the outer call drops it from 1 to 0, which clears the flag.
	 */
	private void postRunScript()
	{
		Integer pvi = Integer.getInteger("raltaRen.privilegedScriptVal");
		int pv = pvi.intValue();

		pv--;
		System.setProperty("raltaRen.privilegedScriptVal", Integer.toString(pv));

		if (pv == 0) {
			System.setProperty("raltaRen.privilegedScript", Boolean.toString(false));
		}
	}

	/**
	 * Gives the script the full roll context: owner, targets, this object, attack number, table
	 * row and data, field and the ScriptEx. A thrown exception is logged and treated as no output.
	 * postRunScript runs after the catch, so the counter stays balanced even when the script
	 * fails.
	 */
	private String runScript(String script, ScriptEx sx)
	{
		ScriptObj so = preRunScript(script);

		if (so != null) {
			String s = null;
			try {
				s = so.parse(owner, targets, this, atk_num, ridx, tableData, field, sx);
			}
			catch (Exception ex) {
				Mapper.updateDebug(ex);
			}

			postRunScript();

			if (s != null && s.length() > 0) {
				return s;
			}
		}

		return null;
	}

	/**
	 * Same wrapping as runScript but returns the array from adjustResult, or null when the script
	 * is missing, fails or returns null.
	 */
	private Object[] runAdjustScript(String script, ScriptEx sx, BaseIcon tbi, int originalAmount)
	{
		ScriptObj so = preRunScript(script);

		if (so != null) {
			Object[] s = null;
			try {
				s = so.adjustResult(owner, tbi, originalAmount, this, atk_num, ridx, tableData, field, sx);
			}
			catch (Exception ex) {
				Mapper.updateDebug(ex);
			}

			postRunScript();

			return s;
		}

		return null;
	}

	public void setExpr(String s)
	{
		if (s != null && s.length() > 0) {
			expr = s;
		}
		else {
			expr = null;
		}
	}

	/**
	 * Negative attack numbers are clamped to 0.
	 */
	public void setAttack(int i)
	{
		if (i < 0) {
			atk_num = 0;
		}
		else {
			atk_num = i;
		}
	}

	public int getAttack()
	{
		return atk_num;
	}

	public void setTableRow(int i)
	{
		ridx = i;
	}

	public int getTableRow()
	{
		return ridx;
	}

	public void setTableData(Object[] o)
	{
		tableData = o;
	}

	public Object[] getTableData()
	{
		return tableData;
	}

	/**
	 * True when any source of expression text exists. getExpr can still return null if every
	 * script returns nothing and expr is null.
	 */
	public boolean hasExpr()
	{
		return expr != null || parse_script != null
				|| (parseScriptExList != null && parseScriptExList.size() > 0);
	}

	public String getRawExpr()
	{
		return expr;
	}

	/**
	 * The first non-empty result wins, in the order parse_script, parse ScriptEx list in list
	 * order, then the stored expr. Scripts run again on every call, so any side effects they have
	 * repeat each time the expression is read.
	 */
	public String getExpr()
	{
		String s;

		s = runScript(parse_script, null);

		if (s != null) return s;

		if (parseScriptExList != null && parseScriptExList.size() > 0) {
			for (ScriptEx sx : parseScriptExList) {
				s = runScript(sx.getScript(), sx);

				if (s != null) return s;
			}
		}

		return expr;
	}

	/**
	 * The first adjust script that returns a non-null array decides the result. With no scripts,
	 * or when all return null, the amount passes through unchanged; for example, 7 gives {7, ""}.
	 */
	public Object[] getAdjustment(BaseIcon bi, int originalAmount)
	{

		if (hasAdjustScriptEx()) {
			for (ScriptEx sx : adjustScriptExList) {
				Object[] s = runAdjustScript(sx.getScript(), sx, bi, originalAmount);

				if (s != null) return s;
			}
		}

		return new Object[] { originalAmount, "" };
	}

	public void setCritical(String s)
	{
		if (s != null && s.length() > 0) {
			critical = s;
		}
		else {
			critical = null;
		}
	}

	public String getCritical()
	{
		return critical;
	}

	public void setCriticalMiss(String s)
	{
		if (s != null && s.length() > 0) {
			critical_miss = s;
		}
		else {
			critical_miss = null;
		}
	}

	public String getCriticalMiss()
	{
		return critical_miss;
	}

	public void setHitSound(String s)
	{
		if (s != null && s.length() != 0)
			hit_sound = s;
		else
			hit_sound = null;
	}

	public String getHitSound()
	{
		return hit_sound;
	}

	public void setMissSound(String s)
	{
		if (s != null && s.length() != 0)
			miss_sound = s;
		else
			miss_sound = null;
	}

	public String getMissSound()
	{
		return miss_sound;
	}

	public void setCriticalHitSound(String s)
	{
		if (s != null && s.length() != 0)
			critical_hit_sound = s;
		else
			critical_hit_sound = null;
	}

	public String getCriticalHitSound()
	{
		return critical_hit_sound;
	}

	public void setCriticalMissSound(String s)
	{
		if (s != null && s.length() != 0)
			critical_miss_sound = s;
		else
			critical_miss_sound = null;
	}

	public String getCriticalMissSound()
	{
		return critical_miss_sound;
	}

	public void setDamageSound(String s)
	{
		if (s != null && s.length() != 0)
			damage_sound = s;
		else
			damage_sound = null;
	}

	public String getDamageSound()
	{
		return damage_sound;
	}

	public void setSpellSound(String s)
	{
		if (s != null && s.length() != 0)
			spell_sound = s;
		else
			spell_sound = null;
	}

	public String getSpellSound()
	{
		return spell_sound;
	}

	public void setAppliedEffect(String s)
	{
		if (s != null && s.length() != 0)
			applied_effect = s;
		else
			applied_effect = null;
	}

	public String getAppliedEffect()
	{
		return applied_effect;
	}

	public void setSound(String s)
	{
		if (s != null && s.length() != 0)
			sound = s;
		else
			sound = null;
	}

	public String getSound()
	{
		return sound;
	}

	public void setHand(String s)
	{
		if (s != null && s.length() != 0)
			hand = s;
		else
			hand = null;
	}

	public String getHand()
	{
		return hand;
	}

	public void setArmed(boolean b)
	{
		armed = b;
	}

	public boolean isArmed()
	{
		return armed;
	}

	public void setArmedField(Field f)
	{
		armedField = f;
	}

	public boolean hasArmed()
	{
		return armedField != null;
	}

	public Field getArmedField()
	{
		return armedField;
	}

	public void setStowed(boolean b)
	{
		stowed = b;
	}

	public boolean isStowed()
	{
		return stowed;
	}

	public void setStowedField(Field f)
	{
		stowedField = f;
	}

	public boolean hasStowed()
	{
		return stowedField != null;
	}

	public Field getStowedField()
	{
		return stowedField;
	}

	public void setAvailableField(Field f)
	{
		availableField = f;
	}

	public void setAvailableFromField(boolean b)
	{
		availableFromField = b;
	}
	
	public boolean isAvailableFromField()
	{
		return availableFromField;
	}
	
	
	public boolean hasAvailable()
	{
		return availableField != null;
	}

	public Field getAvailableField()
	{
		return availableField;
	}

	public void setTargetAC(String s)
	{
		if (s != null && s.length() != 0)
			target_ac = s;
		else
			target_ac = null;
	}

	public String getTargetAC()
	{
		return target_ac;
	}

	public void setReplacementExpression(String s)
	{
		if (s != null && s.length() != 0)
			rep_expr = s;
		else
			rep_expr = null;
	}

	public String getReplacementExpression()
	{
		return rep_expr;
	}

	public void setAddToRoll(String s)
	{
		if (s != null && s.length() != 0)
			add_to_roll = s;
		else
			add_to_roll = null;
	}

	/**
	 * Never returns null: an unset value gives "" and a set one is trimmed, so callers can append
	 * it directly.
	 */
	public String getAddToRoll()
	{
		if (add_to_roll != null) {
			return add_to_roll.trim();
		}
		return "";
	}

	public void setEffect(String s)
	{
		if (s != null && s.length() != 0)
			effect = s;
		else
			effect = null;
	}

	public String getEffect()
	{
		return effect;
	}

	public void setOwner(BaseIcon bi)
	{
		owner = bi;
	}

	public BaseIcon getOwner()
	{
		return owner;
	}

	public void setTargets(BaseIcon[] o)
	{
		targets = o;
	}

	public BaseIcon[] getTargets()
	{
		return targets;
	}

	public void setTargetValue(String s)
	{
		if (s != null && s.length() != 0) {
			target_value = s;
		}
		else {
			target_value = null;
		}
	}

	public String getTargetValue()
	{
		return target_value;
	}

	public void setBaseExpr(String s)
	{
		if (s != null && s.length() != 0) {
			base_expr = s;
		}
		else {
			base_expr = null;
		}
	}

	public String getBaseExpr()
	{
		return base_expr;
	}

	public void setExprMod(String s)
	{
		if (s != null && s.length() != 0) {
			expr_mod = s;
		}
		else {
			expr_mod = null;
		}
	}

	/**
	 * Returns "" when unset; mergeExprs relies on this to skip empty modifiers instead of
	 * inserting "null".
	 */
	public String getExprMod()
	{
		if (expr_mod != null) {
			return expr_mod;
		}
		return "";
	}

	public void setRollMod(String s)
	{
		if (s != null && s.length() != 0) {
			roll_mod = s;
		}
		else {
			roll_mod = null;
		}
	}

	public String getRollMod()
	{
		if (roll_mod != null) {
			return roll_mod;
		}
		return "";
	}

	public void setHighToSucceed(boolean b)
	{
		high_to_succeed = b;
	}

	public boolean highToSucceed()
	{
		return high_to_succeed;
	}

	public void setIgnoreSuppress(boolean b)
	{
		ignore_suppress = b;
	}

	public boolean getIgnoreSuppress()
	{
		return ignore_suppress;
	}

	public void setDiscardRemainder(boolean b)
	{
		discard_remainder = b;
	}

	public boolean discardRemainder()
	{
		return discard_remainder;
	}

	public void setRemainderRoundUp(boolean b)
	{
		remainder_round_up = b;
	}

	public boolean remainderRoundUp()
	{
		return remainder_round_up;
	}

	public void setRemainderRoundDown(boolean b)
	{
		remainder_round_down = b;
	}

	public boolean remainderRoundDown()
	{
		return remainder_round_down;
	}

	public void setMaxRoll(boolean b)
	{
		max_roll = b;
	}

	public boolean maxRoll()
	{
		return max_roll;
	}

	public void setAppendValue(boolean b)
	{
		append_value = b;
	}

	public boolean appendValue()
	{
		return append_value;
	}

	
	public void setFromSheet(boolean b)
	{
		from_sheet = b;
	}

	public boolean fromSheet()
	{
		return from_sheet;
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int r)
	{
		row = r;
	}

	public int getResult()
	{
		return result;
	}

	public void setResult(int r)
	{
		result = r;
	}

	/**
	 * Takes a DiceExpression rather than Object, so this is an overload and calls through an
	 * Object reference still use Object.equals. Both objects must be valid actions, and their desc
	 * titles are compared case-insensitively.
	 */
	public boolean equals(DiceExpression de)
	{
		if (de.validAction()) {
			return matches(de.getDescTitle());
		}

		return false;
	}

	/**
	 * Example: a desc title of "Longsword" matches "longsword". Non-action types and a null desc
	 * title never match.
	 */
	public boolean matches(String s)
	{
		if (validAction()) {
			String ss = getDescTitle();

			if (ss != null) {
				return ss.equalsIgnoreCase(s);
			}
			else {
				return false;
			}
		}

		return false;
	}

	@Override
	public String toString()
	{
		return "DiceExpression: " + " title=|" + title + "|" + "  icon=|" + icon + "|" + "  tooltip=|" + tooltip
				+ "|" + "  raw_title=|" + raw_title + "|" + "  expr=|" + expr + "|" + "  critical=|"
				+ critical + "|" + "  type=" + type + "  from_sheet=" + from_sheet + "  row=" + row;
	}

	/**
	 * Fields are read positionally, so the order of reads here must match the writer's order
	 * exactly. The guards run in stream order, not in numeric order.
	 */
	public void readExternal(ObjectInput oi) throws IOException
	{

		// the first int is either the type itself or a format version followed by the type
		int ifv = oi.readInt();

		// A leading int from 0 to T_Last is the bare type with no format number. In that case
		// every "ifv > N" guard is false, and only title, expr, critical, raw_title and from_sheet
		// are read.
		if (ifv >= T_Custom && ifv <= T_Last) {
			type = ifv;
		}
		else {
			type = oi.readInt();
		}

		// If a class cannot be found, the field is set to null and reading continues with the next
		// object.
		try {
			title = (String) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			title = null;
		}

		if (ifv > 38018) {
			try {
				staticTitle = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				staticTitle = null;
			}
		}

		if (ifv > 38003) {
			try {
				icon = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				icon = null;
			}

			try {
				tooltip = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				tooltip = null;
			}
		}

		try {
			expr = (String) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			expr = null;
		}

		try {
			critical = (String) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			critical = null;
		}

		if (ifv > 38013) {
			try {
				critical_miss = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				critical_miss = null;
			}
		}

		try {
			raw_title = (String) oi.readObject();
		}
		catch (ClassNotFoundException e) {
			raw_title = null;
		}

		if (ifv > 38019) {
			try {
				desc_title = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				desc_title = null;
			}
		}

		if (ifv > 38003) {
			try {
				modify_on_roll = (Object[]) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				modify_on_roll = null;
			}

			try {
				sound = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				sound = null;
			}
		}

		if (ifv > 38023) {
			try {
				hand = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				hand = null;
			}
		}

		if (ifv > 38025) {
			try {
				target_ac = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				target_ac = null;
			}
		}

		if (ifv > 38024) {
			try {
				rep_expr = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				rep_expr = null;
			}
		}

		if (ifv > 38021) {
			try {
				postScriptExList = (ArrayList<ScriptEx>) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				postScriptExList = null;
			}
		}

		if (ifv > 38022) {
			try {
				parseScriptExList = (ArrayList<ScriptEx>) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				parseScriptExList = null;
			}
		}

		if (ifv > 38004) {
			try {
				target_value = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				target_value = null;
			}
		}

		if (ifv > 38008) {
			try {
				base_expr = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				base_expr = null;
			}

			try {
				expr_mod = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				expr_mod = null;
			}
		}

		if (ifv > 38005) {
			try {
				effect = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				effect = null;
			}
		}

		// Read in every format, between the object fields and the int blocks.
		from_sheet = oi.readBoolean();

		if (ifv > 38006) {
			exclude_above = oi.readInt();
			exclude_below = oi.readInt();
			reroll_above = oi.readInt();
			reroll_below = oi.readInt();
			reroll_above_save = oi.readInt();
			reroll_below_save = oi.readInt();

			success_above = oi.readInt();
			success_below = oi.readInt();
		}

		// The six sounds share one try block, so a failure on any of them nulls all six.
		if (ifv > 38007) {
			try {
				hit_sound = (String) oi.readObject();
				miss_sound = (String) oi.readObject();
				critical_hit_sound = (String) oi.readObject();
				critical_miss_sound = (String) oi.readObject();
				damage_sound = (String) oi.readObject();
				spell_sound = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				hit_sound = null;
				miss_sound = null;
				critical_hit_sound = null;
				critical_miss_sound = null;
				damage_sound = null;
				spell_sound = null;
			}
		}

		if (ifv > 38010) {
			try {
				applied_effect = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
				applied_effect = null;
			}
		}

		if (ifv > 38009) {
			total_exprs = oi.readInt();
			use_expr = oi.readInt();
		}

		if (ifv > 38020) {
			num_remaining = oi.readInt();
		}

		// From here on, a ClassNotFoundException leaves the field at its current value instead of
		// nulling it.
		if (ifv > 38012) {
			try {
				colour = (Color) oi.readObject();
			}
			catch (ClassNotFoundException e) {
			}
		}

		if (ifv > 38014) {
			try {
				min_value = (Integer) oi.readObject();
			}
			catch (ClassNotFoundException e) {
			}
		}

		if (ifv > 38015) {
			try {
				parse_script = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
			}
		}

		if (ifv > 38016) {
			try {
				post_script = (String) oi.readObject();
			}
			catch (ClassNotFoundException e) {
			}
		}

		// Nested expressions are read recursively through their own readExternal.
		if (ifv > 38017) {
			try {
				expressionList = (ArrayList<DiceExpression>) oi.readObject();
				subExpressionList = (ArrayList<DiceExpression>) oi.readObject();
				buttonList = (ArrayList<DiceExpression>) oi.readObject();
			}
			catch (ClassNotFoundException e) {
			}
		}
	}

	public void writeExternal(ObjectOutput oo) throws IOException
	{
	}

	/**
	 * Writes a dice-expr block with id, title, sub-title, info flag and resolved type, then
	 * recursively writes nested expr-list and sub-list blocks. Every startBlock is paired with a
	 * finishBlock so the blocks stay balanced.
	 */
	public void writeXML(XMLUtil xml) throws IOException
	{
		xml.startBlock("dice-expr");

		xml.addTag("id", id);
		xml.addTag("title", title);
		xml.addTag("sub-title", subTitle);
		xml.addTag("is-info", isInfo());
		int roll_type;
		
		// When sub-expressions exist, the first one decides the written type: its button type if
		// set, otherwise its type. Example: typeForButton -1 and type 2 give 2.
		if (getNumberOfSubRolls() > 1) {
			roll_type = getSubExpressionList().get(0).getTypeForButton();
			if (roll_type == DiceExpression.T_Any) {
				roll_type = getSubExpressionList().get(0).getType();
			}
		}
		else {
			roll_type = getTypeForButton();
			if (roll_type == DiceExpression.T_Any) {
				roll_type = getType();
			}			
		}
			
		xml.addTag("type", roll_type);

		// A count above 1 means the list is non-null and non-empty, so the loop cannot hit a null
		// list.
		if (getNumberOfRolls() > 1) {
			xml.startBlock("expr-list");

			for (DiceExpression tde : getExpressionList()) {
				tde.writeXML(xml);
			}

			xml.finishBlock();
		}

		if (getNumberOfSubRolls() > 1) {
			xml.startBlock("sub-list");

			for (DiceExpression tde : getSubExpressionList()) {
				tde.writeXML(xml);
			}

			xml.finishBlock();
		}

		xml.finishBlock();
	}
}
