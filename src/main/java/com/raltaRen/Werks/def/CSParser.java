package com.raltaRen.Werks.def;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MyCalendar;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.ImageIcon;

/**
 * Parsed character-sheet definition. Call loadDefinition, then check isValid(); when it is false,
 * errString says why.
 */
public class CSParser implements Externalizable
{

    private static final long serialVersionUID = 4529417L;

    /**
     * Serialized by hand: writeObject and readObject must keep the same order. die_to_use is never
     * written, so it is null after a read.
     */
    class ModPool implements Serializable
    {
        private static final long serialVersionUID = 5566990L;
        ArrayList poolList = new ArrayList();
        String die_to_use;
        Die dieToUse;

        /**
         * Clears the pool list so its entries are released with this pool.
         */
        @Override
        protected void finalize() throws Throwable {
            die_to_use = null;
            dieToUse = null;
            if (poolList != null) {
                poolList.clear();
                poolList = null;
            }
        }

        public ModPool()
        {
        }

        /**
         * Reads dieToUse first, then poolList, as writeObject wrote them. Field initializers do
         * not run for a deserialized Serializable object. If a class is not found, the fields not
         * yet read are left null and no error is raised.
         */
        private void readObject(ObjectInputStream ois) throws IOException
        {
            try {
                dieToUse = (Die)ois.readObject();
                poolList = (ArrayList)ois.readObject();
            } catch (ClassNotFoundException e) {
            }
        }

        private void writeObject(ObjectOutputStream oos) throws IOException
        {
            oos.writeObject(dieToUse);
            oos.writeObject(poolList);
        }
    }

    private static String html_hdr
        = "<span style=\"font-weight: bold;\">";

    /**
     * Built once when the class loads, so the font size is the configured value at that moment.
     * Later config changes do not alter this header, and stripHTMLHeader and insertDescTag only
     * match text built with the same value.
     */
    private static String html_hdr2
        = "<span style=\"font-weight: bold; font-size: " + Mapper.config.getChatFontSize() + "px;\">";

    private static final String html_ftr        = "</span>";
    private static final String html_red_hdr
        = "<span style=\"font-weight: bold; color:#FF0000;\">";

    private String                      id;
    private String                      tag;
    private ArrayList<String>           altTags;
    private String                      convertTag;
    private String                      styleSheet;
    private String                      gameDesc;
    private String                      exportImage;
    public String                       errString;
    private String                      fileName;

    private boolean                     isValid;
    public  HashMap                     diceTable = new HashMap();
    private ArrayList                   pageList = new ArrayList();
    private HashMap                     fieldTable = new HashMap();
    private HashMap                     tableHash = new HashMap();
    public  HashMap                     tokenTable = new HashMap();
    public  HashMap<String,ArrayList<String[]>>          dataTable = new HashMap<String,ArrayList<String[]>>();
    private HashMap<String,ArrayList<String>>            arrayTable = new HashMap<String,ArrayList<String>>();
    private ArrayList<Field>            allFields = new ArrayList<Field>();

    private boolean                     rerollCritical;
    private boolean                     localDataFiles;
    private boolean                     treatDataAsModifiers;
    private boolean                     randomizeHP;
    private boolean                     initHighToLow;
    private boolean                     hpsCountDown = true;

    private boolean                     alwaysRoundDown;
    private boolean                     alwaysRoundUp;
    private boolean                     specialIconEffectHandling;
    private boolean                     useSI;
    private boolean                     useEnglish;
    private boolean                     useSquares;

    private boolean                     excludeHPtempMod;
    private boolean                     excludeAttackAppend;
    private boolean                     excludeTargetValue;

    private int                         criticalHit = -1;
    private int                         criticalMiss = -1;
    private String                      criticalMultiplier = "";

    private boolean                     higherThanACtoHit;
    private int                         maxCombinedRolls = 1;

    private int                         roundDur = 10;

