package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.util.KInteger;
import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the rule settings read from the definition XML: flags, sound paths, field names,
 * thresholds, modifier lists, arrays and editable tables. Fields that the file does not name keep
 * the defaults given here.
 */
public class CSParser implements Externalizable
{

   /**
    * Maps each 'array' id to its elements in file order. loadBaseRules only stores unique ids with
    * non-empty lists.
    */
   private HashMap<String, ArrayList<String>> arrayTable = new HashMap<String, ArrayList<String>>();
   private boolean rerollCritical;
   private boolean localDataFiles;
   private boolean treatDataAsModifiers;
   private boolean randomizeHP;
   /**
    * On unless the file contains hps-count-up.
    */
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
   /**
    * These stay -1 unless critical-hit or critical-miss is given.
    */
   private int criticalHit = -1;
   private int criticalMiss = -1;
   private String criticalMultiplier = "";
   private boolean higherThanACtoHit;
   private int maxCombinedRolls = 1;
   private String diceSound = "sounds/dice.wav";
   private String armedSound = "sounds/arm.wav";
   private String disarmedSound = "sounds/disarm.wav";
   private String healSound = "sounds/heal.wav";
   private String harmSound = "sounds/damage.wav";
   private String levelUpSound = "sounds/level-up.wav";
   private String xpSound = "sounds/xp.wav";
   private String addTargetSound = "sounds/add-target.wav";
   private String removeTargetSound = "sounds/remove-target.wav";
   private String disabledDef;
   private String disabledCompareDef;
   private String deadDef;
   private String deadCompareDef;
   private String bloodiedDef;
   private String bloodiedCompareDef;
   private String taDef;
   private String sizeDef;
   private String scaleDef;
   private String altDef;
   private String lightDef;
   private String attacksDef;
   private String soundDef;
   private String tempModDef;
   private String cxpDef;
   private String nxpDef;
   private String hdDef;
   private String cfDef;
   private String playerDef;
   private String classDef;
   private String recritDef;
   private String adjustHpScript;
   private String invEventScript;
   private ArrayList<Modifier> deadModList;
   private ArrayList<Modifier> bloodiedModList;
   private ArrayList<Modifier> disabledModList;
   private int disabledThreshold;
   private double disabledMultiplier;
   private double deadMultiplier;
   private double bloodiedMultiplier;
   private double defaultSize = 2.5;
   private int defaultScale = 100;
   private double defaultThreat;
   private double defaultLight;
   private int defaultAttacks = 1;
   private int deadThreshold;
   private int bloodiedThreshold;
   private ModPool modPool;
   private String effectsFile;
   private String descFile;
   private String descCSS;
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

   /**
    * Filled by loadEditableTables in file order; every entry has a label and a table id.
    */
   private ArrayList<EditableTable> editableTables = new ArrayList<EditableTable>();

   private boolean no_special_init_handling;
   private boolean healFromZero;
   private String npcDeadDef;
   private String npcDeadCompareDef;
   private int npcDeadThreshold;
   private double npcDeadMultiplier;
   private ArrayList<Modifier> npcDeadModList;


   /*
    * Holds the names of the pool fields and the die to use for the pool.
    */
   class ModPool implements Serializable
   {
      private static final long serialVersionUID = 5566990L;
      /**
       * Holds the pool-field values in file order; loadBaseRules requires at least one.
       */
      ArrayList poolList = new ArrayList();
      String die_to_use;
      Die dieToUse;

      /**
       * poolList is null-checked because a pool read back from a stream can have it null.
       */
      protected void finalize()
         throws Throwable
      {
         die_to_use = null;
         dieToUse = null;
         if (poolList != null)
         {
            poolList.clear();
            poolList = null;
         }
      }

      public ModPool()
      {
      }

      /**
       * Reads back exactly what writeObject wrote, in the same order: dieToUse first, then
       * poolList. die_to_use is not in the stream, so it is null after a pool is read back. Field
       * initializers do not run on deserialization, so if a ClassNotFoundException stops the
       * reads, the fields not yet read stay null.
       */
      private void readObject(ObjectInputStream ois)
         throws IOException
      {
         try
         {
            dieToUse = (Die) ois.readObject();
            poolList = (ArrayList) ois.readObject();
         }
         catch (ClassNotFoundException cnfe)
         {
         }
      }

