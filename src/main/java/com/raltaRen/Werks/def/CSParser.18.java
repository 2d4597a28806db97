package com.raltaRen.Werks.def;
import com.raltaRen.Werks.gui.MyCalendar;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CSParser implements Externalizable
{
	private String id;
	private String tag;
	private ArrayList<String> altTags;
	private String styleSheet;
	private String gameDesc;
	private boolean isValid;
	public HashMap diceTable = new HashMap();
	private ArrayList pageList = new ArrayList();
	private HashMap fieldTable = new HashMap();
	
	private int portraitCount = 0;
	
	private int spellSetupCount = 0;
	
	private HashMap tableHash = new HashMap();
	public HashMap tokenTable = new HashMap();
	private HashMap<String, ArrayList<String>> arrayTable = new HashMap<String, ArrayList<String>>();
	
	private boolean rerollCritical;
	private boolean treatDataAsModifiers;
	private boolean randomizeHP;
	private boolean initHighToLow;
	private boolean hpsCountDown = true;
	private boolean alwaysRoundDown;
	private boolean alwaysRoundUp;
	private boolean specialIconEffectHandling;
	private boolean useSI;
	private boolean useEnglish;
	private boolean useSquares;
	private boolean excludeHPtempMod;
	private boolean excludeAttackAppend;
	private boolean excludeTargetValue;

	private int criticalHit = -1;
	private int criticalMiss = -1;
	private String criticalMultiplier = "";
	private boolean higherThanACtoHit;
	private int maxCombinedRolls = 1;

	
	private int roundDur = 10;
	private String combatStartSound;
	private String initSound;
	private String roundSound;
	private String diceSound = "sounds/dice.wav";
	private String armedSound = "sounds/arm.wav";
	private String disarmedSound = "sounds/disarm.wav";
	private String healSound = "sounds/heal.wav";
	private String harmSound = "sounds/damage.wav";
	private String levelUpSound = "sounds/level-up.wav";
	private String xpSound = "sounds/xp.wav";
	private String addTargetSound = "sounds/add-target.wav";
	private String removeTargetSound = "sounds/remove-target.wav";
	private String adjustHpScript;
	private String initEventScript;
	
	
	private Field disabledField;
	private Field disabledCompareField;
	private Field deadField;
	private Field deadCompareField;
	private Field bloodiedField;
	private Field bloodiedCompareField;
	private ArrayList<Modifier> deadModList;
	private ArrayList<Modifier> bloodiedModList;
	private ArrayList<Modifier> disabledModList;
	private Field taField;
	private Field sizeField;
	private Field scaleField;
	private Field altField;
	private Field lightField;
	private Field attacksField;
	private Field soundField;
	private Field cxpField;
	private Field nxpField;
	private Field cfField;
	private Field playerField;
	private Field classField;
	private Table tempModTable;
	private Field hdField;
	private Field recritField;

	private int disabledThreshold;
	private double disabledMultiplier;
	private double deadMultiplier;
	private double bloodiedMultiplier;
	private double defaultSize = 2.5;
	private double defaultThreat;
	private double defaultLight;
	
	private int deadThreshold;
	private int bloodiedThreshold;
	private ArrayList<Conditions> conditionsList;
	private ArrayList tipList;
	private ModPool modPool;
	
	private ArrayList<ExpressionTab> expressionTabList;
	
	
	private ArrayList<IconEffect> effectsList = new ArrayList<IconEffect>();
	private MyCalendar calendar;

	private boolean mods_only_on_combine;
	
	private String defaultSuccessAbove;
	private String defaultSuccessBelow;
	private String defaultRerollAbove;
	private String defaultRerollAboveSave;
	private String defaultRerollBelow;
	private String defaultRerollBelowSave;
	private String defaultExcludeAbove;
	private String defaultExcludeBelow;
	private int quickStatSizeX;
	private int quickStatSizeY;
	private ArrayList<EditableTable> editableTables = new ArrayList<EditableTable>();
	private boolean no_special_init_handling;
	private boolean healFromZero;
	
	private int npcDeadThreshold;
	private double npcDeadMultiplier;
	private ArrayList<Modifier> npcDeadModList;
	private Field npcDeadField;
	private Field npcDeadCompareField;
	
	class ModPool implements Serializable
	{
		private static final long serialVersionUID = 5566990L;
		ArrayList poolList = new ArrayList();
		String die_to_use;
		Die dieToUse;
		
		protected void finalize() throws Throwable
		{
			die_to_use = null;
			dieToUse = null;
			if ( poolList != null )
			{
				poolList.clear();
				poolList = null;
			}
		}
		public ModPool()
		{
		}
		private void readObject(ObjectInputStream ois) throws IOException
		{
			try 
			{
				dieToUse = (Die)ois.readObject();
				poolList = (ArrayList)ois.readObject();
			} 
			catch (ClassNotFoundException e) {}
		}
		private void writeObject(ObjectOutputStream oos) throws IOException
		{
			oos.writeObject(dieToUse);
			oos.writeObject(poolList);
		}
	}

	class Available
	{
		boolean isAvailable = true;
		boolean boolField;
		double num;
	}
	
	public void readExternal(ObjectInput oi) throws IOException
	{
		Mapper.csp = this;
		try 
		{
			id = (String)oi.readObject();
			tag = (String)oi.readObject();
			altTags = (ArrayList<String>)oi.readObject();
			styleSheet = (String)oi.readObject();
			gameDesc = (String)oi.readObject();

			Object[] o = (Object[])oi.readObject();																//diceTable
			if ( o != null && o.length > 0 )
			{
				for ( int i = 0; i < o.length; i++ ) diceTable.put(((Die)o[i]).id, o[i]);
			}
			o = (Object[])oi.readObject();																//tableHash
			if ( o != null && o.length > 0 )
			{
				for ( int i = 0; i < o.length; i++ )
				{
					if ( o[i] instanceof Table )  tableHash.put(((Table)o[i]).table_tag, o[i]);
					else if ( o[i] instanceof Field ) tableHash.put(((Field)o[i]).tag, o[i]);
					else if ( o[i] instanceof Note ) tableHash.put(((Note)o[i]).tag, o[i]);
					else if ( o[i] instanceof Portrait ) tableHash.put("portrait"+(portraitCount++), o[i]);
					else if ( o[i] instanceof SpellSetup ) tableHash.put("spellSetup"+(spellSetupCount++), o[i]);
					else System.out.println("1.Unknown: "+o);
				}
			}
			pageList = (ArrayList<Object>)oi.readObject();																			//pageList
			o = (Object[])oi.readObject();																				//fieldTable
			if ( o != null && o.length > 0 )
			{
				for ( int i = 0; i < o.length; i++ )
				{
					if ( o[i] instanceof Field )
					{
						Field f = (Field)o[i];
						if ( f.id != null ) fieldTable.put(f.id, f);
						if ( f.tag != null ) fieldTable.put(f.tag, f);
						if ( f.token_name != null && f.token_name.length() > 0 ) tokenTable.put(f.token_name.toUpperCase(), f);
					}
					else if ( o[i] instanceof Table )
					{
						Table t = (Table)o[i];
						if ( t.id != null ) fieldTable.put(t.id, t);
					}
					else System.out.println("2.Unknown: "+o);
				}
			}
			rerollCritical = oi.readBoolean();
			treatDataAsModifiers = oi.readBoolean();
			useSI = oi.readBoolean();
			useEnglish = oi.readBoolean();
			useSquares = oi.readBoolean();
			specialIconEffectHandling = oi.readBoolean();
			randomizeHP = oi.readBoolean();
			
			combatStartSound = (String)oi.readObject();
			initSound = (String)oi.readObject();
			roundSound = (String)oi.readObject();
			diceSound = (String)oi.readObject();
			armedSound = (String)oi.readObject();
			disarmedSound = (String)oi.readObject();
			healSound = (String)oi.readObject();
			harmSound = (String)oi.readObject();
			levelUpSound = (String)oi.readObject();
			xpSound = (String)oi.readObject();
			addTargetSound = (String)oi.readObject();
			removeTargetSound = (String)oi.readObject();
			
			initHighToLow = oi.readBoolean();
			hpsCountDown = oi.readBoolean();
			alwaysRoundDown = oi.readBoolean();
			alwaysRoundUp = oi.readBoolean();
			criticalHit = oi.readInt();
			criticalMiss = oi.readInt();
			roundDur = oi.readInt();
			quickStatSizeX = oi.readInt();
			quickStatSizeY = oi.readInt();
			mods_only_on_combine = oi.readBoolean();
			no_special_init_handling = oi.readBoolean();
			healFromZero = oi.readBoolean();
			criticalMultiplier = (String)oi.readObject();
			higherThanACtoHit = oi.readBoolean();
			excludeHPtempMod = oi.readBoolean();
			excludeAttackAppend = oi.readBoolean();
			excludeTargetValue = oi.readBoolean();
			maxCombinedRolls = oi.readInt();
			
			disabledField = (Field)oi.readObject();
			disabledCompareField = (Field)oi.readObject();
			deadField = (Field)oi.readObject();
			deadCompareField = (Field)oi.readObject();
			npcDeadField = (Field)oi.readObject();
			npcDeadCompareField = (Field)oi.readObject();
			bloodiedField = (Field)oi.readObject();
			bloodiedCompareField = (Field)oi.readObject();
			taField = (Field)oi.readObject();
			sizeField = (Field)oi.readObject();
			scaleField = (Field)oi.readObject();
			altField = (Field)oi.readObject();
			cfField = (Field)oi.readObject();
			lightField = (Field)oi.readObject();
			attacksField = (Field)oi.readObject();
			soundField = (Field)oi.readObject();
			cxpField = (Field)oi.readObject();
			nxpField = (Field)oi.readObject();
			hdField = (Field)oi.readObject();
			playerField = (Field)oi.readObject();
			classField = (Field)oi.readObject();
			recritField = (Field)oi.readObject();
			
			editableTables = (ArrayList)oi.readObject();
			deadThreshold = oi.readInt();
			deadMultiplier = oi.readDouble();
			npcDeadThreshold = oi.readInt();
			npcDeadMultiplier = oi.readDouble();
			bloodiedThreshold = oi.readInt();
			bloodiedMultiplier = oi.readDouble();
			conditionsList = (ArrayList<Conditions>)oi.readObject();
			deadModList = (ArrayList<Modifier>)oi.readObject();
			npcDeadModList = (ArrayList<Modifier>)oi.readObject();
			bloodiedModList = (ArrayList<Modifier>)oi.readObject();
			disabledModList = (ArrayList<Modifier>)oi.readObject();
			tipList = (ArrayList<String>)oi.readObject();
			modPool = (ModPool)oi.readObject();
			tempModTable = (Table)oi.readObject();
			expressionTabList = (ArrayList<ExpressionTab>)oi.readObject();
			disabledThreshold = oi.readInt();
			disabledMultiplier = oi.readDouble();
			defaultSize = oi.readDouble();
			defaultThreat = oi.readDouble();
			defaultLight = oi.readDouble();
			effectsList = (ArrayList<IconEffect>)oi.readObject();
			calendar = (MyCalendar)oi.readObject();
			defaultSuccessAbove = (String)oi.readObject();
			defaultSuccessBelow = (String)oi.readObject();
			defaultRerollAbove = (String)oi.readObject();
			defaultRerollAboveSave = (String)oi.readObject();
			defaultRerollBelow = (String)oi.readObject();
			defaultRerollBelowSave = (String)oi.readObject();
			defaultExcludeAbove = (String)oi.readObject();
			defaultExcludeBelow = (String)oi.readObject();
			arrayTable = (HashMap<String, ArrayList<String>>)oi.readObject();
		
			isValid = true;
		} 
		catch (ClassNotFoundException e) {}
	}

	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeObject(id);
		oo.writeObject(tag);
		oo.writeObject(altTags);
		oo.writeObject(styleSheet);
		oo.writeObject(gameDesc);
		oo.writeObject(diceTable.values().toArray());
		oo.writeObject(tableHash.values().toArray());
		oo.writeObject(pageList);
		oo.writeObject(fieldTable.values().toArray());
		oo.writeBoolean(rerollCritical);
		oo.writeBoolean(treatDataAsModifiers);
		oo.writeBoolean(useSI);
		oo.writeBoolean(useEnglish);
		oo.writeBoolean(useSquares);
		oo.writeBoolean(specialIconEffectHandling);
		oo.writeBoolean(randomizeHP);
		
		oo.writeObject(combatStartSound);
		oo.writeObject(initSound);
		oo.writeObject(roundSound);
		oo.writeObject(diceSound);
		oo.writeObject(armedSound);
		oo.writeObject(disarmedSound);
		oo.writeObject(healSound);
		oo.writeObject(harmSound);
		oo.writeObject(levelUpSound);
		oo.writeObject(xpSound);
		oo.writeObject(addTargetSound);
		oo.writeObject(removeTargetSound);
		oo.writeBoolean(initHighToLow);
		oo.writeBoolean(hpsCountDown);
		oo.writeBoolean(alwaysRoundDown);
		oo.writeBoolean(alwaysRoundUp);
		oo.writeInt(criticalHit);
		oo.writeInt(criticalMiss);
		oo.writeInt(roundDur);
		oo.writeInt(quickStatSizeX);
		oo.writeInt(quickStatSizeY);
		oo.writeBoolean(mods_only_on_combine);
		oo.writeBoolean(no_special_init_handling);
		oo.writeBoolean(healFromZero);
		oo.writeObject(criticalMultiplier);
		oo.writeBoolean(higherThanACtoHit);
		oo.writeBoolean(excludeHPtempMod);
		oo.writeBoolean(excludeAttackAppend);
		oo.writeBoolean(excludeTargetValue);
		oo.writeInt(maxCombinedRolls);
		
		oo.writeObject(disabledField);
		oo.writeObject(disabledCompareField);
		oo.writeObject(deadField);
		oo.writeObject(deadCompareField);
		oo.writeObject(npcDeadField);
		oo.writeObject(npcDeadCompareField);
		oo.writeObject(bloodiedField);
		oo.writeObject(bloodiedCompareField);
		oo.writeObject(taField);
		oo.writeObject(sizeField);
		oo.writeObject(scaleField);
		oo.writeObject(altField);
		oo.writeObject(cfField);
		oo.writeObject(lightField);
		oo.writeObject(attacksField);
		oo.writeObject(soundField);
		oo.writeObject(cxpField);
		oo.writeObject(nxpField);
		oo.writeObject(hdField);
		oo.writeObject(playerField);
		oo.writeObject(classField);
		oo.writeObject(recritField);
		
		oo.writeObject(editableTables);
		oo.writeInt(deadThreshold);
		oo.writeDouble(deadMultiplier);
		oo.writeInt(npcDeadThreshold);
		oo.writeDouble(npcDeadMultiplier);
		oo.writeInt(bloodiedThreshold);
		oo.writeDouble(bloodiedMultiplier);
		oo.writeObject(conditionsList);
		oo.writeObject(deadModList);
		oo.writeObject(npcDeadModList);
		oo.writeObject(bloodiedModList);
		oo.writeObject(disabledModList);
		oo.writeObject(tipList);
		oo.writeObject(modPool);
		oo.writeObject(tempModTable);
		oo.writeObject(expressionTabList);
		oo.writeInt(disabledThreshold);
		oo.writeDouble(disabledMultiplier);
		oo.writeDouble(defaultSize);
		oo.writeDouble(defaultThreat);
		oo.writeDouble(defaultLight);
		oo.writeObject(effectsList);
		oo.writeObject(calendar);
		oo.writeObject(defaultSuccessAbove);
		oo.writeObject(defaultSuccessBelow);
		oo.writeObject(defaultRerollAbove);
		oo.writeObject(defaultRerollAboveSave);
		oo.writeObject(defaultRerollBelow);
		oo.writeObject(defaultRerollBelowSave);
		oo.writeObject(defaultExcludeAbove);
		oo.writeObject(defaultExcludeBelow);
		oo.writeObject(arrayTable);
		
		
		if ( adjustHpScript != null ) FileUtil.sendFile(MyProps.getWorkingDir()+"/scripts/"+adjustHpScript, true, oo);
		if ( initEventScript != null ) FileUtil.sendFile(MyProps.getWorkingDir()+"/scripts/"+initEventScript, true, oo);
	}
}