    private String                      resolveInitDef;
    private String                      combatStartSound;
    private String                      initSound;
    private String                      roundSound;
    private String                      diceSound = "sounds/dice.wav";
    private String                      armedSound = "sounds/arm.wav";
    private String                      disarmedSound = "sounds/disarm.wav";
    private String                      healSound = "sounds/heal.wav";
    private String                      harmSound = "sounds/damage.wav";
    private String                      levelUpSound = "sounds/level-up.wav";
    private String                      xpSound = "sounds/xp.wav";
    private String                      addTargetSound = "sounds/add-target.wav";
    private String                      removeTargetSound = "sounds/remove-target.wav";
    private String                      disabledDef;
    private String                      disabledCompareDef;
    private String                      deadDef;
    private String                      deadCompareDef;
    private String                      bloodiedDef;
    private String                      bloodiedCompareDef;
    private String                      taDef;
    private String                      sizeDef;
    private String                      scaleDef;
    private String                      altDef;
    private String                      lightDef;
    private String                      attacksDef;
    private String                      soundDef;
    private String                      tempModDef;
    private String                      cxpDef;
    private String                      nxpDef;
    private String                      hdDef;
    private String                      cfDef;
    private String                      playerDef;
    private String                      classDef;
    private String                      recritDef;
    private String                      adjustHpScript;
    private String                      initEventScript;
    private String                      invEventScript;
    private Field                       resolveInitField;
    private Field                       disabledField;
    private Field                       disabledCompareField;
    private Field                       deadField;
    private Field                       deadCompareField;
    private Field                       bloodiedField;
    private Field                       bloodiedCompareField;
    private ArrayList<Modifier>         deadModList;
    private ArrayList<Modifier>         bloodiedModList;
    private ArrayList<Modifier>         disabledModList;
    private Field                       taField;
    private Field                       sizeField;
    private Field                       scaleField;
    private Field                       altField;
    private Field                       lightField;
    private Field                       attacksField;
    private Field                       soundField;
    private Field                       cxpField;
    private Field                       nxpField;
    private Field                       cfField;
    private Field                       playerField;
    private Field                       classField;
    private Table                       tempModTable;
    private Field                       hdField;
    private Field                       recritField;
    private int                         disabledThreshold;
    private double                      disabledMultiplier;
    private double                      deadMultiplier;
    private double                      bloodiedMultiplier;
    private double                      defaultSize = 2.5;
    private int                         defaultScale = 100;
    private double                      defaultThreat;
    private double                      defaultLight;
    private int                         defaultAttacks = 1;
    private int                         deadThreshold;
    private int                         bloodiedThreshold;

    private ArrayList<Conditions>       conditionsList;
    private ArrayList                   tipList;
    private ModPool                     modPool;
    private ArrayList<ExpressionTab>    expressionTabList;
    private String                      effectsFile;
    private String                      descFile;
    private String                      descCSS;

    private ArrayList<IconEffect>       effectsList = new ArrayList<IconEffect>();

    private int                         portraitCount;
    private int                         spellSetupCount;
    private ArrayList<InitSegment>      initSegList;
    private MyCalendar                  calendar;
    private String                      content_dir = "";

    private boolean                     mods_only_on_combine;
    private boolean                     roll_was_modified;
    private String                      roll_modifier = "";

    private String                      defaultSuccessAbove;
    private String                      defaultSuccessBelow;

    private String                      defaultRerollAbove;
    private String                      defaultRerollAboveSave;
    private String                      defaultRerollBelow;
    private String                      defaultRerollBelowSave;

    private String                      defaultExcludeAbove;
    private String                      defaultExcludeBelow;

    private HitPointField[]             cachedHPfields;

    private int                         quickStatSizeX;
    private int                         quickStatSizeY;

    private ArrayList<EditableTable>    editableTables = new ArrayList<EditableTable>();