      /**
       * Writes only dieToUse and poolList. The order here must match readObject, or the casts
       * there will fail.
       */
      private void writeObject(ObjectOutputStream oos)
         throws IOException
      {
         oos.writeObject(dieToUse);
         oos.writeObject(poolList);
      }
   }

   /*
    * Load the base rules.
    */
   private void loadBaseRules(XMLReadUtil xml)
      throws ParseException
   {
      // Every block here follows one pattern. It pushes the buffer and reads tokens until null. It
      // then checks isValid before popping and throws with the reader's error text if invalid.
      // Unknown tokens are skipped, so extra elements are ignored.
      xml.pushXMLBuffer();
      String token;
      while ((token = xml.nextToken()) != null)
      {
         if (token.equals("reroll-critical"))
         {
            rerollCritical = true;
            // The element's presence alone turns the option on; its value is read and discarded.
            // The other flag elements below follow the same pattern.
            xml.tokenValue();
         }
         else if (token.equals("local-data-files"))
         {
            localDataFiles = true;
            xml.tokenValue();
         }
         else if (token.equals("treat-data-as-modifiers"))
         {
            treatDataAsModifiers = true;
            xml.tokenValue();
         }
         else if (token.equals("use-si-units"))
         {
            useSI = true;
            xml.tokenValue();
         }
         else if (token.equals("use-english-units"))
         {
            useEnglish = true;
            xml.tokenValue();
         }
         else if (token.equals("use-squares"))
         {
            useSquares = true;
            xml.tokenValue();
         }
         else if (token.equals("special-icon-effect-duration"))
         {
            specialIconEffectHandling = true;
            xml.tokenValue();
         }
         else if (token.equals("allow-randomize-hp"))
         {
            randomizeHP = true;
            xml.tokenValue();
         }
         else if (token.equals("higher-than-ac-to-hit"))
         {
            // higher-than-ac-to-hit and lower-than-ac-to-hit set the same flag, so whichever
            // appears last in the file wins. With neither present, it stays false.
            higherThanACtoHit = true;
            xml.tokenValue();
         }
         else if (token.equals("lower-than-ac-to-hit"))
         {
            higherThanACtoHit = false;
            xml.tokenValue();
         }
         else if (token.equals("exclude-hp-temp-mod"))
         {
            excludeHPtempMod = true;
            xml.tokenValue();
         }
         else if (token.equals("exclude-atk-append-from-dice-dialog"))
         {
            excludeAttackAppend = true;
            xml.tokenValue();
         }
         else if (token.equals("exclude-target-value-from-dice-dialog"))
         {
            excludeTargetValue = true;
            xml.tokenValue();
         }
         else if (token.equals("hps-count-down"))
         {
            // hps-count-down and hps-count-up share one flag; the last one in the file wins. With
            // neither present, the flag keeps its default of true.
            hpsCountDown = true;
            xml.tokenValue();
         }
         else if (token.equals("hps-count-up"))
         {
            hpsCountDown = false;
            xml.tokenValue();
         }
         else if (token.equals("always-round-down"))
         {
            alwaysRoundDown = true;
            xml.tokenValue();
         }
         else if (token.equals("always-round-up"))
         {
            alwaysRoundUp = true;
            xml.tokenValue();
         }
         else if (token.equals("dice-sound"))
            diceSound = xml.tokenValue();
         else if (token.equals("armed-sound"))
            armedSound = xml.tokenValue();
         else if (token.equals("disarmed-sound"))
            disarmedSound = xml.tokenValue();
         else if (token.equals("heal-sound"))
            healSound = xml.tokenValue();
         else if (token.equals("harm-sound"))
            harmSound = xml.tokenValue();
         else if (token.equals("level-up-sound"))
            levelUpSound = xml.tokenValue();
         else if (token.equals("xp-sound"))
            xpSound = xml.tokenValue();
         else if (token.equals("add-target-sound"))
            addTargetSound = xml.tokenValue();
         else if (token.equals("remove-target-sound"))
            removeTargetSound = xml.tokenValue();
         else if (token.equals("quick-stat-size-x"))
            quickStatSizeX = xml.tokenValueAsInt();
         else if (token.equals("quick-stat-size-y"))
            quickStatSizeY = xml.tokenValueAsInt();
         else if (token.equals("critical-hit"))
            criticalHit = xml.tokenValueAsInt();
         else if (token.equals("critical-miss"))
            criticalMiss = xml.tokenValueAsInt();
         else if (token.equals("critical-multiplier"))
            criticalMultiplier = xml.tokenValue();
         else if (token.equals("max-combined-rolls"))
            maxCombinedRolls = xml.tokenValueAsInt();
         else if (token.equals("adjust-hp-script"))
            adjustHpScript = xml.tokenValue();
         else if (token.equals("only-modifiers-when-combined"))
         {
            mods_only_on_combine = true;
            xml.tokenValue();
         }
         else if (token.equals("no-special-initiative-handling"))
         {
            no_special_init_handling = true;
            xml.tokenValue();
         }
         else if (token.equals("heal-from-zero"))
         {
            healFromZero = true;
            xml.tokenValue();
         }
         else if (token.equals("disabled-point"))
         {
            // Each child is assigned as it is read, so a repeated child overwrites the earlier
            // value. Modifiers from several 'modifiers' children are appended together.
            ArrayList<Modifier> dml = new ArrayList<Modifier>();
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if (token.equals("field"))
                  disabledDef = xml.tokenValue();
               else if (token.equals("compare-field"))
                  disabledCompareDef = xml.tokenValue();
               else if (token.equals("value"))
                  disabledThreshold = xml.tokenValueAsInt();
               else if (token.equals("compare-multiplier"))
                  disabledMultiplier = xml.tokenValueAsDouble();
               else if (token.equals("modifiers"))
                  dml.addAll(loadModifiers(xml));
               else
                  xml.tokenSkip();
            }
            if (!xml.isValid())
               throw new ParseException(xml.getErrorString());
            xml.popXMLBuffer();
            // An empty list leaves the earlier list in place. That list is null unless an earlier
            // block of the same name defined modifiers. The same holds for the other point blocks.
            if (dml.size() > 0) // some mods are defined
               disabledModList = dml;
         }
         else if (token.equals("dead-point"))
         {
            ArrayList<Modifier> dml = new ArrayList<Modifier>();
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if (token.equals("field"))
                  deadDef = xml.tokenValue();
               else if (token.equals("compare-field"))
                  deadCompareDef = xml.tokenValue();
               else if (token.equals("value"))
                  deadThreshold = xml.tokenValueAsInt();
               else if (token.equals("compare-multiplier"))
                  deadMultiplier = xml.tokenValueAsDouble();
               else if (token.equals("modifiers"))
                  dml.addAll(loadModifiers(xml));
               else
                  xml.tokenSkip();
            }
            if (!xml.isValid())
               throw new ParseException(xml.getErrorString());
            xml.popXMLBuffer();
            if (dml.size() > 0) // some mods are defined
               deadModList = dml;
         }
         else if (token.equals("npc-dead-point"))
         {
            ArrayList<Modifier> dml = new ArrayList<Modifier>();
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if (token.equals("field"))
                  npcDeadDef = xml.tokenValue();
               else if (token.equals("compare-field"))
                  npcDeadCompareDef = xml.tokenValue();
               else if (token.equals("value"))
                  npcDeadThreshold = xml.tokenValueAsInt();
               else if (token.equals("compare-multiplier"))
                  npcDeadMultiplier = xml.tokenValueAsDouble();
               else if (token.equals("modifiers"))
                  dml.addAll(loadModifiers(xml));
               else
                  xml.tokenSkip();
            }
            if (!xml.isValid())
               throw new ParseException(xml.getErrorString());
            xml.popXMLBuffer();
            if (dml.size() > 0) // some mods are defined
               npcDeadModList = dml;
         }
         else if (token.equals("bloodied-point"))
         {
            ArrayList<Modifier> dml = new ArrayList<Modifier>();
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if (token.equals("field"))
                  bloodiedDef = xml.tokenValue();
               else if (token.equals("compare-field"))
                  bloodiedCompareDef = xml.tokenValue();
               else if (token.equals("value"))
                  bloodiedThreshold = xml.tokenValueAsInt();
               else if (token.equals("compare-multiplier"))
                  bloodiedMultiplier = xml.tokenValueAsDouble();
               else if (token.equals("modifiers"))
                  dml.addAll(loadModifiers(xml));
               else
                  xml.tokenSkip();
            }
            if (!xml.isValid())
               throw new ParseException(xml.getErrorString());
            xml.popXMLBuffer();
            if (dml.size() > 0) // some mods are defined
               bloodiedModList = dml;
         }
         else if (token.equals("mod-pool"))
         {
            // The pool is built aside and stored only after both checks pass, so a rejected block
            // never replaces modPool.
            ModPool mp = new ModPool();
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if (token.equals("pool-field"))
                  mp.poolList.add(xml.tokenValue());
               else if (token.equals("pool-die-to-use"))
                  mp.die_to_use = xml.tokenValue();
               else
                  xml.tokenSkip();
            }
            if (!xml.isValid())
               throw new ParseException(xml.getErrorString());
            xml.popXMLBuffer();
            // Both a die and at least one pool-field are required. An empty mod-pool element fails
            // on the die first.
            if (mp.die_to_use == null)
               throw new ParseException("No pool-die-to-use defined");
            if (mp.poolList.isEmpty())
               throw new ParseException("No pool-fields defined");
            modPool = mp;
         }
         else if (token.equals("threatened-area"))
         {
            // Only elements 0 and 2 of the returned array are used. Element 0 is stored as the
            // definition and element 2 is parsed as the default value.
            String str[] = loadFieldValueDefault(xml);
            taDef = str[0];
            try
            {
               defaultThreat = Double.parseDouble(str[2]);
            }
            catch (NumberFormatException exx)
            {
               throw new ParseException(str[2] + "? invalid value for threatened-area");
            }
         }
         else if (token.equals("reroll-critical-modifier"))
            recritDef = loadFieldValueDefault(xml)[0];
         else if (token.equals("icon-size"))
         {
            String str[] = loadFieldValueDefault(xml);
            sizeDef = str[0];
            try
            {
               defaultSize = Double.parseDouble(str[2]);
            }
            catch (NumberFormatException exx)
            {
               throw new ParseException(str[2] + "? invalid value for icon-size");
            }
         }
         else if (token.equals("icon-scale"))
         {
            String str[] = loadFieldValueDefault(xml);
            scaleDef = str[0];
            try
            {
               defaultScale = Integer.parseInt(str[2]);
            }
            catch (NumberFormatException exx)
            {
               throw new ParseException(str[2] + "? invalid value for icon-scale");
            }
            // This check runs after defaultScale is assigned, but any value outside 0 to 100
            // inclusive, such as 150, ends the load with an exception. Both 0 and 100 are
            // accepted.
            if (defaultScale < 0 || defaultScale > 100)
               throw new ParseException(str[2] + "? invalid value for icon-scale. Valid range is 0 - 100");
         }
         else if (token.equals("player-field"))
            playerDef = xml.tokenValue();
         else if (token.equals("class-field"))
            classDef = xml.tokenValue();
         else if (token.equals("icon-altitude"))
            altDef = loadFieldValueDefault(xml)[0];
         else if (token.equals("chat-filter"))
            cfDef = loadFieldValueDefault(xml)[0];
         else if (token.equals("light-radius"))
         {
            String str[] = loadFieldValueDefault(xml);
            lightDef = str[0];
            try
            {
               defaultLight = Double.parseDouble(str[2]);
            }
            catch (NumberFormatException exx)
            {
               throw new ParseException(str[2] + "? invalid value for default light-radius");
            }
         }
         else if (token.equals("attacks-per-round"))
         {
            String str[] = loadFieldValueDefault(xml);
            attacksDef = str[0];
            try
            {
               defaultAttacks = KInteger.parseInt(str[2]);
            }
            catch (NumberFormatException exx)
            {
               throw new ParseException(str[2] + "? invalid value for attacks-per-round");
            }
         }
         else if (token.equals("sound-file-field"))
            soundDef = xml.tokenValue();
         else if (token.equals("cur-xp-field"))
            cxpDef = xml.tokenValue();
         else if (token.equals("next-xp-field"))
            nxpDef = xml.tokenValue();
         else if (token.equals("temporary-modifier-table"))
            tempModDef = xml.tokenValue();
         else if (token.equals("hd-field"))
            hdDef = xml.tokenValue();
         else if (token.equals("effects-file"))
         {
            // loadEffects takes no argument, so effectsFile has to be assigned before the call.
            effectsFile = xml.tokenValue();
            loadEffects();
         }
         else if (token.equals("desc-file"))
            descFile = xml.tokenValue();
         else if (token.equals("desc-css"))
            descCSS = xml.tokenValue();
         else if (token.equals("init-def"))
            loadInitDef(xml);
         else if (token.equals("success-above"))
         {
            defaultSuccessAbove = xml.tokenValue();
         }
         else if (token.equals("success-below"))
         {
            defaultSuccessBelow = xml.tokenValue();
         }
         else if (token.equals("reroll-above"))
         {
            defaultRerollAbove = xml.tokenValue();
         }
         else if (token.equals("reroll-above-save"))
         {
            defaultRerollAboveSave = xml.tokenValue();
         }
         else if (token.equals("reroll-below"))
         {
            defaultRerollBelow = xml.tokenValue();
         }
         else if (token.equals("reroll-below-save"))
         {
            defaultRerollBelowSave = xml.tokenValue();
         }
         else if (token.equals("exclude-above"))
         {
            defaultExcludeAbove = xml.tokenValue();
         }
         else if (token.equals("exclude-below"))
         {
            defaultExcludeBelow = xml.tokenValue();
         }
         else if (token.equals("array"))
         {
            // An array with no elements is dropped without error, even when it has no id. The id
            // is required, and checked for duplicates, only when elements exist.
            ArrayList<String> al = new ArrayList<String>();
            String tid = null;
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if (token.equals("id"))
                  tid = xml.tokenValue();
               else if (token.equals("element"))
                  al.add(xml.tokenValue());
               else
                  xml.tokenSkip();
            }
            if (!xml.isValid())
               throw new ParseException(xml.getErrorString());
            xml.popXMLBuffer();
            if (al.size() > 0) // some elements are defined
            {
               if (tid == null)
                  throw new ParseException("Found an 'array' without an ID");
               // A second array with the same id is an error rather than a replacement.
               if (arrayTable.get(tid) != null)
                  throw new ParseException("Duplicate 'array' ID: " + tid);
               arrayTable.put(tid, al);
            }
         }
         else if (token.equals("cache-font"))
         {
            // Style 0 is Font.PLAIN at 12 points; the family name comes from the element's value.
            Font f = new Font(xml.tokenValue(), 0, 12);
            if (f != null)
            {
               f.getFamily(); // the font is only created so that it gets cached
            }
         }
         else if (token.equals("inv-script"))
         {
            invEventScript = xml.tokenValue();
         }
         else
            xml.tokenSkip();
      }
      // Checks the outer reader state once all base-rule elements have been consumed.
      if (!xml.isValid())
         throw new ParseException(xml.getErrorString());
      xml.popXMLBuffer();
   }

   /**
    * Reads the editable-table elements. A table missing a label or table-id aborts the whole load
    * with a ParseException.
    */
   private void loadEditableTables(XMLReadUtil xml)
      throws ParseException
   {
      xml.pushXMLBuffer();
      String token;
      while ((token = xml.nextToken()) != null)
      {
         if (token.equals("editable-table"))
         {
            EditableTable et = new EditableTable();
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if (token.equals("label"))
                  et.setLabel(xml.tokenValue());
               else if (token.equals("table-id"))
                  et.setTableId(xml.tokenValue());
               else if (token.equals("keyboard-shortcut"))
                  et.setKeyboardShortcut(xml.tokenValue().charAt(0));
               else
                  xml.tokenSkip();
            }
            if (!xml.isValid())
               throw new ParseException(xml.getErrorString());
            xml.popXMLBuffer();
            if (et.getLabel() == null)
               throw new ParseException("no label for editable table");
            if (et.getTableId() == null)
               throw new ParseException("no table ID for editable table");
            // Tables are appended, so a second call adds to the list rather than replacing it.
            editableTables.add(et);
         }
         else
            xml.tokenSkip();
      }
      if (!xml.isValid())
         throw new ParseException(xml.getErrorString());
      xml.popXMLBuffer();
   }

}