    private boolean                     no_special_init_handling;
    private boolean                     healFromZero;

    private String                      npcDeadDef;
    private String                      npcDeadCompareDef;
    private int                         npcDeadThreshold;
    private double                      npcDeadMultiplier;
    private ArrayList<Modifier>         npcDeadModList;
    private Field                       npcDeadField;
    private Field                       npcDeadCompareField;

    private PropertyChangeListener      initEventListener;
    private PropertyChangeListener      invEventListener;

    private TokenName[]                 tokenNameArray;

    /**
     * True only when the system property "raltaRen.isMaster" is "true". If it is absent, this
     * instance counts as a player.
     */
    private static boolean isMaster() {
        return Boolean.getBoolean("raltaRen.isMaster");
    }

    private static boolean isPlayer() {
        return !isMaster();
    }

    /**
     * Runs dispose so the Mapper listeners are removed even when dispose was never called.
     */
    protected void finalize() throws Throwable
    {
        dispose();
    }

    /**
     * Removes the Mapper listeners before clearing the fields, so no event reaches a half-cleared
     * parser. Afterwards the public tables are null too, and callers must not use this parser
     * again. Each collection is null-checked, so a second call does not throw.
     */
    public void dispose()
    {
        if (initEventListener != null) {
            Mapper.getInstance().removePropertyChangeListener("IconInit", initEventListener);
        }
        if (invEventListener != null) {
            Mapper.getInstance().removePropertyChangeListener("IconInventoryAdd", invEventListener);
            Mapper.getInstance().removePropertyChangeListener("IconInventoryDrop", invEventListener);
        }

        tokenNameArray = null;
        id = null;
        tag = null;
        altTags = null;
        convertTag = null;
        styleSheet = null;
        gameDesc = null;
        errString = null;
        fileName = null;
        exportImage = null;
        isValid = false;
        cachedHPfields = null;
        dataTable = null;
        arrayTable = null;
        allFields = null;
        npcDeadDef = null;
        npcDeadCompareDef = null;
        npcDeadModList = null;
        npcDeadField = null;
        npcDeadCompareField = null;
        adjustHpScript = null;
        initEventScript = null;
        invEventScript = null;

        if (diceTable != null) {
            diceTable.clear();
            diceTable = null;
        }

        if (pageList != null) {
            pageList.clear();
            pageList = null;
        }

        if (fieldTable != null) {
            fieldTable.clear();
            fieldTable = null;
        }

        if (tableHash != null) {
            tableHash.clear();
            tableHash = null;
        }

        if (tokenTable != null) {
            tokenTable.clear();
            tokenTable = null;
        }

        if (initSegList != null) {
            initSegList.clear();
            initSegList = null;
        }

        criticalMultiplier = null;
        resolveInitDef = null;
        initSound = null;
        roundSound = null;
        combatStartSound = null;
        diceSound = null;
        healSound = null;
        harmSound = null;
        levelUpSound = null;
        xpSound = null;
        armedSound = null;
        disarmedSound = null;
        addTargetSound = null;
        removeTargetSound = null;
        disabledDef = null;
        disabledCompareDef = null;
        deadDef = null;
        deadCompareDef = null;
        bloodiedDef = null;
        bloodiedCompareDef = null;
        taDef = null;
        sizeDef = null;
        scaleDef = null;
        playerDef = null;
        classDef = null;
        altDef = null;
        cfDef = null;
        recritDef = null;
        lightDef = null;
        attacksDef = null;
        soundDef = null;
        cxpDef = null;
        nxpDef = null;

        resolveInitField = null;
        disabledField = null;
        disabledModList = null;
        deadField = null;
        deadModList = null;
        bloodiedField = null;
        bloodiedModList = null;
        taField = null;
        sizeField = null;
        scaleField = null;
        playerField = null;
        classField = null;
        altField = null;
        cfField = null;
        lightField = null;
        attacksField = null;
        soundField = null;
        cxpField = null;
        nxpField = null;

        if (conditionsList != null) {
            conditionsList.clear();
            conditionsList = null;
        }

        effectsFile = null;
        descFile = null;
        descCSS = null;

        if (effectsList != null) {
            effectsList.clear();
            effectsList = null;
        }

        if (tipList != null) {
            tipList.clear();
            tipList = null;
        }

        modPool = null;

        if (expressionTabList != null) {
            expressionTabList.clear();
            expressionTabList = null;
        }
        calendar = null;
        defaultSuccessAbove = null;
        defaultSuccessBelow = null;
        defaultRerollAbove = null;
        defaultRerollAboveSave = null;
        defaultRerollBelow = null;
        defaultRerollBelowSave = null;
        defaultExcludeAbove = null;
        defaultExcludeBelow = null;
        editableTables = null;
    }

    public boolean isValid()
    {
        return isValid;
    }

    public void setContentDir(String s)
    {
        content_dir = s;
    }

    /**
     * Resolves a path against content_dir. With content_dir "data", "img/a.png" becomes
     * "data/img/a.png". A null path gives content_dir itself.
     */
    private String addContent(String s)
    {
        if (s == null)
            return content_dir;

        if (content_dir.length() == 0)
            return s;

        // A path that contains content_dir anywhere and is longer than it is returned as it is.
        int icd = s.indexOf(content_dir);
        if (icd != -1 && s.length() > content_dir.length())
            return s;

        File f = new File(s);
        if (f.isAbsolute())
            return s;

        return content_dir + "/" + s;
    }

    /**
     * Fills this parser from the first <character-sheet-definition> element in fname. Missing or
     * bad input sets errString and returns with isValid still false. Only an empty tag or alt-tag
     * throws.
     */
    public void loadDefinition(String fname) throws ParseException
    {
        fileName = fname;

        File f = new File(fname);
        if (!f.exists()) {
            errString = "File " + fname + " does not exist";
            return;
        }

        XMLReadUtil xml = new XMLReadUtil(f);
        if (!xml.isValid()) {
            errString = xml.getErrorString();
            return;
        }

        boolean found = false;
        String token;
        while ((token = xml.nextToken()) != null) {
            if (!token.equals("character-sheet-definition")) {
                xml.tokenSkip();
                continue;
            }
            found = true;
            // Scopes the following nextToken calls to the children of this element; popXMLBuffer
            // restores the outer level.
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null) {
                if (token.equals("id")) {
                    id = xml.tokenValue();
                } else if (token.equals("desc")) {
                    gameDesc = xml.tokenValue();
                } else if (token.equals("tag")) {
                    tag = xml.tokenValue();
                    if (tag.length() == 0)
                        throw new ParseException("Empty \"tag\" in character-sheet-definition");
                } else if (token.equals("alt-tag")) {
                    if (altTags == null)
                        altTags = new ArrayList<String>();
                    String ts = xml.tokenValue();
                    if (ts.length() == 0)
                        throw new ParseException("Empty \"alt-tag\" in character-sheet-definition");
                    altTags.add(ts);
                } else if (token.equals("style-sheet")) {
                    styleSheet = xml.tokenValue();

                } else if (token.equals("base-rules")) {
                    loadBaseRules(xml);

                } else if (token.equals("editable-tables")) {
                    loadEditableTables(xml);

                } else if (token.equals("calendar")) {
                    loadCalendar(xml);

                } else if (token.equals("tool-tips")) {
                    loadToolTips(xml);

                } else if (token.equals("dice")) {
                    loadDice(xml);

                } else if (token.equals("conditions")) {
                    loadConditions(xml);

                } else if (token.equals("expression-tabs")) {
                    loadExpressionTabs(xml);

                } else if (token.equals("page")) {
                    loadPage(xml);

                } else if (token.equals("note")) {
                    loadNote(xml);

                } else {
                    // Unknown child elements are reported and skipped, so one bad entry does not
                    // fail the whole load.
                    System.out.println(fileName + ": unknown token: " + token);
                    xml.tokenSkip();
                }

            }

            // Leaves the outer loop at once, without popping, so the check below reports the
            // reader's error.
            if (!xml.isValid())
                break;
            xml.popXMLBuffer();
        }

        if (!found) {
            errString = "Not a valid character sheet definition file.";
            return;
        }

        if (!xml.isValid()) {
            errString = xml.getErrorString();
            return;
        }

        if (id == null) {
            errString = "No ID tag present in definition file";
            return;
        }
        if (tag == null) {
            errString = "No TAG tag present in definition file";
            return;
        }

        // A definition without a <calendar> still gets a default calendar, so later code can rely
        // on it being set.
        if (calendar == null)
            calendar = new MyCalendar();

        // buildPages reports through errString; its message gets this prefix.
        if (!buildPages()) {
            errString = "Could not build pages: " + errString;
            return;
        }

        // The listeners are registered only when the definition has the matching script. dispose
        // removes them again.
        if (initEventScript != null) {
            initEventListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        initEvent((InitWrapper)evt.getOldValue(), (InitWrapper)evt.getNewValue());
                    }
                };
            Mapper.getInstance().addPropertyChangeListener("IconInit", initEventListener);
        }

        if (invEventScript != null) {
            invEventListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        // Inventory changes made while the system property "reallyLoading" is true
                        // are ignored. The last argument is true only for drop events.
                        if (!Boolean.getBoolean("reallyLoading"))
                            inventoryEvent((BaseIcon)evt.getOldValue(), (BaseIcon)evt.getNewValue(), "IconInventoryDrop".equals(evt.getPropertyName()));
                    }
                };
            Mapper.getInstance().addPropertyChangeListener("IconInventoryAdd", invEventListener);
            Mapper.getInstance().addPropertyChangeListener("IconInventoryDrop", invEventListener);
        }

        // Set last, so isValid() is true only when every step above succeeded.
        isValid = true;
    }

    /**
     * Returns the text between the bold header and the first footer. The header length is cut from
     * the front, so the header is expected at the start of s. Text without that header comes back
     * unchanged.
     */
    public String stripHTMLHeader(String s)
    {
        String hdr;
        if (Mapper.config.useChatFontSize())
            hdr = html_hdr2;
        else
            hdr = html_hdr;
        int idx = s.indexOf(hdr);
        if (idx != -1) {
            s = s.substring(hdr.length());
            idx = s.indexOf(html_ftr);
            if (idx != -1)
                return s.substring(0, idx);
        }
        return s;
    }

    public String insertDescTag(String s)
    {
        String hdr;
        if (Mapper.config.useChatFontSize())
            hdr = html_hdr2;
        else
            hdr = html_hdr;
        // The header chosen here must be the same one that built s, or only the "(i) " prefix is
        // applied.
        int idx = s.indexOf(hdr);
        String st = "";
        // If the top window or the info icon cannot be found, st stays empty and the text keeps
        // its header without an image.
        try {
            if (isMaster())
                st = "<img src=\"" + TopLevel.getInstance().getClass().getResource("icons/info.png").toString() + "\">";
            else
                st = "<img src=\"" + ClientTop.getInstance().getClass().getResource("icons/info.png").toString() + "\">";
        } catch (NullPointerException npe) {
        }
        if (idx != -1) {
            return s.substring(0, hdr.length()) + st + s.substring(hdr.length());
        } else {
            idx = s.indexOf(html_red_hdr);
            if (idx != -1)
                return s.substring(0, html_red_hdr.length()) + st + s.substring(html_red_hdr.length());
        }
        // Plain text with neither header gets a text marker instead of the image.
        return "(i) " + s;
    }

    /**
     * Returns null unless both sizes are positive, so the caller keeps its own size.
     */
    public Dimension getQuickStatPreferredSize()
    {
        if (quickStatSizeX > 0 && quickStatSizeY > 0)
            return new Dimension(quickStatSizeX, quickStatSizeY);
        return null;
    }

    public String getID()
    {
        return id;
    }

    public String getDefTag()
    {
        return tag;
    }

    public void setConvertTag(String s)
    {
        convertTag = s;
    }

    /**
     * Builds one data entry per table or field, in HashMap order. Defaults are marked unmodified
     * so they do not count as user edits.
     */
    public CharSheetDataList allocateData()
    {
        CharSheetDataList dl = new CharSheetDataList();
        Object[] o = tableHash.values().toArray();
        int i = 0;
        while (i < o.length) {
            Object oo = o[i++];

            CharSheetData csd = new CharSheetData();
            csd.setParent(oo);
            if (oo instanceof Table) {
                Table t = (Table)oo;
                // Fills one slot per field, in field order. A field without a default leaves a
                // null in its slot, and a boolean field stores a parsed Boolean instead of the
                // text.
                if (t.type == 2) {
                    Object[] tto = new Object[t.rows()];
                    int ti = 0;
                    Iterator it = t.fields.iterator();
                    while (it.hasNext()) {
                        Field f = (Field)it.next();
                        if (f.default_value != null && f.default_value.length() > 0) {
                            if (f.bool_value)
                                tto[ti] = Boolean.parseBoolean(f.default_value);
                            else {
                                tto[ti] = f.default_value;
                            }
                        }
                        ti++;
                    }
                    csd.setData(tto);
                    csd.setModified(false);
                }
            } else if (oo instanceof Field) {
                Field f = (Field)oo;
                if (f.default_value != null && f.default_value.length() > 0) {
                    csd.setData(new Object[] {f.default_value});
                    csd.setModified(false);
                }
            }
            dl.add(csd);
        }
        // Defaults for the special fields are written as text into row 0. For example, defaultSize
        // 2.5 becomes "2.5" and defaultScale 100 becomes "100".
        if (taField != null)
            setFieldData(dl, 0, taField, Double.toString(defaultThreat));
        if (sizeField != null)
            setFieldData(dl, 0, sizeField, Double.toString(defaultSize));
        if (scaleField != null)
            setFieldData(dl, 0, scaleField, Integer.toString(defaultScale));
        if (altField != null)
            setFieldData(dl, 0, altField, "0");
        if (lightField != null)
            setFieldData(dl, 0, lightField, Double.toString(defaultLight));
        if (attacksField != null)
            setFieldData(dl, 0, attacksField, Integer.toString(defaultAttacks));

        // The empty leading entry is added last, so it sits at index 0 after the defaults above
        // are written.
        CharSheetData csd = new CharSheetData();
        dl.add(0, csd);
        return dl;
    }


    public void setEnabled(CharSheetDataList dl, boolean b)
    {
        if (dl == null)
            return;
        // Locks the list while iterating, so other threads that lock on dl cannot change it during
        // the loop. The view refresh runs after the lock is released.
        synchronized(dl) {
            Iterator it = dl.iterator();
            while (it.hasNext()) {
                CharSheetData csd = (CharSheetData)it.next();
                csd.setEnabled(b);
            }
        }
        invalidateTableViewData(dl);
    }

    public void setIconImage(CharSheetDataList dl, ImageIcon ii)
    {
        if (dl == null)
            return;
        synchronized(dl) {
            Iterator it = dl.iterator();
            while (it.hasNext()) {
                CharSheetData csd = (CharSheetData)it.next();
                // Only portrait entries receive the image, and it is marked unmodified like a
                // default.
                if (csd.getParent() != null && csd.getParent() instanceof Portrait) {
                    csd.setData(new Object[] {ii});
                    csd.setModified(false);
                }
            }
        }
    }

}
