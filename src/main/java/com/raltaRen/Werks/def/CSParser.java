package com.raltaRen.Werks.def;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.ListPair;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.MyCalendar;
import com.raltaRen.Werks.gui.SpellSetter;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyTextField;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.gui.panels.BoxPanel;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.gui.panels.ListPanel;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.gui.panels.NotePane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectBoolMod;
import com.raltaRen.Werks.ieffects.IconEffectDoubleMod;
import com.raltaRen.Werks.ieffects.IconEffectHpMod;
import com.raltaRen.Werks.ieffects.IconEffectIntMod;
import com.raltaRen.Werks.ieffects.IconEffectRingMod;
import com.raltaRen.Werks.ieffects.IconEffectStringMod;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.parser.DiceParserBase;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.parser.XMLparser;
import com.raltaRen.Werks.script.ScriptEx;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.FileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.NameValuePair;
import com.raltaRen.Werks.util.Pair;
import com.raltaRen.Werks.util.Util;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Parsed character-sheet definition. Call loadDefinition, then check isValid(); when it is false,
 * errString says why.
 */
@SuppressWarnings("serial")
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
                if (t.type == Table.T_ListPair) {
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

	/**
	 * Get a new character sheet pane
	 * @param dl character sheet data to initialize pane with
	 * @return if successful, new pane, otherwise null
	 */
	public JPanel createPane(final CharSheetDataList dl) {
		if(!isValid || dl == null || dl.isEmpty())
		{
			errString = "invalid or no data";
			return null;
		}
		Font borderFont = new Font("Times New Roman", Font.PLAIN, 24);
		Font borderFont2 = new Font("Arial", Font.ITALIC, 18);
		MyPanel panel = new MyPanel(new BorderLayout());
		final JPanel cardPane = new JPanel(new CardLayout());
		panel.useRenderMode(true);
		panel.add(cardPane, BorderLayout.CENTER);
		MyPanel pp = new MyPanel();
		// Only "top", "bottom", "left" and "right" place the button strip. Any other value leaves
		// it out of the pane.
		String bloc = Mapper.config.getCharSheetButtonLoc();
		boolean vert_align = false;
		if(bloc.equals("left") || bloc.equals("right"))
		{
			pp.setLayout(new BoxLayout(pp, BoxLayout.PAGE_AXIS));
			vert_align = true;
		}
		pp.setTexture("CharSheetTexture", "tex8.jpg");
		pp.useRenderMode(true);
		JScrollPane sp = new JScrollPane(pp);
		if(bloc.equals("top"))
		{
			panel.add(sp, BorderLayout.NORTH);
		}
		else
		if(bloc.equals("bottom"))
		{
			panel.add(sp, BorderLayout.SOUTH);
		}
		else
		if(bloc.equals("left"))
		{
			panel.add(sp, BorderLayout.WEST);
		}
		else
		if(bloc.equals("right"))
		{
			panel.add(sp, BorderLayout.EAST);
		};
		Iterator it = pageList.iterator();
		ButtonGroup bg = new ButtonGroup();
		int pageNum = 1;
		ArrayList<JToggleButton> tbList = new ArrayList<JToggleButton>();
		while(it.hasNext())
		{
			Object npo = it.next();
			// Hidden entries and, for players, DM-only entries get no tab button.
			if(npo instanceof Page)
			{
			if((npo instanceof Page && ((Page)npo).dm_only && isPlayer()) || ((Page)npo).hidden)
				continue;
			}
			else
			if((npo instanceof Note && ((Note)npo).dm_only && isPlayer()) || ((Note)npo).hidden)
				continue;
			String tab_icon = null;
			String tab_icon_n = null;
			String tab_icon_h = null;
			String tab_icon_s = null;
			String tooltip = null;
			String name;
			if(npo instanceof Page)
			{
			Page p = (Page)npo;
			if(p.tab_icon != null)
				tab_icon = p.tab_icon;
			if(p.tab_icon_n != null)
				tab_icon_n = p.tab_icon_n;
			if(p.tab_icon_h != null)
				tab_icon_h = p.tab_icon_h;
			if(p.tab_icon_s != null)
				tab_icon_s = p.tab_icon_s;
			if(p.tab_tooltip != null)
				tooltip = p.tab_tooltip;
			name = p.tab_name == null ? p.name : p.tab_name;
			}
			else
			{
			Note n = (Note)npo;
			if(n.tab_icon != null)
				tab_icon = n.tab_icon;
			if(n.tab_icon_n != null)
				tab_icon_n = n.tab_icon_n;
			if(n.tab_icon_h != null)
				tab_icon_h = n.tab_icon_h;
			if(n.tab_icon_s != null)
				tab_icon_s = n.tab_icon_s;
			name = n.name; 
			};
			JToggleButton tb = null;
			// A normal-state icon takes precedence. Otherwise a big cached icon is tried, then a
			// local image load.
			if(tab_icon_n != null)
			{
				tb = new MyToggleButton();
				tb.setIcon(ImageCache.getIcon(tab_icon_n));
				tb.setText(name);
			}
			else
			{
				ImageIcon ii = null;
				if(tab_icon != null)
				{
					ii = ImageCache.getBigIcon(tab_icon);
					if(ii == null)
						ii = ImageCache.loadLocalImage(addContent(tab_icon), ImageCache.T_BigIcon);
				};
				tb = new MyToggleButton(name, ii);
			};
			// The first shown button starts selected. CardLayout also shows the first added card
			// by default, so the two agree.
			if(pageNum == 1)
				tb.setSelected(true);
			bg.add(tb);
			// Button names "Page1", "Page2", … double as card names in cardPane.
			tb.setName("Page" + pageNum);
			pageNum++;
			if(vert_align)
				tb.setAlignmentX(0.5F);
			pp.add(tb);
			tbList.add(tb);
			tb.setFont(new Font("Arial", Font.PLAIN, 9));
			if(tab_icon_h != null)
				tb.setRolloverIcon(ImageCache.getIcon(tab_icon_h));
			if(tab_icon_s != null)
				tb.setSelectedIcon(ImageCache.getIcon(tab_icon_s));
			tb.setToolTipText(tooltip);
			if(tab_icon_n != null)
			{
				// Reads a JVM system property, which is false when unset.
				if(Boolean.getBoolean("raltaRen.newRenderMode"))
					tb.setForeground(Color.white);
				tb.setBorderPainted(false);
				tb.setContentAreaFilled(false);
				tb.setFocusPainted(false);
				// 0 is SwingConstants.CENTER and 3 is SwingConstants.BOTTOM, so the label sits
				// centred under the icon in a fixed 50x62 tile.
				tb.setHorizontalTextPosition(SwingConstants.CENTER);
				tb.setIconTextGap(0);
				tb.setMargin(new Insets(0, 0, 0, 0));
				tb.setMaximumSize(new Dimension(50, 62));
				tb.setMinimumSize(new Dimension(50, 62));
				tb.setPreferredSize(new Dimension(50, 62));
				tb.setVerticalTextPosition(SwingConstants.BOTTOM);
			};
			tb.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					JToggleButton ttb = (JToggleButton)e.getSource();
					// Only the button being selected switches cards; deselection events are
					// ignored.
					if(ttb.isSelected())
						((CardLayout)cardPane.getLayout()).show(cardPane, ttb.getName());
				}

				
			}
);
		}
		;
		// Pads the button strip's scroll pane beyond its content, e.g. 300x62 becomes 325x66.
		Dimension d = pp.getPreferredSize();
		d.height += 4;
		d.width += 25;
		sp.setPreferredSize(d);
		// Second pass: each card is registered under the name of the tab button at the same
		// position in tbList, so this loop must skip exactly the entries the first loop skipped,
		// or cards and buttons fall out of step.
		it = pageList.iterator();
		pageNum = 0;
		while(it.hasNext()) 
		{
			Object npo = it.next();
			if(npo instanceof Page)
			{
			if(((Page)npo).hidden || (!isMaster() && ((Page)npo).dm_only))
				continue;
			Page p = (Page)npo;
			pp = new MyPanel();
			pp.useRenderMode(true);
			pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS));
			sp = new JScrollPane(pp);
			sp.getVerticalScrollBar().setUnitIncrement(25);
			if(p.background != null && p.background.length() > 0)
				pp.setTexture(p.background);
			// The card is added before the section check, so a page with no sections still takes
			// its place in the button order.
			cardPane.add(sp, tbList.get(pageNum).getName());
			pageNum++;
			if(p.sections == null || p.sections.size() <= 0)
				continue;
			Iterator it2 = p.sections.iterator();
			Section s = null;
			int sec = 0;
			MyPanel ppp = null;
			MyPanel hpp = null;
			while(it2.hasNext()) 
			{
				Section psec = s;
				s = (Section)it2.next();
				if(s.hidden || (isPlayer() && s.dm_only))
					continue;
				TitledBorder border;
				if(s.name != null)
				{
					border = new TitledBorder(s.name);
					border.setTitleFont(borderFont);
					if(s.titleColour != null)
					{
						border.setTitleColor(s.titleColour);
						border.setBorder(BorderFactory.createEtchedBorder(s.titleColour.brighter(), s.titleColour.darker()));
					}
					;
				}
				else
				{
					border = null;
				};
				if("third".equals(s.layout))
				{
					// up to three consecutive "third" sections share one panel
					hpp = null;
					// The counter sec runs 1, 2, then resets to 0 on the third member. The fourth
					// consecutive "third" section therefore finds sec == 0 and opens a new panel.
					if(psec == null || !("third".equals(psec.layout)) || sec == 0)
					{
						ppp = new MyPanel();
						ppp.useRenderMode(true);
						if(p.background != null && p.background.length() > 0)
							ppp.setTexture(p.background);
						if(s.orientation == 0)
							ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
						else
							ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
						if(border != null)
							ppp.setBorder(border);
						pp.add(ppp);
						sec = 1;
					}
					else
					if(sec > 1)
						sec = 0;
					else
						sec++;
				}
				else
				if("half".equals(s.layout))
				{
					// two consecutive "half" sections sit side by side in one row panel
					if(psec == null || !("half".equals(psec.layout)) || sec == 0)
					{
						ppp = new MyPanel();
						ppp.useRenderMode(true);
						if(p.background != null && p.background.length() > 0)
							ppp.setTexture(p.background);
						ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
						pp.add(ppp);
						hpp = ppp;
						sec = 1;
					}
					else
					{
						// Resetting to 0 means a third consecutive "half" section starts a new row
						// instead of joining this one.
						sec = 0;
					};
					// Each half gets its own inner panel inside the shared row, carrying that
					// section's orientation and border.
					hpp.add(ppp = new MyPanel());
					ppp.useRenderMode(true);
					if(p.background != null && p.background.length() > 0)
						ppp.setTexture(p.background);
					if(s.orientation == 0)
						ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
					else
						ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
					if(border != null)
						ppp.setBorder(border);
				}
				else
				{
					hpp = null;
					// Sections with at most one field are put straight into the page panel with no
					// bordered sub-panel. Their border is then applied to an unnamed table instead
					// (see below).
					if(s.fields == null || s.fields.size() <= 1)
					{
						ppp = pp;
						sec = 0;
					}
					else
					{
						ppp = new MyPanel();
						ppp.useRenderMode(true);
						if(p.background != null && p.background.length() > 0)
							ppp.setTexture(p.background);
						if(s.orientation == 0)
							ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
						else
							ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
						if(border != null)
							ppp.setBorder(border);
						pp.add(ppp);
						sec = 0;
					}
				};
				if(s.fields == null || s.fields.size() <= 0)
					continue;
				Iterator it3 = s.fields.iterator();
				while(it3.hasNext()) 
				{
					Object o = it3.next();
					CharSheetData csd = null;
					// Finds the first data entry whose parent is this definition object. dl is
					// locked while it is iterated.
					synchronized(dl)
					{
						for(CharSheetData tcsd : dl)
						{
							if(o.equals(tcsd.getParent()))
							{
								csd = tcsd;
								break;
							}
						}
					}
					if(csd == null)
					{
						// Only a Field of type 1 may lack data and is silently skipped. Anything
						// else aborts the whole pane with null and errString set.
						if(!(o instanceof Field) || ((Field)o).type != Field.T_NoUI)
						{
							errString = "1.Mismatch of data and definition: " + o.toString();
							return null;
						}
						else
							continue;
					};
					if(o instanceof Table)
					{
					Table t = (Table)o;
					if(t.hidden || (isPlayer() && t.dm_only))
						continue;
					switch(t.type)
					{
					case Table.T_MultiList:
						MultiList ml = new MultiList(t.getColumnNames(), t.getColumnSizes(), t.getDotColumns(), csd.getData(), t.dataList);
						ml.setTooltips(t.getTooltips());
						ml.setCSP(this);
						ml.setTable(t);
						ml.setDataList(dl);
						ml.setColumnColours(t.getColumnColours());
						t.exportColumnClasses(ml);
						ml.setTexture(p.background);
						ml.useRenderMode(true);
						ml.setDefaultValues(t.getDefaultValues());
						ml.setReadOnly(t.readOnly);
						// Detach the fields from the previous list before replacing the UI.
						// Otherwise they would keep receiving events from a list no longer shown.
						if(csd.getUI() != null && csd.getUI() instanceof MultiList)
						{
							MultiList tml = (MultiList)csd.getUI();
							for(Object oo : t.fields)
							{
								if(oo instanceof Field)
									tml.removeTableModelListener((Field)oo);
							}
						};
						csd.setUI(ml);
						// c counts every entry of t.fields, not just Fields, so the read-only
						// column index equals the entry's position in that list.
						int c = 0;
						for(Object oo : t.fields)
						{
							if(oo instanceof Field)
							{
								Field tf = (Field)oo;
								ml.addTableModelListener(tf);
								if(tf.read_only || tf.read_only_alterable)
								{
									ml.setReadOnly(c, true);
								}
							};
							c++;
						}
						;
						break;

					case Table.T_ListPair:
						ListPair lpair = new ListPair(t.getRowNames(), csd.getData(), t.getMinMax(), t.getColumnSizes());
						lpair.setTexture(p.background);
						lpair.useRenderMode(true);
						// The data list is attached only when the table has no min/max.
						if(t.getMinMax() == null)
							lpair.setDataList(dl);
						lpair.setCSP(this);
						lpair.setTable(t);
						lpair.setRowColours(t.getRowColours());
						lpair.setTooltips(t.getTooltips());
						t.exportColumnClasses(lpair);
						lpair.setReadOnly(t.readOnly);
						c = 0;
						for(Object oo : t.fields)
						{
							if(oo instanceof Field)
							{
								Field tf = (Field)oo;
								if(tf.read_only || tf.read_only_alterable)
								{
									lpair.setReadOnly(c, true);
								}
							};
							c++;
						}
						;
						csd.setUI(lpair);
						break;

					case Table.T_ListPanel:
						ListPanel lpanel = new ListPanel(csd.getData());
						lpanel.setTexture(p.background);
						lpanel.useRenderMode(true);
						csd.setUI(lpanel);
						break;
					}
					// For a table type other than 1 to 3 the UI is not replaced here. A table
					// without a UI is skipped.
					if(csd.getUI() == null)
						continue;
					if(t.name != null)
					{
						border = new TitledBorder(t.name);
						border.setTitleFont(borderFont2);
						if(t.titleColour != null)
						{
							border.setTitleColor(t.titleColour);
							border.setBorder(BorderFactory.createEtchedBorder(t.titleColour.brighter(), t.titleColour.darker()));
						};
						// 2 is TitledBorder.CENTER.
						border.setTitleJustification(TitledBorder.CENTER);
						csd.getUI().setBorder(border);
					}
					else
					if(ppp == pp && border != null)
						csd.getUI().setBorder(border);
					ppp.add(csd.getUI());
					}
					else
					if(o instanceof Field)
					{
						Field f = (Field)o;
						if(f.hidden || (isPlayer() && f.dm_only))
							continue;
						if(f.type == Field.T_Field)
						{
							// FlowLayout(0) is left-aligned.
							MyPanel p2 = new MyPanel(new FlowLayout(FlowLayout.LEFT));
							p2.useRenderMode(true);
							if(p.background != null && p.background.length() > 0)
								p2.setTexture(p.background);
							if(f.token_name != null)
								p2.add(new JLabel(f.name + "(" + f.token_name + ")"));
							else
								p2.add(new JLabel(f.name));
							MyTextField tf = new MyTextField(f.size);
							tf.setDataList(dl);
							tf.setCSP(this);
							if(csd.getData() != null)
								tf.setText((String)csd.getData()[0]);
							csd.setUI(tf);
							p2.add(csd.getUI());
							ppp.add(p2);
						} else
						if(f.type == Field.T_FileField)
						{
							if(f.hidden || (isPlayer() && f.dm_only))
								continue;
							FileDialogField fdf;
							if(f.token_name != null)
								fdf = new FileDialogField(f.name + "(" + f.token_name + ")", csd.getData(), f.size);
							else
								fdf = new FileDialogField(f.name, csd.getData(), f.size);
							fdf.useRenderMode(true);
							if(p.background != null && p.background.length() > 0)
								fdf.setTexture(p.background);
							if(f.fileFilter != null)
							{
								fdf.setFilter(f.fileFilter.extensionList.toArray(), f.fileFilter.name);
								if(f.fileFilter.initDir != null)
									fdf.setInitialDir(f.fileFilter.initDir);
							};
							csd.setUI(fdf);
							ppp.add(csd.getUI());
						} else
						if(f.type == Field.T_BoxPanel)
						{
							if(f.hidden || (isPlayer() && f.dm_only))
								continue;
							BoxPanel bp = new BoxPanel(f.name, f.boxLabelList.toArray(), csd.getData());
							bp.useRenderMode(true);
							csd.setUI(bp);
							ppp.add(csd.getUI());
						}
						continue;
					}
					else
					if(o instanceof Portrait)
					{
						JLabel plabel = new JLabel();
						plabel.setBorder(BorderFactory.createEtchedBorder());
						plabel.setText("Portrait");
						plabel.setHorizontalAlignment(SwingConstants.CENTER);
						plabel.setVerticalTextPosition(SwingConstants.BOTTOM);
						plabel.setHorizontalTextPosition(SwingConstants.CENTER);
						csd.setUI(plabel);
						// Building the UI leaves this entry marked unmodified.
						csd.setModified(false);
						ppp.add(plabel);
					}
					else
					if(o instanceof SpellSetup)
					{
						final SpellSetup ss = (SpellSetup)o;
						if(ss.hidden || (isPlayer() && ss.dm_only))
							continue;
						final CharSheetDataList fdl = dl;
						JButton b = new MyButton(ss.label);
						b.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent evt) {
								setupSpells(b.getTopLevelAncestor(), fdl, ss);
							}


						});
						csd.setUI(b);
						csd.setModified(false);
						ppp.add(csd.getUI());
					}
				}

			}

			}
			else
			if(npo instanceof Note)
			{
			if(((Note)npo).hidden || (!isMaster() && ((Note)npo).dm_only))
				continue;
			CharSheetData csd = null;
			Note n = (Note)npo;
			synchronized(dl)
			{
			for(CharSheetData tcsd : dl)
			{
				if(npo.equals(tcsd.getParent()))
				{
					csd = tcsd;
					break;
				}
			}
			}
			// A note without a matching data entry aborts the whole pane.
			if(csd == null)
			{
				errString = "2.Mismatch of data and definition";
				return null;
			};
			csd.setUI(new NotePane(cardPane, csd.getData()));
			csd.setModified(false);
			ImageIcon ii = null;
			if(n.tab_icon != null && n.tab_icon.length() > 0)
			{
				ii = ImageCache.getBigIcon(n.tab_icon);
				if(ii == null)
					ii = ImageCache.loadLocalImage(addContent(n.tab_icon), ImageCache.T_BigIcon);
			};
			cardPane.add(csd.getUI(), tbList.get(pageNum).getName());
			pageNum++;
			}
		}
		;
		return panel;
	}

	/**
	 * Drops every entry's UI reference. A null list is ignored.
	 */
	public void removePane(CharSheetDataList dl)
	{
		if(dl == null)
			return;
		synchronized(dl)
		{
		for(CharSheetData csd : dl)
			csd.setUI(null);
		}
	}

	/**
	 * The container is cast to Frame, so c must be a Frame, or the cast throws ClassCastException.
	 */
	public void setupSpells(Container c, CharSheetDataList dl, SpellSetup ss)
	{
		SpellSetter sss = new SpellSetter((Frame)c, this, dl, ss);
		if(sss.hasWork())
			sss.showDialog();
		else
			JOptionPane.showMessageDialog(c, "No spells to set up.");
	}

	public String gameDesc()
	{
		return gameDesc;
	}

	public boolean rerollCritical()
	{
		return rerollCritical;
	}

	public boolean localDataFiles()
	{
		return localDataFiles;
	}

	public boolean useSI()
	{
		return useSI;
	}

	public boolean useEnglish()
	{
		return useEnglish;
	}


	public boolean randomizeHP()
	{
		return randomizeHP;
	}

	public boolean initHighToLow()
	{
		return initHighToLow;
	}

	/**
	 * Both accessors are backed by one flag, so exactly one is true. The same holds for the count,
	 * hit and include pairs below.
	 */
	public boolean initLowToHigh()
	{
		return !initHighToLow;
	}

	public boolean specialIconEffectHandling()
	{
		return specialIconEffectHandling;
	}

	public boolean hpsCountDown()
	{
		return hpsCountDown;
	}

	public boolean hpsCountUp()
	{
		return !hpsCountDown;
	}

	public boolean alwaysRoundDown()
	{
		return alwaysRoundDown;
	}

	public boolean alwaysRoundUp()
	{
		return alwaysRoundUp;
	}

	public boolean higherThanACtoHit()
	{
		return higherThanACtoHit;
	}

	public boolean lowerThanACtoHit()
	{
		return !higherThanACtoHit;
	}

	public boolean includeAttackAppend()
	{
		return !excludeAttackAppend;
	}

	public boolean includeTargetValue()
	{
		return !excludeTargetValue;
	}

	public String combatStartSound()
	{
		return combatStartSound;
	}

	public String initSound()
	{
		return initSound;
	}

	public String roundSound()
	{
		return roundSound;
	}

  public String diceSound() { return diceSound; }

  public String armedSound() { return armedSound; }

  public String disarmedSound() { return disarmedSound; }

  public String healSound() { return healSound; }

  public String harmSound() { return harmSound; }

  public String levelUpSound() { return levelUpSound; }

  public String xpSound() { return xpSound; }

  public String addTargetSound() { return addTargetSound; }

  public String removeTargetSound() { return removeTargetSound; }

  public boolean isModified(CharSheetDataList dl) {
    if (dl == null) { return false; }
    synchronized (dl) {
      for (Iterator it = dl.iterator(); it.hasNext();) {
        CharSheetData csd = (CharSheetData)it.next();
        if (csd.isModified()) { return true; }
      }
      return false;
    }
  }

  public void clearModified(CharSheetDataList dl) {
    if (dl == null) { return; }
    synchronized (dl) {
      for (Iterator it = dl.iterator(); it.hasNext();) {
        CharSheetData csd = (CharSheetData)it.next();
        if (csd.isModified()) {
          csd.getData();
          csd.setModified(false);
        }
      }
    }
  }

  public int roundDuration() { return roundDur; }

  public int criticalHit() { return criticalHit; }

  public int criticalMiss() { return criticalMiss; }

  public String criticalMultiplier() { return criticalMultiplier; }

  public int getMaxCombinedRolls() { return maxCombinedRolls; }

  public String getTableName(Object o) {
    if (o instanceof Table) { return ((Table)o).getName(); }
    if (o instanceof Field) { return ((Field)o).name; }
    if (o instanceof Note) { return ((Note)o).name; }
    return "";
  }

  public String getFieldName(Object o, int r) {
    if (o instanceof Table) {
      Table t = (Table)o;
      if (t.rows() > r) { return t.getRowNames()[r]; }
    }
    return "";
  }

  /**
   * The row index is not used here. The column index alone selects the name.
   */
  public String getFieldName(Object o, int r, int c) {
    if (o instanceof Table) {
      Table t = (Table)o;
      if (t.columns > c) { return t.getColumnNames()[c]; }
    }
    return "";
  }

  public void applyModifiers(CharSheetDataList dl, ArrayList<IconEffectBaseMod> al) { applyModifiers(dl, al, true); }

  public void removeModifiers(CharSheetDataList dl, ArrayList<IconEffectBaseMod> al) { applyModifiers(dl, al, false); }

  private void applyModifiers(CharSheetDataList dl, ArrayList<IconEffectBaseMod> al, boolean apply) {
    if (dl == null) { return; }
    for (IconEffectBaseMod bm : al) {
      if (bm instanceof IconEffectIntMod) {
        IconEffectIntMod im = (IconEffectIntMod)bm;
        Field f = (Field)tokenTable.get(im.getToken());
        if (f != null) {
          String ov = getFieldData(dl, true, f.row, f), v;
          boolean ov_was_negative = false;
          if (!apply) {
            // An empty field has nothing to remove, so removal leaves it untouched rather than
            // writing the inverse mod on its own.
            if (ov == null || ov.length() == 0) { continue; } // do nothing
            String tov = new DiceParserBase().basicExpression(ov);
            // This reads the sign of the stored value before the mod is taken off. A value that
            // cannot be parsed counts as non-negative.
            if (tov != null) { try { int inv = KInteger.parseInt(tov); if (inv < 0) { ov_was_negative = true; } } catch (NumberFormatException e) {} }
          }
          // The sign is built so that removal appends the inverse of what applying appended. A mod
          // of -3 appends "-3.0" when applied and "+3.0" when removed.
          if (im.getMod() > -1) { if (apply) { v = "+" + Double.toString(im.getMod()); } else { v = "-" + Double.toString(im.getMod()); } }
          else { if (apply) { v = Double.toString(im.getMod()); } else { v = "+" + Double.toString(-im.getMod()); } }
          if (ov != null && ov.length() > 0) { ov += v; } else { ov = v; }
          String nv = new DiceParserBase().basicExpression(ov);
          if (nv != null) {
            // A result of zero clears the field. On removal, a result of zero or below also clears
            // it unless the stored value was already negative, so taking a bonus off does not
            // leave a stray negative. For example, stored "2" with a mod of 3 removed evaluates
            // "2-3.0", and the field is cleared.
            try { int inv = KInteger.parseInt(nv); if (inv == 0) { nv = null; } else if (!apply && inv <= 0 && !ov_was_negative) { nv = null; } }
            catch (NumberFormatException e) {}
          }
          setFieldData(dl, f.row, f, nv);
        }
      } else if (bm instanceof IconEffectDoubleMod) {
        IconEffectDoubleMod im = (IconEffectDoubleMod)bm;
        Field f = (Field)tokenTable.get(im.getToken());
        if (f != null) {
          String ov = getFieldData(dl, true, f.row, f), v;
          if (!apply) {
            if (ov == null || ov.length() <= 0) { continue; } // do nothing
            double dov = 0;
            try { dov = KDouble.parseDouble(ov); } catch (NumberFormatException e) {}
            // Removal is skipped when the stored value has not reached the mod. A positive mod is
            // skipped when the value is below it, and a negative mod when the value is above it. A
            // value that cannot be parsed counts as 0.
            if ((im.getMod() > 0 && dov < im.getMod()) || (im.getMod() < 0 && dov > im.getMod())) { continue; } // do nothing
          }
          if (im.getMod() > -1) { if (apply) { v = "+" + Double.toString(im.getMod()); } else { v = "-" + Double.toString(im.getMod()); } }
          else { if (apply) { v = Double.toString(im.getMod()); } else { v = "+" + Double.toString(-im.getMod()); } }
          if (ov != null) { ov += v; } else { ov = v; }
          String nv = new DiceParserBase().basicExpression(ov);
          if (nv != null) {
            // A result of exactly 0.0 clears the field.
            try { double dnv = KDouble.parseDouble(nv); if (dnv == 0.0) { nv = null; } }
            catch (NumberFormatException e) {}
          }
          setFieldData(dl, f.row, f, nv);
        }
      } else if (bm instanceof IconEffectStringMod) {
        IconEffectStringMod im = (IconEffectStringMod)bm;
        Field f = (Field)tokenTable.get(im.getToken());
        if (f != null) {
          String ov = getFieldData(dl, true, f.row, f), v = im.getMod();
          if (apply) {
            if (ov != null) { ov += v; } else { ov = v; }
          } else {
            if (ov != null) {
              // Removal takes out only the first occurrence of the mod text. If the text is
              // absent, the field is written back unchanged.
              int vidx = ov.indexOf(v);
              if (vidx != -1) { ov = ov.substring(0, vidx) + ov.substring(vidx+v.length()); }
            }
          }
          setFieldData(dl, f.row, f, ov);
        }
      }
    }
    // View refresh runs once, after all mods in the list have been written.
    invalidateTableViewData(dl);
  }

  private void invalidateTableViewData(final CharSheetDataList dl) {
    if (dl == null) { return; }
    Runnable r = new Runnable() {
      public void run() {
        // The list is copied to an array so the loop walks a fixed snapshot on the dispatch
        // thread.
        CharSheetData[] data = dl.toArray(new CharSheetData[0]);
        for (CharSheetData csd : data) {
          JComponent jc = csd.getUI();
          if (jc != null) {
            if (jc instanceof MultiList) {
              ((MultiList)jc).invalidateViewData();
              try { ((Table)csd.getParent()).exportColumnClasses((MultiList)jc); } catch (Exception e) {} // refresh column classes; failures are ignored
            } else if (jc instanceof ListPair) {
              ((ListPair)jc).invalidateViewData();
            }
          }
        }
      }
    };
    // The views are Swing components, so they are touched only on the event dispatch thread.
    Util.runOnDispatchThread(r);
  }

  /**
   * Input looks like "TOKEN=value, TOKEN=value". Ring-style values hold "key:value" pairs
   * separated by ";", such as "radius:2;opacity:0.5". Tokens that are not recognised are dropped.
   */
  public ArrayList<IconEffectBaseMod> parseOldEffects(String str) {
    ArrayList<IconEffectBaseMod> al = new ArrayList<IconEffectBaseMod>();
    if (str == null || str.length() == 0) { return al; }

    String args[] = str.split(", *");
    for (String arg : args) {
      String tv[] = arg.split(" *= *"); if (tv == null || tv.length == 0) { continue; }
      String token = tv[0];
      String value = tv.length > 1 ? tv[1] : "";
      // Tokens from the token table are checked first, so a table field with the same token hides
      // a built-in one.
      Field f = (Field)tokenTable.get(token);
      if (f != null) {
        if (f.string_value) { al.add(new IconEffectStringMod(f.name, f.token_name, value)); }
        else { al.add(new IconEffectIntMod(f.name, f.token_name, value)); }
      } else if (token.equalsIgnoreCase("OPC")) {
        al.add(new IconEffectIntMod("Opacity", "OPC", value));
      } else if (token.equalsIgnoreCase("ICAP")) {
        al.add(new IconEffectBoolMod("Incapacitated", "ICAP"));
      } else if (token.equalsIgnoreCase("IUS")) {
        al.add(new IconEffectBoolMod("User State", "IUS"));
      } else if (token.equalsIgnoreCase("IBS")) {
        al.add(new IconEffectBoolMod("Blurry", "IBS"));
      } else if (token.equals("RING") || token.equals("GLOW") || token.equals("SQR") || token.equals("SQRG")) {
        String mv[] = value.split(" *; *");
        if (mv != null && mv.length != 0) {
          IconEffectRingMod ir = new IconEffectRingMod();
          if (token.equals("RING")) { ir.setName("Ring"); }
          else if (token.equals("GLOW")) { ir.setName("Glow (ring)"); ir.setFilled(true); }
          else if (token.equals("SQR")) { ir.setName("Square"); ir.setSquare(true); }
          else if (token.equals("SQRG")) { ir.setName("Glow (square)"); ir.setSquare(true); ir.setFilled(true); }
          ir.setToken(token);
          for (String tmv : mv) {
            // A pair without exactly one ":" is skipped. A number that cannot be parsed leaves
            // that setting unchanged.
            String sub[] = tmv.split(" *: *"); if (sub == null || sub.length != 2) { continue; }
            String sub_token = sub[0].toLowerCase();
            String sub_value = sub[1];
            if (sub_token.equals("radius")) { try { ir.setRadius(Double.parseDouble(sub_value)); } catch (NumberFormatException e) {} }
            else if (sub_token.equals("color")) { ir.setColour(ColourUtil.toColour(sub_value)); }
            else if (sub_token.equals("opacity")) { try { ir.setOpacity(Double.parseDouble(sub_value)); } catch (NumberFormatException e) {} }
            else if (sub_token.equals("blur")) { try { ir.setBlurAmount(Integer.parseInt(sub_value)); } catch (NumberFormatException e) {} }
          }
          al.add(ir);
        }
      }
    }
    return al;
  }

  /**
   * Comparison is by token, so the order of entries does not matter. Entries not in the form
   * "token=value" are ignored.
   */
  public boolean shouldRebuildDiceList(String oldMods, String newMods) { // checks whether the mods changed
    if ((oldMods == null || oldMods.length() == 0) && (newMods == null || newMods.length() == 0)) { return false; }
    // Reached only when exactly one side is null. An empty string on the other side falls through
    // to the comparisons below.
    if (oldMods == null || newMods == null) { return true; } // only one side has mods
    if (oldMods.equals(newMods)) { return false; }

    String oldArgs[] = oldMods.split(", *");
    String newArgs[] = newMods.split(", *");
    if (oldArgs.length != newArgs.length) { return true; }

    for (String old_arg : oldArgs) {
      String old_tv[] = old_arg.split(" *= *"); if (old_tv == null || old_tv.length != 2) { continue; }
      String old_token = old_tv[0];
      String old_value = old_tv[1];
      boolean matched = false;
      for (String new_arg : newArgs) {
        String new_tv[] = new_arg.split(" *= *"); if (new_tv == null || new_tv.length != 2) { continue; }
        String new_token = new_tv[0];
        String new_value = new_tv[1];
        if (new_token.equals(old_token)) {
          matched = true;
          Field f = (Field)tokenTable.get(old_token);
          // A changed value forces a rebuild only for tokens found in the token table. Value
          // changes on other tokens are ignored.
          if (f != null && !new_value.equals(old_value)) {
            return true;
          }
        }
      }
      if (!matched) {
        return true;
      }
    }
    return false;
  }

  public boolean hasModPool() { return modPool != null; }

  /**
   * Call this only when hasModPool() is true, because it reads modPool directly.
   */
  public Object[] getModPool() { return modPool.poolList.toArray(); }

  public String getModPoolName(Object o) {
    if (!(o instanceof Field)) { return null; }
    return ((Field)o).name;
  }

  public int getModPoolDieSides() {
    if (modPool != null) { return modPool.dieToUse.sides; }
    return 0;
  }

  public int getModPoolAvailable(CharSheetDataList dl, Object o) {
    if (dl == null) { return -1; }
    String s = getFieldData(dl, 0, (Field)o);
    // Returns -1 when there is no data list, and 0 when the stored value is not a number.
    try { return KInteger.parseInt(s); } catch (Exception e) { return 0; }
  }

  public void setModPoolAvailable(CharSheetDataList dl, Object o, int v) { setFieldData(dl, 0, (Field)o, Integer.toString(v)); }

  public boolean hasTempModTable() { return tempModTable != null && !tempModTable.hidden && !tempModTable.readOnly; }

  public JComponent getTempModTable(CharSheetDataList dl) {
    if (dl == null || tempModTable == null) { return null; }
    CharSheetData csd = getCharSheetData(dl, tempModTable);
    JComponent jc = null;
    // Only a table of type 2 yields a component. Any other type returns null.
    if (tempModTable.type == Table.T_ListPair) {
      jc = new ListPair(tempModTable.getRowNames(), csd.getData(), tempModTable.getMinMax(), tempModTable.getColumnSizes());
    }
    return jc;
  }

  public TokenName[] getTempModTokens() {
    if (tempModTable == null) { return new TokenName[0]; }
    // The list is built once and then reused. Changes to excludeHPtempMod or to the table's fields
    // after the first call are not picked up. Callers share the cached array.
    if (tokenNameArray != null) { return tokenNameArray; } // cached

    ArrayList<TokenName> al = new ArrayList<TokenName>();
    TokenName tn = new TokenName("Opacity", "OPC");
    al.add(tn);
    tn = new TokenName("Incapacitated", "ICAP"); tn.setBoolValue(true);
    al.add(tn);
    tn = new TokenName("User State", "IUS"); tn.setBoolValue(true);
    al.add(tn);
    tn = new TokenName("Blurry", "IBS"); tn.setBoolValue(true);
    al.add(tn);
    tn = new TokenName("Ring", "RING");
    al.add(tn);
    tn = new TokenName("Glow (ring)", "GLOW");
    al.add(tn);
    tn = new TokenName("Current Image", "CIMG");
    al.add(tn);
    if (!excludeHPtempMod) { tn = new TokenName("Adjust HP", "HP"); tn.setTooltip("Modify the Icon's health at the start of its turn."); al.add(tn); }
    tn = new TokenName("Square", "SQR");
    al.add(tn);
    tn = new TokenName("Glow (square)", "SQRG");
    al.add(tn);
    for (Iterator it = tempModTable.fields.iterator(); it.hasNext();) {
      Field f = (Field)it.next();
      tn = new TokenName(f.name, f.token_name, f.string_value);
      tn.setDoubleValue(f.double_value);
      tn.setTooltip(f.desc);
      al.add(tn);
    }
    tokenNameArray = al.toArray(new TokenName[0]);
    // Entries are sorted by display name, so built-in and table entries end up interleaved.
    Arrays.sort(tokenNameArray, new Comparator<TokenName>() { public int compare(TokenName o1, TokenName o2) { return o1.name.compareTo(o2.name); } });
    return tokenNameArray;
  }

  public void setTempModTable(CharSheetDataList dl, JComponent jc) {
    if (tempModTable == null || dl == null || jc == null) { return; }
    Object o[] = null;
    // A component that is not a ListPair stores null as the table data.
    if (jc instanceof ListPair) { o = ((ListPair)jc).newGetValues(); }
    getCharSheetData(dl, tempModTable).setData(o);
    return;
  }

                /** Loading XML custom definition objects **/
  private void loadInitDef(XMLReadUtil xml) throws ParseException
  {
    // Each nested element is read inside its own push/pop pair. Validity is checked before each
    // pop so that parse errors surface at the level where they occurred.
    xml.pushXMLBuffer();
    String token;
    while ((token = xml.nextToken()) != null) {
      if (token.equals("round-duration")) {
        roundDur = xml.tokenValueAsInt();
      } else if (token.equals("init-high-to-low")) {
        // Only the presence of this element matters. Its value is read so the reader moves past
        // it. When both directions appear, the later one wins.
        initHighToLow = true;
        xml.tokenValue();
      } else if (token.equals("init-low-to-high")) {
        initHighToLow = false;
        xml.tokenValue();
      } else if (token.equals("resolve-init-conflict")) {
        resolveInitDef = xml.tokenValue();
      } else if (token.equals("combat-start-sound")) {
        combatStartSound = xml.tokenValue();
      } else if (token.equals("init-sound")) {
        initSound = xml.tokenValue();
      } else if (token.equals("round-sound")) {
        roundSound = xml.tokenValue();
      } else if (token.equals("init-script")) {
        initEventScript = xml.tokenValue();
      } else if (token.equals("segments")) {
        ArrayList<InitSegment> al = new ArrayList<InitSegment>();
        xml.pushXMLBuffer();
        while ((token = xml.nextToken()) != null) {
          if (token.equals("segment")) {
            InitSegment seg = new InitSegment();
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null) {
              if (token.equals("name")) {
                seg.name = xml.tokenValue();
              } else if (token.equals("value-range")) {
                if (!seg.setRange(xml.tokenValue())) { throw new ParseException(seg.error); }
              } else {
                xml.tokenSkip();
              }
            }
            if (!xml.isValid()) { throw new ParseException(xml.getErrorString()); }
            xml.popXMLBuffer();
            // A segment without a name rejects the whole definition.
            if (seg.name == null) { throw new ParseException("missing name for segment"); }
            al.add(seg);
          } else {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid()) { throw new ParseException(xml.getErrorString()); }
        xml.popXMLBuffer();
        // The segment list is replaced only after every segment has parsed.
        initSegList = al;
      } else {
        xml.tokenSkip();
      }
    }
    if (!xml.isValid()) { throw new ParseException(xml.getErrorString()); }
    xml.popXMLBuffer();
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
            Font f = new Font(xml.tokenValue(), Font.PLAIN, 12);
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

   
   private void loadCalendar(XMLReadUtil xml) throws ParseException
   {
      MyCalendar cal = new MyCalendar();
      String     token;
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
         if(token.equals("minutes-per-hour")) {
            cal.setMinutesPerHour(xml.tokenValueAsInt());  
         } else if(token.equals("hours-per-day")) {
            cal.setHoursPerDay(xml.tokenValueAsInt());
         } else if(token.equals("days")) {
            ArrayList<String> al = new ArrayList();

            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if(token.equals("day"))
                  al.add(xml.tokenValue());
               else 
                  xml.tokenSkip();
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            // An empty days list leaves the calendar's own days untouched.
            if(al.size() > 0)
               cal.setDays(al.toArray(new String[0]));
            
         } else if(token.equals("months")) {
            ArrayList<String> monthList    = new ArrayList();
            ArrayList<Integer> monthDayList = new ArrayList();

            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if(token.equals("month")) {
                  String name = null;
                  int    days = -1;
                  
                  xml.pushXMLBuffer();
                  while ((token = xml.nextToken()) != null)
                  {
                     if(token.equals("name"))
                        name = xml.tokenValue();
                     else if(token.equals("num-days")) {
                        days = xml.tokenValueAsInt();
                        // Only an explicit non-positive value is rejected. A month with no
                        // num-days tag is still added with -1.
                        if(days <= 0)
                           throw(new ParseException("Invalid value for num-days"));
                     } else 
                        xml.tokenSkip();
                  }
                  if(!xml.isValid())
                     throw new ParseException(xml.getErrorString());
            
                  xml.popXMLBuffer();
                  
                  // Both lists grow once per month, so index i of the names matches index i of the
                  // day counts. A month with no name tag adds a null name.
                  monthList.add(name);
                  monthDayList.add(Integer.valueOf(days));
                  
               } else {
                  xml.tokenSkip();
               }
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            
            cal.setMonths(monthList.toArray(new String[0]));
            cal.setDaysPerMonth(monthDayList.toArray(new Integer[0]));
            
         } else if(token.equals("weather-conditions")) {
            ArrayList<String[]> wcList = new ArrayList();
            
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if(token.equals("weather-condition")) {
                  String name = null;
                  String image = null;
                  
                  xml.pushXMLBuffer();
                  while ((token = xml.nextToken()) != null)
                  {
                     if(token.equals("name"))
                        name = xml.tokenValue();
                     else if(token.equals("image")) {
                        image = xml.tokenValue();
                     } else 
                        xml.tokenSkip();
                  }
                  if(!xml.isValid())
                     throw new ParseException(xml.getErrorString());
            
                  xml.popXMLBuffer();
                  
                  // Each entry is a two-element array of name then image, and either may be null.
                  wcList.add(new String[]{name, image});
                  
               } else {
                  xml.tokenSkip();
               }
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            
            cal.setWeather(wcList.toArray());
         } else
            xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();
      
      // Assigned only after every section parsed, so a ParseException leaves any earlier calendar
      // in place.
      calendar = cal;
   }

   
   // tool tip types: 1 = format, 2 = text, 3 = field, 4 = formula
   private void loadToolTips(XMLReadUtil xml) throws ParseException
   {
      ArrayList al = new ArrayList();
      String    token;
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
        if(token.equals("full-detail") || token.equals("partial-detail")) {
           // Every entry in this section inherits this flag. It is true only under partial-detail.
           boolean show_in_partial = token.equals("partial-detail");
           
           xml.pushXMLBuffer();
           while ((token = xml.nextToken()) != null) {
              ToolTip tt = new ToolTip();
              
              tt.show_in_partial = show_in_partial;
              tt.show_if_cond    = false;
              
              if(token.equals("block")) {
                 ArrayList<ToolTip> blist = new ArrayList();
                 xml.pushXMLBuffer();
                 while ((token = xml.nextToken()) != null) {
                    ToolTip ttt = new ToolTip();
                    
                    ttt.show_in_partial = show_in_partial;
                    ttt.show_if_cond    = false;
                    
                    if(token.equals("field")) {
                       ttt.str  = xml.tokenValue();
                       ttt.type = ToolTip.T_Field;
                    } else if(token.equals("format")) {
                       ttt.str  = xml.tokenValue();
                       ttt.type = ToolTip.T_Format;
                    } else if(token.equals("text")) {
                       ttt.str  = xml.tokenValue();
                       ttt.type = ToolTip.T_Text;
                    } else if(token.equals("formula")) {
                       ttt.str  = xml.tokenValue();
                       ttt.type = ToolTip.T_Formula;
                    } else if(token.equals("field-if-show-cond")) {
                       ttt.str  = xml.tokenValue();
                       ttt.show_if_cond = true;
                       ttt.type = ToolTip.T_Field;                    
                    } else if(token.equals("format-if-show-cond")) {
                       ttt.str  = xml.tokenValue();
                       ttt.show_if_cond = true;
                       ttt.type = ToolTip.T_Format;
                    } else if(token.equals("text-if-show-cond")) {
                       ttt.str  = xml.tokenValue();
                       ttt.show_if_cond = true;
                       ttt.type = ToolTip.T_Text;
                    } else if(token.equals("formula-if-show-cond")) {
                       ttt.str  = xml.tokenValue();
                       ttt.show_if_cond = true;
                       ttt.type = ToolTip.T_Formula;
                    } else {
                       xml.tokenSkip();
                       // Unknown tags are skipped and add no entry.
                       ttt = null;
                    }
                    if(ttt != null)
                      blist.add(ttt);
                 }
                 if(!xml.isValid())
                    throw new ParseException(xml.getErrorString());
                 xml.popXMLBuffer();
                 // The block's children were collected into blist, so the placeholder tip is
                 // dropped here rather than added on its own.
                 tt = null;
                 // The whole block becomes one element of al. A block with no recognised children
                 // adds nothing.
                 if(blist.size() > 0)
                   al.add(blist);
                 
              } else if(token.equals("field")) {
                 tt.str  = xml.tokenValue();
                 tt.type = ToolTip.T_Field;
              } else if(token.equals("format")) {
                 tt.str  = xml.tokenValue();
                 tt.type = ToolTip.T_Format;
              } else if(token.equals("text")) {
                 tt.str  = xml.tokenValue();
                 tt.type = ToolTip.T_Text;
              } else if(token.equals("formula")) {
                 tt.str  = xml.tokenValue();
                 tt.type = ToolTip.T_Formula;
              } else if(token.equals("field-if-show-cond")) {
                 tt.str  = xml.tokenValue();
                 tt.show_if_cond = true;
                 tt.type = ToolTip.T_Field;                    
              } else if(token.equals("format-if-show-cond")) {
                 tt.str  = xml.tokenValue();
                 tt.show_if_cond = true;
                 tt.type = ToolTip.T_Format;
              } else if(token.equals("text-if-show-cond")) {
                 tt.str  = xml.tokenValue();
                 tt.show_if_cond = true;
                 tt.type = ToolTip.T_Text;
              } else if(token.equals("formula-if-show-cond")) {
                 tt.str  = xml.tokenValue();
                 tt.show_if_cond = true;
                 tt.type = ToolTip.T_Formula;
              } else {
                 xml.tokenSkip();
                 tt = null;
              }
              if(tt != null)
                al.add(tt);
           }
           if(!xml.isValid())
              throw new ParseException(xml.getErrorString());
              
           xml.popXMLBuffer();
                                       
        } else 
          xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();
      
      // tipList is replaced only when at least one entry was read.
      if(al.size() > 0)
         tipList = al;
   }

   protected void loadDice(XMLReadUtil xml) throws ParseException
   {
      String    token;

      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
         if(token.equals("die")) {
            Die d = new Die();

            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               // Ids are lower-cased so that ids differing only in case collide as duplicates.
               if(token.equals("id"))
                  d.id = xml.tokenValue().toLowerCase();
               else if(token.equals("parse-script"))
                  d.parse_script = xml.tokenValue();
               else if(token.equals("post-script"))
                  d.post_script = xml.tokenValue();                  
               else if(token.equals("add-to-roll"))
                  d.addToRoll = xml.tokenValue();
               else if(token.equals("sides"))
                  d.sides = xml.tokenValueAsInt();
               else if(token.equals("how-many"))
                  d.num_to_use = xml.tokenValueAsInt();
               else 
                  xml.tokenSkip();
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            if(d.id == null)
               throw new ParseException("ID tag missing for die");
               
            // Only negative sides are rejected, so zero passes.
            if(d.sides < 0)
               throw new ParseException("SIDES tag missing or invalid for die: " + d.id);
               
            // put runs before the duplicate test, so when the exception is raised the later die
            // has already replaced the first in the table. Dice read before a failure stay in the
            // table.
            if(diceTable.put(d.id, d) != null)
               throw new ParseException("Duplicate dice id: " + d.id);
               
         } else 
            xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();
      
   }

   
   // compare types: 1 = greater, 2 = greater or equal, 3 = less or equal, 7 = less,
   // 4 = current equals, 5 = current greater or equal, 6 = current less or equal
   protected void loadConditions(XMLReadUtil xml) throws ParseException
   {
      String     token;
      // One Conditions group is built per call and always appended, even with no conditions or
      // apply-to entries.
      Conditions nc = new Conditions();
      
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
         if(token.equals("condition")) {
            Condition c = new Condition();
            
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               // If several compare tags appear, the last one read sets both value and
               // compareType.
               if(token.equals("greater-value")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = Condition.Greater;
               } else if(token.equals("greater-or-equal-value")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = Condition.GreaterOrEqual;
               } else if(token.equals("less-or-equal-value")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = Condition.LessOrEqual;
               } else if(token.equals("less-value")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = Condition.Less;
               } else if(token.equals("current-equals")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = Condition.CurrentEquals;
               } else if(token.equals("current-greater-or-equal")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = Condition.CurrentGreaterOrEqual;
               } else if(token.equals("current-less-or-equal")) {
                  c.value       = xml.tokenValueAsDouble();
                  c.compareType = Condition.CurrentLessOrEqual;
               } else if(token.equals("label")) {
                  c.label       = xml.tokenValue();
                  
               } else 
                  xml.tokenSkip();
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            // A compareType of 0 means no compare tag was read.
            if(c.compareType == 0)
               throw new ParseException("no compare type for condition");
            if(c.label == null)
               throw new ParseException("no label for condition");
               
            nc.conditionList.add(c);
            
         } else if(token.equals("apply-to")) {
            ApplyCondition ac = new ApplyCondition();
            
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null)
            {
               if(token.equals("current-field"))
                  ac.curFieldDef = xml.tokenValue();
               else if(token.equals("maximum-field"))
               {
                  ac.maxFieldDef = xml.tokenValue();
               }
               else if(token.equals("maximum-value"))
               {
                  ac.maxValue = xml.tokenValueAsInt();
               }
               else 
                  xml.tokenSkip();
            }
            if(!xml.isValid())
               throw new ParseException(xml.getErrorString());
         
            xml.popXMLBuffer();
            
            if(ac.curFieldDef == null)
               throw new ParseException("no current field defined for condition apply-to");
            // Accepted when either a maximum field or a non-negative maximum value is given.
            if ( ac.maxFieldDef == null && ac.maxValue < 0 )
               throw new ParseException("no max field defined for condition apply-to");
               
            nc.applyList.add(ac);
            
         } else 
            xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer(); 
      
      // Created on first use, so the list stays null until a conditions section is loaded.
      if(conditionsList == null)
         conditionsList = new ArrayList();
         
      conditionsList.add(nc);  
   }

   private ScriptEx loadScriptEx(XMLReadUtil xml) throws ParseException
   {
      // Reads the children of the current element. It is called in place of tokenValue, so the
      // element's content is consumed here.
      ScriptEx sx = new ScriptEx();
      String   token;
      
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null)
      {
        if(token.equals("script"))
          sx.setScript(xml.tokenValue());
        else if(token.equals("args")) {
           
           xml.pushXMLBuffer();
           while((token = xml.nextToken()) != null) {
              if(token.equals("arg")) {
                 NameValuePair nvp = new NameValuePair();
              
                 xml.pushXMLBuffer();
                 while ((token = xml.nextToken()) != null)
                 {
                    if(token.equals("name"))
                       nvp.setName(xml.tokenValue());
                    else if(token.equals("value"))
                       nvp.setValue(xml.tokenValue());
                    else 
                       xml.tokenSkip();
                 }
                 if(!xml.isValid())
                     throw new ParseException(xml.getErrorString());
              
                 xml.popXMLBuffer();
                 
                 // Args are kept in file order. An arg lacking a name or value tag is still added
                 // with that part unset.
                 sx.addArg(nvp);
              } else 
                 xml.tokenSkip();
           }
           if(!xml.isValid())
              throw new ParseException(xml.getErrorString());
         
           xml.popXMLBuffer();
        } else 
          xml.tokenSkip();
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();  
      
      return sx;
   }

   
   /**
    * Handles reading in the XML files and creating the modifier list's
    *
    * @param xml     The XML buffer to be reading from
    *
    * @return the list of modifiers read
    *
    * @exception  ParseException
    */
   protected ArrayList<Modifier> loadModifiers(XMLReadUtil xml) throws ParseException
   {
      ArrayList<Modifier> al = new ArrayList();
      String token;
      
      xml.pushXMLBuffer();
      while ((token = xml.nextToken()) != null) {
        if(token.equals("modifier")) {
          al.add(new Modifier(xml.tokenValue()));
        }else if (token.equals("modifier-positive")) {
          al.add(new Modifier(xml.tokenValue(),Modifier.T_Positive));
        }else if (token.equals("modifier-negative")) {
          al.add(new Modifier(xml.tokenValue(),Modifier.T_Negative));
        }else if(token.equals("modifier-script")) {
          // loadScriptEx does its own push and pop for this element.
          al.add(new Modifier(loadScriptEx(xml)));
        } else        
          xml.tokenSkip();                    
      }
      if(!xml.isValid())
         throw new ParseException(xml.getErrorString());
         
      xml.popXMLBuffer();
      
      return al;
   }  

	protected void loadPage (XMLReadUtil xml) throws ParseException
	{
		Page p = new Page();
		String token;

		xml.pushXMLBuffer();
		while ((token = xml.nextToken()) != null)
		{
			if (token.equals("name"))
				p.name = xml.tokenValue();
			else if (token.equals("tab-name"))
				p.tab_name = xml.tokenValue();
			else if (token.equals("tab-icon"))
				p.tab_icon = xml.tokenValue();
			else if (token.equals("tab-icon-n"))
				p.tab_icon_n = xml.tokenValue();
			else if (token.equals("tab-icon-h"))
				p.tab_icon_h = xml.tokenValue();
			else if (token.equals("tab-icon-s"))
				p.tab_icon_s = xml.tokenValue();
			else if (token.equals("background"))
				p.background = xml.tokenValue();
			else if (token.equals("tab-tooltip"))
				p.tab_tooltip = xml.tokenValue();
			else if (token.equals("dm-only"))
			{
				// Presence alone sets the flag. The value is read only to consume it and is
				// ignored, so an element reading "false" still sets it.
				p.dm_only = true;
				xml.tokenValue();
			}
			else if (token.equals("hidden"))
			{
				p.hidden = true;
				xml.tokenValue();
			}
			else if (token.equals("section"))
			{
				Section sec = new Section();
				// A section starts with the page's flags, and its fields start with the section's.
				// Flags seen earlier on the page therefore apply to every section that follows.
				sec.dm_only=p.dm_only;
				sec.hidden=p.hidden;
				xml.pushXMLBuffer();
				while ((token = xml.nextToken()) != null)
				{
					if (token.equals("name"))
						sec.name = xml.tokenValue();
					else if (token.equals("title-color"))
					{
						String ts = xml.tokenValue();
						sec.titleColour = ColourUtil.toColour(ts);
						// ColourUtil returns null for an unparseable value, and that is treated as
						// a hard error rather than a default colour.
						if (sec.titleColour == null)
							throw new ParseException(ts + "?  Title color must be specified as an RGB triplet");
					}
					else if (token.equals("dm-only"))
					{
						sec.dm_only = true;
						xml.tokenValue();
					}
					else if (token.equals("hidden"))
					{
						sec.hidden = true;
						xml.tokenValue();
					}
					else if (token.equals("layout"))
					{
						sec.layout = xml.tokenValue();
						// An empty or unknown layout fails immediately. Only "full", "half" and
						// "third" are accepted.
						if (sec.layout == null || sec.layout.length() == 0 || 
							!(sec.layout.equals("full") ||
							sec.layout.equals("half") ||
							sec.layout.equals("third")))
							throw new ParseException (sec.layout + "?  " + "Invalid section layout value");
					}
					else if (token.equals("orientation"))
					{
						String ss = xml.tokenValue();
						// "vertical" sets orientation to 1. "horizontal" leaves the default, and
						// anything else, including a missing value, is rejected.
						if (ss != null && ss.equals("vertical"))
							sec.orientation = 1;
						else if (ss != null && ss.equals("horizontal"))
							;
						else
							throw new ParseException (ss + "?  " + "Invalid orientation value");
					}
					else if (token.equals("list-pair"))
						loadTable (sec, xml, Table.T_ListPair);
					else if (token.equals("multi-list"))
						loadTable (sec, xml, Table.T_MultiList);
					else if (token.equals("list-panel"))
					{					
						Table t = new Table();
						t.type=Table.T_ListPanel;
						t.dm_only=sec.dm_only;
						t.hidden=sec.hidden;
						xml.pushXMLBuffer();
						while ((token = xml.nextToken()) != null)
						{
							if(token.equals("table-tag"))
								t.table_tag =xml.tokenValue();
							else if (token.equals("id"))
								t.id = xml.tokenValue();
							else if (token.equals("row-tag"))
								t.row_tag = xml.tokenValue();
							else if (token.equals("data-tag"))
								t.data_tag = xml.tokenValue();
							else if (token.equals("name"))
								t.name = xml.tokenValue();
							else if (token.equals("dm-only"))
							{
								t.dm_only=true;
								xml.tokenValue();
							}
							else if (token.equals("hidden"))
							{
								t.hidden = true;
								xml.tokenValue();
							}
							else if (token.equals("title-color"))
							{
								String ts = xml.tokenValue();
								t.titleColour = ColourUtil.toColour(ts);
								if (t.titleColour == null)
									throw new ParseException(ts + "?  Title color must be specified as an RGB triplet");
							}
							else
								xml.tokenSkip();
						}
						// Every nested element gets its own buffer. Validity is checked before
						// popping, so a malformed child aborts the whole page load.
						if (!xml.isValid())
							throw new ParseException (xml.getErrorString());
						xml.popXMLBuffer();				
						if (t.table_tag == null || t.table_tag.length() == 0)
							throw new ParseException("No table-tag defined in list-panel");
						if (t.row_tag == null || t.row_tag.length() == 0)
							throw new ParseException("No row-tag defined in list-panel");
						if (t.data_tag == null || t.data_tag.length() == 0)
							throw new ParseException("No data-tag defined in list-panel");						
						sec.fields.add(t);
						t.parent = sec;
						// put() stores the new entry before the duplicate is detected, so the
						// later definition has already replaced the earlier one when the exception
						// is thrown. An id is optional; only non-null ids are registered.
						if (t.id != null && fieldTable.put(t.id,t) != null)
							throw new ParseException("Duplicate table id: " + t.id);
						// Note tags share this map with list-panel table-tags, so a note and a
						// list-panel with the same tag are rejected as duplicates, whichever is
						// parsed second.
						if (tableHash.put (t.table_tag, t) != null)
							throw new ParseException("Duplicate table-tag: " + t.table_tag);
					}
					else if (token.equals("box-panel"))
					{
						FieldDefinition fd = new FieldDefinition();
						fd.type = Field.T_BoxPanel;
						fd.dm_only = sec.dm_only;
						fd.hidden = sec.hidden;
						xml.pushXMLBuffer();
						while ((token = xml.nextToken()) != null)
						{
							if (token.equals("tag"))
								fd.tag = xml.tokenValue();
							else if (token.equals("name"))
								fd.name = xml.tokenValue();
							else if (token.equals("id"))
								fd.id = xml.tokenValue();
							else if (token.equals("dm-only"))
							{
								fd.dm_only = true;
								xml.tokenValue();
							}
							else if (token.equals("hidden"))
							{
								fd.hidden = true;
								xml.tokenValue();
							}
							else if (token.equals("row-labels"))
							{
								// The list is created once, so several row-labels elements append
								// to the same list in document order.
								if (fd.boxLabelList == null)
									fd.boxLabelList = new ArrayList();
								xml.pushXMLBuffer();
								while ((token = xml.nextToken()) != null)
								{
									if (token.equals("row-label"))
										fd.boxLabelList.add(xml.tokenValue());
									else
										xml.tokenSkip();
								}
								if (!xml.isValid())
									throw new ParseException (xml.getErrorString());
								xml.popXMLBuffer();
							}
							else
								xml.tokenSkip();
						}
						if (!xml.isValid())
							throw new ParseException (xml.getErrorString());
						xml.popXMLBuffer();
						if (fd.tag == null || fd.tag.length() == 0)
							throw new ParseException("No tag defined in box-panel");
						sec.fields.add(fd);
						if (fd.id != null && fieldTable.put(fd.id, fd) != null)
							throw new ParseException("Duplicate field id: " + fd.id);
					}
					else if (token.equals("field"))
					{
						FieldDefinition f;
						f = loadField (xml, true);
						// Visibility only accumulates downward. A field keeps its own dm-only or
						// hidden, and also picks up the section's; a child can never clear a flag
						// set by its parent.
						f.dm_only = sec.dm_only || f.dm_only;
						f.hidden = sec.hidden || f.hidden;
						sec.fields.add(f);
						xml.tokenSkip();
					}
					else if (token.equals("file-field"))
					{
						FieldDefinition fd = new FieldDefinition();
						fd.dm_only = sec.dm_only;
						fd.hidden=sec.hidden;
						xml.pushXMLBuffer();
						while ((token = xml.nextToken()) != null)
						{
							if (token.equals("name"))
								fd.name = xml.tokenValue();
							else if (token.equals("id"))
								fd.id = xml.tokenValue();
							else if (token.equals("tag"))
								fd.tag =  xml.tokenValue();
							else if (token.equals("token-name"))
								fd.token_name =  xml.tokenValue();
							else if (token.equals("dm-only"))
							{
								fd.dm_only = true;
								xml.tokenValue();
							}
							else if (token.equals("hidden"))
							{
								fd.hidden = true;
								xml.tokenValue();
							}
							else if (token.equals("size"))
								fd.size=xml.tokenValueAsInt();
							else if (token.equals("file-filter"))
							{
								FileFilter ff = new FileFilter();
								xml.pushXMLBuffer();
								while ((token = xml.nextToken()) != null)
								{
									if (token.equals("name"))
										ff.name = xml.tokenValue();
									else if (token.equals("init-dir"))
										ff.initDir = xml.tokenValue();
									else if (token.equals ("filter"))
										ff.extensionList.add (xml.tokenValue());
									else
										xml.tokenSkip();
								}
								if (!xml.isValid())
									throw new ParseException (xml.getErrorString());
								xml.popXMLBuffer();
								// Only the last file-filter element is kept if several are given.
								fd.fileFilter = ff;
							}
							else
								xml.tokenSkip();
						}
						if (!xml.isValid())
							throw new ParseException (xml.getErrorString());
						xml.popXMLBuffer();
						// A file-field needs a tag, but its id is not entered in fieldTable.
						if (fd.tag==null || fd.tag.length()==0)
							throw new ParseException("No tag defined for file-field");
						fd.type = Field.T_FileField;
						sec.fields.add(fd);
					}
					else if (token.equals("portrait"))
					{
						Portrait portrait = new Portrait();
						portrait.parent = sec;
						sec.fields.add(portrait);
						// portraits have no tag, so each one is keyed by a numbered name
						tableHash.put("portrait" + portraitCount++, portrait);
					}
					else if (token.equals("spell-setup"))
						sec.fields.add(loadSpellSetup(sec, xml));
					else
						xml.tokenSkip();
				}
				if (!xml.isValid())
					throw new ParseException (xml.getErrorString());
				xml.popXMLBuffer();
				
				// Layout is checked again here because a section with no layout element never
				// reaches the value check above.
				if (sec.layout == null)
					throw new ParseException("LAYOUT tag missing/invalid for Section");
				p.addSection (sec);
			}
			else
				xml.tokenSkip();
		}
		if (!xml.isValid())
			throw new ParseException (xml.getErrorString());
		xml.popXMLBuffer();

		// A page must have a name. Sections are added in the order they appear.
		if (p.name == null)
			throw new ParseException("NAME tag missing for Page");
		pageList.add(p);
	}

	
	/**
	 * sec may be null, in which case the setup starts with both flags off. Only the label is
	 * required; both source blocks are optional.
	 */
	protected SpellSetupDefinition loadSpellSetup (Section sec, XMLReadUtil xml) throws ParseException
	{
		SpellSetupDefinition ssd = new SpellSetupDefinition();
		if (sec != null)
		{
			ssd.dm_only = sec.dm_only;
			ssd.hidden = sec.hidden;
		}
		xml.pushXMLBuffer();
		String token;
		while ((token = xml.nextToken()) != null)
		{
			if (token.equals("label"))
				ssd.label = xml.tokenValue();
			else if (token.equals("spell-level-source"))
			{
				xml.pushXMLBuffer();
				while ((token = xml.nextToken()) != null)
				{
					if (token.equals("table-id"))
						ssd.spell_level_table = xml.tokenValue();
					else if (token.equals("name-id"))
						ssd.spell_level_name = xml.tokenValue();
					else if (token.equals("max-id"))
						ssd.spell_level_max = xml.tokenValue();
					else if (token.equals("cur-id"))
						ssd.spell_level_cur = xml.tokenValue();
					else
						xml.tokenSkip();
				}
				if (!xml.isValid())
					throw new ParseException (xml.getErrorString());
				xml.popXMLBuffer();
			}
			else if (token.equals("spell-source"))
			{
				xml.pushXMLBuffer();
				while ((token = xml.nextToken()) != null)
				{
					if (token.equals("table-id"))
						ssd.spell_src_table = xml.tokenValue();
					else if (token.equals("name-id"))
						ssd.spell_src_name = xml.tokenValue();
					else if (token.equals("desc-id"))
						ssd.spell_src_desc = xml.tokenValue();
					else if (token.equals("level-id"))
						ssd.spell_src_level = xml.tokenValue();
					else if (token.equals("cost-id"))
						ssd.spell_src_cost = xml.tokenValue();
					else if (token.equals("mem-id"))
						ssd.spell_src_mem = xml.tokenValue();
					else
						xml.tokenSkip();
				}
				if (!xml.isValid())
					throw new ParseException (xml.getErrorString());
				xml.popXMLBuffer();
			}
			else if (token.equals("dm-only"))
			{
				ssd.dm_only = true;
				xml.tokenValue();
			}
			else if (token.equals("hidden"))
			{
				ssd.hidden = true;
				xml.tokenValue();
			}
			else
				xml.tokenSkip();
		}
		if (!xml.isValid())
			throw new ParseException (xml.getErrorString());
		xml.popXMLBuffer();
		
		if (ssd.label == null)
			throw new ParseException("a label is required for spell setup");
		return ssd;
	}

	
	/**
	 * Notes go into pageList beside pages, so the list holds both kinds in document order. A note
	 * requires a name and a non-empty tag.
	 */
	protected void loadNote (XMLReadUtil xml) throws ParseException
	{
		Note n = new Note();
		String token;
		xml.pushXMLBuffer();
		while ((token = xml.nextToken()) != null)
		{
			if (token.equals("name"))
				n.name = xml.tokenValue();
			else if (token.equals("tag"))
				n.tag = xml.tokenValue();
			else if (token.equals("tab-icon"))
				n.tab_icon = xml.tokenValue();
			else if (token.equals("tab-icon-n"))
				n.tab_icon_n = xml.tokenValue();
			else if (token.equals("tab-icon-h"))
				n.tab_icon_h = xml.tokenValue();
			else if (token.equals("tab-icon-s"))
				n.tab_icon_s = xml.tokenValue();
			else if (token.equals("dm-only"))
			{
				n.dm_only = true;
				xml.tokenValue();
			}
			else if (token.equals("hidden"))
			{
				n.hidden = true;
				xml.tokenValue();
			}
			else
				xml.tokenSkip();
		}
		if (!xml.isValid())
			throw new ParseException (xml.getErrorString());
		xml.popXMLBuffer();
		
		if (n.name == null)
			throw new ParseException("No name defined in note");
		if (n.tag == null || n.tag.length() == 0)
			throw new ParseException("No tag defined in note");
		pageList.add(n);
		if (tableHash.put (n.tag, n) != null)
			throw new ParseException ("Duplicate note tag: " + n.tag);
	}

	/**
	 * load an individual expression definition
	 * 
	 * the expression is added to the base field, if one is given
	 */
	private void loadExpression(FieldDefinition base, XMLReadUtil xmlu) throws ParseException {
		ExpressionDefinition ex = new ExpressionDefinition();

		String tt;

		// Every push is paired with a pop after the element's tokens run out, including each
		// nested element below, so the reader returns to the parent's scope.
		xmlu.pushXMLBuffer();

		// Defaults are copied before the tags are read so that explicit tags win; a null default
		// leaves the field null unless a tag sets it.
		ex.success_above = defaultSuccessAbove;
		ex.success_below = defaultSuccessBelow;
		ex.reroll_above = defaultRerollAbove;
		ex.reroll_above_save = defaultRerollAboveSave;
		ex.reroll_below = defaultRerollBelow;
		ex.reroll_below_save = defaultRerollBelowSave;
		ex.exclude_above = defaultExcludeAbove;
		ex.exclude_below = defaultExcludeBelow;

		// tt is shared with the nested loops below and is null once one of them ends; the
		// script-ex branch can test it again only because loadScriptEx cannot reassign this local.
		while ((tt = xmlu.nextToken()) != null) {
			if (tt.equals("type")) {
				ex.type = xmlu.tokenValue();

			} else if (tt.equals("type-for-button")) {
				ex.typeForButton = xmlu.tokenValue();

			} else if (tt.equals("dm-only")) {
				ex.dm_only = true;

			} else if (tt.equals("low-to-succeed")) {
				ex.high_to_succeed = false;

			} else if (tt.equals("high-to-succeed")) {
				ex.high_to_succeed = true;
				// The tag's presence sets the flag; its value is read only to consume it and is
				// ignored.
				xmlu.tokenValue();

			} else if (tt.equals("exclude-value")) {
				ex.exclude_value = true;
				xmlu.tokenValue();

			} else if (tt.equals("ignore-targets")) {
				ex.ignore_targets = true;
				xmlu.tokenValue();

			} else if (tt.equals("discard-remainder")) {
				ex.discard_remainder = true;
				xmlu.tokenValue();

			} else if (tt.equals("remainder-round-down")) {
				ex.remainder_round_down = true;
				xmlu.tokenValue();

			} else if (tt.equals("remainder-round-up")) {
				ex.remainder_round_up = true;
				xmlu.tokenValue();

			} else if (tt.equals("hit-sound")) {
				ex.hit_sound = xmlu.tokenValue();

			} else if (tt.equals("miss-sound")) {
				ex.miss_sound = xmlu.tokenValue();

			} else if (tt.equals("critical-hit-sound")) {
				ex.critical_hit_sound = xmlu.tokenValue();

			} else if (tt.equals("critical-miss-sound")) {
				ex.critical_miss_sound = xmlu.tokenValue();

			} else if (tt.equals("damage-sound")) {
				ex.damage_sound = xmlu.tokenValue();

			} else if (tt.equals("spell-sound")) {
				ex.spell_sound = xmlu.tokenValue();

			} else if (tt.equals("applied-effect")) {
				ex.applied_effect = xmlu.tokenValue();

			} else if (tt.equals("raw-label")) {
				ex.raw_label = xmlu.tokenValue();

			} else if (tt.equals("hand")) {
				ex.hand = xmlu.tokenValue();

			} else if (tt.equals("armed")) {
				ex.armed = xmlu.tokenValue();

			} else if (tt.equals("stowed")) {
				ex.stowed = xmlu.tokenValue();

			} else if (tt.equals("available")) {
				ex.available = xmlu.tokenValue();

			} else if (tt.equals("max-roll")) {
				ex.max_roll = true;
				xmlu.tokenValue();

			} else if (tt.equals("target-ac")) {
				ex.target_ac = xmlu.tokenValue();

			} else if (tt.equals("rep-expr")) {
				ex.rep_expr = xmlu.tokenValue();

			} else if (tt.equals("add-to-roll")) {
				ex.add_to_roll = xmlu.tokenValue();

			} else if (tt.equals("desc-label")) {
				ex.desc_label = xmlu.tokenValue();

			} else if (tt.equals("button-label")) {
				ex.button_label = xmlu.tokenValue();

			} else if (tt.equals("button-sub-label")) {
				ex.button_sub_label = xmlu.tokenValue();

			} else if (tt.equals("target-value")) {
				ex.target_value = xmlu.tokenValue();

			} else if (tt.equals("pre-roll")) {
				ex.pre_roll = xmlu.tokenValue();

			} else if (tt.equals("post-roll")) {
				ex.post_roll = xmlu.tokenValue();

			} else if (tt.equals("pre-expr")) {
				ex.pre_expr = xmlu.tokenValue();

			} else if (tt.equals("post-expr")) {
				ex.post_expr = xmlu.tokenValue();

			} else if (tt.equals("die-to-use")) {
				ex.die_to_use = xmlu.tokenValue();

			} else if (tt.equals("static-label")) {
				ex.static_label = xmlu.tokenValue();
			} else if (tt.equals("static-label-script-ex")) {
				ex.staticLabelScript = loadScriptEx(xmlu);

			} else if (tt.equals("tooltip")) {
				ex.tooltip = xmlu.tokenValue();

			} else if (tt.equals("critical-check")) {
				ex.critical_check = xmlu.tokenValue();

			} else if (tt.equals("critical-miss-check")) {
				ex.critical_miss_check = xmlu.tokenValue();

			} else if (tt.equals("sound")) {
				ex.sound = xmlu.tokenValue();

			} else if (tt.equals("effect")) {
				ex.effect = xmlu.tokenValue();

			} else if (tt.equals("exclude-above")) {
				ex.exclude_above = xmlu.tokenValue();

			} else if (tt.equals("exclude-below")) {
				ex.exclude_below = xmlu.tokenValue();

			} else if (tt.equals("reroll-above")) {
				ex.reroll_above = xmlu.tokenValue();

			} else if (tt.equals("reroll-below")) {
				ex.reroll_below = xmlu.tokenValue();

			} else if (tt.equals("reroll-above-save")) {
				ex.reroll_above_save = xmlu.tokenValue();

			} else if (tt.equals("reroll-below-save")) {
				ex.reroll_below_save = xmlu.tokenValue();

			} else if (tt.equals("success-above")) {
				ex.success_above = xmlu.tokenValue();

			} else if (tt.equals("success-below")) {
				ex.success_below = xmlu.tokenValue();

			} else if (tt.equals("no-damage")) {
				ex.no_damage_field = xmlu.tokenValue();

			} else if (tt.equals("quantity")) {
				ex.quantity_field = xmlu.tokenValue();

			} else if (tt.equals("check-availability")) {
				// Any number of check-availability entries may be given; each is validated and
				// appended in document order.
				AvailibilityCheckDefinition acd = new AvailibilityCheckDefinition();

				xmlu.pushXMLBuffer();

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("memorized")) {
						acd.memorized = xmlu.tokenValue();

					} else if (tt.equals("cost")) {
						acd.cost = xmlu.tokenValue();

					} else if (tt.equals("cost-value")) {
						acd.cost_value = xmlu.tokenValue();

					} else if (tt.equals("compare-from")) {
						acd.compare_from = xmlu.tokenValue();

					} else if (tt.equals("compare-to")) {
						acd.compare_to = xmlu.tokenValue();

					} else if (tt.equals("check-against")) {
						acd.check_against = xmlu.tokenValue();

					} else if (tt.equals("can-cast-up")) {
						acd.can_cast_up = true;
						xmlu.tokenValue();

					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer(); // the check-availability buffer

				// Validation happens after the pop, once all children are known, so child order
				// does not matter.
				if (acd.cost == null && acd.cost_value == null) {
					throw new ParseException("No cost defined for check-availability");
				}
				// memorized alone is enough; without it, check-against, compare-to and
				// compare-from must all be present.
				if (acd.memorized == null && (acd.check_against == null || acd.compare_to == null || acd.compare_from == null)) {
					throw new ParseException("Invalid configuration for check-availability");
				}
				ex.avail_checkList.add(acd);

			} else if (tt.equals("modify-on-roll")) {
				// modify-on-roll reuses the availability type, storing modify-field in
				// check_against; unlike check-availability it has no cost or compare checks.
				AvailibilityCheckDefinition mord = new AvailibilityCheckDefinition();

				xmlu.pushXMLBuffer();

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("memorized")) {
						mord.memorized = xmlu.tokenValue();

					} else if (tt.equals("cost")) {
						mord.cost = xmlu.tokenValue();

					} else if (tt.equals("cost-value")) {
						mord.cost_value = xmlu.tokenValue();

					} else if (tt.equals("compare-from")) {
						mord.compare_from = xmlu.tokenValue();

					} else if (tt.equals("compare-to")) {
						mord.compare_to = xmlu.tokenValue();

					} else if (tt.equals("modify-field")) {
						mord.check_against = xmlu.tokenValue();

					} else if (tt.equals("can-cast-up")) {
						mord.can_cast_up = true;
						xmlu.tokenValue();

					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer(); // the modify-on-roll buffer

				ex.mod_on_rollList.add(mord);

			} else if (tt.equals("actionable-def")) {
				xmlu.pushXMLBuffer();

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("total-clauses")) {
						ex.total_exprs = xmlu.tokenValueAsInt();

					} else if (tt.equals("use-clause")) {
						ex.use_expr = xmlu.tokenValueAsInt();

					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer(); // the actionable-def buffer

				// total-clauses must be at least 1 and use-clause must lie in 1..total-clauses,
				// e.g. total 3 accepts use 1, 2 or 3 and rejects 0 or 4.
				if (ex.total_exprs <= 0) {
					throw new ParseException("total-clauses cannot be less than one");
				}
				if (ex.use_expr > ex.total_exprs || ex.use_expr < 1) {
					throw new ParseException("use-clause is not a valid value");
				}
			} else if (tt.equals("color")) {
				String ts = xmlu.tokenValue();

				// A null result means the text could not be read as a colour.
				ex.colour = ColourUtil.toColour(ts);
				if (ex.colour == null) {
					throw new ParseException(ts + "?  Expression color must be specified as an RGB triplet");
				}
			} else if (tt.equals("background-color")) {
				String ts = xmlu.tokenValue();

				ex.background_colour = ColourUtil.toColour(ts);
				if (ex.background_colour == null) {
					throw new ParseException(ts + "?  Expression color must be specified as an RGB triplet");
				}
			} else if (tt.equals("minimum")) {
				ex.min_value = xmlu.tokenValueAsInt();

			} else if (tt.equals("parse-script")) {
				ex.parse_script = xmlu.tokenValue();

			} else if (tt.equals("post-script")) {
				ex.post_script = xmlu.tokenValue();

			} else if (tt.equals("post-script-ex") || tt.equals("parse-script-ex") || tt.equals("adjust-script-ex")) {
				// The three script tags share one loader; tt still holds the tag name here and
				// picks the target list.
				ScriptEx sx = loadScriptEx(xmlu);

				if (tt.equals("post-script-ex")) {
					ex.postScriptExList.add(sx);
				} else if (tt.equals("adjust-script-ex")) {
					ex.adjustScriptExList.add(sx);
				} else {
					ex.parseScriptExList.add(sx);
				}
			} else {
				xmlu.tokenSkip();
			}
		}
		// Validity is checked before the pop so a reader error is reported rather than carried
		// into the parent.
		if (!xmlu.isValid()) {
			throw new ParseException(xmlu.getErrorString());
		}
		xmlu.popXMLBuffer(); // the expression buffer

		// TYPE is checked only after the whole element is read, so it may appear anywhere among
		// the children.
		if (ex.type == null) {
			throw new ParseException("No TYPE in expression definition");
		} else if (!DiceExpression.validType(ex.type)) {
			throw new ParseException("Invalid TYPE in expression definition");
		}
		// With a null base the expression is still fully validated but then discarded.
		if (base != null) {
			// only button fields (type 1) keep the dm-only flag
			if (base.type != Field.T_NoUI) {
				ex.dm_only = false;
			}
			base.addExpression(ex);
		}
	}

	/** a simple utility method to load a set of 3 strings from the XML */
	private String[] loadFieldValueDefault(XMLReadUtil xmlu) throws ParseException {
		// Index 0 holds field, 1 value, 2 default; an entry stays null when its child is absent.
		String[] ss = new String[3];
		String tt;

		xmlu.pushXMLBuffer();

		while ((tt = xmlu.nextToken()) != null) {
			if (tt.equals("field")) {
				ss[0] = xmlu.tokenValue();

			} else if (tt.equals("value")) {
				ss[1] = xmlu.tokenValue();

			} else if (tt.equals("default")) {
				ss[2] = xmlu.tokenValue();

			} else {
				xmlu.tokenSkip();
			}
		}
		if (!xmlu.isValid()) {
			throw new ParseException(xmlu.getErrorString());
		}
		xmlu.popXMLBuffer();

		return ss;
	}

	/**
	 * load an individual field definition
	 */
	private FieldDefinition loadField(XMLReadUtil xmlu, boolean ok_dm_only) throws ParseException {
		// ok_dm_only is false for fields inside a table, where dm-only and hidden throw instead of
		// being set.
		FieldDefinition field = new FieldDefinition();
		String tt;

		xmlu.pushXMLBuffer();

		while ((tt = xmlu.nextToken()) != null) {
			if (tt.equals("name")) {
				field.name = xmlu.tokenValue();

			} else if (tt.equals("id")) {
				field.id = xmlu.tokenValue();

			} else if (tt.equals("foreground")) {
				field.foreground = xmlu.tokenValue();

			} else if (tt.equals("background")) {
				field.background = xmlu.tokenValue();

			} else if (tt.equals("dm-only")) {
				if (ok_dm_only) {
					field.dm_only = true;
					xmlu.tokenValue();
				} else {
					throw new ParseException("can't place \"dm-only\" in a table");
				}
			} else if (tt.equals("hidden")) {
				if (ok_dm_only) {
					field.hidden = true;
					xmlu.tokenValue();
				} else {
					throw new ParseException("can't place \"hidden\" in a table");
				}
			} else if (tt.equals("read-only")) {
				field.read_only = true;

			} else if (tt.equals("read-only-alterable")) {
				field.read_only_alterable = true;

			} else if (tt.equals("array-list")) {
				// Created on first use, so list_source stays null when no array-list entry is
				// given; repeated entries are appended in order.
				if (field.list_source == null) {
					field.list_source = new ArrayList<String>();
				}
				field.list_source.add(xmlu.tokenValue());

			} else if (tt.equals("string-value")) {
				field.string_value = true;
				xmlu.tokenValue();

			} else if (tt.equals("double-value")) {
				field.double_value = true;
				xmlu.tokenValue();

			} else if (tt.equals("bool-value")) {
				field.bool_value = true;
				xmlu.tokenValue();

			} else if (tt.equals("tag")) {
				field.tag = xmlu.tokenValue();

			} else if (tt.equals("alt-tag")) {
				field.alt_tag = xmlu.tokenValue();

			} else if (tt.equals("token-name")) {
				field.token_name = xmlu.tokenValue();

			} else if (tt.equals("default")) {
				field.default_value = xmlu.tokenValue();

			} else if (tt.equals("dot-field")) {
				xmlu.pushXMLBuffer();

				// The type is set as soon as dot-field is read, before its minimum and maximum are
				// parsed.
				field.type = Field.T_DotField; // dot field

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("minimum")) {
						field.min = xmlu.tokenValueAsInt();

					} else if (tt.equals("maximum")) {
						field.max = xmlu.tokenValueAsInt();

					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer(); // the dot-field buffer

			} else if (tt.equals("size")) {
				field.size = xmlu.tokenValueAsInt();

			} else if (tt.equals("modifiers")) {
				field.modList.addAll(loadModifiers(xmlu));

			} else if (tt.equals("expression")) {
				// The expression sees field.type as it stands when this tag is read, so a
				// dot-field tag after it does not affect the dm-only check.
				loadExpression(field, xmlu);

			} else if (tt.equals("tooltip")) {
				field.desc = xmlu.tokenValue();

			} else {
				xmlu.tokenSkip();
			}
		}
		if (!xmlu.isValid()) {
			throw new ParseException(xmlu.getErrorString());
		}
		xmlu.popXMLBuffer();

		// A non-empty tag is required; name may still be null in the message.
		if (field.tag == null || field.tag.length() == 0) {
			throw new ParseException("No tag defined for field: " + field.name);
		}

		return field;
	}

	/** load the set of expression tab definitions */
	private void loadExpressionTabs(XMLReadUtil xmlu) throws ParseException {
		// The list persists across calls, so repeated expression-tab blocks add to the same list.
		if (expressionTabList == null) {
			expressionTabList = new ArrayList<ExpressionTab>();
		}

		String tt;

		xmlu.pushXMLBuffer();

		while ((tt = xmlu.nextToken()) != null) {
			if (tt.equals("expression-tab")) {
				// contentList holds mixed entries: source-id strings, combos, button fields and
				// spell setups.
				ExpressionTab section = new ExpressionTab();

				xmlu.pushXMLBuffer();

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("name")) {
						section.name = xmlu.tokenValue();

					} else if (tt.equals("use-name-in-tab")) {
						section.use_name_in_tab = true;
						xmlu.tokenValue();
					} else if (tt.equals("icon")) {
						section.icon = xmlu.tokenValue();

					} else if (tt.equals("tooltip")) {
						section.tooltip = xmlu.tokenValue();

					} else if (tt.equals("source-id")) {
						section.contentList.add(xmlu.tokenValue());

					} else if (tt.equals("combo")) {
						ComboDefinition combo = new ComboDefinition();
						xmlu.pushXMLBuffer();

						while ((tt = xmlu.nextToken()) != null) {
							if (tt.equals("label")) {
								combo.label = xmlu.tokenValue();

							} else if (tt.equals("first-label")) {
								combo.firstLabel = xmlu.tokenValue();

							} else if (tt.equals("button")) {
								FieldDefinition f = new FieldDefinition();
								// The type must be set before loadExpression, which clears dm-only
								// for any field that is not type 1.
								f.type = Field.T_NoUI; // button field
								loadExpression(f, xmlu);

								// A combo with no buttons keeps a null buttonList.
								if (combo.buttonList == null) {
									combo.buttonList = new ArrayList<FieldDefinition>();
								}
								combo.buttonList.add(f);
							} else {
								xmlu.tokenSkip();
							}
						}
						if (!xmlu.isValid()) {
							throw new ParseException(xmlu.getErrorString());
						}
						xmlu.popXMLBuffer(); // the combo buffer

						section.contentList.add(combo);
					} else if (tt.equals("filter")) {
						section.setFilterField(new FilterFieldDummy());

					} else if (tt.equals("button")) {
						FieldDefinition f = new FieldDefinition();
						f.type = Field.T_NoUI; // button field
						loadExpression(f, xmlu);
						section.contentList.add(f);

					} else if (tt.equals("spell-setup")) {
						section.contentList.add(loadSpellSetup(null, xmlu));

					} else if (tt.equals("check-hit")) {
						xmlu.pushXMLBuffer();

						// The list is created before any ac-type is read, so a check-hit with none
						// leaves it empty rather than null.
						if (section.hitList == null) {
							section.hitList = new ArrayList<String>();
						}
						while ((tt = xmlu.nextToken()) != null) {
							if (tt.equals("ac-type")) {
								section.hitList.add(xmlu.tokenValue());

							} else if (tt.equals("reduced-by")) {
								if (section.hitReduceList == null) {
									section.hitReduceList = new ArrayList<DamageReduction>();
								}
								// Each reduced-by must name a field; reduce-on-use is optional.
								xmlu.pushXMLBuffer();
								DamageReduction dr = new DamageReduction();

								while ((tt = xmlu.nextToken()) != null) {
									if (tt.equals("field")) {
										dr.fieldDef = xmlu.tokenValue();

									} else if (tt.equals("reduce-on-use")) {
										dr.reduce_on_use = true;
										xmlu.tokenValue();
									} else {
										xmlu.tokenSkip();
									}
								}
								if (!xmlu.isValid()) {
									throw new ParseException(xmlu.getErrorString());
								}
								xmlu.popXMLBuffer(); // the set of
														// damage-reduction

								if (dr.fieldDef == null) {
									throw new ParseException("No field defined for reduced-by");
								}
								section.hitReduceList.add(dr);

							} else {
								xmlu.tokenSkip();
							}
						}
						if (!xmlu.isValid()) {
							throw new ParseException(xmlu.getErrorString());
						}
						xmlu.popXMLBuffer(); // the set of check-hit
					} else if (tt.equals("apply-damage")) {
						xmlu.pushXMLBuffer();

						// The list is created before any hp-type is read, so an apply-damage with
						// none leaves it empty rather than null.
						if (section.dmgList == null) {
							section.dmgList = new ArrayList<String>();
						}
						while ((tt = xmlu.nextToken()) != null) {
							if (tt.equals("hp-type")) {
								section.dmgList.add(xmlu.tokenValue());

							} else if (tt.equals("reduced-by")) {
								if (section.dmgReduceList == null) {
									section.dmgReduceList = new ArrayList<DamageReduction>();
								}
								xmlu.pushXMLBuffer();
								DamageReduction dr = new DamageReduction();

								while ((tt = xmlu.nextToken()) != null) {
									if (tt.equals("field")) {
										dr.fieldDef = xmlu.tokenValue();

									} else if (tt.equals("reduce-on-use")) {
										dr.reduce_on_use = true;
										xmlu.tokenValue();
									} else {
										xmlu.tokenSkip();
									}
								}
								if (!xmlu.isValid()) {
									throw new ParseException(xmlu.getErrorString());
								}
								xmlu.popXMLBuffer(); // the set of
														// damage-reduction

								if (dr.fieldDef == null) {
									throw new ParseException("No field defined for reduced-by");
								}
								section.dmgReduceList.add(dr);

							} else {
								xmlu.tokenSkip();
							}
						}
						if (!xmlu.isValid()) {
							throw new ParseException(xmlu.getErrorString());
						}
						xmlu.popXMLBuffer(); // the set of apply-damage
					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer();

				// A tab needs at least one content entry and a name; both are checked after the
				// pop, so their order among the children does not matter.
				if (section.contentList.isEmpty()) {
					throw new ParseException("no content-id's for expression-tab");
				}
				if (section.name == null) {
					throw new ParseException("no name for expression-tab");
				}
				expressionTabList.add(section);

			} else {
				xmlu.tokenSkip();
			}
		}
		if (!xmlu.isValid()) {
			throw new ParseException(xmlu.getErrorString());
		}
		xmlu.popXMLBuffer();

		// An empty result is collapsed to null, so callers see either null or a non-empty list.
		if (expressionTabList.isEmpty()) {
			expressionTabList = null;
		}
	}

    // Reads a table definition (type 1, 2 or 3) with its fields, colours and data files,
    // then registers it with the section and the id and table-tag lookups.
    private void loadTable(Section sec, XMLReadUtil xml, int type) throws ParseException {

        Table t = new Table();
        int row = 0;
        ArrayList<String> al = new ArrayList<String>();

        xml.pushXMLBuffer();

        t.type = type;
        // Type 2 tables always have exactly two columns and the count is never incremented for
        // them; types 1 and 3 count one column per field.
        t.columns = (type == Table.T_ListPair) ? 2 : 0;
        // The table inherits the section's flags. Its own tokens can only set them, never clear
        // them.
        t.dm_only = sec.dm_only;
        t.hidden = sec.hidden;

        for (String token; (token = xml.nextToken()) != null; ) {

            // table-column and table-row tokens each define a field of the table
            if(token.equals("table-column") || token.equals("table-row")){
                if(type == Table.T_MultiList && token.equals("table-row")){
                    throw new ParseException("Invalid token for table type: " + token);
                }
                if(type == Table.T_ListPair && token.equals("table-column")){
                    throw new ParseException("Invalid token for table type: " + token);
                }
                FieldDefinition f = loadField(xml, false);

                if (f.name == null) {
                    throw new ParseException("NAME tag missing for field");
                }

                t.addFieldDefinition(f);

                if (type != Table.T_ListPair) {
                    t.columns++;
                }

                // For types 1 and 3 a field's column is its position, so the third field gets
                // column 2. For type 2 every field gets column 1.
                f.column = t.columns - 1;

                // Type 1 fields are columns only and carry row -1. Other types number their fields
                // 0, 1, 2, … in order of appearance.
                if (type == Table.T_MultiList) {
                    f.row = -1;
                } else {
                    f.row = row++;
                }

                // Colours are keyed by column for type 1 and by row for the other types, matching
                // how the fields were numbered.
                if (f.foreground != null || f.background != null) {
                    if (type == Table.T_MultiList) {
                        t.addColumnColour(f.column, f.foreground, f.background);
                    } else {
                        t.addRowColour(f.row, f.foreground, f.background);
                    }
                }

                xml.tokenSkip();

            } else if (token.equals("dm-only")) {
                t.dm_only = true;
                xml.tokenValue();
            } else if (token.equals("hidden")) {
                t.hidden = true;
                xml.tokenValue();
            } else if (token.equals("read-only")) {
                if (type == Table.T_ListPanel) {
                    throw new ParseException(token + "?  ListPanel tables do not support the \"read-only\" tag.");
                }
                t.readOnly = true;
                xml.tokenValue();
            } else if (token.equals("title-color")) {
                String ts = xml.tokenValue();
                t.titleColour = ColourUtil.toColour(ts);
                if(t.titleColour == null){
                    throw new ParseException(ts + "?  Title color must be specified as an RGB triplet");
                }
            } else if (token.equals("id")) {
                t.id = xml.tokenValue();
            } else if (token.equals("name")) {
                t.name = xml.tokenValue();
            } else if (token.equals("table-tag")) {
                t.table_tag = xml.tokenValue();
            } else if (token.equals("row-tag")) {
                if (type == Table.T_ListPair){
                    throw new ParseException("Invalid token for table type: " + token);
                }
                t.row_tag = xml.tokenValue();
            } else if (token.equals("first-column-size")) {
                if (type == Table.T_ListPair) {
                    t.firstColumnSize = xml.tokenValueAsInt();
                } else {
                    throw new ParseException("Invalid token for table type: " + token);
                }
            } else if (token.equals("second-column-size")) {
                if (type == Table.T_ListPair) {
                    t.secondColumnSize = xml.tokenValueAsInt();
                } else {
                    throw new ParseException("Invalid token for table type: " + token);
                }
            } else if(token.equals("data-file")) {
                if(type == Table.T_MultiList) {
                    al.add(xml.tokenValue());
                } else {
                    throw new ParseException("Invalid token for table type: " + token);
                }
            }
            else {
                // Unknown tokens are skipped rather than rejected.
                xml.tokenSkip();
                continue;
            }
        }

        if (!xml.isValid()) {
            throw new ParseException(xml.getErrorString());
        }

        xml.popXMLBuffer();

        // A table-tag is required for every type, but a row-tag only for type 1.
        if (t.table_tag == null || t.table_tag.length() == 0) {
            throw new ParseException("No table-tag defined for table");
        }

        if ((t.row_tag == null || t.row_tag.length() == 0) &&
                (type == Table.T_MultiList)) {
            throw new ParseException("No row-tag defined for table");
        }

        sec.fields.add(t);
        t.parent = sec;

        // Table ids must be unique across every table this parser loads.
        if (t.id != null) {
            if (fieldTable.put(t.id, t) != null) {
                throw new ParseException("Duplicate table id: " + t.id);
            }
        }

        // Data files are cached by file name in dataTable, so tables naming the same file share
        // one loaded list. A missing file is skipped silently. Other read errors are printed, and
        // parsing continues without that file.
        for(String dfn : al){
            ArrayList tal = dataTable.get(dfn);
            if(tal != null){
                t.addDataFile(dfn, tal);
            } else {
                try{
                    dataTable.put(dfn, t.loadDataFile(dfn));
                }
                catch(FileNotFoundException e){
                    continue;
                }
                catch (Exception ex){
                    System.out.println(fileName + ": Error reading table data file \"" + dfn + "\": " + ex);
                }
            }
        }
        if (tableHash.put(t.table_tag, t) != null) {
            throw new ParseException("Duplicate table-tag: " + t.table_tag);
        }
    }

    
   /**
    * Links the parsed definitions together. It indexes every field definition by id, resolves each
    * configured id to a Field, then rebuilds every section with resolved fields and their parents.
    * It returns false at the first failure with errString set, and anything resolved before that
    * point stays resolved. errString is not cleared on success.
    */
   private boolean buildPages()
       {
       //index all field definitions, including those inside tables, by id
       for(Iterator it = pageList.iterator(); it.hasNext();)
           {
           // Entries that are not Page objects are ignored here and in the second pass.
           Object npo = it.next();
           if(npo instanceof Page)
               {
               Page p = (Page)npo;
               if(p.sections != null)
                   {
                   if(p.sections.size() > 0)
                       {
                       for(Iterator it2 = p.sections.iterator(); it2.hasNext();)
                           {
                           Section s = (Section)it2.next();
                           if(s.fields != null)
                               {
                               if(s.fields.size() > 0)
                                   {
                                   for(Iterator it3 = s.fields.iterator(); it3.hasNext();)
                                       {
                                       Object o = it3.next();
                                       // Only definitions with an id are indexed, and a later
                                       // definition with the same id overwrites the earlier one.
                                       // Table rows go into the same index as section-level
                                       // fields, so ids must be unique across both.
                                       if(o instanceof FieldDefinition)
                                           {
                                           FieldDefinition fd = (FieldDefinition)o;
                                           if(fd.id != null)
                                               fieldTable.put(fd.id, fd);
                                           }
                                       else if(o instanceof Table)
                                           {
                                           Table t = (Table)o;
                                           if(t.fields != null)
                                               {
                                               if(t.fields.size() > 0)
                                                   {
                                                   for(Iterator it4 = t.fields.iterator(); it4.hasNext();)
                                                       {
                                                       // Every entry in a table's field list is cast to
                                                       // FieldDefinition, so tables may hold only
                                                       // definitions at this stage.
                                                       FieldDefinition fd = (FieldDefinition)it4.next();
                                                       if(fd.id != null)
                                                           fieldTable.put(fd.id, fd);
                                                       }
                                                   }
                                               }
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }    
               }
           }
       
       // From here on each configured id is resolved in turn. A null id is skipped and its Field
       // stays null. A set id that does not resolve stops the build.
       if(resolveInitDef != null)
           {
           try
               {
               resolveInitField = findField(resolveInitDef);
               if(resolveInitField == null)
                   {
                   errString = "Field not found: "+resolveInitDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               // getMessage() may return null, so errString can be null after a failed return.
               errString = npe.getMessage();
               return false;
               }
           }
       if(disabledDef != null)
           {
               try
               {
               disabledField = findField(disabledDef);
               if(disabledField == null)
                   {
                   errString = "Field not found: "+disabledDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(disabledCompareDef != null)
           {
               try
               {
               disabledCompareField = findField(disabledCompareDef);
               if(disabledCompareField == null)
                   {
                   errString = "Field not found: "+disabledCompareDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(deadDef != null)
           {
               try
               {
               deadField = findField(deadDef);
               if(deadField == null)
                   {
                   errString = "Field not found: "+deadDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(deadCompareDef != null)
           {
               try
               {
               deadCompareField = findField(deadCompareDef);
               if(deadCompareField == null)
                   {
                   errString = "Field not found: "+deadCompareDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
        
       // Keep this after the deadDef lookup. With no NPC-specific id, npcDeadField falls back to
       // deadField, which is only set above. If this moved earlier, the fallback would copy null.
       if(npcDeadDef != null)
           {
               try
               {
               npcDeadField = findField(npcDeadDef);
               if(npcDeadField == null)
                   {
                   errString = "Field not found: "+npcDeadDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       else
           npcDeadField = deadField;
       
       // Like the NPC dead field, this falls back to deadCompareField when no id is given, so it
       // must also follow that lookup.
       if(npcDeadCompareDef != null)
           {
               try
               {
               npcDeadCompareField = findField(npcDeadCompareDef);
               if(npcDeadCompareField == null)
                   {
                   errString = "Field not found: "+npcDeadCompareDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       else
           npcDeadCompareField = deadCompareField;
       
       if(bloodiedDef != null)
           {
               try
               {
               bloodiedField = findField(bloodiedDef);
               if(bloodiedField == null)
                   {
                   errString = "Field not found: "+bloodiedDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(bloodiedCompareDef != null)
           {
               try
               {
               bloodiedCompareField = findField(bloodiedCompareDef);
               if(bloodiedCompareField == null)
                   {
                   errString = "Field not found: "+bloodiedCompareDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }

       // Field modifiers are bound to their Field, and other modifiers are kept unchanged, all in
       // the original order. A modifier naming a missing field aborts the whole build.
       if(disabledModList != null)
           {
           if(disabledModList.size() > 0)
               {
               ArrayList dml = new ArrayList();
               for(Iterator it = disabledModList.iterator(); it.hasNext();)
                   {
                   Modifier m = (Modifier)it.next();
                   if(m.isFieldMod())
                       {
                       Field f = findField(m.getName());
                       if(f != null)
                           {
                           m.setField(f);
                           dml.add(m);
                           }
                       else
                           {
                           errString = "Missing field modifier field: "+m.getName();
                           return false;
                           }
                       }
                   else
                       dml.add(m);
                   }
               // The old list object is emptied before the rebuilt one replaces it, so any other
               // reference to it sees an empty list.
               disabledModList.clear();
               disabledModList = dml;
               }
           }
       if(deadModList != null)
           {
           if(!deadModList.isEmpty())
               {
               ArrayList<Modifier> dml = new ArrayList<Modifier>();
               for(Modifier m : deadModList)
                   {
                   if(m.isFieldMod())
                       {
                       Field f = findField(m.getName());
                       if(f != null)
                           {
                           m.setField(f);
                           dml.add(m);
                           }
                       else
                           {
                           errString = "Missing field modifier field: "+m.getName();
                           return false;
                           }
                       }
                   else
                       dml.add(m);
                   }
               deadModList.clear();
               deadModList = dml;
               }
           }
       if(npcDeadModList != null)
           {
           if(!npcDeadModList.isEmpty())
               {
               ArrayList<Modifier> dml = new ArrayList<Modifier>();
               for(Modifier m : npcDeadModList)
                   {
                   if(m.isFieldMod())
                       {
                       Field f = findField(m.getName());
                       if(f != null)
                           {
                           m.setField(f);
                           dml.add(m);
                           }
                       else
                           {
                           errString = "Missing field modifier field: "+m.getName();
                           return false;
                           }
                       }
                   else
                       dml.add(m);
                   }
               npcDeadModList.clear();
               npcDeadModList = dml;
               }
           }
       if(bloodiedModList != null)
           {
           if(!bloodiedModList.isEmpty())
               {
               ArrayList<Modifier> dml = new ArrayList<Modifier>();
               for(Modifier m : bloodiedModList)
                   {
                   if(m.isFieldMod())
                       {
                       Field f = findField(m.getName());
                       if(f != null)
                           {
                           m.setField(f);
                           dml.add(m);
                           }
                       else
                           {
                           errString = "Missing field modifier field: "+m.getName();
                           return false;
                           }
                       }
                   else
                       dml.add(m);
                   }
               bloodiedModList.clear();
               bloodiedModList = dml;
               }
           }
       if(taDef != null)
           {
           try
               {
               taField = findField(taDef);
               if(taField == null)
                   {
                   errString = "Field not found: "+taDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(sizeDef != null)
           {
            try
               {
               sizeField = findField(sizeDef);
               if(sizeField == null)
                   {
                   errString = "Field not found: "+sizeDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(scaleDef != null)
           {
            try
               {
               scaleField = findField(scaleDef);
               if(scaleField == null)
                   {
                   errString = "Field not found: "+scaleDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(altDef != null)
           {
            try
               {
               altField = findField(altDef);
               if(altField == null)
                   {
                   errString = "Field not found: "+altDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(cfDef != null)
           {
            try
               {
               cfField = findField(cfDef);
               if(cfField == null)
                   {
                   errString = "Field not found: "+cfDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       
       
       if(recritDef != null)
           {
            try
               {
               recritField = findField(recritDef);
               if(recritField == null)
                   {
                   errString = "Field not found: " + recritDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }

       // Each editable table is linked to the Table with its id. An unknown id aborts the build.
       for (EditableTable et : editableTables)
           {
            try
               {
               Table t = findTable(et.getTableId());
               if(t != null)
                   {
                   et.setTable(t);
                   }
               else
                   {
                   errString = "Table not found: "+et.getTableId();
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       
       if(lightDef != null)
           {
            try
               {
               lightField = findField(lightDef);
               if(lightField == null)
                   {
                   errString = "Field not found: "+lightDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(attacksDef != null)
           {
            try
               {
               attacksField = findField(attacksDef);
               if(attacksField == null)
                   {
                   errString = "Field not found: "+attacksDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(soundDef != null)
           {
            try
               {
               soundField = findField(soundDef);
               if(soundField == null)
                   {
                   errString = "Field not found: "+soundDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(cxpDef != null)
           {
            try
                {
               cxpField = findField(cxpDef);
               if(cxpField == null)
                   {
                   errString = "Field not found: "+cxpDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(nxpDef != null)
           {
            try
               {
               nxpField = findField(nxpDef);
               if(nxpField == null)
                   {
                   errString = "Field not found: "+nxpDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(hdDef != null)
           {
            try
               {
               hdField = findField(hdDef);
               if(hdField == null)
                   {
                   errString = "Field not found: "+hdDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       if(playerDef != null)
           {
            try
               {
               playerField = findField(playerDef);
               if(playerField == null)
                   {
                   errString = "Field not found: "+playerDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }
       
       if(classDef != null)
           {
            try
               {
               classField = findField(classDef);
               if(classField == null)
                   {
                   errString = "Field not found: "+classDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }

       if(tempModDef != null)
           {
            try
               {
               // This lookup goes straight to the id index from the first pass, not through
               // findField, so that index must already be filled. A missing id is reported as a
               // missing table.
               tempModTable = (Table)(fieldTable.get(tempModDef));
               if(tempModTable == null)
                   {
                   errString = "Table not found: "+tempModDef;
                   return false;
                   }
               }
           catch(NullPointerException npe)
               {
               errString = npe.getMessage();
               return false;
               }
           }

       if(modPool != null)
           {
           // poolList comes in holding field id strings and leaves holding Field objects in the
           // same order. The snapshot is taken before clearing so the ids can still be read while
           // the list refills. Each entry must be an id on entry, since it is cast to String.
           Object[] po = modPool.poolList.toArray();
           modPool.poolList.clear();
           // The die name is swapped for the Die object from diceTable, then dropped. A name
           // absent from diceTable leaves dieToUse null without an error.
           if(modPool.die_to_use != null)
               {
               modPool.dieToUse = (Die)diceTable.get(modPool.die_to_use);
               modPool.die_to_use = null;
               }

           for(int i=0; i<po.length; i++)
               {
                try
                   {
                   Field f = findField((String)po[i]);
                   if(f != null)
                       modPool.poolList.add(f);
                   else
                       {
                       errString = "Field not found: "+po[i];
                       return false;
                       }
                   }
               catch(NullPointerException expp)
                   {
                   errString = expp.getMessage();
                   return false;
                   }
               }
           }

       if(conditionsList != null)
           {
           for(Conditions c : conditionsList)
               {
               for(ApplyCondition ac : c.applyList)
                   {
                   // Each id is replaced by its Field and then cleared, so after success only the
                   // Field remains. Both ids are optional.
                   if(ac.curFieldDef != null)
                       {
                       try
                           {
                           ac.curField = findField(ac.curFieldDef);
                           if(ac.curField == null)
                               {
                               errString = "Field not found: "+ac.curFieldDef;
                               return false;
                               }
                           }
                       catch(NullPointerException npe)
                           {
                           errString = npe.getMessage();
                           return false;
                           }
                       ac.curFieldDef = null;
                       }
                   if(ac.maxFieldDef != null)
                       {
                       try
                           {
                           ac.maxField = findField(ac.maxFieldDef);
                           if(ac.maxField == null)
                               {
                               errString = "Field not found: "+ac.maxFieldDef;
                               return false;
                               }
                           }
                       catch(NullPointerException npe)
                           {
                           errString = npe.getMessage();
                           return false;
                           }
                       ac.maxFieldDef = null;
                       }
                   }
               }
           }

       if(tipList != null)
           {
           for(Iterator it = tipList.iterator(); it.hasNext();)
               {
               Object o = it.next();
               if(o instanceof ToolTip)
                   {
                   ToolTip tt = (ToolTip)o;
                   // only tool-tips of type 3 refer to a field
                   if(tt.type != ToolTip.T_Field) continue;

                   // On success the name is cleared once the Field is linked, leaving the tool-tip
                   // holding only the Field.
                   if(tt.str != null)
                       {
                       try
                           {
                           tt.field = findField(tt.str);
                           if(tt.field == null)
                               {
                               errString = "Field not found: "+tt.str;
                               return false;
                               }
                           }
                       catch(NullPointerException npe)
                           {
                           errString = npe.getMessage();
                           return false;
                           }
                       tt.str = null;
                       }
                   else
                       {
                       errString = "empty field in tool-tip";
                       return false;
                       }
                   }
               else if(o instanceof ArrayList)
                   {
                   // A nested list holds tool-tips only and each is handled the same way as a
                   // single entry.
                   for(Iterator it2 = ((ArrayList)o).iterator(); it2.hasNext();)
                       {
                       ToolTip tt = (ToolTip)it2.next();
                       if(tt.type != ToolTip.T_Field) continue;

                       if(tt.str != null)
                           {
                           try
                               {
                               tt.field = findField(tt.str);
                               if(tt.field == null)
                                   {
                                   errString = "Field not found: "+tt.str;
                                   return false;
                                   }
                               }
                           catch(NullPointerException npe)
                               {
                               errString = npe.getMessage();
                               return false;
                               }
                           tt.str = null;
                           }
                       else
                           {
                           errString = "empty field in tool-tip";
                           return false;
                           }
                       }
                   }
               }
           }

       if(expressionTabList != null)
           {
           for(ExpressionTab et : expressionTabList)
               {
               Object[] oo = et.contentList.toArray();
               // contentList is rebuilt from the snapshot in the original order. Entries of any
               // type not handled below are dropped.
               et.contentList.clear();
               for(int i=0; i<oo.length; i++)
                   {
                    if(oo[i] instanceof String)
                       {
                       Object o;
                       // String entries are ids in the index from the first pass. An id that is
                       // not there aborts the build.
                       if((o = fieldTable.get(oo[i])) == null)
                           {
                           errString = "could not locate id: "+oo[i];
                           return false;
                           }
                        // A definition becomes its Field, and any other indexed object goes in as
                        // it is.
                        if(o instanceof FieldDefinition)
                           {
                           try
                               {
                               Field f;
                               // A definition for which findField returns null is left out
                               // silently rather than failing the build.
                               if((f = findField((FieldDefinition)o)) != null)
                                   et.contentList.add(f);
                               }
                           catch(NullPointerException npe)
                               {
                               errString = npe.getMessage();
                               return false;
                               }
                           }    
                        else
                           et.contentList.add(o);
                       }
                   else if(oo[i] instanceof FieldDefinition)
                      {
                       try
                           {
                           Field f;
                           if((f = findField((FieldDefinition)oo[i])) != null)
                              et.contentList.add(f);
                           }
                       catch(NullPointerException npe)
                           {
                           errString = npe.getMessage();
                           return false;
                           }
                      }
                   else if(oo[i] instanceof ComboDefinition)
                       {
                       try{
                       // Combos and spell setups are built with this parser passed in and keep the
                       // entry's original position.
                       et.contentList.add(new Combo(this, (ComboDefinition)oo[i]));
                       }
                       catch(NullPointerException npe)
                          {
                          errString = npe.getMessage();
                          return false;
                          }
                       }
                   else if(oo[i] instanceof SpellSetupDefinition)
                       {
                       try{
                       et.contentList.add(new SpellSetup(this, (SpellSetupDefinition)oo[i]));
                       }
                       catch(NullPointerException npe)
                          {
                          errString = npe.getMessage();
                          return false;
                          }
                       }
                   else if(oo[i] instanceof FilterFieldDummy)
                   		{
                        // The filter is stored on the tab and is not put back into contentList.
                        et.setFilterField((FilterFieldDummy)oo[i]);
                   		}
                   }
               // hitList and dmgList hold field ids on entry and resolved Fields afterwards, in
               // the same order. Any missing id aborts the build.
               if((et.hitList != null))
                   {
                   if(et.hitList.size() > 0)
                       {
                       oo = et.hitList.toArray();
                       et.hitList.clear();
                       for(int i=0; i<oo.length; i++)
                           {
                           Field f = findField((String)oo[i]);
                           if(f == null)
                               {
                               errString = "Missing ac-type field: "+oo[i];
                               return false;
                               }
                           et.hitList.add(f);
                           }
                       }
                   }
               if((et.dmgList != null))
                   {
                   if(et.dmgList.size() > 0)
                       {
                       oo = et.dmgList.toArray();
                       et.dmgList.clear();
                       for(int i=0; i<oo.length; i++)
                           {
                           Field f = findField((String)oo[i]);
                           if(f == null)
                               {
                               errString = "Missing hp-type field: "+oo[i];
                               return false;
                               }
                           et.dmgList.add(f);
                           }
                       }
                   }

              if((et.dmgReduceList != null))
                   {
                   if(et.dmgReduceList.size() > 0)
                       {
                       // Each DamageReduction object is reused: its field id is swapped for the
                       // resolved Field and then cleared.
                       oo = et.dmgReduceList.toArray();
                       et.dmgReduceList.clear();
                       for(int i=0; i<oo.length; i++)
                           {
                           DamageReduction dr = (DamageReduction)oo[i];
                           Field f = findField(dr.fieldDef);
                           if(f == null)
                               {
                               errString = "Missing reduced-by field: "+dr.fieldDef;
                               return false;
                               }
                           dr.fieldDef = null;
                           dr.field = f;
                           et.dmgReduceList.add(dr);
                           }
                       }
                   }
              // Handled the same way as dmgReduceList, with the same error text.
              if((et.hitReduceList != null))
                   {
                   if(et.hitReduceList.size() > 0)
                       {
                       oo = et.hitReduceList.toArray();
                       et.hitReduceList.clear();
                       for(int i=0; i<oo.length; i++)
                           {
                           DamageReduction dr = (DamageReduction)oo[i];
                           Field f = findField(dr.fieldDef);
                           if(f == null)
                               {
                               errString = "Missing reduced-by field: "+dr.fieldDef;
                               return false;
                               }
                           dr.fieldDef = null;
                           dr.field = f;
                           et.hitReduceList.add(dr);
                           }
                       }
                   }
               }
           }

       //replace the definitions in each section by the resolved fields and set their parents
       for(Iterator it = pageList.iterator(); it.hasNext();)
           {
           Object npo = it.next();
           if(npo instanceof Page)
               {
               Page p = (Page)npo;
               if(p.sections != null)
                   {
                   if(p.sections.size() > 0)
                       {
                       for(Iterator it2 = p.sections.iterator(); it2.hasNext();)
                           {
                           Section s = (Section)it2.next();
                           if(s.fields != null)
                               {
                               if(s.fields.size() > 0)
                                   {
                                   // Each section's list is rebuilt from a snapshot in the
                                   // original order, with definitions replaced by Fields. Entries
                                   // other than tables, definitions, portraits and spell setups
                                   // are dropped.
                                   Object[] o = s.fields.toArray();
                                   s.fields.clear();
                                   
                                   for(int i=0; i<o.length; i++)
                                       {
                                       if(o[i] instanceof Table)
                                           {
                                           Table t = (Table)o[i];
                                           
                                           if(t.fields != null)
                                               {
                                               if(t.fields.size() > 0)
                                                   {
                                                   Object[] oo = t.fields.toArray();
                                                   t.fields.clear();
                                                   for(int ii = 0; ii < oo.length; ii++)
                                                       {
                                                       FieldDefinition fd2 = (FieldDefinition)oo[ii];

                                                       try
                                                           {
                                                           Field f;
                                                           if((f = findField(fd2)) != null)
                                                               {
                                                               // Fields inside a table get the table as parent, and
                                                               // a row that does not resolve aborts the build.
                                                               f.parent = t;
                                                               t.addField(f);
                                                               }
                                                           else
                                                               {
                                                               errString = "Field not found: "+fd2.id;
                                                               return false;
                                                               }
                                                           }
                                                       catch(NullPointerException npe)
                                                           {
                                                           errString = npe.getMessage();
                                                           return false;
                                                           }
                                                       }
                                                   }
                                               }
                                           // The table itself stays in the section at its original
                                           // position, now holding Fields.
                                           s.fields.add(t);
                                           }    
                                       else if(o[i] instanceof FieldDefinition)
                                           {
                                           FieldDefinition fd = (FieldDefinition)o[i];

                                           try
                                               {
                                               Field f;
                                               // Unlike table rows, a section-level definition that
                                               // resolves to null is left out without an error.
                                               if((f = findField(fd)) != null)
                                                   {
                                                   f.parent = s;
                                                   s.fields.add(f);
                                                   // Only section-level fields are registered by tag. A
                                                   // later field with the same tag replaces the earlier
                                                   // entry.
                                                   if(f.tag != null) tableHash.put(f.tag, f);
                                                   }                                                                      
                                               }
                                           catch(NullPointerException npe)
                                               {
                                               errString = npe.getMessage();
                                               return false;
                                               }
                                           }
                                       else if(o[i] instanceof Portrait)
                                           s.fields.add(o[i]);
                                       else if(o[i] instanceof SpellSetupDefinition)
                                           {
                                           try
                                              {
                                              SpellSetup ss = new SpellSetup(this, (SpellSetupDefinition)o[i]);
                                              s.fields.add(ss);
                                              // Keys run spellSetup0, spellSetup1 and so on in
                                              // page order. The counter is a field, so it keeps
                                              // counting across repeated calls.
                                              tableHash.put("spellSetup"+spellSetupCount++, ss);
                                              }
                                          catch(NullPointerException npe)
                                              {
                                              errString = npe.getMessage();
                                              return false;
                                              }
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
               }

           }

       // This runs last, after every section and table holds its resolved fields and parents. The
       // list is then emptied, so a repeated call does not run createExpressions again on the same
       // fields.
       for(Field fff : allFields)
           fff.createExpressions();
       allFields.clear();

       return true;
       }

   /**
    * Returns true only when altTags is set and holds a string equal to tag. The match is exact and
    * case-sensitive, and a null tag never matches.
    */
   private boolean matchAltTags(String tag)
       {
       if(altTags != null)
           {
           for(String s : this.altTags)
               if(s.equals(tag)) return true;
           }
       return false;
       }

	public void readData(CharSheetDataList dl, ObjectInputStream ois){
		XMLparser xp = new XMLparser(ois);

		if (!xp.isValid()){
			errString = "Load Error: " + xp.getErrorString();
			return;
		}

		XMLReadUtil xml = new XMLReadUtil(xp);
		String s;
		while ((s = xml.nextToken()) != null){
			if (s.equals(tag) || this.matchAltTags(s) || s.equals(convertTag)){
				try{
					readDataXML(dl, xml);
				}
				catch(ParseException ex){
					errString = ex.getMessage();
					return;
				}
			}
			else if (s.equals("character") ||
					s.equals("monster")){
				if (tag.equals("char-sheet-3rd-ed")){
					readEToolsData(dl, xml.tokenValue());
				}
				else{
					errString = "Character sheet does not match this definition";
				}
				return;
			}
			else{
				xml.tokenSkip();
			}
		}

		// A null token can mean end of input or a read error, so validity decides which.
		if (!xml.isValid()){
			errString = xml.getErrorString();
		}
	}

	public void readDataXML(CharSheetDataList dl, XMLReadUtil xml) throws ParseException{
		boolean matched_data = false;
		String s;
		// Slot 0 is lifted out and becomes the sink for unrecognised tokens only when it has no
		// parent. Otherwise it goes straight back and unknown tokens are skipped. This expects the
		// list to hold at least one entry.
		CharSheetData ucsd = dl.remove(0);
		if (ucsd.getParent() != null){
			dl.add(0, ucsd);
			ucsd = null;
		}
		while((s = xml.nextToken()) != null){
			if (s.equals(tag) || this.matchAltTags(s) || s.equals(convertTag)){
				matched_data = true;
				// The push before the inner loop and the pop after it bracket the data element, so
				// the outer loop resumes after it.
				xml.pushXMLBuffer();
				while((s = xml.nextToken()) != null){
					Object o = tableHash.get(s);
					if (o != null){
						boolean found = false;
						synchronized (dl){
							Iterator ii = dl.iterator();
							while (ii.hasNext()){
								CharSheetData csd = (CharSheetData)ii.next();
								// Only the first entry whose parent is this table object receives
								// the value.
								if (o.equals(csd.getParent())){
									found = true;
									if (o instanceof Table){
										((Table)o).readData(xml, csd);
									}
									else if(o instanceof Field){
										((Field)o).readData(xml.tokenValue(), csd);
									}
									else if (o instanceof Note){
										((Note)o).readData(xml, csd);
									}
									else{
										xml.tokenSkip();
									}
									break;
								}
							}
						}
						// Skipping consumes the token's content so the next read starts at the
						// following token.
						if (!found){
							xml.tokenSkip();
						}
					}
					else if (ucsd != null){
						ucsd.addUnknown(s, xml.tokenValue());
					}
					else{
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()){
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();
			}
			else{
				xml.tokenSkip();
			}
		}
		if (!matched_data){
			errString = "invalid data for definition.  Could not locate expected data tag " + tag + " (or any alternates).";
			throw(new ParseException(errString));
		}

		// Slot 0 is restored only on normal completion.
		if (ucsd != null){
			dl.add(0, ucsd);
		}
	}

	public boolean readData(CharSheetDataList dl, String fn){
		File ff = new File(fn);
		if (!ff.exists()){
			errString = "File does not exist";
			return false;
		}

		XMLReadUtil xml = new XMLReadUtil(ff);

		String s;
		while ((s = xml.nextToken()) != null){
			// This file path does not accept convertTag, unlike the stream reader.
			if (s.equals(tag) || this.matchAltTags(s)){
				try{
					readDataXML(dl, xml);
				}
				catch (ParseException ex)
				{
					errString = ex.getMessage();
					return false;
				}
				return true;
			}
			else if (s.equals("character") ||
					s.equals("monster")){
				if (tag.equals("char-sheet-3rd-ed")){
					readEToolsData(dl, xml.tokenValue());
				}
				else{
					errString = "Character sheet does not match this definition";
					return false;
				}
				return true;
			}
			else{
				xml.tokenSkip();
			}
		}

		if (!xml.isValid()){
			errString = xml.getErrorString();
		}
		return false;
	}

	private void setImportedField(String[] wss, int i, String w){
		// A negative index means the column is absent, and the value is dropped.
		if (i > -1){
			wss[i] = w;
		}
	}

  // Reads eTools character data from XML and stores the values into the character sheet.
  private void readEToolsData(CharSheetDataList dl, String buf) {
    // Each top-level element is either read with nextTokenValue, usually into a fresh XMLparser
    // for its children, or passed to nextTokenSkip. The nested loops follow the same pattern.
    // Repeated elements overwrite single fields, so the last occurrence wins.
    XMLparser xp = new XMLparser(buf);
    String token;
    // With no matching elements, the joined values written after the loop come out as "/".
    String gender = "";
    String age = "";
    String hair = "";
    String eyes = "";
    // Maps spell name to short description. It is filled by spells and read by spells-known. A
    // duplicate name keeps the last description, and a spell without a name element is stored
    // under "".
    HashMap spellTable = new HashMap();
    while ((token = xp.nextToken()) != null) {
      if (token.equals("name")) {
        Field f;
        if ((f = findField("NAME")) != null) setFieldData(dl, 0, f, xp.nextTokenValue());
      }
      else if (token.equals("player")) {
        Field f;
        if ((f = findField("PLAYER")) != null) setFieldData(dl, 0, f, xp.nextTokenValue());
      }
      else if (token.equals("gender")) {
        gender = xp.nextTokenValue();
      }
      else if (token.equals("hair")) {
        hair = xp.nextTokenValue();
      }
      else if (token.equals("eyes")) {
        eyes = xp.nextTokenValue();
      }
      else if (token.equals("race")) {
        Field f;
        if ((f = findField("RACE")) != null) setFieldData(dl, 0, f, xp.nextTokenValue());
      }
      else if (token.equals("experience")) {
        Field f;
        if ((f = findField("EXPERIENCE")) != null) setFieldData(dl, 0, f, xp.nextTokenValue());
      }
      else if (token.equals("alignment")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Field f;
        // The alignment body is read before this check, so a missing field still skips the element
        // as a whole.
        if ((f = findField("ALIGNMENT")) == null) continue;
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("name")) {
            setFieldData(dl, 0, f, xp2.nextTokenValue());
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("size")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        String height = "";
        String weight = "";
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("category")) {
            Field f;
            if ((f = findField("SIZE")) != null) setFieldData(dl, 0, f, xp2.nextTokenValue());
          }
          else if (token.equals("type")) {
            Field f;
            if ((f = findField("TYPE")) != null) setFieldData(dl, 0, f, xp2.nextTokenValue());
          }
          else if (token.equals("height")) {
            height = xp2.nextTokenValue();
          }
          else if (token.equals("weight")) {
            weight = xp2.nextTokenValue();
          }
          else if (token.equals("face")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("x")) {
                Field f;
                if ((f = findField("THREATENED_AREA")) != null) setFieldData(dl, 0, f, xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else xp2.nextTokenSkip();
        }
        Field f;
        // This is written once per size element even when height and weight are absent, giving
        // "/".
        if ((f = findField("HEIGHT-WEIGHT")) != null) setFieldData(dl, 0, f, height + '/' + weight);
      }
      else if (token.equals("age")) {
        age = xp.nextTokenValue();
      }
      else if (token.equals("hit-dice")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("hit-die")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String die = "";
            String bonus = "";
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("die")) {
                die = xp3.nextTokenValue();
              }
              else if (token.equals("bonus")) {
                bonus = xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            Field f;
            if ((f = findField("HIT-DICE")) != null) setFieldData(dl, 0, f, die + bonus);
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("classes")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("total")) {
            Field f;
            if ((f = findField("LEVEL")) != null) setFieldData(dl, 0, f, xp2.nextTokenValue());
          }
          else if (token.equals("class")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String cname = null;
            String clevel = null;
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("name")) {
                cname = xp3.nextTokenValue();
              }
              else if (token.equals("level")) {
                clevel = xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            Field f;
            // A level field needs both the class name and its level.
            if (cname != null && clevel != null) {
              f = null;
              if (cname.equals("Barbarian")) {
                f = findField("BARB-LEVEL");
              }
              else if (cname.equals("Bard")) {
                f = findField("BARD-LEVEL");
              }
              else if (cname.equals("Cleric")) {
                f = findField("CLERIC-LEVEL");
              }
              else if (cname.equals("Druid")) {
                f = findField("DRUID-LEVEL");
              }
              else if (cname.equals("Dwarven Defender")) {
                f = findField("DWARF-DEF-LEVEL");
              }
              else if (cname.equals("Fighter")) {
                f = findField("FIGHTER-LEVEL");
              }
              else if (cname.equals("Loremaster")) {
                f = findField("LOREMASTER-LEVEL");
              }
              else if (cname.equals("Monk")) {
                f = findField("MONK-LEVEL");
              }
              else if (cname.equals("Paladin")) {
                f = findField("PALADIN-LEVEL");
              }
              else if (cname.equals("Ranger")) {
                f = findField("RANGER-LEVEL");
              }
              else if (cname.equals("Rogue")) {
                f = findField("ROGUE-LEVEL");
              }
              else if (cname.equals("Shadowdancer")) {
                f = findField("SHADOW-LEVEL");
              }
              else if (cname.equals("Sorcerer")) {
                f = findField("SORCERER-LEVEL");
              }
              else if (cname.equals("Wizard")) {
                f = findField("WIZARD-LEVEL");
              }
              if (f != null) setFieldData(dl, 0, f, clevel);
            }
            // CLASS is set for every class element with a name, so with several classes it holds
            // the last one. Class names not listed above still update CLASS but no level field.
            if (cname != null && (f = findField("CLASS")) != null) setFieldData(dl, 0, f, cname);
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("features")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        //traits
        Table t = (Table) tableHash.get("racial-traits");
        // The element body was already consumed by nextTokenValue above, so this continue skips
        // the whole features element when the table is missing.
        if (t == null) continue;
        CharSheetData csd = getCharSheetData(dl, t);
        if (csd == null) continue;
        ArrayList al = new ArrayList();
        while ((token = xp2.nextToken()) != null) {
          // Special qualities, race features and special attacks go into one flat list in document
          // order.
          if (token.equals("special-qualities")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("special-quality")) {
                al.add(xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else if (token.equals("race-features")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("race-feature")) {
                al.add(xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else if (token.equals("special-attacks")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("special-attack")) {
                al.add(xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else if (token.equals("feats")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            Table tt = (Table) tableHash.get("feats");
            // This continue only leaves the feats element. The racial-traits list is still stored
            // at the end of features.
            if (tt == null) continue;
            CharSheetData csd2 = getCharSheetData(dl, tt);
            if (csd2 == null) continue;
            ArrayList al2 = new ArrayList();
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("feat")) {
                XMLparser xp4 = new XMLparser(xp3.nextTokenValue());
                String fname = null;
                while ((token = xp4.nextToken()) != null) {
                  if (token.equals("name")) {
                    fname = xp4.nextTokenValue();
                  }
                  else xp4.nextTokenSkip();
                }
                // Feats without a name element are dropped.
                if (fname != null) al2.add(new String[]{fname});
              }
              else xp3.nextTokenSkip();
            }
            csd2.setData(al2.toArray());
          }
        }
        csd.setData(al.toArray());
      }
      else if (token.equals("abilities")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("ability")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String abbr = null;
            String base = null;
            String mod = null;
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("abbr")) {
                abbr = xp3.nextTokenValue();
              }
              else if (token.equals("base")) {
                base = xp3.nextTokenValue();
              }
              else if (token.equals("modifier")) {
                mod = xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            Field f;
            // The score field tag is the abbreviation itself, and the modifier field tag is the
            // abbreviation plus "mod". All three values must be present, or neither field is
            // written.
            if (abbr != null && base != null && mod != null) {
              if ((f = findField(abbr)) != null) setFieldData(dl, 0, f, base);
              if ((f = findField(abbr + "mod")) != null) setFieldData(dl, 0, f, mod);
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("hit-points")) {
        String hp = xp.nextTokenValue();
        Field f;
        // The single hit-points value sets both current and maximum.
        if ((f = findField("CUR_HIT_POINTS")) != null) setFieldData(dl, 0, f, hp);
        if ((f = findField("MAX_HIT_POINTS")) != null) setFieldData(dl, 0, f, hp);
      }
      else if (token.equals("initiative")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("modifiers")) {
            Field f;
            if ((f = findField("INITIATIVE")) != null) {
              setFieldData(dl, 0, f, xp2.nextTokenModifiers(xp2.nextTokenValue(), true));
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("saving-throws")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("saving-throw")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String abbr = null;
            String mod = null;
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("abbr")) {
                // Upper-cased so the abbreviation matches the field tag directly.
                abbr = xp3.nextTokenValue().toUpperCase();
              }
              else if (token.equals("modifiers")) {
                mod = xp3.nextTokenModifiers(xp3.nextTokenValue(), false);
              }
              else xp3.nextTokenSkip();
            }
            Field f;
            if (abbr != null && mod != null) {
              if ((f = findField(abbr)) != null) {
                setFieldData(dl, 0, f, mod);
              }
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("attacks")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("melee")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("modifiers")) {
                Field f;
                if ((f = findField("MELEE")) != null) {
                  setFieldData(dl, 0, f, xp3.nextTokenModifiers(xp3.nextTokenValue(), true));
                }
              }
              else xp3.nextTokenSkip();
            }
          }
          else if (token.equals("ranged")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("modifiers")) {
                Field f;
                if ((f = findField("RANGED")) != null) {
                  setFieldData(dl, 0, f, xp3.nextTokenModifiers(xp3.nextTokenValue(), true));
                }
              }
              else xp3.nextTokenSkip();
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("equiped-items")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("weapons");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        Iterator ttit = tt.fields.iterator();
        int ic = 0;
        int name_i = -1;
        int hand_i = -1;
        int atk_i = -1;
        int dmg_i = -1;
        int crit_i = -1;
        int range_i = -1;
        // Each column's position is looked up by tag. Any tag the table lacks stays -1 and is
        // passed on as it is.
        while (ttit.hasNext()) {
          Field tf = (Field) ttit.next();
          if (tf.tag.equals("w-name")) {
            name_i = ic;
          }
          else if (tf.tag.equals("hand")) {
            hand_i = ic;
          }
          else if (tf.tag.equals("atk-mod")) {
            atk_i = ic;
          }
          else if (tf.tag.equals("damage")) {
            dmg_i = ic;
          }
          else if (tf.tag.equals("critical")) {
            crit_i = ic;
          }
          else if (tf.tag.equals("range")) {
            range_i = ic;
          }
          ic++;
        }
        ArrayList wl = new ArrayList();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("weapons")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("weapon")) {
                XMLparser xp4 = new XMLparser(xp3.nextTokenValue());
                String name = "";
                String hand = "";
                String atk = "";
                String dmg = "";
                String crit = "";
                String range = "";
                while ((token = xp4.nextToken()) != null) {
                  if (token.equals("name")) {
                    name = xp4.nextTokenValue();
                  }
                  else if (token.equals("bonus")) {
                    atk = xp4.nextTokenValue();
                  }
                  else if (token.equals("range")) {
                    range = xp4.nextTokenValue();
                  }
                  else if (token.equals("critical")) {
                    crit = xp4.nextTokenValue();
                  }
                  else if (token.equals("damage")) {
                    dmg = xp4.nextTokenValue();
                  }
                  else if (token.equals("use-type")) {
                    hand = xp4.nextTokenValue();
                  }
                  else xp4.nextTokenSkip();
                }
                if (atk.length() > 0) { // expand the single attack bonus into iterative attacks
                  int atv = 0;
                  try { atv = KInteger.parseInt(atk); } catch (NumberFormatException nfe) {}
                  atk = "";
                  int natk = 0;
                  // "12" gives "+12/+7/+2", and "21" gives "+21/+16/+11/+6" because of the cap of
                  // four. "0", a negative value, or text that throws NumberFormatException leaves
                  // atk empty.
                  while (atv > 0 && natk < 4) {
                    atk += '+' + Integer.toString(atv);
                    atv -= 5;
                    natk++;
                    if (atv > 0 && natk < 4) atk += '/';
                  }
                }
                // Columns not filled below stay null.
                String[] wss = new String[tt.columns];
                setImportedField(wss, name_i, name);
                setImportedField(wss, hand_i, hand);
                setImportedField(wss, atk_i, atk);
                setImportedField(wss, dmg_i, dmg);
                setImportedField(wss, crit_i, crit);
                setImportedField(wss, range_i, range);
                wl.add(wss);
              }
              else xp3.nextTokenSkip();
            }
          }
          else xp2.nextTokenSkip();
        }
        // The result is the imported rows first, then the stored rows whose column 0 matched none
        // of them. With no stored data, the import replaces the table.
        Object[] slo = csd2.getData();
        if (slo != null && slo.length > 0) {
          for (int ij = 0; ij < slo.length; ij++) {
            String[] cds = (String[]) slo[ij];
            Iterator itt = wl.iterator();
            boolean found = false;
            while (itt.hasNext()) {
              String[] sls = (String[]) itt.next();
              // Rows match on column 0, ignoring case. That column is the name only when "w-name"
              // is the first field of the weapons table.
              if (sls[0] != null && sls[0].equalsIgnoreCase(cds[0])) {
                found = true;
                // row exists; fill in the trailing fields that aren't set
                for (int ji = sls.length - 1; ji >= 0 && (sls[ji] == null || sls[ji].length() == 0); ji--) {
                  // Imported {"Longsword", "", "+5", "", ""} and stored {"Longsword",
                  // "One-handed", "+3", "1d8", "19-20"} give {"Longsword", "", "+5", "1d8",
                  // "19-20"}. The walk stops at "+5", so the empty second column stays empty.
                  // Stored rows must be at least as wide as the imported row.
                  sls[ji] = cds[ji];
                }
                break;
              }
            }
            if (! found) wl.add(cds); // row doesn't exist, add it back in
          }
          csd2.setData(wl.toArray());
        }
        else csd2.setData(wl.toArray());
      }
      else if (token.equals("armor-class")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("modifiers")) {
            Field f;
            if ((f = findField("AC-FINAL")) != null) {
              setFieldData(dl, 0, f, xp2.nextTokenModifiers(xp2.nextTokenValue(), true));
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("speeds")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("speed")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("value")) {
                Field f;
                if ((f = findField("SPEED")) != null) setFieldData(dl, 0, f, xp3.nextTokenValue());
              }
              else xp3.nextTokenSkip();
            }
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("skills")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("skills");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        Iterator ttit = tt.fields.iterator();
        int ic = 0;
        int name_i = -1;
        int total_i = -1;
        int ability_i = -1;
        while (ttit.hasNext()) {
          Field tf = (Field) ttit.next();
          if (tf.tag.equals("skill-name")) {
            name_i = ic;
          }
          else if (tf.tag.equals("total")) {
            total_i = ic;
          }
          else if (tf.tag.equals("ability")) {
            ability_i = ic;
          }
          ic++;
        }
        ArrayList sl = new ArrayList();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("skill")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String name = "";
            String total = "";
            String ability = "";
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("name")) {
                name = xp3.nextTokenValue();
              }
              else if (token.equals("ability")) {
                ability = xp3.nextTokenValue();
              }
              else if (token.equals("modifiers")) {
                total = xp3.nextTokenModifiers(xp3.nextTokenValue(), true);
              }
              else xp3.nextTokenSkip();
            }
            String[] wss = new String[tt.columns];
            setImportedField(wss, name_i, name);
            setImportedField(wss, total_i, total);
            setImportedField(wss, ability_i, ability);
            sl.add(wss);
          }
          else xp2.nextTokenSkip();
        }
        // Skills, equipment, languages and wealth replace the stored table outright, with no merge
        // against earlier rows.
        csd2.setData(sl.toArray());
      }
      else if (token.equals("items")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("equipment");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        ArrayList el = new ArrayList();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("item")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String name = "";
            String desc = "";
            String type = "";
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("name")) {
                name = xp3.nextTokenValue();
              }
              else if (token.equals("type")) {
                type = xp3.nextTokenValue() + ": ";
              }
              else if (token.equals("damage")) {
                desc += "Damage:" + xp3.nextTokenValue() + " ";
              }
              else if (token.equals("damage-type")) {
                desc += "Type:" + xp3.nextTokenValue() + " ";
              }
              else if (token.equals("size")) {
                desc += "Size:" + xp3.nextTokenValue() + " ";
              }
              else if (token.equals("weight")) {
                desc += "Weight:" + xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            // Each row has two columns: "type: name", and the description pieces in the order
            // their elements appear.
            el.add(new String[]{type + name, desc});
          }
          else xp2.nextTokenSkip();
        }
        csd2.setData(el.toArray());
      }
      else if (token.equals("spells")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("spell")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            String name = "";
            String desc = "";
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("name")) {
                name = xp3.nextTokenValue();
              }
              else if (token.equals("short-description")) {
                desc = xp3.nextTokenValue();
              }
              else xp3.nextTokenSkip();
            }
            spellTable.put(name, desc);
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("languages")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("languages");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        ArrayList<String> ll = new ArrayList<String>();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("language")) {
            ll.add(xp2.nextTokenValue());
          }
          else xp2.nextTokenSkip();
        }
        csd2.setData(ll.toArray());
      }
      else if (token.equals("currency")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        Table tt = (Table) tableHash.get("wealth");
        if (tt == null) continue;
        CharSheetData csd2 = getCharSheetData(dl, tt);
        if (csd2 == null) continue;
        ArrayList<String[]> wl = new ArrayList<String[]>();
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("gp")) {
            // The third column is always "0".
            wl.add(new String[]{"Gold", xp2.nextTokenValue(), "0"});
          }
          else if (token.equals("ep")) {
            wl.add(new String[]{"Electrum", xp2.nextTokenValue(), "0"});
          }
          else if (token.equals("sp")) {
            wl.add(new String[]{"Silver", xp2.nextTokenValue(), "0"});
          }
          else if (token.equals("cp")) {
            wl.add(new String[]{"Copper", xp2.nextTokenValue(), "0"});
          }
          else xp2.nextTokenSkip();
        }
        csd2.setData(wl.toArray());
      }
      else if (token.equals("spells-known")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        while ((token = xp2.nextToken()) != null) {
          if (token.equals("class")) {
            XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
            Table tt = (Table) tableHash.get("magic-abilities");
            Table ttt = (Table) tableHash.get("spells");
            // continue moves to the next child of spells-known. The class body is already consumed
            // into xp3, so that class is dropped.
            if (tt == null || ttt == null) continue;
            boolean is_wiz = false; // set when the class is not a Sorcerer
            CharSheetData csd2 = getCharSheetData(dl, tt);
            CharSheetData csd3 = getCharSheetData(dl, ttt);
            if (csd2 == null || csd3 == null) continue;
            ArrayList sl = new ArrayList();
            ArrayList ssl = new ArrayList();
            while ((token = xp3.nextToken()) != null) {
              if (token.equals("spells-per-day")) {
                XMLparser xp4 = new XMLparser(xp3.nextTokenValue());
                String level = "";
                String max = "";
                while ((token = xp4.nextToken()) != null) {
                  if (token.equals("level")) {
                    for (Pair<String> v : xp4.nextValues(xp4.nextTokenValue())) {
                      if (v.getFirst().equals("name")) {
                        level = v.getSecond();
                      }
                      else if (v.getFirst().equals("value")) {
                        max = v.getSecond();
                      }
                    }
                    // "1st" becomes "1". One-character and empty names are kept as they are.
                    if (level.length() > 1) { // keep only the first character of names like "1st"
                      sl.add(new String[]{level.substring(0, 1), max, max});
                    }
                    else {
                      sl.add(new String[]{level, max, max});
                    }
                  }
                  else xp4.nextTokenSkip();
                }
              }
              else if (token.equals("full-name")) {
                // Only the spells-per-day rows already collected get "--" in their third column.
                // Rows read after full-name keep the max value in both columns.
                if (! xp3.nextTokenValue().equals("Sorcerer")) {
                  Object[] o = sl.toArray();
                  is_wiz = true;
                  sl.clear();
                  for (int i = 0; i < o.length; i++) {
                    String ss[] = (String[]) o[i];
                    ss[2] = "--";
                    sl.add(ss);
                  }
                }
              }
              else if (token.equals("spell")) {
                XMLparser xp4 = new XMLparser(xp3.nextTokenValue());
                String name = "";
                String level = "";
                while ((token = xp4.nextToken()) != null) {
                  if (token.equals("name")) {
                    name = xp4.nextTokenValue();
                  }
                  if (token.equals("level")) {
                    level = xp4.nextTokenValue();
                  }
                  else xp4.nextTokenSkip();
                }
                String tss[] = new String[ttt.columns];
                // The cases fall through on purpose. A table with N columns fills indexes N-1 down
                // to 0, and a table of 6 or more columns fills only the first six, leaving the
                // rest null. With 4 columns, for example, the row gets description, level, level
                // and name.
                switch (ttt.columns) {
                  default:
                    tss[5] = "1";
                  case 5:
                    // is_wiz is set only once full-name has been read, so spell elements that come
                    // before full-name always get "--" here.
                    tss[4] = is_wiz? "0" : "--";
                  case 4:
                    // This is null when the spell name never appeared under an earlier spells
                    // element, since spellTable only holds what has been read so far.
                    tss[3] = (String)spellTable.get(name);
                  case 3:
                    tss[2] = level;
                  case 2:
                    tss[1] = level;
                  case 1:
                    tss[0] = name;
                  case 0:
                    break;
                }
                ssl.add(tss);
              }
              else xp3.nextTokenSkip();
            }
            // Imported per-day rows take precedence over stored ones with the same level name in
            // column 0. Unmatched stored rows are appended after them.
            Object[] slo = csd2.getData();
            if (slo != null && slo.length > 0) {
              for (int ij = 0; ij < slo.length; ij++) {
                String[] cds = (String[]) slo[ij];
                Iterator itt = sl.iterator();
                boolean found = false;
                while (itt.hasNext()) {
                  String[] sls = (String[]) itt.next();
                  if (sls[0] != null && sls[0].equalsIgnoreCase(cds[0])) {
                    // row exists; leave row as-is and don't add from stored values
                    found = true;
                    break;
                  }
                }
                if (! found) sl.add(cds); // row doesn't exist, add it back in
              }
              csd2.setData(sl.toArray());
            }
            else csd2.setData(sl.toArray());
            slo = csd3.getData();
            if (slo != null && slo.length > 0) {
              for (int ij = 0; ij < slo.length; ij++) {
                String[] cds = (String[]) slo[ij];
                Iterator itt = ssl.iterator();
                boolean found = false;
                while (itt.hasNext()) {
                  String[] sls = (String[]) itt.next();
                  // Spell rows match on name and both level columns, so the same spell at another
                  // level counts as a separate row. Stored rows need at least three columns.
                  if (sls[0] != null && sls[0].equalsIgnoreCase(cds[0])
                      && sls[1] != null && sls[1].equalsIgnoreCase(cds[1])
                      && sls[2] != null && sls[2].equalsIgnoreCase(cds[2])) {
                    // row exists; fill in the trailing fields that aren't set
                    for (int ji = sls.length - 1; ji >= 0 && (sls[ji] == null || sls[ji].length() == 0); ji--) {
                      // Only trailing empty or null columns are taken from the stored row, such as
                      // a description missing from the import. The walk stops at the first filled
                      // column from the end.
                      sls[ji] = cds[ji];
                    }
                    found = true;
                    break;
                  }
                }
                if (! found) ssl.add(cds); // row doesn't exist, add it back in
              }
              csd3.setData(ssl.toArray());
            }
            else csd3.setData(ssl.toArray());
          }
          else xp2.nextTokenSkip();
        }
      }
      else if (token.equals("notes")) {
        XMLparser xp2 = new XMLparser(xp.nextTokenValue());
        StringBuilder noteText = new StringBuilder();
        while ((token = xp2.nextToken()) != null) {
          String title = null;
          String ts = null;
          if (token.equals("description")) {
            title = "Description";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("combat")) {
            title = "Combat";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("special-attacks")) {
            title = "Special Attacks";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("special-qualities")) {
            title = "Special Qualities";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("society")) {
            title = "Society";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("characters")) {
            title = "Characters";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("misc")) {
            title = "Misc";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("appearance")) {
            title = "Appearance";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("background")) {
            title = "Background";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("journal")) {
            title = "Journal";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("campaign")) {
            title = "Campaign";
            ts = xp2.nextTokenValue();
          }
          else if (token.equals("reference")) {
            title = "Reference";
            ts = xp2.nextTokenValue();
          }
          else xp2.nextTokenSkip();
          // Only sections with non-empty text are added, each as title, blank line, text, blank
          // line.
          if (ts != null && ts.length() > 0) noteText.append(title).append("\n\n").append(ts).append("\n\n");
        }
        // No note is added when every section was empty or absent.
        if (noteText.length() > 0) addNote(dl, "eTools Notes", noteText.toString(), false);
      }
      else xp.nextTokenSkip();
    }
    // These are written after the loop so each pair can arrive in any order or in separate
    // elements.
    Field f;
    if (age != null && gender != null) {
      if ((f = findField("AGE-SEX")) != null) setFieldData(dl, 0, f, age + '/' + gender);
    }
    if (hair != null && eyes != null) {
      if ((f = findField("HAIR-EYES")) != null) setFieldData(dl, 0, f, hair + '/' + eyes);
    }
  }

    
    
    /** 
     * At various times, such as upon edit, the data structure may need to be replaced.  
     * All the field-related data members that have been internalized need to be modified 
     * to be consistent with the data structure.  Most of these are one-to-one in this category.
     * @param list - modified data structure
     */
    public void repairFields (Object[] list) {
        if (list == null || list.length == 0) return;
        // Each Field reference in the list is swapped for the fieldTable instance with the same
        // id. This covers a bare Field, one inside a DamageReduction, or one at index 1 of an
        // array. The first match wins, and unmatched entries keep their old object.
        Object[] fields = fieldTable.values().toArray();

        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof Object[]) {
                // Array entries hold their Field at index 1; that slot must hold a Field, or the
                // cast throws.
                Object[] oo = (Object[]) list[i];
                
                for (int j = 0; j < fields.length; j++) {
                    if (fields[j] instanceof Field) {
                        Field f = (Field) fields[j];
                        if (f.id != null && f.id.equals(((Field)oo[1]).id)) {
                            oo[1] = f;
                            break;
                        }
                    }
                }
            } else if (list[i] instanceof DamageReduction) {
                DamageReduction dr = (DamageReduction) list[i];
                for (int j = 0; j < fields.length; j++) {
                    if (fields[j] instanceof Field) {
                        Field f = (Field) fields[j];
                        if (f.id != null && f.id.equals(dr.field.id)) {
                            dr.field = f;
                            break;
                        }
                    }
                }
            } else if (list[i] instanceof Field) {
                Field ff = (Field) list[i];
                
                for (int j = 0; j < fields.length; j++) {
                    if (fields[j] instanceof Field) {
                        Field f = (Field) fields[j];
                        if (f.id != null && f.id.equals(ff.id)) {
                            // For a bare Field, the list element itself is replaced.
                            list[i] = f;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * This method is tied directly to the CSParser's ability to read values from the XML "attached"
     * via note tag.  It controls the attaching of the retrieved XML to the appropriate set of nodes
     * in the data structure.
     * @param dl - CharSheetData to be compared against the attached XML to attach a node
     * @param idl - The attached XML data
     * @param skip_unmodified - determines whether to speed up search by only searching modified nodes
     */
    public void postLoad (CharSheetDataList dl, CharSheetData[] idl, boolean skip_unmodified) {
        synchronized(dl) {
        	for (CharSheetData csd: idl) {
        		// With skip_unmodified false every attached entry is copied; with it true, only
        		// entries flagged as modified are copied.
        		if (csd.isModified() || !skip_unmodified) {
        		    Object o = null;
        		    
        			if (csd.getParentName() != null) {
        			    o = tableHash.get(csd.getParentName());
        			    // An attached entry with no parent name, or with a name unknown to
        			    // tableHash, is skipped. Otherwise its data goes only to the first entry
        			    // in dl whose parent is that object.
        			    if (o == null) continue;
        				for (CharSheetData csd2: dl) {
        					if (o.equals(csd2.getParent())) {
        						csd2.setData(csd.getData());
        						break;
        					}
        				}
        			}
        		}
        	}
        }
    }

    public void writeData (CharSheetDataList dl, ObjectOutputStream oos) {
        if (dl == null) return;
        try {
            XMLUtil xml = new XMLUtil();
            writeData (dl, xml, false);
            // The whole XML document is written as one String object, with no stylesheet header,
            // unlike the file version. Failures go only to the debug log.
            oos.writeObject(xml.getBuffer());
        } catch (Exception e) {
            Mapper.updateDebug(e);
        }
    }

    public void setExportImage (String s) {
    // An empty name is treated as no image.
    if (s != null && s.length() > 0)
        exportImage = s;
    else
        exportImage = null;
    }

    public void writeData (CharSheetDataList dl, String fn, boolean for_print) {
        if (dl == null) return;
        File ff = new File(fn);
        try {
            XMLUtil xml = new XMLUtil(ff);
            xml.startXML(styleSheet);
            writeData (dl, xml, for_print);
            xml.finish();
        } catch (Exception e) {
            Mapper.updateDebug(e);
        }
    }

    public void writeHTML(CharSheetDataList dl, String fn, boolean for_print) {
        if (dl == null) return;
        if (styleSheet == null || styleSheet.length() == 0) {
            JOptionPane.showMessageDialog(null, "No style sheet to transform XML to HTML");
            return;
        }
        File ff = new File(fn);
        File ssf = new File(styleSheet);
        if (!ssf.exists()) {
            // A stylesheet path that does not exist as given is tried again under defs/ in the
            // working directory.
            ssf = new File(MyProps.getWorkingDir(), "defs/" + styleSheet);
            if (!ssf.exists()) {
                JOptionPane.showMessageDialog(null, "Could not find style sheet: " + styleSheet);
                return;
            }
        }
        try {
            // The XML is built in memory and then transformed directly into the target file.
            XMLUtil xml = new XMLUtil();
            writeData (dl, xml, for_print);
            TransformerFactory xformFactory = TransformerFactory.newInstance();
            Source xsl = new StreamSource(ssf);
            Transformer stylesheet = xformFactory.newTransformer(xsl);
            Source request = new StreamSource(new StringReader(xml.getBuffer()));
            Result response = new StreamResult(new FileOutputStream(ff));
            stylesheet.transform(request, response);
        } catch (Exception e) {
            Mapper.updateDebug(e);
            JOptionPane.showMessageDialog(null, "Failed to write file: " + e);
        }
        return;
    }

    public void writeData (CharSheetDataList dl, XMLUtil xml, boolean for_print) throws IOException {
        if (dl == null) return;
        xml.startBlock(tag);
        if (exportImage != null) {
            xml.addTag("portrait-image", exportImage);
            // The portrait is exported once; later writes omit it until setExportImage is called
            // again.
            exportImage = null;
        }
        // The first entry is removed before the lock is taken. An entry with a parent is put back,
        // but an unknowns holder (null parent) is written here and is not reinserted, so dl is one
        // entry shorter afterwards.
        CharSheetData ucsd = dl.remove(0);	//Unknowns is always first if not null
        if (ucsd.getParent() != null) {
            dl.add(0, ucsd);
        } else if (ucsd.hasUnknowns()) {
            for (UnknownToken ut : ucsd.getUknowns()) {
                xml.addTag(ut.getToken(), ut.getValue());
            }
        }
        synchronized(dl) {
        	// Each parent object is written at most once, for the first entry whose parent matches
        	// it. Blocks come out in HashMap iteration order, which is not fixed. Parents with no
        	// matching entry write nothing.
        	for (Object o: tableHash.values()) {
        		for (CharSheetData csd: dl) {
        			if (o.equals(csd.getParent())) {
        				if (o instanceof Table) {
        					((Table) o).writeData (this, dl, xml, csd, for_print);
        					break;
        				} else if (o instanceof Field) {
        					((Field) o).writeData (this, dl, xml, csd, for_print);
        					break;
        				} else if (o instanceof Note) {
        					((Note) o).writeData (xml, csd);
        				}
        				break;
        			}
        		}
        	}
        }
        xml.finishBlock();
    }

    public String descFile () { return descFile; }

    public String descCSS() { return descCSS; }

    public ArrayList<IconEffect> effects() { return effectsList; }

    public void setEffects (ArrayList<IconEffect> al) { effectsList = al; }

    public void loadEffects () throws ParseException {
        // Only the master loads effects. Entries are appended to the current list, so loading
        // twice duplicates them. A missing file leaves the list unchanged.
        if (!isMaster()) return;
        File f = new File (MyProps.getPrefsDir(), effectsFile);
        if (f.exists() && f.isFile()) {
            XMLReadUtil xml = new XMLReadUtil (f);
            if (!xml.isValid()) throw new ParseException (xml.getErrorString());
            String token;
            while ((token = xml.nextToken()) != null) {
                // Only icon-effect children of the raltaRen-Werks-Effects root are read; all other
                // elements are skipped.
                if (token.equals("raltaRen-Werks-Effects")) {
                    xml.pushXMLBuffer();
                    while ((token = xml.nextToken()) != null) {
                        if (token.equals("icon-effect")) {
                            IconEffect ie = new IconEffect();
                            ie.readXML(xml);
                            effectsList.add(ie);
                        } else {
                            xml.tokenSkip();
                        }
                    }
                    if (!xml.isValid()) throw new ParseException (xml.getErrorString());
                    xml.popXMLBuffer();
                } else {
                    xml.tokenSkip();
                }
            }
            if (!xml.isValid()) throw new ParseException (xml.getErrorString());
        }
    }

    public void saveEffects () {
        if (effectsFile == null || effectsFile.length() == 0) {
            if (isMaster()) JOptionPane.showMessageDialog(Mapper.getFrame(), "No effects file defined");
            return;
        }
        String prefsDir = MyProps.getPrefsDir();
        File f = new File (prefsDir);
        // The prefs directory is created first so the effects file can be written into it.
        if (!f.exists()) f.mkdirs();
        f = new File (prefsDir, effectsFile);
        try {
            XMLUtil xml = new XMLUtil(f);
            xml.startXML();
            xml.startBlock("raltaRen-Werks-Effects");
            for (IconEffect ie: effectsList) {
                ie.writeXML (xml);
            }
            xml.finishBlock();
            xml.finish();
        } catch (Exception e) {
            Mapper.updateDebug(e);
        }
    }

    public IconEffect findEffect (String effect)  {
        for (IconEffect ie: effectsList) {
            // Matching is case-insensitive and the first match wins. The caller receives a new
            // IconEffect built from the match, not the listed object.
            if (ie.getDesc().equalsIgnoreCase(effect)) return new IconEffect (ie);
        }
        return null;
    }

    public void addEffect (IconEffect ie) { effectsList.add(ie); }

    /**
     * @return Returns the calendar.
     */
    public MyCalendar getCalendar() {
        return calendar;
    }

    /**
     * Determine if health monitoring is defined in the character sheet by the parser.
     * This is important to pass onto other clients so they know to alter graphical components
     * to present health-related content
     * @param dl - Character Sheet to look for health-related fields
     * @return an indicator of whether character sheet mapping has health-related components
     */
    public boolean healthDefined (CharSheetDataList dl) {
        if (dl == null) return false;
        // Only the raw value in the first data entry is checked, and only for the disabled and
        // dead fields; bloodied settings do not count.
        if (disabledField != null) {
            String s = getFieldData (dl, 0, disabledField);
            if (s != null && s.length() > 0) return true;
        }
        if (deadField != null) {
            String s = getFieldData (dl, 0, deadField);
            if (s != null && s.length() > 0) return true;
        }
        return false;
    }

    /**
     * @param dl CharSheetDataList to look for initiative, parsed out via the mapping
     * @return The value of the field used to resolve initiative ties
     */
    public int getInitResolution (CharSheetDataList dl) {
        if (dl != null && resolveInitField != null)
            try {
                // A non-numeric value gives 0.
                return KInteger.parseInt(getModifiedFieldData (dl, 0, resolveInitField));
            } catch (NumberFormatException e) {
                ;
            }
        return 0;
    }

    /**
     * Determine if the given initiative value falls within the named segment, based on this 
     * XML character sheet's segment scanning parameters
     * @param i - initiative value
     * @param seg_name - segment name
     * @return whether the value is in range of the segment; false if no such segment
     */
    public boolean goesOnSegment (int i, String seg_name) {
        if (initSegList == null || initSegList.isEmpty()) return false;
        for (InitSegment seg: initSegList) {
            // The first segment with that name decides the result.
            if (seg.name.equals (seg_name)) {
                return seg.inRange(i);
            }
        }
        return false;
    }

    public String[] getSegmentNames () {
        if (initSegList == null || initSegList.isEmpty()) return null;
        String[] s = new String[initSegList.size()];
        int i = 0;
        for (InitSegment seg: initSegList) {
            s[i++] = seg.name;
        }
        return s;
    }

    public String getSegmentName (int seg) {
        if (initSegList == null || initSegList.isEmpty()) {
            return null;
        } else {
            String[] s = getSegmentNames();
            // The index follows the order of initSegList; an out-of-range index gives null.
            if (seg >= 0 && seg < s.length) return s[seg];
            else return null;
        }
    }

    public boolean initSegments () {
        return initSegList != null && initSegList.size() > 0;
    }

    public int getDisabledThreshold (CharSheetDataList dl) {
        if (disabledCompareField != null) {
            double v = 0.0d;
            try {
                v = KDouble.parseDouble (getModifiedFieldData (dl, 0, disabledCompareField));
            } catch (NumberFormatException e) {
                ;
            }
            // The threshold scales with the compare field and is truncated toward zero: a compare
            // value of 37 with multiplier 0.5 gives 18.5, returned as 18. A non-numeric compare
            // value yields 0.
            return (int) (v *  disabledMultiplier);
        } else {
            return disabledThreshold;
        }
    }

    /**
     * Determine if a character is disabled, based on the table's mapping
     * @param bi - BaseIcon with XML 'attached' via note for mapping purposes
     * @return whether the character is disabled
     */
    public boolean isDisabled (BaseIcon bi) {
        if (bi == null || bi.charSheetData() == null) return false;
        CharSheetDataList dl = bi.charSheetData();
        // The result is cached on the icon. Whoever changes the sheet data must clear
        // disabledCached, or the old answer keeps being returned. A non-numeric field value
        // returns false without caching, so it is parsed again on the next call.
        if (bi.disabledCached) return bi.cachedDisabled;
        if (disabledField != null) {
            try {
                int v = KInteger.parseInt(getModifiedFieldData (dl, 0, disabledField));
                int m = 0;
                String s = getDisabledModifiers(dl);
                // The modifier is either an expression DiceParserBase accepts or a plain integer;
                // an unparsable value counts as 0. Its sign is forced so it always lowers the
                // threshold when HPs count down and raises it when they count up. Example:
                // counting down, threshold 0 and modifier "5" give m = -5, so disabled at v <= -5.
                // Counting up, threshold 20 and modifier "-3" give m = 3, so disabled at v >= 23.
                if (s.length() > 0) {
                    DiceParserBase tdp = new DiceParserBase();
                    if (tdp.isExpression(s)) {
                        m = tdp.getIntResult();
                        if (hpsCountDown) { if (m > 0) m *= -1; }
                        else { if (m < 0) m *= -1; }
                    } else {
                        try { 
                            m = KInteger.parseInt(s);
                        } catch (NumberFormatException e) { ; }
                        if (hpsCountDown) { if (m > 0) m *= -1; }
                        else { if (m < 0) m *= -1; }
                    }
                }
                    
                if (hpsCountDown)
                    bi.cachedDisabled = v <= getDisabledThreshold(dl) + m;
                else
                    bi.cachedDisabled = v >= getDisabledThreshold(dl) + m;
                bi.disabledCached = true;
                return bi.cachedDisabled;
            } catch (NumberFormatException e) {
                return false;
            }
        } else return false;
    }

    
    public int getDeadThreshold (BaseIcon bi) {
        Field f = null;
        double mult = 0.0d;
        int thresh = 0;
        // An NPC uses its own compare field, multiplier and threshold only when
        // npcDeadCompareField is set. Otherwise all three come from the PC dead settings, so
        // npcDeadThreshold alone has no effect. bi must not be null.
        if (bi.isNPC()) {
            f = npcDeadCompareField;
            mult = npcDeadMultiplier;
            thresh = npcDeadThreshold;
        }
        if (f == null) {
            f = deadCompareField;
            mult = deadMultiplier;
            thresh = deadThreshold;
        }
        if (f != null) {
            double v = 0.0d;
            try {
                v = KDouble.parseDouble (getModifiedFieldData (bi.charSheetData(), 0, f));
            } catch (NumberFormatException e) {
                ;
            }
            return (int) (v *  mult);
        } else {
            return thresh;
        }
    }

    public int getBloodiedThreshold (CharSheetDataList dl) {
        if (bloodiedCompareField != null) {
            double v = 0.0d;
            try {
                v = KDouble.parseDouble (getModifiedFieldData (dl, 0, bloodiedCompareField));
            } catch (NumberFormatException e) {
                ;
            }
            return (int) (v *  bloodiedMultiplier);
        } else {
            return bloodiedThreshold;
        }
    }

    public boolean isDead (BaseIcon bi) {
        if (bi == null || bi.charSheetData() == null) return false;
        if (bi.deadCached) return bi.cachedDead;
        Field f;
        // NPCs have no fallback here: if npcDeadField is null, an NPC is never reported dead, even
        // when deadField is set.
        if (bi.isNPC()) f = npcDeadField;
        else f = deadField;
        if (f != null) {
            CharSheetDataList dl = bi.charSheetData();
            try {
                int v = KInteger.parseInt(getModifiedFieldData (dl, 0, f));
                int m = 0;
                String s = getDeadModifiers(bi);
                if (s.length() > 0) {
                    DiceParserBase tdp = new DiceParserBase();
                    if (tdp.isExpression(s)) {
                        m = tdp.getIntResult();
                        if (hpsCountDown) { if (m > 0) m *= -1; }
                        else { if (m < 0) m *= -1; }
                    } else {
                        try { 
                            m = KInteger.parseInt(s);
                        } catch (NumberFormatException e) { ; }
                        if (hpsCountDown) { if (m > 0) m *= -1; }
                        else { if (m < 0) m *= -1; }
                    }
                }
                if (hpsCountDown)
                    bi.cachedDead = v <= getDeadThreshold(bi) + m;
                else
                    bi.cachedDead = v >= getDeadThreshold(bi) + m;
                bi.deadCached = true;
                return bi.cachedDead;
            } catch (NumberFormatException e) {
                return false;
            }
        } else return false;
    }

    public boolean isBloodied (BaseIcon bi) {
        if (bi == null || bi.charSheetData() == null) return false;
        // The same caching and modifier sign rules as isDisabled apply to the bloodied state.
        if (bi.bloodiedCached) return bi.cachedBloodied;
        if (bloodiedField != null) {
            CharSheetDataList dl = bi.charSheetData();
            try {
                int v = KInteger.parseInt(getModifiedFieldData (dl, 0, bloodiedField));
                int m = 0;
                String s = getBloodiedModifiers(dl);
                if (s.length() > 0) {
                    DiceParserBase tdp = new DiceParserBase();
                    if (tdp.isExpression(s)) {
                        m = tdp.getIntResult();
                        if (hpsCountDown) { if (m > 0) m *= -1; }
                        else { if (m < 0) m *= -1; }
                    } else {
                        try { 
                            m = KInteger.parseInt(s);
                        } catch (NumberFormatException e) { ; }
                        if (hpsCountDown) { if (m > 0) m *= -1; }
                        else { if (m < 0) m *= -1; }
                    }
                }
                if (hpsCountDown)
                    bi.cachedBloodied = v <= getBloodiedThreshold(dl) + m;
                else
                    bi.cachedBloodied = v >= getBloodiedThreshold(dl) + m;
                bi.bloodiedCached = true;
                return bi.cachedBloodied;
            } catch (NumberFormatException e) {
                return false;
            }
        } else return false;
    }

    /**
     * Searches for a script object based upon the provided name, creates a new one if not found, caches it if can.
     * @param script - script to search for
     * @return Script object
     */
    private ScriptObj findScript (String script) {
        ScriptObj so = null;
        // The master, or a client without a valid master connection, looks a script up by name.
        // Other clients look it up by the file cached from the master.
        if (isMaster() || !SendMsg.isMasterConnectionValid())
            so = Mapper.getScript(script);
        else 
            so = Mapper.getScript(ClientTop.getInstance().getFileFromCache(script));
        // Only a player builds a new script object, and it goes into the shared cache only when it
        // is marked for clients. NoClassDefFoundError means this JRE has no scripting support, and
        // the result is quietly null.
        if (so == null && isPlayer())
            try {
                so = new ScriptObj(ClientTop.getInstance().getFileFromCache(script));
                if (so.forClient()) Mapper.addScript(so);
            } catch (NoClassDefFoundError ex) {
                //No class def found means scripting is not supported on this JRE
                so = null;
            } catch (Exception ex) {
                Mapper.updateDebug("Could not executue script:  scripting unavailable.");
                so = null;
            }
        return so;
    }

    public int getHpAdjustment (BaseIcon bi, String desc, IconEffectHpMod hm) {
        if (adjustHpScript != null) {
            ScriptObj so = findScript(adjustHpScript);
            if (so != null) {
                int rs = 0;
                Integer pvi = Integer.getInteger("raltaRen.privilegedScriptVal");
                int pv = 0;
                if (pvi != null) pv = pvi;
                pv++;
                // The counter and flag are JVM-wide system properties, so nested script calls stay
                // privileged until the outermost call brings the count back to 0. The flag turns
                // on only on the step from 0 to 1.
                System.setProperty("raltaRen.privilegedScriptVal", Integer.toString(pv));
                if (pv == 1) System.setProperty("raltaRen.privilegedScript", Boolean.toString(true));
                try {
                    rs = so.getHpAdjustment (bi, desc, hm);
                } catch (Exception ex) {
                    Mapper.updateDebug (ex);
                }
                // This is reached even when the script throws, because the exception is caught
                // above, so the count always returns to its earlier value. A failed script leaves
                // rs at 0, so the result is no adjustment rather than hm.getAmt().
                pvi = Integer.getInteger("raltaRen.privilegedScriptVal");
                pv = pvi.intValue() - 1;
                System.setProperty("raltaRen.privilegedScriptVal", Integer.toString(pv));
                if (pv == 0) System.setProperty("raltaRen.privilegedScript", Boolean.toString(false));
                return rs;
            } else {
                Mapper.updateDebug("Script not found: " + adjustHpScript);
            }
        }
        // With no script configured, or none found, the modifier's own amount is used unchanged.
        return hm.getAmt();
    }

    private void initEvent (InitWrapper prev, InitWrapper cur) {
        if (initEventScript != null) {
            ScriptObj so = findScript(initEventScript);
            if (so != null) {
                Integer pvi = Integer.getInteger("raltaRen.privilegedScriptVal");
                int pv = 0;
                if (pvi != null) pv = pvi;
                pv++;
                System.setProperty("raltaRen.privilegedScriptVal", Integer.toString(pv));
                if (pv == 1) System.setProperty("raltaRen.privilegedScript", Boolean.toString(true));
                try {
                    // The previous turn is reported with false, then the new one with true. A
                    // start-of-round marker is passed as a null icon.
                    if (prev != null) so.initEvent (prev.isStartOfRound() ? null : prev.getIcon(), false);
                    if (cur != null) so.initEvent (cur.isStartOfRound() ? null : cur.getIcon(), true);
                } catch (Exception ex) {
                    Mapper.updateDebug (ex);
                }
                pvi = Integer.getInteger("raltaRen.privilegedScriptVal");
                pv = pvi.intValue() - 1;
                System.setProperty("raltaRen.privilegedScriptVal", Integer.toString(pv));
                if (pv == 0) System.setProperty("raltaRen.privilegedScript", Boolean.toString(false));
            } else {
                Mapper.updateDebug("Script not found: " + initEventScript);
            }
        }
    }

    private void inventoryEvent (BaseIcon carrier, BaseIcon inventory, boolean dropped) {
        if (invEventScript != null) {
            ScriptObj so = findScript(invEventScript);
            if (so != null) {
                Integer pvi = Integer.getInteger("raltaRen.privilegedScriptVal");
                int pv = 0;
                if (pvi != null) pv = pvi;
                pv++;
                System.setProperty("raltaRen.privilegedScriptVal", Integer.toString(pv));
                if (pv == 1) System.setProperty("raltaRen.privilegedScript", Boolean.toString(true));
                try {
                    so.invEvent (carrier, inventory, dropped);
                } catch (Exception ex) {
                    Mapper.updateDebug (ex);
                }
                pvi = Integer.getInteger("raltaRen.privilegedScriptVal");
                pv = pvi.intValue() - 1;
                System.setProperty("raltaRen.privilegedScriptVal", Integer.toString(pv));
                if (pv == 0) System.setProperty("raltaRen.privilegedScript", Boolean.toString(false));
            } else {
                Mapper.updateDebug("Script not found: " + invEventScript);
            }
        }
    }

    
    public int getBloodiedCurrent (BaseIcon bi) {
        if (bi != null && bi.charSheetData() != null && bloodiedField != null) {
            try {
                // A non-numeric value gives 0.
                return KInteger.parseInt (getModifiedFieldData (bi.charSheetData(), 0, bloodiedField));
            } catch (NumberFormatException e) {
                return 0;
            }
        } else return 0;
    }

  
  /**
   * Returns the dead threshold plus any dead modifier. Returns 0 when there is no sheet data, no
   * usable dead field, or a NumberFormatException escapes from the threshold lookup.
   */
  public int getDeadPoint (BaseIcon bi)
    {
  if (bi != null && bi.charSheetData () != null)
    {
    Field f = null;
    if (bi.isNPC ()) f = npcDeadField;
    // An NPC falls back to the general dead field when no NPC-specific one is defined.
    if (f == null) f = deadField; // if there is no NPC dead field use the default
    if (f != null)
      {
      try
        {
        int m = 0;
        String s = getDeadModifiers (bi);
        // An expression is evaluated, otherwise the string is read as an integer. If neither
        // works, the modifier stays 0.
        if (s.length () > 0)
          {
          DiceParserBase tdp = new DiceParserBase ();
          if (tdp.isExpression (s)) m = tdp.getIntResult ();
          else
            {
            try
              {
              m = KInteger.parseInt (s);
              }
            catch (NumberFormatException e)
              {
              // ignore
              }
            }
          
          // The modifier's sign is forced to match the counting direction, whatever sign was
          // written. For example, with counting down, threshold 0 and modifier "5", the result is
          // -5.
          if (hpsCountDown)
            {
            if (m > 0) m = -m;
            }
          else if (m < 0) m = -m;
          }
        return getDeadThreshold (bi) + m;
        }
      catch (NumberFormatException e)
        {
        return 0;
        }
      }
    else return 0;      
    }
  else return 0;
    }

  
  public String getToolTip (CharSheetDataList dl, boolean full_detail, boolean show_cond)
    {
  if (tipList != null && dl != null)
    {
    Iterator it = tipList.iterator ();
    String rs = new String ();
    while (it.hasNext ())
      {
      Object o = it.next ();
      if (o instanceof ToolTip)
        {
        ToolTip tt = (ToolTip) o;
        // Partial and full detail show disjoint sets of tips. Partial shows only tips marked
        // show_in_partial, full shows only the unmarked ones. Tips marked show_if_cond appear only
        // when show_cond is set.
        if (!full_detail && !tt.show_in_partial);
        else if (full_detail && tt.show_in_partial);
        else if (!show_cond && tt.show_if_cond);
        else
          {
          switch (tt.type)
            {
          case ToolTip.T_Format:
            {
            rs += "<" + tt.str + ">";
            break;
            }
          case ToolTip.T_Text:
            {
            rs += tt.str;
            break;
            }
          case ToolTip.T_Field:
            {
            // The flag is cleared before the lookup so that a flag left from an earlier lookup
            // cannot mark this value.
            roll_was_modified = false;
            roll_modifier = "";
            String fd = getModifiedFieldData (dl, 0, tt.field);
            if (fd != null && fd.length () > 0)
              {
              try
                {
                // Numeric values are truncated toward zero, so "4.7" gives "4" and "-2.5" gives
                // "-2". Non-numeric text is kept as is.
                fd = Integer.toString ((new Double (fd)).intValue ());
                }
              catch (NumberFormatException e)
                {
                // No problem
                }
              // A modified value is shown in bold red, and the flag is cleared again afterward.
              if (roll_was_modified)
                {
                rs += "<span style=\"font-weight: bold; color:#FF0000;\">" + fd + "</span>";
                roll_was_modified = false;
                roll_modifier = "";
                }
              else rs += fd;
              }
            else rs += "N/A";
            break;
            }
          case ToolTip.T_Formula:
            {
            // Variables in the tip text are resolved before the result is evaluated as an integer
            // expression.
            String ts = resolveVariables (false, dl, null, tt.str, null, -1, null, 0);
            if (ts != null && ts.length () > 0)
              {
              rs += Integer.toString (new DiceParserBase ().newExpressionAsInt (ts, false));
              }
            }
          }
          }
        }
      else if (o instanceof ArrayList)
        {
        Iterator it2 = ((ArrayList) o).iterator ();
        String rss = new String ();
        int drop_it = 0; // the group is dropped when more of its values are empty or zero than not
        while (it2.hasNext ())
          {
          ToolTip tt = (ToolTip) it2.next ();
          if (!full_detail && !tt.show_in_partial);
          else if (full_detail && tt.show_in_partial);
          else if (!show_cond &&tt.show_if_cond);
          else
            {
            switch (tt.type)
              {
            case ToolTip.T_Format:
              {
              rss += "<" + tt.str + ">";
              break;
              }
            case ToolTip.T_Text:
              {
              // Spaces become non-breaking so that the group's literal text does not wrap inside
              // the HTML tooltip.
              rss += tt.str.replaceAll (" ", "&nbsp;");
              break;
              }
            case ToolTip.T_Field:
              {
              roll_was_modified = false;
              roll_modifier = "";
              String fd = getModifiedFieldData (dl, 0, tt.field);
              if (fd != null && fd.length () > 0)
                {
                // If the value does not parse, dv stays negative infinity, which is non-zero.
                // Non-numeric text therefore counts in favour of keeping the group.
                double dv = Double.NEGATIVE_INFINITY;
                try
                  {
                  dv = Double.parseDouble (fd);
                  fd = Integer.toString (Double.valueOf (dv).intValue ());
                  }
                catch (NumberFormatException e)
                  {
                  // No problem
                  }
                if (roll_was_modified)
                  {
                  rss += "<span style=\"font-weight: bold; color:#FF0000;\">" + fd + "</span>";
                  roll_was_modified = false;
                  roll_modifier = "";
                  }
                else rss += fd;
                // Each non-zero value adds one and each empty or zero value subtracts one. For
                // example, 3, 0 and "" give -1, so the group is dropped. 3 and 0 give 0, so it is
                // kept.
                if (dv != 0) drop_it++;
                else drop_it--;
                }
              else drop_it--;
              break;
              }
            case ToolTip.T_Formula:
              {
              String ts = resolveVariables (false, dl, null, tt.str, null, -1, null, 0);
              if (ts != null && ts.length () > 0)
                {
                rss += Integer.toString (new DiceParserBase ().newExpressionAsInt (ts, false));
                }
              break;
              }
            default:
              }
            }
          }
        if ( drop_it >= 0) rs += rss;
        }
      }
    return rs;
    }
  else return "";
    }


  public String getTabName (int idx)
    {
  // An out-of-range index returns an empty name instead of throwing.
  if (idx >= 0 && idx < expressionTabList.size ()) return expressionTabList.get (idx).name;
  else return "";
    }

  
  /**
   * Returns the UIs for a tab found by case-insensitive name. The list is empty when the name is
   * null, empty or unknown.
   */
  public ArrayList<JComponent> getExpressionTab (CharSheetDataList dl, String tabName)
    {
  ArrayList<JComponent> retList = new ArrayList<JComponent> ();
  if (tabName == null || tabName.length () == 0) return retList;
  ExpressionTab et = null;
  for (ExpressionTab tet : expressionTabList)
    {
    if (tabName.equalsIgnoreCase (tet.name))
      {
      et = tet;
      break;
      }
    }
  if (et == null) return retList;

  ArrayList<JComponent> fieldRetList = new ArrayList<JComponent> ();
  
  Iterator it = et.contentList.iterator ();
  while (it.hasNext ())
    {
    Object obj = it.next ();
    CharSheetData csd = null;
    if (obj instanceof Table)
      {
      Table t = (Table) obj;
      Iterator it3 = t.fields.iterator ();
      while (it3.hasNext ())
        {
        Field f = (Field) it3.next ();
        // Components on other parents that a table field's availability checks compare against are
        // added ahead of the table.
        for (Expression ex : f.exprList)
          {
          if (ex.availCheckList.size () > 0)
            {
            for (AvailibilityCheck ac : ex.availCheckList)
              {
              if (ac.compareToField != null
                  && !ac.compareToField.parent.equals (f.parent))
                {
                synchronized (dl)
                  {
                  for (CharSheetData tcsd : dl)
                    {
                    if (tcsd.getParent () == ac.compareToField.parent)
                      {
                      csd = tcsd;
                      break;
                      }
                    }
                  }
                if (csd != null
                    && csd.getUI () != null
                    && !retList.contains (csd.getUI ())) retList.add (csd.getUI ());
                }
              }
            }
          }
        }
      }
    // The list is locked while it is scanned for the data belonging to this tab entry.
    synchronized (dl)
      {
      for (CharSheetData tcsd : dl)
        {
        if (tcsd.getParent () == obj)
          {
          csd = tcsd;
          break;
          }
        }
      }
    // A field's UI is wrapped in a labelled panel, so retList holds the panel rather than the UI
    // itself. fieldRetList tracks the wrapped UIs so that the same field is not wrapped twice.
    if (csd != null && csd.getUI () != null && !retList.contains (csd.getUI ()) && !fieldRetList.contains (csd.getUI ()))
      {
      if (obj instanceof Field)
        {
        Field f = (Field) obj;
        MyPanel p = new MyPanel (new FlowLayout (FlowLayout.LEFT));
        p.useRenderMode (true);
        if (f.token_name != null) p.add (new JLabel (f.name + "(" + f.token_name + ")"));
        else p.add (new JLabel (f.name));
        p.add (csd.getUI ());
        retList.add (p);
        fieldRetList.add (csd.getUI ());
        }
      else retList.add (csd.getUI ());
      }
    }
  return retList;
    }


  public String getCondition (CharSheetDataList dl)
    {
    return getCondition (dl, null);
    }



  /**
   * Builds a comma-separated list of condition labels, one per tracked cur/max pair. When o is
   * given, only pairs whose current field is o are checked.
   */
  public String getCondition (CharSheetDataList dl, Object o)
    {
  if (conditionsList != null && dl != null)
    {
    int cur = 0;
    int max = 0;
    StringBuilder str = new StringBuilder ();
    for (Conditions nc : conditionsList)
      {
      for (ApplyCondition ac : nc.applyList)
        {
        if (o != null && ac.curField != (Field) o);
        else
          {
          try
            {
            // Values that cannot be parsed count as 0.
            cur = KInteger.parseInt (getModifiedFieldData (dl, 0, ac.curField));
            }
          catch (NumberFormatException ex)
            {
            cur = 0;
            }
          if (ac.maxField != null)  //if maxField exists
            {
            try
              {
              max = KInteger.parseInt (getModifiedFieldData(dl, 0, ac.maxField));
              }
            catch (NumberFormatException ex)
              {
              max = 0;
              }
            }
          else max = ac.maxValue;
          // Pairs with a maximum of 0 or less are skipped. This also keeps the ratio below from
          // dividing by zero.
          if (max > 0)
            {
            StringBuilder s = new StringBuilder ();
            // Match the fractional break points first
            for (Condition c : nc.conditionList)
              {
              // The cast applies to cur, so this is a real ratio. For example, cur 5 and max 20
              // give 0.25. Integer break points are tried only when no fractional one matches.
              if (c.matches ((double) cur/max))
                {
                s.append (c.label);
                break;
                }
              }
            if (s.length() == 0)
              {
              // Now see the match to the integer break points
              for (Condition c : nc.conditionList)
                {
                if (c.matches (cur))
                  {
                  s.append (c.label);
                  break;
                  }
                }
              }
            if (str.length () > 0 && s.length () > 0) str.append (", ");
            if (s.length () > 0) str.append (s);
            }
          }
        }
      }
    return str.toString ();
    }
  else return "";
    }


  /**
   * The array is built once and then cached. Later changes to conditionsList are not reflected.
   * Returns null, not an empty array, when no conditions exist.
   */
  public HitPointField[] getHPfields ()
    {
  if (cachedHPfields != null) return cachedHPfields;
  if (conditionsList == null) return null;
  ArrayList<HitPointField> al = new ArrayList<HitPointField> ();
  for (Conditions c : conditionsList)
    {
    for (ApplyCondition ac : c.applyList)
      {
      HitPointField hpf = new HitPointField ();
      hpf.setCurName (ac.curField.name);
      hpf.setCurField (ac.curField);
      if (ac.maxField != null)
        {
        hpf.setMaxName (ac.maxField.name);
        hpf.setMaxField (ac.maxField);
        }
      else
        {
        // Without a max field, the fixed maximum value is shown under the name "Maximum".
        hpf.setMaxName ("Maximum");
        hpf.setMaxValue (ac.maxValue);
        }
      al.add (hpf);
      }
    }
  cachedHPfields = al.toArray (new HitPointField[0]);
  return cachedHPfields;
    }


  /**
   * Gives the same count as the length of the array returned by getHPfields.
   */
  public int countHPfields ()
    {
  if (conditionsList == null) return 0;
  int t = 0;
  Iterator it = conditionsList.iterator ();
  while (it.hasNext ()) t += ((Conditions) it.next ()).applyList.size ();
  return t;
    }


  public String getCurMaxHPs (CharSheetDataList dl)
    {
  if (conditionsList != null && dl != null)
    {
    Iterator it = conditionsList.iterator ();
    String str = new String ();
    while (it.hasNext ())
      {
      Iterator it2 = ((Conditions) it.next ()).applyList.iterator ();
      while (it2.hasNext ())
        {
        ApplyCondition ac = (ApplyCondition) it2.next ();
        int cur = 0, max = 0;
        String s = getModifiedFieldData (dl, 0, ac.curField);
        try
          {
          cur = KInteger.parseInt (s);
          }
        catch (NumberFormatException e)
          {
          // no problem
          }
        if (ac.maxField != null)
          {
          s = getModifiedFieldData (dl, 0, ac.maxField);
          try
            {
            max = KInteger.parseInt (s);
            }
          catch (NumberFormatException e)
            {
            // no problem
            }
          }
        else max = ac.maxValue;
        if (max > 0)
          {
          if (str.length () > 0) str += ", ";
          str += cur + "/" + max;
          // For example, cur 7 and max 10 give "7/10 (-3)". Nothing is added in parentheses when
          // cur equals max or when counting up.
          if (hpsCountDown && cur - max != 0) str += " (" + (cur-max) + ")";
          }
        }
      }
    return str;
    }
  else return "";
    }


  public boolean specialInitHandling ()
    {
    // The stored flag is negative, so special handling is on by default.
    return !no_special_init_handling;
    }


  public boolean healFromZero ()
    {
    return healFromZero;
    }


  public double getThreatenedArea (CharSheetDataList dl)
    {
    double d = defaultThreat;
    if (taField != null && dl != null)
      {
      try
        {
        d = Double.parseDouble (getModifiedFieldData (dl, 0, taField));
        }
      catch (NumberFormatException e)
        {
        // Ignore. we tried
        }
      }
    return d;
    }


  public void setIconSize (CharSheetDataList dl, double size)
    {
  if (sizeField != null && dl != null) setFieldData (dl, sizeField.row, sizeField, Double.toString (size));
    }


  public void setIconScale (CharSheetDataList dl, int scale)
    {
  if (scaleField != null && dl != null)
    {
    // The scale is clamped to 10..100 percent, so 150 becomes 100 and 5 becomes 10. The getter
    // does not clamp stored values.
    if (scale < 10) scale = 10;
    else if (scale > 100) scale = 100;
    setFieldData (dl, scaleField.row, scaleField, Integer.toString (scale));
    }
    }


  public double getDefaultIconSize ()
    {
    return defaultSize;
    }


  public double getUnmodifiedIconSize (CharSheetDataList dl)
    {
    double d = defaultSize;
    if (sizeField != null && dl != null)
      {
      try
        {
        // Reads the raw field value. getIconSize reads the modified one.
        d = Double.parseDouble (getUnmodifiedFieldData (dl, sizeField.row, sizeField));
        }
      catch (NumberFormatException e)
        {
        // Ignore. no problem.
        }
      }
    return d;
    }


  public double getIconSize (CharSheetDataList dl)
    {
    double d = defaultSize;
    if (sizeField != null && dl != null)
      {
      try
        {
        d = Double.parseDouble (getModifiedFieldData (dl, sizeField.row, sizeField));
        }
      catch (NumberFormatException e)
        {
        // Ignore. no problem.
        }
      }
    return d;
    }


  public int getIconScale (CharSheetDataList dl)
    {
  int d = defaultScale;
  if (scaleField != null && dl != null)
    {
    try
      {
      d = KInteger.parseInt (getModifiedFieldData (dl, scaleField.row, scaleField));
      }
    catch (NumberFormatException e)
      {
      // Ignore. no problem.
      }
    }
  return d;
    }


  public boolean hasSizeField ()
    {
    return (sizeField != null);
    }


  public boolean hasScaleField ()
    {
    return (scaleField != null);
    }


  public boolean hasAltitudeField ()
    {
    return (altField != null);
    }


  public int getAltitude (CharSheetDataList dl)
    {
  int i = 0;
  if (altField != null && dl != null)
    {
    String s = getModifiedFieldData (dl, 0, altField);
    try
      {
      i = KInteger.parseInt (s);
      }
    catch (NumberFormatException e)
      {
      // Ignore. no problem.
      }
    }
  return i;
    }


  public boolean hasChatFilterField ()
    {
    return (cfField != null);
    }


  public String getChatFilter (CharSheetDataList dl)
    {
  String s = null;
  if (cfField != null && dl != null) s = getModifiedFieldData (dl, 0, cfField);
  return s;
    }


  public void setAltitude (BaseIcon bi, int alt)
    {
    // The value is stored locally first and then sent to the other clients.
    setAltitude (bi.charSheetData (), alt);
    // send the new altitude to the other clients
    SendMsg.fieldUpdate (null, bi, altField.row, altField.getTag (), Integer.toString (alt), false);
    }


  public void setAltitude (CharSheetDataList dl, int alt)
    {
  if (altField != null && dl != null) setFieldData (dl, altField.row, altField, Integer.toString (alt));
    }


  public void setChatFilter (CharSheetDataList dl, String str)
    {
  if (cfField != null && dl != null) setFieldData (dl, cfField.row, cfField, str);
    }


  public boolean useSquares ()
    {
    return useSquares;
    }


  public double getLightRadius (CharSheetDataList dl)
    {
  double d = defaultLight;
  if (lightField != null && dl != null)
    {
    try
      {
      d = Double.parseDouble (getModifiedFieldData (dl, 0, lightField));
      }
    catch (NumberFormatException e)
      {
      // Ignore. we tried
      }
    }
  return d;
    }


  public int getAttacksPerRound (CharSheetDataList dl)
    {
  int d = defaultAttacks;
  if (attacksField != null && dl != null)
    {
    try
      {
      d = KInteger.parseInt (getModifiedFieldData (dl, 0, attacksField));
      }
    catch (NumberFormatException e)
      {
      // Ignore. we tried
      }
    }
  return d;
    }


  public String getSoundFile (CharSheetDataList dl)
    {
  if (soundField != null && dl != null) return getModifiedFieldData (dl, 0, soundField);
  return null;
    }


  public void setSoundFile (CharSheetDataList dl, String sf)
    {
  if (soundField != null && dl != null) setFieldData (dl, soundField.row, soundField, sf);
    }


  public String getCurrentXP (CharSheetDataList dl)
    {
  if (cxpField != null && dl != null) return getModifiedFieldData (dl, cxpField.row, cxpField);
  return null;
    }


  public void setCurrentXP (BaseIcon bi, CharSheetDataList dl, String v)
    {
  if (cxpField != null && dl != null)
    {
    setFieldData (dl, cxpField.row, cxpField, v);
    // The change is sent to the other clients only when an icon is given.
    if (bi != null) SendMsg.fieldUpdate (null, bi, cxpField.row, cxpField.getTag (), v, false);
    }
    }

  
  public String getNextXP (CharSheetDataList dl)
    {
  if (nxpField != null && dl != null) return getModifiedFieldData (dl, 0, nxpField);
  return null;
    }


  public EditableTable matchesEditableTableShortcut (CharSheetDataList dl, char c)
    {
  if (dl != null)
    {
    for (EditableTable et : editableTables)
      {
      Table t = et.getTable ();
      // Hidden tables are never matched, and DM-only tables are matched only for the master. The
      // table must also have data in this list. The first match wins.
      if (!t.hidden && (isMaster () || !t.dm_only))
        {
        synchronized (dl)
          {
          Iterator it = dl.iterator ();
          while (it.hasNext ())
            {
            CharSheetData csd = (CharSheetData) it.next ();
            if (csd.getParent () == t && et.getKeyboardShortcut () == c) return et;
            }
          }
        }
      }
    }
  return null;
    }


  public boolean hasEditableTables ()
    {
  for (EditableTable et : editableTables)
    {
    Table t = et.getTable ();
    if (!t.hidden && (isMaster () || !t.dm_only)) return true;
    }
  return false;
    }


  public ArrayList<EditableTable> getEditableTables ()
    {
    return editableTables;
    }


  public JComponent getEditableTableUI (CharSheetDataList dl, EditableTable et)
    {
  Table t = et.getTable ();
  if (!t.hidden && (isMaster () || !t.dm_only))
    {
    synchronized (dl)
      {
      Iterator it = dl.iterator ();
      while (it.hasNext ())
        {
        CharSheetData csd = (CharSheetData) it.next ();
        if (csd.getParent () == t) return csd.getUI ();
        }
      }
    }
  return null;
    }


  public String getRerollCriticalModifier (CharSheetDataList dl)
    {
  // Tokens are resolved in the raw field data, not in the modified value.
  if (recritField != null && dl != null) return resolveTokens (false, dl, 0, 0, getFieldData (dl, 0, recritField), 0);
  return null;
    }


  public void addNote (CharSheetDataList dl, String title, String text, boolean append)
    {
    addNote (null, dl, title, text, append);
    }


  /**
   * Note entries are {title, text} pairs. With append set, text is added to the first entry with
   * an equal title in any note. Otherwise a new entry is added.
   */
  public void addNote (BaseIcon bi, CharSheetDataList dl, String title, String text, boolean append)
    {
  CharSheetData csd = null;
  CharSheetData first = null;
  String ntag = null;
  synchronized (dl)
    {
    Iterator it = dl.iterator ();
    while (it.hasNext ())
      {
      CharSheetData tcsd = (CharSheetData) it.next ();
      if (tcsd.getParent () instanceof Note)
        {
        csd = tcsd;
        ntag = ((Note) csd.getParent ()).getTag ();
        // Without append, the first note found receives the new entry.
        if (append)
          {
          Object[] o = tcsd.getData ();
          if (first == null) first = tcsd;
          // A note with no entries stops the search, and the new entry goes into that note.
          if (o == null || o.length == 0) break;
          for (int i=0; i<o.length; i++)
            {
            Object[] oo = (Object[]) o[i];
            if (((String) oo[0]).equals (title))
              {
              oo[1] = (String) oo[1] + text;
              tcsd.setData (o);
              // This path returns without sending a fieldUpdate.
              return;
              }
            }
          }
        else break;
        }
      }
    }
  // When no note exists, nothing happens.
  if (csd == null && first == null) return;
  // If an append found no matching title, csd is the last note scanned, and the new entry goes
  // there.
  if (csd == null) csd = first;
  ArrayList al = new ArrayList ();
  Object[] o = csd.getData ();
  if (o != null) for (int i=0; i<o.length; i++) al.add (o[i]);
  al.add (new Object[] {title, text});
  csd.setData (al.toArray ());
  // The whole entry array of the note is sent, addressed by the note's tag with row -1.
  if (bi != null) SendMsg.fieldUpdate (null, bi, -1, ntag, csd.getData (), false);
    }


  public boolean findNote (BaseIcon bi, String title)
    {
  if (bi != null && bi.charSheetData () != null)
    {
    Iterator it = bi.charSheetData ().iterator ();
    while (it.hasNext ())
      {
      CharSheetData csd = (CharSheetData) it.next ();
      if (csd.getParent () instanceof Note)
        {
        Object[] o = csd.getData ();
        if (o == null || o.length == 0) continue;
        for (int i=0; i<o.length; i++)
          {
          Object[] oo = (Object[]) o[i];
          // Titles are compared exactly and case-sensitively.
          if (((String) oo[0]).equals (title)) return true;
          }
        }
      }
    }
  return false;
    }


  public String getPlayer (CharSheetDataList dl)
    {
  if (playerField != null && dl != null) return getFieldData (dl, 0, playerField);
  return null;
    }


  public void setPlayer (CharSheetDataList dl, String s)
    {
  if (playerField != null && dl != null) setFieldData (dl, playerField.row, playerField, s);
    }


  public String getIconClass (CharSheetDataList dl)
    {
  if (classField != null && dl != null)
    {
    String s = getFieldData (dl, 0, classField);
    // An empty class value is reported as null.
    if (s != null && s.length () > 0) return s;
    }
  return null;
    }


  public String getHitDice (CharSheetDataList dl)
    {
  if (hdField != null && dl != null) return getFieldData (dl, 0, hdField);
  return null;
    }

	
	
	public boolean reducableDR(Object o)
	{
		if(o instanceof DamageReduction)
			return ((DamageReduction)o).reduce_on_use;
		
		return false;
    }

    	
	
	public void reduceDR(CharSheetDataList dl, Object o, int newAmt)
	{
		if(!(o instanceof DamageReduction))
			return;
		
		DamageReduction dr = (DamageReduction)o;
		// Zero clears the field instead of storing "0".
		if(newAmt != 0)
			setValue(dl, dr.field, Integer.toString(newAmt));			
		else
			setValue(dl, dr.field, null);
	}

	
	public String getValue(CharSheetDataList dl, Object o)
	{
		if(o instanceof Field)
		{
			// Integers come back as their text and unknown types as "".
			return resolveTokens(false, dl, 0, 0, getModifiedFieldData(dl, 0, (Field)o), 0);
		}
		else if(o instanceof Integer)
		{
			return o.toString();
		}
		else if(o instanceof DamageReduction)
		{
			return resolveTokens(false, dl, 0, 0, getModifiedFieldData(dl, 0, ((DamageReduction)o).field), 0);
		}			
		else
			return "";
	}

	
	public String getValue(CharSheetDataList dl, int ridx, Object o)
	{		
		// A String is resolved as an expression against row ridx. Other types go to the
		// two-argument form.
		if(o instanceof String)
			return resolveTokens(false, dl, 3, ridx, (String)o, 0);
		
		return getValue(dl, o);
	}

	
	public void setValue(CharSheetDataList dl, Object o, String v)
	{
		setValue(dl, (Field)o, ((Field)o).row, v);
	}

	
	public void setValue(CharSheetDataList dl, Field f, int row, Object v)
	{
		CharSheetData csd = getCharSheetData(dl, (f.parent instanceof Table) ? f.parent : f);
		if(csd != null)
			csd.setData(row, f.column, v);
	}

	
	
	
	public boolean isHit(CharSheetDataList dl, Object o, int roll)
	{
		if(dl == null)
			return false;
		
		// An empty target value is always a miss. Otherwise the target is evaluated as a dice
		// expression and compared with the roll by the configured direction.
		String s = getModifiedFieldData(dl, 0, (Field)o);
		if(s != null && s.length() > 0)
		{
			DiceParserBase p = new DiceParserBase();
			int ac = p.newExpressionAsInt(s, false);
			
			if(higherThanACtoHit() && roll >= ac)
				return true;
			
			if(lowerThanACtoHit() && roll <= ac)
				return true;
		}
		
		return false;
	}

	
	public boolean isDamage(int adj)
	{
		// The direction depends on hpsCountDown. Counting down, a negative adjustment is damage;
		// counting up, a positive one is. Zero is never damage.
		return((hpsCountDown && adj < 0) || (!hpsCountDown && adj > 0));
	}

	
	
	public void applyDamage(CharSheetDataList dl, int dmg, Object o)
	{
		if(dl == null)
			return;
		
		Field f = (Field)o;
		
		String s = getFieldData(dl, 0, f);
		int chp = 0;
		
		try
		{
			// Text that does not parse counts as 0 current points.
			chp = KInteger.parseInt(s);
		}
		catch(Exception ex)
		{
		}
		
		// When healing (a positive dmg) a value below zero, counting restarts from zero: -5 healed
		// by 3 gives 3, not -2. Setting the system property ignoreHealFromZero to "true" turns
		// this off.
		if(healFromZero && !Boolean.getBoolean("ignoreHealFromZero"))
		{
			if(dmg > 0 && chp < 0)
				chp = 0;
		}		
		
		chp += dmg;
		setFieldData(dl, 0, f, Integer.toString(chp));
	}

	
	
	/**
	 * o[0] is the Expression and o[1] the row index as an Integer. Returns true, and fires
	 * "PropChanged", only if at least one pool was written.
	 */
	public boolean modifyData(BaseIcon bi, Object o[]) throws Exception
	{
		CharSheetDataList dl = bi.charSheetData();
		if(dl == null)
			return false;
		
		Expression ex = (Expression)o[0];
		int ridx = ((Integer)o[1]).intValue();
		
		if(ex.modOnRollList.isEmpty())
			return false;
		
		CharSheetData csd;
		String fid;
		boolean use_mem, bool_value, applied_something = false;
		String s, s_level, s_clevel;
		double mem, cost, cur;
		int cridx;
		
		for(Iterator it = ex.modOnRollList.iterator(); it.hasNext();)
		{
			use_mem = bool_value = false;
			fid = s = s_level = s_clevel = null;
			// mem starts at -1 and use_mem stays false unless the pool text parses. An empty or
			// "--" pool therefore never counts as a numeric pool.
			mem = -1.0;
			cost = 0.0;
			cur = -1.0;
			cridx = ridx;
			
			AvailibilityCheck mor = (AvailibilityCheck)it.next();
			
			if(mor.compareFromField != null)
				s_level = getUnmodifiedFieldData(dl, ridx, mor.compareFromField);

			if(mor.compareToField != null)
			{
				if(mor.compareToField.parent.equals(ex.parent.parent))
				{
					s_clevel = getUnmodifiedFieldData(dl, ridx, mor.compareToField);
				}
				else
				{
					// The compared field belongs to another table, so its row is the one whose
					// value equals s_level. The row is -1 if none does.
					cridx = getFieldDataRow(dl, s_level, mor.compareToField);
					s_clevel = getUnmodifiedFieldData(dl, cridx, mor.compareToField);
				}
			}

			if(mor.memField != null)
			{
				if(mor.memField.bool_value)
					bool_value = true;
				else
				{
					s = getModifiedFieldData(dl, ridx, mor.memField);
					if(s != null && s.length() > 0 && !s.equals("--"))
					{
						try
						{
							mem = KDouble.parseDouble(s);
							use_mem = true;
						}
						catch(NumberFormatException nfe)
						{						
						}
						catch(NullPointerException npe)
						{
						}
					}
				}
			}
			
			// A costField whose data is null falls back to costValue. Any parse failure leaves the
			// cost at 0.
			if(mor.costField != null)
			{
				s = getModifiedFieldData(dl, ridx, mor.costField);
				if(s != null)
				{
					try
					{
						cost = KDouble.parseDouble(s);
					}
					catch(NumberFormatException nfe)
					{						
					}
					catch(NullPointerException npe)
					{
					}
				}
				else if(mor.costValue != null)
				{
					try
					{
						cost = KDouble.parseDouble(mor.costValue);
					}
					catch(NumberFormatException nfe)
					{						
					}
					catch(NullPointerException npe)
					{
					}
				}
			}
			else if(mor.costValue != null)
			{
				try
				{
					cost = KDouble.parseDouble(mor.costValue);
				}
				catch(NumberFormatException nfe)
				{						
				}
				catch(NullPointerException npe)
				{
				}
			}
			
			csd = null;
			
			if(use_mem || bool_value)
			{
				// A boolean pool is always switched to FALSE. A numeric pool is reduced only if it
				// covers the cost: mem 3, cost 1 writes 2, while mem 0.5, cost 1 writes nothing.
				if((mem - cost >= 0.0) || bool_value)
				{
					synchronized(dl)
					{
						for(CharSheetData tcsd : dl)
						{		
							Object p = tcsd.getParent();
							// The first data object whose parent is the expression's parent, its
							// grandparent, the pool field or the pool field's parent receives the
							// write.
							if(p != null && (p.equals(ex.parent) || 
											 p.equals(ex.parent.parent) ||
											 p.equals(mor.memField) || 
											 p.equals(mor.memField.parent)))
							{
								fid = mor.memField.getTag();
								csd = tcsd;
								break;
							}
						}
					}
					
					if(csd != null)
					{
						Object v;
						if(bool_value)
							v = Boolean.FALSE;
						else
							v = KDouble.toString(mem - cost);
						
						// Writes to the larger of the roll row and the field's own row, so a field
						// row of -1 falls back to ridx.
						csd.setData(Math.max(ridx, mor.memField.row), mor.memField.column, v);							
						SendMsg.fieldUpdate(null, bi, Math.max(ridx, mor.memField.row), fid, v, false);
						applied_something = true;
					}
				}
			}				
			else
			{																																
				// An unparseable value skips this entry. A NullPointerException leaves cur at -1,
				// so only the cast-up path below can run.
				if(mor.checkAgainstField != null)
				{
					try
					{
						s = getModifiedFieldData(dl, cridx, mor.checkAgainstField);
						cur = KDouble.parseDouble(s);
					}
					catch(NumberFormatException exp)
					{
						continue;
					}
					catch(NullPointerException npe)
					{
					}
				}
				
				// Deducts only when both level texts match, ignoring case. A null s_level never
				// matches.
				if(s_level != null && s_level.equalsIgnoreCase(s_clevel))
				{
					if(cur > 0.0)
					{  
						synchronized(dl)
						{
							for(CharSheetData tcsd : dl)
							{		
								Object p = tcsd.getParent();
								if((p != null && p.equals(mor.checkAgainstField)) || (p != null && p.equals(mor.checkAgainstField.parent)))
								{
									fid = mor.checkAgainstField.getTag();
									csd = tcsd;
									break;
								}
							}
						}
						
						if(csd == null)
							continue;
						
						Object v = KDouble.toString(cur - cost);							
						csd.setData(cridx, mor.checkAgainstField.column, v);
						SendMsg.fieldUpdate(null, bi, cridx, fid, v, false);
						applied_something = true;
					}
					else if(mor.can_cast_up)
					{
						int level;
						
						try
						{
							level = KInteger.parseInt(s_level);
						}
						catch (NumberFormatException exx)
						{
							continue;
						}								
						
						// nothing left at this level: let the user pick a higher one with enough left
						if(mor.compareToField != null && mor.compareToField.parent instanceof Table)
						{
							Table pt = (Table)mor.compareToField.parent;
							
							JPanel p = new JPanel(new GridLayout(0, 1));
							// Both arrays are indexed by table row. Rows not offered stay null and
							// are skipped when the selection is read back.
							JCheckBox[] cks = new KCheckBox[pt.rows()];
							int[] lints = new int[pt.rows()];
							ButtonGroup g = new ButtonGroup();
							
							Object[] message = new Object[2];
							int iidx, n_level;
							
							
							for(iidx = 0; iidx < pt.rows(); iidx++)
							{
								// The default is -level, so a row whose value doesn't parse fails
								// n_level > level whenever level is not negative.
								n_level = -level;
								s = getUnmodifiedFieldData(dl, iidx, mor.compareToField);
								
								try
								{										
									n_level = KInteger.parseInt(s);
								}
								catch(NumberFormatException nef)
								{
								}
								
								if(n_level > level)
								{
									int tdx = getFieldDataRow(dl, s, mor.compareToField);
									s = getModifiedFieldData(dl, tdx, mor.checkAgainstField);
									
									try
									{
										cur = KDouble.parseDouble(s);
										
										if(cur >= cost)
										{
											cks[iidx] = new KCheckBox("Slot " + n_level + " (" + cur + " available)"); 
											lints[iidx] = n_level;
											g.add(cks[iidx]);
											p.add(cks[iidx]);		
										}
									}
									catch(NumberFormatException nef)
									{
									}
								}
							}									
							
							message[0] = "You have no slots for \"" + level + "\" available.  Select the slot\n" + "you would like to use instead:";
							message[1] = p;
							int r = KOptionPane.showConfirmDialog(null, message, "Select Slot", JOptionPane.OK_CANCEL_OPTION);
							
							if(r == JOptionPane.OK_OPTION)
							{
								for(iidx = 0; iidx < pt.rows(); iidx++)
								{
									if(cks[iidx] == null)
										continue;
									
									if(cks[iidx].isSelected())
									{
										int tdx = getFieldDataRow(dl, Integer.toString(lints[iidx]), mor.compareToField);
										// The tag is cleared before the search so that the update
										// sent below carries only a tag found here.
										fid = null;										
										s = getModifiedFieldData(dl, tdx, mor.checkAgainstField);
										
										try
										{
											cur = KDouble.parseDouble(s);
											
											synchronized(dl)
											{
												for(CharSheetData tcsd : dl)
												{		
													Object pp = tcsd.getParent();
													if((pp != null && pp.equals(mor.checkAgainstField)) || (pp != null && pp.equals(mor.checkAgainstField.parent)))
													{
														fid = mor.checkAgainstField.getTag();
														csd = tcsd;
														break;
													}
												}
											}
											
											if(csd != null)
											{												
												Object v = KDouble.toString(cur - cost);							
												csd.setData(tdx, mor.checkAgainstField.column, v);
												SendMsg.fieldUpdate(null, bi, tdx, fid, v, false);
												applied_something = true;
											}
										}
										catch(NumberFormatException nef)
										{
										}
									}
								}
							}
							else
							{
								// Cancelling throws out of the whole method. Entries already
								// written earlier in the loop stay written, but "PropChanged" is
								// not fired for them.
								throw new Exception("Selection cancelled");
							}
						}
					}
				}
			}
		}
		
		if(applied_something)
			Mapper.getInstance().firePropertyChange("PropChanged");
		
		return applied_something;
	}   	

	
	private int getFieldDataRow(CharSheetDataList dl, String s, Field f)
	{
		Iterator it;
		CharSheetData csd;
		
		Object o[], ss[];
		
		if(f != null && dl != null && s != null)
		{
			it = dl.iterator();
			csd = null;
			
			if(f.parent instanceof Table)
			{
				while(it.hasNext())
				{
					csd = (CharSheetData)it.next();
					Object p = csd.getParent();
					
					if(p != null && p.equals(f.parent))
					{
						// A field pinned to a row returns that row at once. Otherwise the row is
						// the first whose cell in the field's column equals s, ignoring case.
						if(f.row > -1)
							return f.row;
						
						o = csd.getData();
						if(o != null)
						{
							for(int i = 0; i < o.length; i++)
							{
								ss = (Object[])o[i];
								if(ss != null && ss.length > f.column && ss[f.column] != null)
								{
									if(((String)ss[f.column]).equalsIgnoreCase(s))
										return i;
								}
							}
						}
					}
				}
			}
			else
			{
				while(it.hasNext())
				{
					csd = (CharSheetData)it.next();
					Object p = csd.getParent();
					
					if(p != null && p.equals(f))
					{
						// For a field outside a table this may be -1 if the field has no fixed
						// row.
						return f.row;
					}
				}
			}
		}
		
		return -1;
	}	

	
	
	
	
	public boolean setTable(BaseIcon bi, String table_name, Object[] values)
	{
		CharSheetDataList dl = bi.charSheetData();
		
		Object o = tableHash.get(table_name);
		if(o == null)
			return false;
		
		if(o instanceof Table)
			setTable(dl, (Table)o, values);
		else if(o instanceof Field)
			setFieldData(dl, -1, (Field)o, (values != null && values.length > 0) ? values[0] : null);
		
		invalidateTableViewData(dl);
		
		return true;
	}

	
	
	public void setTable(CharSheetDataList dl, Table t, Object[] values)
	{
		if(t == null)
			return;
		
		CharSheetData csd = getCharSheetData(dl, t);
		if(csd == null)
			return;
		
		if(t.columns == 1)
		{
			csd.setData(values);
		}
		else
		{
			Object ss;
			// Each Object[] row is copied into an array of exactly t.columns entries. Extra cells
			// are dropped and missing ones stay null: with 3 columns, {a, b} becomes {a, b, null}.
			// Rows that are not arrays are stored unchanged.
			Object oo[] = new Object[values.length];
			Object tss[];
			for(int i = 0; i < values.length; i++)
			{
				ss = values[i];
				if(ss instanceof Object[])
				{
					tss = (Object[])ss;
					oo[i] = new Object[t.columns];
					for(int j = 0; j < t.columns; j++)
					{
						if(j < tss.length)
							((Object[])oo[i])[j] = tss[j];
					}
				}
				else
					oo[i] = ss;
			}
			
			csd.setData(oo);
		}
	}	

	
	
	private void setFieldData(CharSheetDataList dl, int ridx, Field f, Object v)
	{
		setFieldData(dl, ridx, f, v, false);
	}

	
	
	// default_value: the value is a filled-in default, so the data is not marked as modified
	private void setFieldData(CharSheetDataList dl, int ridx, Field f, Object v, boolean default_value)
	{
		if(f == null || dl == null)
			return;
		
		if(f.parent instanceof Table)
		{
			synchronized(dl)
			{				
				for(Iterator i = dl.iterator(); i.hasNext();)
				{
					CharSheetData csd = (CharSheetData)i.next();
					Object p = csd.getParent();
					
					if(p != null && p.equals(f.parent))
					{																	
						// Boolean fields store Boolean.valueOf of the text, so anything but "true"
						// (any case) becomes false.
						if(f.bool_value && v != null)
							v = Boolean.valueOf(v.toString());
												
						if(f.row > -1)
							csd.setData(f.row, f.column, v);
						else
							csd.setData(ridx, f.column, v);
						
						csd.setModified(!default_value);
						break;
					}
				}
			}
		}
		else
		{	
			synchronized(dl)
			{				
				for(Iterator i = dl.iterator(); i.hasNext();)
				{
					CharSheetData csd = (CharSheetData)i.next();
					Object p = csd.getParent();
					
					if(p != null && p.equals(f))
					{						
						// Data outside a table keeps its single value in column 0.
						csd.setData(f.row, 0, v);
						csd.setModified(!default_value);
						break;
					}
				}
			}
		}
	}

	
	
	/**
	 * Unlike the private writers, this does not mark the data as modified. It returns false when
	 * the tag is unknown or no data belongs to the field.
	 */
	public boolean setFieldData(BaseIcon bi, int ridx, String tag, Object v)
	{
		if(tag == null || tag.length() == 0)
			return false;
		
		CharSheetDataList dl = bi.charSheetData(); 
		
		Object o = fieldTable.get(tag);
		
		if(dl == null || o == null || !(o instanceof Field))
			return false;
		
		Field f = (Field)o;
		
		if(f.parent instanceof Table)
		{
			synchronized(dl)
			{				
				for(Iterator i = dl.iterator(); i.hasNext();)
				{
					CharSheetData csd = (CharSheetData)i.next();
					Object p = csd.getParent();
					
					if(p != null && p.equals(f.parent))
					{																	
						if(f.bool_value && v != null)
							v = Boolean.valueOf(v.toString());
												
						if(f.row > -1)
							csd.setData(f.row, f.column, v);
						else
							csd.setData(ridx, f.column, v);
						
						return true;
					}
				}
			}
		}
		else
		{	
			synchronized(dl)
			{				
				for(Iterator i = dl.iterator(); i.hasNext();)
				{
					CharSheetData csd = (CharSheetData)i.next();
					Object p = csd.getParent();
					
					if(p != null && p.equals(f))
					{						
						csd.setData(f.row, 0, v);
						
						return true;
					}
				}
			}
		}
		
		return false;
	}	

	
	
	
	
	
	public Object getFieldData(CharSheetDataList dl, int ridx, String tag)
	{
		Object o = fieldTable.get(tag);
		
		if(dl == null || o == null || !(o instanceof Field))
			return null;
		
		Field f = (Field)o; 
		
		if(f.parent instanceof Table)
		{
			synchronized(dl)
			{			
				for(Iterator i = dl.iterator(); i.hasNext();)
				{
					CharSheetData csd = (CharSheetData)i.next();
					Object p = csd.getParent();
					
					if(p != null && p.equals(f.parent))
					{
						if(f.row > -1)
							return csd.getData(f.row, f.column);
					
						return csd.getData(ridx, f.column);
					}
				}
			}
		}
		else
		{
			synchronized(dl)
			{		
				for(Iterator i = dl.iterator(); i.hasNext();)
				{
					CharSheetData csd = (CharSheetData)i.next();
					Object p = csd.getParent();
					
					if(p != null && p.equals(f))
					{
						return csd.getData(f.row, 0);
					}
				}
			}
		}
		
		return null;
	}

	
	
	private CharSheetData getCharSheetData(CharSheetDataList dl, Object o)
	{
		if(dl == null)
			return null;
		
		// Scans a snapshot array instead of locking dl like the other lookups. The first data
		// whose parent equals o is returned.
		CharSheetData[] csda = dl.toArray(new CharSheetData[0]);
		for(int i = 0; i < csda.length; i++)
		{		
			CharSheetData csd = csda[i];
			Object p = csd.getParent();
			
			if(p != null && p.equals(o))
			{
				return csd;
			}
		}
		
		return null;
	}

	
	
	private int getTableRows(CharSheetData csd)
	{
		if(csd == null)
			return 0;
	
		Object data[] = csd.getData();
		
		if(data == null)
			return 0;
		
		return data.length;
	}

	
	public int getTableRows(CharSheetDataList dl, String tag)
	{
		try
		{
			// A tag mapped to a Field fails the cast, and any exception gives 0 rows.
			Table t = (Table)tableHash.get(tag);
			if(t == null)
				return 0;
			
			return getTableRows(getCharSheetData(dl, t));
		}
		catch(Exception ex)
		{
			return 0;
		}		
	}	

	
	public int getTableRows(CharSheetDataList dl, Table t)
	{
		if(t == null)
			return 0;
		else
			return getTableRows(getCharSheetData(dl, t));
	}

	
	/**
	 * Returns the index of the column tag within the table, or -1 if either tag is unknown.
	 */
	public int getTableColumn(String tableTag, String columnTag)
	{
		Table t = (Table)tableHash.get(tableTag);
		
		if(t != null)
		{
			String[] ss = t.getColumnTags();
			int i = 0;
						
			if(ss != null)
			{
					for(String s : ss)
					{
						if(s.equals(columnTag))
							return i;
						
						i++;
					}
			}		
		}
		
		return -1;
	}

	
	
	public Object[] getTableData(CharSheetDataList dl, String tag)
	{
		try
		{
			// Any exception while reading gives null.
			Table t = (Table)tableHash.get(tag);
			if(t == null)
				return null;
			
			return new CharSheetData(getCharSheetData(dl, t)).getData();
		}
		catch(Exception ex)
		{
			return null;
		}		
	}

	
	
	public Object[] getTableData(CharSheetDataList dl, Table t)
	{
		if(t != null)
			return getCharSheetData(dl, t).getData();
		else
			return null;
	}

	
	
	private Object[] getFieldData(CharSheetDataList dl, Field f)
	{
		CharSheetData csd = null;
		
		if(f != null && dl != null)
		{
			if(f.parent instanceof Table)
				csd = getCharSheetData(dl, f.parent);
			else
				csd = getCharSheetData(dl, f);
		}
					
		if(csd != null)
			return csd.getData();
		else
			return null;
	}

	
	
	
	public String getFieldData(CharSheetDataList dl, String id, int row)
	{
		String s = getFieldData(dl, row, findField(id));
		
		if(s != null)
			return s;
		else
			return "";
	}

	
	
	public String getModifiedFieldData(CharSheetDataList dl, String id, int row)
	{
		String s = getModifiedFieldData(dl, row, findField(id));
		
		if(s != null)
			return s;
		else
			return "";
	}

	
	private String getUnmodifiedFieldData(CharSheetDataList dl, int ridx, Field f)
	{
		return getFieldData(dl, true, ridx, f);
	}

	
	private String getFieldData(CharSheetDataList dl, int ridx, Field f)
	{
		return getFieldData(dl, false, ridx, f);
	}

	
	private String getFieldData(CharSheetDataList dl, boolean ignoreTDaM, int ridx, Field f)
	{		
		if(f != null && dl != null)
		{	
			CharSheetData csd = null;		
			String s = null;		
			int row = -1;		
			
			if(f.parent instanceof Table)
			{
				Object v = null;
				csd = getCharSheetData(dl, f.parent);
				
				if(f.row > -1)
				{
					v = csd.getData(f.row, f.column);
					row = f.row;
				}
				else
				{
					v = csd.getData(ridx, f.column);
					row = ridx;
				}
				
				if(v != null)
					s = v.toString();					
			}
			else
			{
				Object v = null;
				csd = getCharSheetData(dl, f);
				
				if(csd != null)
				{
					v = csd.getData(f.row, 0);
					row = f.row;
				}
								
				if(v != null)
					s = v.toString();
			}
			
			// An empty value is replaced by the field's default, which is written back flagged as
			// a default so the data is not marked modified.
			if(f.default_value != null && (s == null || s.length() == 0))
			{
				s = f.default_value;
				setFieldData(dl, row, f, s, true);
			}
					
			// With treatDataAsModifiers, numeric text is normalised by a parse-and-format round
			// trip. Non-numeric text is returned unchanged. The unmodified readers skip this step.
			if(!ignoreTDaM && treatDataAsModifiers && s != null)
			{
				try
				{
					s = KDouble.toString(KDouble.parseDouble(s));
				}
				catch(NumberFormatException nex)
				{									
				}
			}
					
			return s;	
		}
		
		return null;
	}

	
	
	
	
	
	
	private String runModScript(CharSheetDataList dl, ScriptEx script)
	{
		ScriptObj so = findScript(script.getScript());
		if(so != null)
		{
			String s = null;
			CSParser csp = so.getCSP();
			
			// The script's own parser is swapped for this one and restored after the call. The
			// privileged flag is likewise set only around getModifier, and exceptions are caught
			// so both are reset.
			so.setCSP(this);
			
			// String arguments naming a known field are replaced by the Field once. The flag then
			// stops the lookup on later runs, and unknown names stay strings.
			if(!script.isValueChecked())
			{
				Field ff;
				for(NameValuePair nvp : script.getArgs())
				{
					if(nvp.getValue() instanceof String)
					{
						ff = findField(nvp.getValue().toString());
						if(ff != null)
							nvp.setValue(ff);
					}
				}
				
				script.setValueChecked(true);
			}
			
			try
			{
				System.setProperty("raltaRen.privilegedScript", Boolean.toString(true));
				
				s = so.getModifier(dl, script);
			}
			catch(Exception ex)
			{
				Mapper.updateDebug(ex);
			}
			
			so.setCSP(csp);
			
			System.setProperty("raltaRen.privilegedScript", Boolean.toString(false));
			
			// A null or empty script result yields null.
			if(s != null && s.length() > 0)
				return Util.checkSign(s);
		}
		else
		{
			Mapper.updateDebug("Script not found: " + script);			
		}
		
		return null;
	}

    
    private  String   getDisabledModifiers(CharSheetDataList dl)
    {
    	StringBuilder	rs = new StringBuilder();
        
    	if (dl != null && disabledModList != null && disabledModList.size() > 0)
    	{
    		Iterator	it = disabledModList.iterator();
            
    		while (it.hasNext())
    		{
    			Modifier    m = (Modifier)it.next();
    			String			ms;
                
    			// Field modifiers here always read row 0 of their field.
    			if (m.isFieldMod())
    				ms = resolveTokens(false, dl, m.getType(), 0, getFieldData(dl, 0, m.getField()), 0);
    			else
    				ms = runModScript(dl, m.getScript());
                
    			if (ms != null && ms.length() > 0)
    				rs.append(ms);
    		}
    	}
    	return rs.toString();
    }

    
    private  String
    getDeadModifiers(BaseIcon bi)
    {
    	CharSheetDataList	dl = bi.charSheetData();
    	StringBuilder			rs = new StringBuilder();
    	ArrayList				ml = null;
    	
    	// NPCs use their own list when it is set, and otherwise fall back to the shared dead list.
    	if(bi.isNPC())
    	{
    		ml = npcDeadModList;
    	}
    	if(ml == null)
    	{
    		ml = deadModList;
    	}
    	
    	if (dl != null && ml != null &&
    		ml.size() > 0)
    	{
    		Iterator	it = ml.iterator();
            
    		while (it.hasNext())
    		{
    			Modifier    m = (Modifier)it.next();
    			String			ms;
                
    			if (m.isFieldMod())
    				ms = resolveTokens(false, dl, m.getType(), 0, getFieldData(dl, 0, m.getField()), 0);
    			else
    				ms = runModScript(dl, m.getScript());
                
    			if (ms != null && ms.length() > 0)
    				rs.append(ms);
    		}
    	}
    	return rs.toString();
    }

    private  String   getBloodiedModifiers(CharSheetDataList dl)
    {
    	StringBuilder rs = new StringBuilder();
        
    	if (dl != null && bloodiedModList != null && bloodiedModList.size() > 0)
    	{
    		Iterator	it = bloodiedModList.iterator();
            
    		while (it.hasNext())
    		{
    			Modifier    m = (Modifier)it.next();
    			String			ms;
                
    			if (m.isFieldMod())
    				ms = resolveTokens(false, dl, m.getType(), 0, getFieldData(dl, 0, m.getField()), 0);
    			else
    				ms = runModScript(dl, m.getScript());
                
    			if (ms != null && ms.length() > 0)
    				rs.append(ms);
    		}
    	}
    	return rs.toString();
    }

    public boolean   
    treatDataAsModifiers()
    { 
    	return treatDataAsModifiers;
    }

    public  String
    getFieldModifiers(CharSheetDataList dl, Field f)
    {
    	return getFieldModifiers(false, dl, 0, f);
    }

   
    public  String
    getFieldModifiers(CharSheetDataList dl, int row, Field f)
    {
    	return getFieldModifiers(false, dl, row, f);
    }

	
    private  String
    getFieldModifiers(boolean use_hdr, CharSheetDataList dl, int ridx, Field f)
    {
    	StringBuilder rs = new StringBuilder();
        
    	if (f != null && dl != null && f.modList != null && f.modList.size() > 0)
    	{
    		Iterator	it = f.modList.iterator();
            
    		while (it.hasNext())
    		{
    			Modifier    m = (Modifier)it.next();
    			String			ms;
                
    			if (m.isFieldMod())
    			{
    				ms = Util.checkSign(resolveTokens(use_hdr, dl, m.getType(), ridx, getFieldData(dl, ridx, m.getField()), 0));
    				if (ms != null && ms.length() > 0)
    				{
    					DiceParserBase      tdp = new DiceParserBase();
    					boolean             isExpression = tdp.isExpression(ms);
    					boolean             hasDice = tdp.hasDice();
    					double              dr = 0;
                        
    					if (isExpression && !hasDice)
    						dr = tdp.getDoubleResult();
    					else if (!hasDice)
    						try {
    							dr = KInteger.parseInt(ms);
    						} catch (NumberFormatException nfe) { }
                            
    					// Dice-free field modifiers that evaluate to zero are skipped. Script
    					// modifiers are never filtered this way.
    					if (dr == 0 && !hasDice)
    						continue;
                        
    					if (use_hdr)
    						rs.append("<span style=\"font-weight: bold; color:#FF0000;\">");
    					rs.append(Util.checkSign(ms));
    					if (use_hdr)
    						rs.append("</span>");	
                        
    					// These two fields keep only the last modifier appended. They are never
    					// reset here.
    					roll_was_modified = true;
    					roll_modifier = ms;
    				}
    			}
    			else
    			{
    				ms = runModScript(dl, m.getScript());
                    
    				if (ms != null && ms.length() > 0)
    				{
    					if (use_hdr)
    						rs.append("<span style=\"font-weight: bold; color:#FF0000;\">");
    					rs.append(Util.checkSign(ms));
    					if (use_hdr)
    						rs.append("</span>");	
                        
    					roll_was_modified = true;
    					roll_modifier = ms;
    				}
    			}
    		}
    	}
    	return rs.toString();
    }

    
    private int resolveToInt(CharSheetDataList dl,
                                    Expression extern_ex,
                                    String s,
                                    Object[] locals,
                                    int ridx,
                                    String label,
                                    int cnt)
    {
    	String    rs;
        
    	// An empty, non-numeric or non-expression result gives 0, the same as a genuine zero.
    	rs = resolveVariables(false, dl, extern_ex, s, locals, ridx, label, cnt);
    	if (rs != null && rs.length() > 0)
    	{
    		DiceParserBase      tdp = new DiceParserBase();
            
    		if (tdp.isExpression(rs))
    			return tdp.getIntResult();
            
    		try {
                		return KInteger.parseInt(rs);
    		} catch (NumberFormatException nfe) { }
    	}
    	return 0; 
    }

     
    public  String  
    getModifiedFieldData(CharSheetDataList dl, Table t, int row, int col, String s)
    {
    	// A column index at or past the table width returns the input untouched.
    	if ( t.columns > col)
    	{
    		Field	f;
            
    		// In type 2 tables, column 0 is returned unchanged. Other columns take their field
    		// from the row, and col is forced to 0 before resolving.
    		if (t.type == Table.T_ListPair && col == 0)
    		{
    			return s;
    		}
            
    		if (t.type == Table.T_ListPair)
    		{
    			col=0;
    			f = (Field)t.fields.get(row);
    		}
    		else
    			f = (Field)t.fields.get(col);
            
    		StringBuilder	sb = new StringBuilder();
            
    		sb.append(resolveTokens(dl, s, row, col, 0));
    		sb.append(getFieldModifiers(false, dl, row, f));
			// The property is read on every call and counts only when set to "true", ignoring
			// case.
			if (Boolean.getBoolean("raltaRen.alwaysResolve")) {
				String rs = sb.toString();
				sb.setLength(0);
				sb.append((new DiceParserBase()).basicExpression(rs));
			}
            return Util.checkSign(sb.toString());
    		}

    		return s;
    	}

		private String
		getModifiedFieldData(CharSheetDataList dl, int ridx, Field f)
	{
		if (dl == null || f == null)
			return "";
        
		StringBuilder sb = new StringBuilder();
        
		sb.append(resolveTokens(false, dl, 0, ridx, getFieldData(dl, ridx, f), 0));
		sb.append(getFieldModifiers(false, dl, ridx, f));
        
		// collapse to a number when data and modifiers form an expression
		DiceParserBase tdp = new DiceParserBase();
		// When data plus modifiers form an expression, the result is a plain number. Otherwise it
		// is the text with its sign checked.
		if (tdp.isExpression(sb.toString()))
			return KDouble.toString(tdp.getDoubleResult());
		return Util.checkSign(sb.toString());
	}

	/*** 
                         For scripting getFieldData.  
                         Similar to above, but returns the value and the
                         modifiers apart, e.g. String[]={"12|20", "+12"};
    ***/
	   public String[]  
    getModifiedFieldDataForScript(CharSheetDataList dl, int ridx, Field f, boolean for_label)
    {
    	// Null inputs give two empty strings, never null entries.
    	if (dl == null || f == null)
    		return new String[] {"", ""};
    	
		String[]	s = new String[2];
		String[]	ss;
		
		StringBuilder	sb = new StringBuilder();
        
		s[0] = resolveTokens(false, dl, 0, ridx, getFieldData(dl, ridx, f), 0);
		s[1] = getFieldModifiers(false, dl, ridx, f);
		if (s[0].length() > 0)
		{
			// Each '|' alternative gets the modifiers applied on its own. With data "12|20" and
			// modifiers "+2", each part is evaluated separately.
			ss = s[0].split("\\|");
			for (String tss : ss)
			{
				if (sb.length() > 0)
					sb.append("|");
				DiceParserBase		tdp = new DiceParserBase();
				if (tdp.isExpression(tss+s[1]))
					sb.append(KDouble.toString(tdp.getDoubleResult()));
				else
				{
					sb.append(tss);
					sb.append(Util.checkSign(s[1]));
				}
			}
		}
		else if (s[1].length() > 0)
			sb.append(Util.checkSign(s[1]));
        
		// The red label markup is added only when modifiers exist. s[1] always keeps the raw
		// modifier text.
		if (for_label && s[1].length() > 0)
			s[0] = "<span style=\"font-weight: bold; color:#FF0000;\">"
				+sb
				+"</span>";
		else
			s[0] = sb.toString();
        
		return s;
    }

    
    public String
    surroundWithHtml(String s)
    {
    	return s;	
    }

    
    public  String resolveTokens(CharSheetDataList dl, String s, int ridx, int col, int rcnt)
    {
    	// Depth cap for nested tokens. The message text is returned in place of a value.
    	if (rcnt >= 1000)
    		return "Infinite recursion detected and avoided.";
    	
    	StringBuilder    rs = new StringBuilder();
    	int                li = 0;
    	int                i;
    	
    	if(s == null || s.length() == 0)
    		return rs.toString();
    	
    	if (s.indexOf('$') == -1)
		{
			// The alwaysResolve property is applied only at the top level, so nested calls never
			// evaluate partial strings.
			if (Boolean.getBoolean("raltaRen.alwaysResolve") && rcnt == 0)
				s = (new DiceParserBase()).basicExpression(s);
			return s;
		}
    	
    	while((i = s.indexOf('$', li)) != -1)
    	{
    		String ss = s.substring(li, i);
		
			// In modifier mode, literal text between tokens is normalized through KDouble. Text
			// that is not a number is kept unchanged.
			if (treatDataAsModifiers && ss != null)
			{
				try { ss = KDouble.toString(KDouble.parseDouble(ss)); } catch (NumberFormatException nfe) { } // not fatal
			}
    		
    		rs.append(ss);
		
    		for (li = i+1;
    			 li < s.length() && Character.isLetterOrDigit(s.charAt(li));
    			 li++)
    		;
    		String	stok = s.substring(i+1, li).toUpperCase();
    		Field	f = (Field)tokenTable.get(stok);

    		if (f == null)
    		{
    			rs.append(s.substring(i, li));
    			continue;
    		}
    			
    		String		ds = getFieldData(dl, ridx, f);
    		String		dds = getFieldModifiers(false, dl, ridx, f);
    		DiceParserBase      tdp = new DiceParserBase();
    		int                 tdpr = 0;
    		boolean             is_expr = true;

    		if (tdp.isExpression(ds + dds))
    			tdpr = tdp.getIntResult();
			else try {
                		tdpr = KInteger.parseInt( ds + dds );
    			is_expr=false;
			} catch (NumberFormatException nfe) { }

    		String              ptok = "";

    		if (li < s.length() && 
				(s.charAt(li) == '+' || 
				 s.charAt(li) == '-' || 
				 s.charAt(li) == '*' || 
				 s.charAt(li) == '/' ||
				 s.charAt(li) == '('))
    		{
    			// Unlike the private overload, this scan accepts any character up to whitespace or
    			// ':'. The value is re-evaluated with the suffix even when there is no ':', and
    			// the suffix is then empty.
    			int pli = li+1;

    			while (pli < s.length() && 
					   !Character.isWhitespace(s.charAt(pli)) &&
					   s.charAt(pli) != ':')
    				pli++;

    			if (pli != s.length() && s.charAt(pli) == ':')
    			{
    				ptok = s.substring(li, pli);
    				li = pli;
    			}
    			tdpr = tdp.newExpressionAsInt(tdpr + ptok, false);
    		}
    		if (li < s.length() && s.charAt(li) == ':')
    		{

    			int        max;

    			li++;
    			int tli = li;
    			max = 0;

    			// The cap may itself be a token. It is resolved one recursion level deeper.
    			if (s.charAt(li) == '$')
    			{
    				int ttli;
        
					for(ttli = li+1; ttli < s.length() && Character.isLetterOrDigit(s.charAt(ttli)); ttli++)
					;
        
					ss = resolveTokens(dl, s.substring(li, ttli), ridx, col, rcnt+1);
					
					if (ss != null || ss.length() > 0)
						li = ttli;
					try {
                        max = KInteger.parseInt(ss);
					} catch (NumberFormatException nfe) { }
    			}
    			else
    			{
    				while (li < s.length() && Character.isDigit(s.charAt(li)))
    					li++;
    				try { 
						max = KInteger.parseInt(s.substring(tli, li));
					} catch (NumberFormatException nfe) { }
    			}

    			// A value above the cap is replaced by the cap. It gets a leading "+" only when
    			// data plus modifiers were read as an expression. A missing or unparsable cap
    			// stays 0, so "$STR:" caps any positive value to 0.
    			if (tdpr > max) {
					 if (is_expr) { rs.append("+"); }
					 rs.append(max);
				 }
    			else if (ds != null && dds != null)
    			{
    				// With both data and modifiers present, the pair is wrapped in parentheses.
    				// With treatDataAsModifiers, data "14" and modifiers "+2" give "+(+14+2)".
    				if (ds.length() > 0 && dds.length() > 0)
    				{
						if (treatDataAsModifiers)
							rs.append("+");
						rs.append("(");
					}
					if (treatDataAsModifiers && ds.length() > 0 && ds.charAt(0) != '+' && ds.charAt(0) != '$' && ds.charAt(0) != '-')
						rs.append("+");
					rs.append(ds);
					if (treatDataAsModifiers && dds.length() > 0 && dds.charAt(0) != '+' && dds.charAt(0) != '$' && dds.charAt(0) != '-')
						rs.append("+");
					rs.append(dds);
					if (ds.length() > 0 && dds.length() > 0)
						rs.append(")");
				}
    			else if (ds != null)
    			{
					if (treatDataAsModifiers && ds.length() > 0 && ds.charAt(0) != '+' && ds.charAt(0) != '$' && ds.charAt(0) != '-')
						rs.append("+");
					rs.append(ds);
				}
    			else 
    			{
					if (treatDataAsModifiers && dds.length() > 0 && dds.charAt(0) != '+' && dds.charAt(0) != '$' && dds.charAt(0) != '-')
						rs.append("+");
					rs.append(dds);
				}
			}
    		else if (ds != null && dds != null)
    		{
    			if (ds.length() > 0 && dds.length() > 0)
    			{
					if (treatDataAsModifiers)
						rs.append("+");
					rs.append("(");
				}
				if (treatDataAsModifiers && ds.length() > 0 && ds.charAt(0) != '+' && ds.charAt(0) != '$' && ds.charAt(0) != '-')
					rs.append("+");
				rs.append(ds);
				if (treatDataAsModifiers && dds.length() > 0 && dds.charAt(0) != '+' && dds.charAt(0) != '$' && dds.charAt(0) != '-')
					rs.append("+");
				rs.append(dds);
				if (ds.length() > 0 && dds.length() > 0)
					rs.append(")");
			}
    		else if (ds != null)
    		{
				if (treatDataAsModifiers && ds.length() > 0 && ds.charAt(0) != '+' && ds.charAt(0) != '$' && ds.charAt(0) != '-')
					rs.append("+");
				rs.append(ds);
			}
    		else 
    		{
				if (treatDataAsModifiers && dds.length() > 0 && dds.charAt(0) != '+' && dds.charAt(0) != '$' && dds.charAt(0) != '-')
					rs.append("+");
				rs.append(dds);
			}
    		rs.append(ptok);
    		// Only the first token is handled in each pass. The rest of the string is copied as is
    		// and resolved by the recursive call below.
    		break;
    	}
		
    	String ss = s.substring(li);

		if (treatDataAsModifiers && ss != null)
		{
			try { ss = KDouble.toString(KDouble.parseDouble(ss)); } catch (NumberFormatException nfe) { } // not fatal
		}
    	
    	rs.append(ss);
    	
    	// remaining tokens are resolved recursively
    	if (rs.indexOf("$") != -1 && !rs.toString().equals(s))
    		rs = new StringBuilder(resolveTokens(dl, rs.toString(), ridx, col, rcnt+1));
		
		if(Boolean.getBoolean("raltaRen.alwaysResolve") && rcnt == 0)
			rs = new StringBuilder((new DiceParserBase()).basicExpression(rs.toString()));

    	return rs.toString();
    }

    
    private String
    resolveTokens(boolean use_hdr, CharSheetDataList dl, int type, int ridx, String s, int rcnt)
    {
		if (rcnt >= 1000)
			return "Infinite recursion detected and avoided.";
    	
    	StringBuilder    rs = new StringBuilder();
    	int                li = 0;
    	int                i;

		if (s == null || s.length() == 0)
			return rs.toString();

		while ((i = s.indexOf('$', li)) != -1)
		{
			String sx = s.substring(li, i);

			// Type 1 forces numeric text positive and type 2 forces it negative. With type 1 "-3"
			// becomes magnitude 3, and with type 2 "5" becomes -5. Non-numeric text is left alone.
			if ((treatDataAsModifiers || type != 0) && sx != null && sx.length() > 0)
			{
				if (type == 1)
				{
					try { sx = KDouble.toString(Math.abs(KDouble.parseDouble(sx))); } catch (NumberFormatException nfe) { } // not fatal
				}
				else if (type == 2)
				{
					try { sx = KDouble.toString(Math.abs(KDouble.parseDouble(sx)) * -1); } catch (NumberFormatException nfe) { } // not fatal
				}
				else if (treatDataAsModifiers)
				{
					try { sx = KDouble.toString(KDouble.parseDouble(sx)); } catch (NumberFormatException nfe) { } // not fatal
				}
			}

			rs.append(sx);

    		for (li = i+1;
    			 li < s.length() && Character.isLetterOrDigit(s.charAt(li));
    			 li++)
    		;
    		String	stok = s.substring(i+1, li).toUpperCase();
			boolean found_token = false;

			// shorten the token from the end until it names a known field
			while (stok.length() > 0)
			{
				Field	f = (Field)tokenTable.get(stok);
				if (f == null)
				{
					// Dropping the last character also moves li back by one, so that character is
					// read again as plain text after the token. With "STR" known and "STRX"
					// unknown, "$STRx" resolves STR and keeps "x". If no prefix matches, only "$"
					// is copied and scanning resumes right after it.
					stok = stok.substring(0, stok.length()-1);
					li--;
					continue;
				}

				String	ds = getFieldData(dl, ridx, f);
				String	dds = getFieldModifiers(use_hdr, dl, ridx, f);
				DiceParserBase		tdp = new DiceParserBase();
				int					tdpr = 0;
				boolean				is_expr = true;

				found_token = true;
				if (tdp.isExpression(ds + dds))
					tdpr = tdp.getIntResult();
				else try {
                		tdpr = KInteger.parseInt( ds + dds );
					is_expr=false;
				} catch (NumberFormatException nfe) { }

				String	ptok = "";
				if (li < s.length() &&
					(	s.charAt(li) == '+' ||
						s.charAt(li) == '-' ||
						s.charAt(li) == '*' ||
						s.charAt(li) == '/' ||
						s.charAt(li) == '('		)
						)
				{
					int pli = li+1;

					// The scan stops at the first character that is not an operator or digit. The
					// suffix counts only if that character is ':'. For "$STR+2:5" the suffix is
					// "+2", and the value plus 2 is then capped at 5.
					for (; pli < s.length() && !Character.isWhitespace(s.charAt(pli)) && s.charAt(pli) != ':'; pli++)
					{
						char	cc = s.charAt(pli);
						if (cc == '+' || cc == '-' || cc == '*' || cc == '/' || cc == '(' || Character.isDigit(cc))
							continue;
						break;
					}
					if (pli != s.length() && s.charAt(pli) == ':')
					{
						ptok = s.substring(li, pli);
						li = pli;
						tdpr = tdp.newExpressionAsInt(tdpr + ptok, false);
					}
				}

				if (li < s.length() && s.charAt(li) == ':')
				{
					int tli = ++li;
					int max = 0;
    			
					while (li < s.length() && Character.isDigit(s.charAt(li)))
						li++;
					try {
						max = KInteger.parseInt(s.substring(tli, li));
					} catch (NumberFormatException nfe) { }

					if (tdpr > max) {
						if (is_expr) { rs.append("+"); }
						rs.append(max);
					}
					else if (ds != null && dds != null)
					{
						if (ds.length() > 0 && dds.length() > 0)
						{
							if (treatDataAsModifiers)
								rs.append("+");
							rs.append("(");
						}
						if (treatDataAsModifiers && ds.length() > 0 && ds.charAt(0) != '+' && ds.charAt(0) != '$' && ds.charAt(0) != '-')
							rs.append("+");
						rs.append(ds);
						if (treatDataAsModifiers && dds.length() > 0 && dds.charAt(0) != '+' && dds.charAt(0) != '$' && dds.charAt(0) != '-')
							rs.append("+");
						rs.append(dds);
						if (ds.length() > 0 && dds.length() > 0)
							rs.append(")");
    				}
					else if (ds != null)
					{
						if (treatDataAsModifiers && ds.length() > 0 && ds.charAt(0) != '+' && ds.charAt(0) != '$' && ds.charAt(0) != '-')
							rs.append("+");
						rs.append(ds);
    				}
					else 
					{
						if (treatDataAsModifiers && dds.length() > 0 && dds.charAt(0) != '+' && dds.charAt(0) != '$' && dds.charAt(0) != '-')
							rs.append("+");
						rs.append(dds);
					}
				}
				else if (ds != null && dds != null)
				{
					if (ds.length() > 0 && dds.length() > 0)
					{
						if (treatDataAsModifiers)
							rs.append("+");
						rs.append("(");
					}
					if (treatDataAsModifiers && ds.length() > 0 && ds.charAt(0) != '+' && ds.charAt(0) != '$' && ds.charAt(0) != '-')
						rs.append("+");
					rs.append(ds);
					if (treatDataAsModifiers && dds.length() > 0 && dds.charAt(0) != '+' && dds.charAt(0) != '$' && dds.charAt(0) != '-')
						rs.append("+");
					rs.append(dds);
					if (ds.length() > 0 && dds.length() > 0)
						rs.append(")");
    			}
				else if (ds != null)
				{
					if (treatDataAsModifiers && ds.length() > 0 && ds.charAt(0) != '+' && ds.charAt(0) != '$' && ds.charAt(0) != '-')
						rs.append("+");
					rs.append(ds);
				}
				else 
				{
					if (treatDataAsModifiers && dds.length() > 0 && dds.charAt(0) != '+' && dds.charAt(0) != '$' && dds.charAt(0) != '-')
						rs.append("+");
					rs.append(dds);
				}
				rs.append(ptok);
				// This break only leaves the prefix-shortening loop. The outer loop goes on to the
				// next '$' in the same pass.
				break;
			}
			if (!found_token)
				rs.append(s.substring(i, li));
		}

		String	ss = s.substring(li);

		if ((treatDataAsModifiers || type != 0) && ss != null && ss.length() > 0)
		{
			if (type == 1)
			{
				try { ss = KDouble.toString(Math.abs(KDouble.parseDouble(ss))); } catch (NumberFormatException nfe) { } // not fatal
			}
			else if (type == 2)
			{
				try { ss = KDouble.toString(Math.abs(KDouble.parseDouble(ss)) * -1); } catch (NumberFormatException nfe) { } // not fatal
			}
			else if (treatDataAsModifiers)
			{
				try { ss = KDouble.toString(KDouble.parseDouble(ss)); } catch (NumberFormatException nfe) { } // not fatal
			}
		}

		rs.append(ss);

		if (rs.indexOf("$") != -1 && !rs.toString().equals(s))
    		rs = new StringBuilder(resolveTokens(use_hdr, dl, type, ridx, rs.toString(), rcnt+1));

		// With use_hdr, the whole result is wrapped in bold, including when it is empty.
		if (use_hdr)
		{
			rs.insert(0, html_hdr);
			rs.append("</span>");
		}
			

		return rs.toString();
    }

    /**
     * Defaults are available with num 0, so an entry that cannot decide does not block.
     */
    class Available {
        boolean isAvailable = true;
        boolean boolField;
        double num;
    }

    /**
     * Replaces ${...} variables in s, then runs resolveTokens on the result. use_hdr adds HTML
     * highlight around field modifiers, v holds table values by index, ridx is the row, vv the
     * current value and cnt the count later set as the attack. Null or empty s gives null.
     */
    private String resolveVariables(boolean use_hdr, CharSheetDataList dl, Expression ex, String s, Object[] v, int ridx, String vv, int cnt) {
        if (s == null || s.length() == 0) {
            return null;
        }

        // if we've no variables to resolve don't parse the chars!
        roll_was_modified = false;
        // Both flags are cleared on every call, so a caller has to read them before its next
        // resolveVariables call.
        roll_modifier = "";
        if (s.indexOf("${") != -1 && s.indexOf('}') != -1) {

            StringBuilder rs = new StringBuilder();
            int li = 0;
            int i, j, sv;
            Field f;

            while ((i = s.indexOf("${", li)) != -1) {
                j = s.indexOf('}', i);
                // an unclosed variable is left as plain text
                if (j == -1) {
                    break;
                }
                String ss = s.substring(i + 2, j);
                String ssx = s.substring(li, i);

                // Text between variables is rewritten as a number when it parses and kept as
                // written otherwise.
                if (treatDataAsModifiers && ssx != null) {
                    try {
                        ssx = KDouble.toString(KDouble.parseDouble(ssx));
                    } catch (NumberFormatException nfe) {
                    }
                }
                rs.append(ssx);
                li = j + 1;
                if (ss.toUpperCase().equals("V") && ex != null) {
                    StringBuilder ts = new StringBuilder();

                    String tfm = getFieldModifiers(false, dl, ridx, ex.parent);
                    // cnt 0 takes the value from the sheet; later counts use vv, and a null vv
                    // adds nothing.
                    if (cnt == 0) {
                        ts.append(getFieldData(dl, ridx, ex.parent));
                    } else if (vv != null) {
                        String sx = vv;
                        if (treatDataAsModifiers) {
                            try {
                                sx = KDouble.toString(KDouble.parseDouble(sx));
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        ts.append(sx);
                    }
                    // Boolean.getBoolean reads a system property, so this path runs only when it
                    // is set to "true". Value and modifiers are resolved together and the
                    // highlight spans both; otherwise only the modifiers are highlighted.
                    if (Boolean.getBoolean("raltaRen.alwaysResolve")) {
                        ts.append(tfm);
                        if (use_hdr && tfm.length() > 0) {
                            rs.append("<span style=\"font-weight: bold; color:#FF0000;\">");
                        }

                        rs.append(resolveTokens(dl, ts.toString(), ridx, 0, 0));
                        if (use_hdr && tfm.length() > 0) {
                            rs.append("</span>");
                        }
                    } else {
                        rs.append(ts);
                        if (tfm.length() > 0) {
                            if (use_hdr) {
                                rs.append("<span style=\"font-weight: bold; color:#FF0000;\">");
                            }
                            rs.append(tfm);
                            if (use_hdr) {
                                rs.append("</span>");
                            }
                        }
                    }
                } else if (ss.toUpperCase().equals("R") && ex != null) {
                    Available avail = available(dl, ex, ridx);
                    // num is a double, so it prints as "3.0"; with no checks it is "0.0".
                    rs.append(avail.num);
                } else if (ss.toUpperCase().equals("PEX")) {
                    rs.append("<PEX>");
                } else if (ss.toUpperCase().equals("/PEX")) {
                    rs.append("</PEX>");
                } else if (ss.equals("#")) {
                    // Matched exactly, while V, R and PEX ignore case. cnt 2 adds " #2"; cnt 0
                    // adds nothing.
                    if (ex != null && cnt > 0) {
                        rs.append(" #").append(cnt);
                    }
                } else {
                    try {
                        // A numeric name indexes v; an index outside v, or a null v, adds nothing.
                        // Entries of v must be Strings.
                        sv = KInteger.parseInt(ss);
                        if (v != null && sv >= 0 && sv < v.length) {
                            String sx = (String) v[sv];
                            if (treatDataAsModifiers && sx != null) {
                                try {
                                    sx = KDouble.toString(KDouble.parseDouble(sx));
                                } catch (NumberFormatException nfe) {
                                }
                            }
                            rs.append(sx);
                        }
                    } catch (NumberFormatException exp) {
                        // Any other name is a field name, matched case-sensitively; unknown fields
                        // and fields without data add nothing.
                        f = (Field) fieldTable.get(ss);
                        if (f != null) {
                            String ds = getFieldData(dl, ridx, f);
                            if (ds != null) {
                                rs.append(ds);
                                rs.append(getFieldModifiers(use_hdr, dl, ridx, f));
                            }
                        }
                    }
                }
            }

            rs.append(s.substring(li));
            return (resolveTokens(use_hdr, dl, 0, ridx, rs.toString(), 0));
        } else {
            // Text starting with "+" is left as written, keeping an explicit modifier sign.
            if (treatDataAsModifiers && s != null && !s.startsWith("+")) {
                try {
                    s = KDouble.toString(KDouble.parseDouble(s));
                } catch (NumberFormatException nfe) {
                }
            }

            return (resolveTokens(use_hdr, dl, 0, ridx, s, 0));
        }
    }

    /**
     * One entry per availability check, merged into one result; buildExpression2 uses num as the
     * remaining count.
     */
    private Available available(CharSheetDataList dl, Expression ex, int ridx) {
        Available avail = new Available();

        // With no checks or no sheet data the default result stands: available, num 0.
        if (!ex.availCheckList.isEmpty() && dl != null) {
            ArrayList<Available> availList = new ArrayList<Available>();
            for (AvailibilityCheck ac : ex.availCheckList) {

                boolean use_mem = false;
                double mem = -1;
                double cost = -1;
                double cur = -1;
                String s;
                int cridx = ridx;

                if (ac.memField != null) {
                    // Only "true", in any case, counts as available here. The entry is marked
                    // boolField and kept out of the num maximum.
                    if ((ac.memField).bool_value) {
                        Available a = new Available();
                        a.isAvailable = (new Boolean(resolveTokens(false, dl, 0, ridx, getModifiedFieldData(dl, ridx, ac.memField), 0))).booleanValue();
                        a.boolField = true;
                        availList.add(a);
                        continue;
                    } else {
                        s = resolveTokens(false, dl, 0, ridx, getModifiedFieldData(dl, ridx, ac.memField), 0);
                        // A missing or "--" memory value gives a default entry, which counts as
                        // available.
                        if (s == null || s.equals("--")) {
                            availList.add(new Available());
                            continue;
                        }
                        try {
                            mem = KDouble.parseDouble(s);
                            use_mem = true;
                        } catch (NumberFormatException nfe) {
                        } catch (NullPointerException npe) {
                        }
                    }
                }

                // costValue is used only when the field resolves to null. Unparsable field text
                // means cost 0, and with neither source cost stays -1.
                if (ac.costField != null) {
                    s = resolveTokens(false, dl, 0, ridx,
                            getModifiedFieldData(dl, cridx, ac.costField), 0);
                    if (s != null) {
                        try {
                            cost = KDouble.parseDouble(s);
                        } catch (NumberFormatException exx) {
                            cost = 0d;
                        }
                    } else {
                        if (ac.costValue != null) {
                            try {
                                cost = KDouble.parseDouble(ac.costValue);
                            } catch (NumberFormatException nfe) {
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                } else {
                    if (ac.costValue != null) {
                        try {
                            cost = KDouble.parseDouble(ac.costValue);
                        } catch (NumberFormatException nfe) {
                        } catch (NullPointerException npe) {
                        }
                    }
                }

                // A numeric memory value decides alone: mem 3 with cost 2 is available with num 3,
                // and mem 0 is unavailable with num -1. An unparsable one falls through to the
                // comparison below.
                if (use_mem) {
                    Available a = new Available();

                    a.isAvailable = (mem >= cost && mem > 0);
                    if (mem > 0) {
                        a.num = mem;
                    } else {
                        a.num = -1;
                    }

                    availList.add(a);
                    continue;
                }

                String compareFrom = null;
                String compareTo = null;
                if (ac.compareFromField != null) {
                    compareFrom = getUnmodifiedFieldData(dl, ridx, ac.compareFromField);
                }
                if (ac.compareToField != null) {
                    // A compared field in the same container as this expression's field is read
                    // from the same row. Otherwise its row is found from the compareFrom value,
                    // and cridx then also picks the row for checkAgainstField. Cost was read
                    // earlier, so it always uses ridx.
                    if ((ac.compareToField.parent).equals(ex.parent.parent)) {
                        compareTo = getUnmodifiedFieldData(dl, ridx, ac.compareToField);
                    } else {
                        cridx = getFieldDataRow(dl, compareFrom, ac.compareToField);
                        compareTo = getUnmodifiedFieldData(dl, cridx, ac.compareToField);
                    }
                }
                if (ac.checkAgainstField != null) {
                    s = resolveTokens(false, dl, 0, ridx, getModifiedFieldData(dl, cridx, ac.checkAgainstField), 0);
                    if (s != null) {
                        try {
                            cur = KDouble.parseDouble(s);
                        } catch (NumberFormatException exx) {
                            // Non-numeric text is available only if compareFrom holds something
                            // other than "--"; num stays 0.
                            Available a = new Available();
                            a.isAvailable = (compareFrom != null && !compareFrom.equals("--"));

                            availList.add(a);
                            continue;
                        }
                    }
                }

                // A compareFrom that is present but differs from compareTo adds no entry, so this
                // check counts neither way.
                if (compareFrom != null && compareFrom.equalsIgnoreCase(compareTo)) {
                    if (cur >= cost || ac.can_cast_up == false) {
                        Available a = new Available();
                        a.isAvailable = (cur >= cost && cur > 0);
                        if (cur > 0) {
                            a.num = cur;
                        } else {
                            a.num = -1;
                        }

                        availList.add(a);
                        continue;
                    } else {
                        // cur is below cost and can_cast_up is set. Use the first table row, top
                        // down, whose integer value exceeds compareFrom, and read
                        // checkAgainstField there. Example: compareFrom 2 with rows 1, 2, 3 picks
                        // the row holding 3. A non-integer compareFrom skips the check with no
                        // entry.
                        int amt;
                        int n_amt;
                        try {
                            amt = KInteger.parseInt(compareFrom);
                        } catch (NumberFormatException nfe) {
                            continue;
                        }

                        if (ac.compareToField != null && (ac.compareToField.parent instanceof Table)) {
                            Table pt = (Table) (ac.compareToField.parent);

                            for (int iidx = 0; iidx < pt.rows(); iidx++) {
                                // An unparsable row value counts as -amt, which never exceeds a
                                // non-negative amt, so such rows are passed over.
                                n_amt = -amt;
                                s = getUnmodifiedFieldData(dl, iidx, ac.compareToField);
                                if (s != null) {
                                    try {
                                        n_amt = KInteger.parseInt(s);
                                    } catch (NumberFormatException nfe) {
                                    }
                                }
                                if (n_amt <= amt) {
                                    continue;
                                }

                                int tdx = getFieldDataRow(dl, s, ac.compareToField);
                                s = getFieldData(dl, tdx, ac.checkAgainstField);
                                if (s != null) {
                                    try {
                                        cur = KDouble.parseDouble(s);
                                    } catch (NumberFormatException nfe) {
                                    }
                                }

                                // If no row qualifies, cur keeps the value read before the loop.
                                break;
                            }
                            Available a = new Available();
                            a.isAvailable = (cur >= cost && cur > 0);
                            if (cur > 0) {
                                a.num = cur;
                            } else {
                                a.num = -1;
                            }

                            availList.add(a);
                            continue;
                        }
                    }
                } else {
                    if (compareFrom == null) {
                        availList.add(new Available());
                        continue;
                    }

                }
            }

            // Merge the per-check entries: available if any entry is, and num is the largest num
            // among non-boolean entries, starting from -1. If every entry is boolean, or no entry
            // was added, num keeps its default 0.
            double max_avail = -1;
            int bool_count = 0;
            avail.isAvailable = false;
            for (Available a : availList) {

                avail.isAvailable = avail.isAvailable || a.isAvailable;
                if (a.boolField) {
                    bool_count++;
                } else {
                    max_avail = Math.max(max_avail, a.num);
                }
            }
            if (bool_count != availList.size()) {
                avail.num = max_avail;
            }
        }

        return (avail);
    }

    private String parseRoll(String s, int rollNumber) {
        if (s == null || s.length() == 0) {
            return (s);
        }

        int lidx = 0;
        int idx;
        int num = 1;

        // The assignment to idx runs before the count test, so when the loop stops early idx
        // already holds the separator that ends the chosen segment. Swapping the operands would
        // lose that end. Segments count from 1: for "+1|+2|+3", rollNumber 2 gives "+2", 0 or 1
        // gives "+1", and any number past the end gives the last, "+3".
        while ((idx = s.indexOf('|', lidx)) != -1 && num < rollNumber) {
            lidx = idx + 1;
            num += 1;
        }

        String rs;

        if (idx == -1) {
            rs = s.substring(lidx);
        } else {
            rs = s.substring(lidx, idx);
        }

        // With treatDataAsModifiers a segment starting with a digit becomes a modifier, so "3"
        // turns into "+3"; "-3" and "+3" stay as written.
        if (treatDataAsModifiers && rs != null && rs.length() > 0 && Character.isDigit(rs.charAt(0))) {
            return ("+" + rs);
        }

        return (rs);
    }

    private DiceExpression buildExpression2(BaseIcon bi, Expression ex, Object[] v, int idx, int ridx, String vv, int cnt) {
        CharSheetDataList dl = bi.charSheetData();

        DiceExpression de = new DiceExpression();

        Available avail = available(dl, ex, ridx);
        // The expression is registered on the icon before its fields are set.
        bi.addDiceExpressionToMap(de);

        de.setType(ex.type);
        de.setTypeForButton(ex.typeForButton);
        de.setAvailable(avail.isAvailable);
        de.setNumRemaining(avail.num);
        de.setDmOnly(ex.dm_only);
        de.setColour(ex.colour);
        de.setBackgroundColour(ex.background_colour);
        de.setField(ex.parent);
        de.setMaxRoll(ex.max_roll);
        // Types 16 and 14 get a title without highlight markup.
        de.setTitle(resolveVariables(ex.type != DiceExpression.T_Button && ex.type != DiceExpression.T_Toggle, dl, ex, ex.button_label, v, ridx, vv, cnt));
        de.setSubTitle(resolveVariables(false, dl, ex, ex.button_sub_label, v, ridx, vv, cnt));
        de.setTooltip(resolveVariables(false, dl, ex, ex.tooltip, v, ridx, vv, cnt));
        de.setRawTitle(resolveVariables(false, dl, ex, ex.raw_label, v, ridx, vv, cnt));
        de.setStaticTitle(resolveVariables(false, dl, ex, ex.static_label, v, ridx, vv, cnt));
        de.setStaticLabelScript(ex.staticLabelScript);
        de.setDescTitle(resolveVariables(false, dl, ex, ex.desc_label, v, ridx, vv, cnt));
        de.setHand(resolveVariables(false, dl, ex, ex.hand, v, ridx, vv, cnt));
        de.setArmedField(ex.armed_field);
        de.setStowedField(ex.stowed_field);
        de.setAvailableField(ex.available_field);
        de.setTargetAC(resolveVariables(false, dl, ex, ex.target_ac, v, ridx, vv, cnt));
        de.setReplacementExpression(resolveVariables(false, dl, ex, ex.rep_expr, v, ridx, vv, cnt));
        de.setAddToRoll(resolveVariables(false, dl, ex, ex.add_to_roll, v, ridx, vv, cnt));
        de.setCritical(resolveVariables(false, dl, ex, ex.critical_check, v, ridx, vv, cnt));
        de.setCriticalMiss(resolveVariables(false, dl, ex, ex.critical_miss_check, v, ridx, vv, cnt));
        de.setSound(resolveVariables(false, dl, ex, ex.sound, v, ridx, vv, cnt));
        de.setHitSound(resolveVariables(false, dl, ex, ex.hit_sound, v, ridx, vv, cnt));
        de.setMissSound(resolveVariables(false, dl, ex, ex.miss_sound, v, ridx, vv, cnt));
        de.setCriticalHitSound(resolveVariables(false, dl, ex, ex.critical_hit_sound, v, ridx, vv, cnt));
        de.setCriticalMissSound(resolveVariables(false, dl, ex, ex.critical_miss_sound, v, ridx, vv, cnt));
        de.setDamageSound(resolveVariables(false, dl, ex, ex.damage_sound, v, ridx, vv, cnt));
        de.setSpellSound(resolveVariables(false, dl, ex, ex.spell_sound, v, ridx, vv, cnt));
        de.setAppliedEffect(resolveVariables(false, dl, ex, ex.applied_effect, v, ridx, vv, cnt));
        de.setEffect(resolveVariables(false, dl, ex, ex.effect, v, ridx, vv, cnt));
        de.setParseScript(resolveVariables(false, dl, ex, ex.parse_script, v, ridx, vv, cnt));
        de.setPostScript(resolveVariables(false, dl, ex, ex.post_script, v, ridx, vv, cnt));

        if (ex.no_damage_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.no_damage_field);
            if (s != null && s.length() > 0) {
                // These flags count only for the exact text "true", unlike the memory check, which
                // ignores case.
                if ("true".equals(s)) {
                    de.setNoDamage(true);
                }
            }
        }

        if (ex.armed_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.armed_field);
            if (s != null && s.length() > 0) {
                if ("true".equals(s)) {
                    de.setArmed(true);
                }
            }
        }

        if (ex.stowed_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.stowed_field);
            if (s != null && s.length() > 0) {
                if ("true".equals(s)) {
                    de.setStowed(true);
                }
            }
        }

        if (ex.available_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.available_field);
            if (s != null && s.length() > 0) {
                if ("true".equals(s)) {
                    de.setAvailableFromField(true);
                }
            }
        }

        if (ex.quantity_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.quantity_field);

            if (s != null && s.length() > 0) {
                try {
                    // An unparsable quantity is logged and the quantity stays unset.
                    de.setQuantity(KInteger.parseInt(s));
                } catch (NumberFormatException exx) {
                    Mapper.updateDebug("Error parsing expression quantity...");
                    Mapper.updateDebug(exx);
                }
            }
        }

        if (ex.postScriptExList.size() > 0) {
            de.setPostScriptExList(ex.postScriptExList);
        }

        if (ex.parseScriptExList.size() > 0) {
            de.setParseScriptExList(ex.parseScriptExList);
        }

        if (ex.adjustScriptExList.size() > 0) {
            de.setAdjustScriptExList(ex.adjustScriptExList);
        }

        if ((de.getParseScript() != null || de.getPostScript() != null
                || de.getPostScriptExList() != null || de.getParseScriptExList() != null
                || de.getAdjustScriptExList() != null) && v != null) {
            // Table values are copied only when some script may use them and v is present.
            Object[] tv = new Object[v.length];

            for (int i = 0; i < v.length; ++i) {
                if (v[i] != null) {
                    tv[i] = v[i];
                }
            }

            de.setAttack(cnt);
            de.setTableRow(ridx);
            de.setTableData(tv);
        }

        if (ex.modOnRollList.size() > 0) {
            de.setModifyOnRoll(new Object[]{ex, new Integer(ridx)});
        }

        de.setExcludeAbove(resolveToInt(dl, ex, ex.exclude_above, v, ridx, vv, cnt));
        de.setExcludeBelow(resolveToInt(dl, ex, ex.exclude_below, v, ridx, vv, cnt));
        de.setRerollAbove(resolveToInt(dl, ex, ex.reroll_above, v, ridx, vv, cnt));
        de.setRerollBelow(resolveToInt(dl, ex, ex.reroll_below, v, ridx, vv, cnt));
        de.setRerollAboveSave(resolveToInt(dl, ex, ex.reroll_above_save, v, ridx, vv, cnt));
        de.setRerollBelowSave(resolveToInt(dl, ex, ex.reroll_below_save, v, ridx, vv, cnt));
        de.setSuccessAbove(resolveToInt(dl, ex, ex.success_above, v, ridx, vv, cnt));
        de.setSuccessBelow(resolveToInt(dl, ex, ex.success_below, v, ridx, vv, cnt));
        de.setTotalExprs(ex.total_exprs);
        de.setUseExpr(ex.use_expr);
        de.setMinValue(ex.min_value);
        de.setIgnoreTargets(ex.ignore_targets);

        de.setDiscardRemainder(ex.discard_remainder);
        de.setRemainderRoundDown(ex.remainder_round_down);
        de.setRemainderRoundUp(ex.remainder_round_up);

        // The expression is pre_roll, the payload, then post_roll. The payload is pre_expr "("
        // dice value ")" post segment: pre_expr "2*", dice "d20" and value "+1" give "2*(d20+1)".
        StringBuilder sb = new StringBuilder();
        if (ex.pre_roll != null) {
            sb.append(resolveVariables(false, dl, ex, ex.pre_roll, v, ridx, vv, cnt));
        } 
        StringBuilder mainPayload = new StringBuilder();
        
        if (ex.pre_expr != null) {
            String pre = resolveVariables(false, dl, ex, ex.pre_expr, v, ridx, vv, cnt);
            mainPayload.append(pre);
            mainPayload.append("(");
            // The modifier gathers the cnt-th segment of pre_expr, of the value and of post_expr.
            de.setExprMod(parseRoll(pre, cnt));
        }

        boolean append_value = true;

        String base_expr = new String();
        // Dice part: num_to_use 3 gives "3d6", -1 takes the count from the field's data, else from
        // vv, as in "4d6", and any other count gives "d6". With -1 the value is already the count
        // and is not appended again.
        if (ex.dieToUse != null) {
            if ((ex.dieToUse).num_to_use > 1) {
                base_expr = base_expr + (ex.dieToUse).num_to_use + "d";
            } else if ((ex.dieToUse).num_to_use == -1) {
                String sx = getModifiedFieldData(dl, ridx, ex.parent);

                if (sx != null) {
                    base_expr = base_expr + sx + "d";
                } else {
                    base_expr = base_expr + vv + "d";
                }

                append_value = false;
            } else {
                base_expr = base_expr + "d";
            }
            base_expr = base_expr + (ex.dieToUse).sides;

            if ((ex.dieToUse).addToRoll != null) {
                base_expr = base_expr + resolveVariables(false, dl, ex, (ex.dieToUse).addToRoll, v, ridx, vv, cnt);
            }
            mainPayload.append(base_expr);
            de.setBaseExpr(base_expr);

            // Die scripts fill in only when the expression has no script of that kind.
            if ((ex.dieToUse).parse_script != null
                    && de.getParseScript() == null && !de.hasParseScriptEx()) {
                de.setParseScript(resolveVariables(false, dl, ex, (ex.dieToUse).parse_script,
                        v, ridx, vv, cnt));
            }
            if ((ex.dieToUse).post_script != null
                    && de.getPostScript() == null && !de.hasPostScriptEx()) {
                de.setPostScript(resolveVariables(false, dl, ex, (ex.dieToUse).post_script,
                        v, ridx, vv, cnt));
            }
        }

        if (ex.exclude_value) {
            append_value = false;
        }
        de.setHighToSucceed(ex.high_to_succeed);
        de.setModsOnly(mods_only_on_combine);

        if (ex.target_value != null) {
            de.setTargetValue(resolveVariables(false, dl, ex, ex.target_value, v, ridx, vv, cnt));
        }

        de.setAppendValue(append_value);

        if (append_value) {
            String mod = de.getExprMod();
            String sx = resolveVariables(false, dl, ex, vv, v, ridx, null, cnt);
            if (sx != null) {
                mainPayload.append(sx);
                if (mod != null && mod.length() > 0) {
                    de.setExprMod(mod + parseRoll(sx, cnt));
                } else {
                    de.setExprMod(parseRoll(sx, cnt));
                }
            }
        }

        // Take the flags now, because resolving post_expr below clears them; they are gathered
        // again after post_expr and after post_roll.
        boolean roll_modified = roll_was_modified;
        String roll_mod = roll_modifier;
        roll_modifier = "";

        if (ex.pre_expr != null) {
            mainPayload.append(")");
        }

        if (ex.post_expr != null) {
            String mod = de.getExprMod();
            String post = resolveVariables(false, dl, ex, ex.post_expr, v, ridx, vv, cnt);
            
            mainPayload.append(parseRoll(post, cnt));
            if (mod != null && mod.length() > 0) {
                de.setExprMod(mod + parseRoll(post, cnt));
            } else {
                de.setExprMod(parseRoll(post, cnt));
            }
        }

        roll_modified = roll_modified || roll_was_modified;
        roll_mod = roll_mod + roll_modifier;
        roll_modifier = "";
        String ts = getFieldModifiers(false, dl, ridx, ex.parent);

        // Both arms reduce to exclude_value being false, so target_value does not change the
        // outcome. A non-empty payload is wrapped first so the modifiers apply to all of it, as in
        // "(d20+1)+2".
        if (ts.length() > 0
                && (ex.target_value == null && !ex.exclude_value
                || ex.target_value != null && !ex.exclude_value)) {

            if (mainPayload.length() > 0) {
                mainPayload.insert(0,"(");
                mainPayload.append(")");
            }
            mainPayload.append(ts);
            roll_modified = true;
        }

        // Types other than 7 and 0 are wrapped in braces; an empty "{}" is dropped below.
        if (ex.type != DiceExpression.T_Spell && ex.type != DiceExpression.T_Custom) {
            mainPayload.insert(0,"{");
            mainPayload.append("}");
        }

        if (!mainPayload.toString().equals("{}")){
            sb.append(mainPayload);
        }
        
        if (ex.post_roll != null) {
            sb.append(resolveVariables(false, dl, ex, ex.post_roll, v, ridx, vv, cnt));
        }

        roll_modified = roll_modified || roll_was_modified;
        roll_mod = roll_mod + roll_modifier;
        roll_modifier = "";

        // Set 'roll was modified' flag if set
        de.setRollModified(roll_modified);
        de.setRollMod(roll_mod);

        de.setExpr(sb.toString());

        return (de);
    }

	
	class InitSegment implements Serializable
	{
		private static final long serialVersionUID = 39210043L;

		@Override
		protected void finalize() throws Throwable 
		{
			name = null;
			error = null;
			if ( rangeList != null )
			{
				rangeList.clear();
				rangeList = null;
			}
		}
		
		public InitSegment()
		{
			rangeList = new ArrayList<Integer>();
		}
		
		// range should be in the form of a comma-delimited string, or a range, e.g. 1-7,9,11-13
		public boolean setRange(String s)
		{
			if ( s == null || s.length() == 0 )
				return false;
			byte b[] = s.getBytes();
			
			int nRun = -1;
			int n;
			int lnum = -1;
			int rnum = -1;
			int lidx;
			// Characters other than digits, ',' and '-' do not end a digit run, so "1 2" reaches
			// parseInt as "1 2" and fails as "invalid number". A leading dash fails, so negative
			// values can't be written.
			for ( lidx=0;lidx < b.length;lidx++ )
			{
				if ( b[lidx] >= '0' && b[lidx] <= '9' )
				{
					if ( nRun == -1 )
						nRun = lidx;
				}
				else if ( b[lidx] == ',' )
				{
					if ( nRun == -1 )
					{
						error = "invalid comma placement";
						return false;
					}
					try {
						n = Integer.parseInt( s.substring(nRun, lidx) );
					} catch (NumberFormatException ex) {
						error = "invalid number";
						return false;
					}
					if ( lnum != -1 )
					{
						for ( ;lnum <= n;lnum++ )
							rangeList.add(Integer.valueOf(lnum));
					}
					else
						rangeList.add(Integer.valueOf(n));
					nRun = -1;
					lnum = -1;
				}
				else if ( b[lidx] == '-' )
				{
					// A second dash before a comma, as in "1-2-3", is rejected. A descending range
					// such as "5-3" passes but adds nothing.
					if ( nRun == -1 || lnum != -1)
					{
						error = "invalid dash placement";
						return false;
					}
					try {
						lnum = Integer.parseInt( s.substring(nRun, lidx) );
						nRun = -1;
					} catch (NumberFormatException ex) {
						error = "invalid number";
						return false;
					}
				}
			}
			// A trailing comma or dash, as in "1," or "4-", leaves no final number and fails here.
			if ( nRun == -1 )
			{
				error = "missing number";
				return false;
			}
			try {
				rnum = Integer.parseInt( s.substring(nRun, lidx) );
			} catch (NumberFormatException ex) {
				error = "invalid number";
				return false;
			}
			if ( lnum != -1 )
			{
				for ( ;lnum <= rnum;lnum++ )
					rangeList.add(Integer.valueOf(lnum));
			}
			else
				rangeList.add(Integer.valueOf(rnum));
			return true;
		}
		
		// test to see if the specified row is in range
		public boolean inRange(int i)
		{
			for ( int v : rangeList )
			{
				if ( v == i )
					return true;
			}
			return false;
		}
		
		String error = null;
		String name = null;
		ArrayList<Integer> rangeList = null;
		
		/**
		 * Must read in writeObject's order. error is not stored, so it is null after reading.
		 */
		private void readObject(ObjectInputStream ois) throws IOException {
			try{
				name = (String) ois.readObject();
				rangeList = (ArrayList<Integer>) ois.readObject();
		    } catch (ClassNotFoundException e) {
		    }
		}
		
		private void writeObject(ObjectOutputStream oos) throws IOException {
			oos.writeObject(name);
			oos.writeObject(rangeList);
		}
	}

	private DiceExpression buildExpression2(DiceExpression curTab, BaseIcon bi, Expression ex, Object[] v, int idx, int ridx)
	{
		DiceExpression de;
		CharSheetDataList dl = bi.charSheetData();
		
		String vv = null;
		if ( v != null && idx > -1 && idx < v.length && v[idx] != null )
			vv = v[idx].toString();
		
		boolean has_multi = (vv != null && vv.indexOf('|') != -1);
		if ( has_multi )
		{
			int cnt = 1;
			int i;
			int li = 0;
			boolean available = false;
			
			// multi-entry value - build container expression and sub-expressions
			de = new DiceExpression();
			bi.addDiceExpressionToMap(de);
			de.setField(ex.parent);
			de.setMaxRoll(ex.max_roll);
			de.setStaticLabelScript(ex.staticLabelScript);
			// A static label sets both the title and the static title. Otherwise the button label
			// is used.
			if ( ex.static_label != null ) {
				de.setTitle(resolveVariables(false, dl, ex, ex.static_label, v, ridx, vv, cnt));
				de.setStaticTitle(de.getTitle());
			} else
				de.setTitle(resolveVariables(false, dl, ex, ex.button_label, v, ridx, vv, cnt));
			de.setSubTitle(resolveVariables(false, dl, ex, ex.button_sub_label, v, ridx, vv, cnt));
			de.setRawTitle(resolveVariables(false, dl, ex, ex.raw_label, v, ridx, vv, cnt));
			de.setHand(resolveVariables(false, dl, ex, ex.hand, v, ridx, vv, cnt));
			de.setArmedField(ex.armed_field);
			de.setStowedField(ex.stowed_field);
			if ( ex.armed_field != null )
			{
				String s = getModifiedFieldData(dl, ridx, ex.armed_field);
				// Only the exact text "true" sets the flag. Any other value leaves it unset.
				if ( s != null && s.length() > 0 && "true".equals(s) )
					de.setArmed(true);
			}
			if ( ex.stowed_field != null )
			{
				String s = getModifiedFieldData(dl, ridx, ex.stowed_field);
				if ( s != null && s.length() > 0 && "true".equals(s) )
					de.setStowed(true);
			}
			de.setAvailableField(ex.available_field);
			if ( ex.available_field != null )
			{
				String s = getModifiedFieldData(dl, ridx, ex.available_field);
				if ( s != null && s.length() > 0 && "true".equals(s) )
					de.setAvailableFromField(true);
			}
			de.setTargetAC(resolveVariables(false, dl, ex, ex.target_ac, v, ridx, vv, cnt));
			de.setReplacementExpression(resolveVariables(false, dl, ex, ex.rep_expr, v, ridx, vv, cnt));
			de.setAddToRoll(resolveVariables(false, dl, ex, ex.add_to_roll, v, ridx, vv, cnt));
			de.setType(DiceExpression.T_ExprList);
			
			// find multiple entries delimited by '|'
			while ( (i = vv.indexOf('|', li)) != -1 )
			{
				String s = vv.substring(li, i);
				DiceExpression tde = buildExpression2(bi, ex, v, idx, ridx, s, cnt);
				tde.setHitList(curTab.getHitList());
				tde.setHitReduceList(curTab.getHitReduceList());
				tde.setDamageList(curTab.getDamageList());
				tde.setDamageReduceList(curTab.getDamageReduceList());
				// The container keeps the last part's remaining count, but it is available if any
				// part is.
				de.setNumRemaining(tde.getNumRemaining());
				available = tde.isAvailable() || available;
				de.addSubExpression(tde);
				li = i + 1;
				cnt++;
			}
			String s = vv.substring(li);
			DiceExpression tde = buildExpression2(bi, ex, v, idx, ridx, s, cnt);
			tde.setHitList(curTab.getHitList());
			tde.setHitReduceList(curTab.getHitReduceList());
			tde.setDamageList(curTab.getDamageList());
			tde.setDamageReduceList(curTab.getDamageReduceList());
			de.setNumRemaining(tde.getNumRemaining());
			available = tde.isAvailable() || available;
			de.setAvailable(available);
			de.addSubExpression(tde);
		}
		else
		{
			// A value without '|' builds a single expression with cnt 0.
			de = buildExpression2(bi, ex, v, idx, ridx, vv, 0);
		}
		// Every expression built here carries the tab's hit and damage lists, so curTab must have
		// them set before this is called.
		de.setHitList(curTab.getHitList());
		de.setHitReduceList(curTab.getHitReduceList());
		de.setDamageList(curTab.getDamageList());
		de.setDamageReduceList(curTab.getDamageReduceList());
		return de;
	}

	
	/**
	 * Returns null when the icon or its sheet data is missing, and an empty list when no tabs are
	 * defined.
	 */
	public ArrayList<DiceExpression> buildDiceExpressionList(BaseIcon bi)
	{
		if ( bi == null || bi.charSheetData() == null )
			return null;
		CharSheetDataList dl = bi.charSheetData();
		ArrayList<DiceExpression> dlist = new ArrayList<DiceExpression>();
		if ( expressionTabList == null )
			return dlist;
		for ( ExpressionTab et : expressionTabList )
		{
			// Each tab gets a type 18 header entry in the returned list. Its buttons and rows are
			// attached to it, not to dlist.
			DiceExpression curTab = new DiceExpression();
			if ( et.name != null || et.icon != null )
			{
				curTab.setTitle(et.name);
				curTab.setIcon(et.icon);
			}
			curTab.setTooltip(et.tooltip);
			curTab.setUseName(et.use_name_in_tab);
			curTab.setType(DiceExpression.T_ExprList);
			if ( et.hitList != null )
			{
				curTab.setHitList(et.hitList.toArray());
				// The hit reduce list is only applied when a hit list exists.
				if ( et.hitReduceList != null )
					curTab.setHitReduceList(et.hitReduceList.toArray());
			}
			if ( et.dmgList != null )
				curTab.setDamageList(et.dmgList.toArray());
			if ( et.dmgReduceList != null )
				curTab.setDamageReduceList(et.dmgReduceList.toArray());
			dlist.add(curTab);

			for ( Object obj : et.contentList )
			{
				if ( obj instanceof Field )
				{
					DiceExpression fieldRowExpr = null;
					for ( Expression ex : ((Field)obj).exprList )
					{
						try {
							if ( ex.type == DiceExpression.T_Button ||
									ex.type == DiceExpression.T_Toggle ||
									ex.type == DiceExpression.T_Field )
							{
								DiceExpression de;
								// Type 16 is built with no field value, so it gets a single
								// expression.
								if ( ex.type == DiceExpression.T_Button )
								{
									de = buildExpression2( curTab, bi, ex, null, -1, -1 );
								} 
								else 
								{
									String expr = resolveVariables(false, dl, ex, ex.pre_roll, null, 0, null, 0);
									String rep_expr = resolveVariables(false, dl, ex, ex.rep_expr, null, 0, null, 0);
									// Types 14 and 15 only make a button when pre_roll or rep_expr
									// resolves to non-empty text.
									if ( expr != null && expr.length() > 0 || rep_expr != null && rep_expr.length() > 0 )
									{
										de = new DiceExpression();
										bi.addDiceExpressionToMap(de);
										de.setField((Field) obj);
										de.setMaxRoll(ex.max_roll);
										de.setTitle(resolveVariables(false, dl, ex, ex.button_label, null, 0, null, 0));
										de.setExpr(expr);
										de.setReplacementExpression(rep_expr);
										de.setAddToRoll(resolveVariables(false, dl, ex, ex.add_to_roll, null, 0, null, 0));
										de.setType(ex.type);
										de.setArmedField(ex.armed_field);
										if ( ex.armed_field != null )
										{
											String s = getModifiedFieldData(dl, 0, ex.armed_field);
											if ( s != null && s.length() > 0 && "true".equals(s) )
												de.setArmed(true);
										}
										de.setStowedField(ex.stowed_field);
										if ( ex.stowed_field != null )
										{
											String s = getModifiedFieldData(dl, 0, ex.stowed_field);
											if ( s != null && s.length() > 0 && "true".equals(s) )
												de.setStowed(true);
										}
										de.setAvailableField(ex.available_field);
										if ( ex.available_field != null )
										{
											String s = getModifiedFieldData(dl, 0, ex.available_field);
											if ( s != null && s.length() > 0 && "true".equals(s) )
												de.setAvailableFromField(true);
										}
										de.setTypeForButton(ex.typeForButton);
									} else {
										de = null;
									}
								}
								if ( de != null ) {
									de.setTooltip(ex.tooltip);
									de.setHitList(curTab.getHitList());
									de.setHitReduceList(curTab.getHitReduceList());
									de.setDamageList(curTab.getDamageList());
									de.setDamageReduceList(curTab.getDamageReduceList());
									curTab.addButton(de);
								}
							} else {
								Field f = (Field) obj;
								Object o[] = getFieldData(dl, f);
								// if this field has no data, or a single null value, skip it
								if ( o == null || o.length < 1 || (o.length == 1 && o[0] == null) )
									continue;
								DiceExpression nde = buildExpression2(curTab, bi, ex, o, 0, -1);
								if ( nde != null )
								{
									// The first expression built for a field is added to the tab,
									// and later ones nest under it as one row.
									if ( fieldRowExpr == null )
									{
										fieldRowExpr = nde;
										curTab.addExpression(nde);
									} else
										fieldRowExpr.addExpression(nde);
								}
							}
						} catch (Exception exx) {Mapper.updateDebug(exx);}
					}
				}
				else if ( obj instanceof SpellSetup )
				{
					SpellSetup ss = (SpellSetup) obj;
					DiceExpression de = new DiceExpression();
					bi.addDiceExpressionToMap(de);
					de.setTitle(ss.label);
					de.setType(DiceExpression.T_SpellSetup);
					de.setSpellSetup(ss);
					curTab.addButton(de);
				}
				else if ( obj instanceof Combo )
				{
					Combo c = (Combo) obj;
					DiceExpression de = new DiceExpression();
					bi.addDiceExpressionToMap(de);
					de.setTitle(c.getLabel());
					de.setType(DiceExpression.T_Combo);
					// Built expressions are added to cc, the Combo attached to the button, not to
					// c.
					Combo cc = new Combo(c);
					de.setCombo(cc);
					for ( Field f : c.getButtonList() )
					{
						for ( Expression ex : f.exprList )
						{
							try {
								DiceExpression nde = buildExpression2(curTab, bi, ex, null, -1, -1);
								if ( nde != null )
								{
									nde.setHitList(curTab.getHitList());
									nde.setHitReduceList(curTab.getHitReduceList());
									nde.setDamageList(curTab.getDamageList());
									nde.setDamageReduceList(curTab.getDamageReduceList());
									cc.addExpr(nde);
								}
							} catch (Exception exx) {Mapper.updateDebug(exx);}
						}
					}
					curTab.addButton(de);
				}
				else if ( obj instanceof FilterFieldDummy )
				{
					DiceExpression de = new DiceExpression();
					de.setType(DiceExpression.T_Filter);
					de.setFilter(new FilterField(10));
					curTab.addButton(de);
				}
				else if ( obj instanceof Table )
				{
					Table t = (Table) obj;
					Object o[] = getTableData(dl, t);
					// if this table has no data, or a single null value, skip it
					if ( o == null || o.length < 1 || (o.length == 1 && o[0] == null) )
						continue;

					// tables whose rows hold arrays of column values
					if ( t.type == Table.T_MultiList )
					{
						Object oo[];
						for ( int row=0;row < o.length;row++ )
						{
							// A plain String row is logged and wrapped as the first column of an
							// otherwise empty row, so processing continues.
							if ( o[row] instanceof String )
							{
								Exception debug_e = new Exception("Improper data format for table: " + t);
								debug_e.fillInStackTrace();
								Mapper.updateDebug(debug_e);
								oo = new Object[t.columns];
								oo[0] = (String) o[row];
							} else
								oo = (Object[]) o[row];
							Iterator it3 = t.fields.iterator();
							int j = 0;
							DiceExpression rowExpr = null;
							while ( it3.hasNext() )
							{
								Field f = (Field) it3.next();
								// Fields map to columns by position. j advances even for empty
								// cells so later fields stay aligned with their columns.
								if ( oo[j] == null || oo[j].toString().length() <= 0 ) 
								{
									j++;
									continue;
								}
								for ( Expression ex : f.exprList )
								{
									try {
										DiceExpression nde = buildExpression2(curTab, bi, ex, oo, j, row);
										if ( nde != null )
										{
											nde.setRow(row);
											if ( rowExpr == null )
											{
												rowExpr = nde;
												curTab.addExpression(nde);
											} else
												rowExpr.addExpression(nde);
										}
									} catch (Exception exx) {Mapper.updateDebug(exx);}
								}
								j++;
							}
						}
					}
					// other vanilla list types
					else
					{
						Iterator it3 = t.fields.iterator();
						int i = 0;
						int j = 0;
						while ( it3.hasNext() )
						{
							Field f = (Field) it3.next();
							// Fields are matched to o by position. A skipped empty entry advances
							// i but not j, so row numbers count only the non-empty entries.
							if ( i >= o.length || o[i] == null || o[i].toString().length() <= 0 )
							{
								i++;
								continue;
							}
							else
							{
								DiceExpression rowExpr = null;
								for ( Expression ex : f.exprList )
								{
									try {
										DiceExpression nde = buildExpression2(curTab, bi, ex, o, i, j);
										if ( nde != null )
										{
											nde.setRow(j);
											if ( rowExpr == null )
											{
												rowExpr = nde;
												curTab.addExpression(nde);
											} else
												rowExpr.addExpression(nde);
										}
									} catch (Exception exx) {Mapper.updateDebug(exx);}
								}
							}
							j++;
							i++;
						}
					}
				}
			}
		}
		return dlist;
	}

	
	public Object[] getArrayValues(CharSheetDataList dl, ArrayList<String> idList)
	{
		ArrayList<String> al = new ArrayList<String>();
		for ( String s : idList )
		{
			ArrayList<String> tal = arrayTable.get(s);
			if ( tal != null )
				al.addAll(tal);
			else
			{
				Table t;
				if ( (t=findTable(s)) != null )
				{
					Object o[] = getTableData(dl, t);
					// From type 1 tables only the first column of each row is taken. For other
					// tables, each non-null entry is used.
					if ( t.type == Table.T_MultiList && o != null && o.length > 0 )
					{
						tal = new ArrayList<String>();
						for ( Object oo : o )
						{
							Object v[];
							v = (Object[]) oo;
							if ( v[0] != null )
							{
								String ss = v[0].toString();
								if ( ss != null && ss.length() > 0 )
									tal.add(ss);
							}
						}
						al.addAll(tal);
					} 
					else if ( o != null && o.length > 0 )
					{
						for ( Object oo : o )
						{
							if ( oo != null )
								al.add(oo.toString());
						}
					}
				}
			}
		}
		// Returns null rather than an empty array when no ids produced values.
		if ( al.size() > 0 )
			return al.toArray();
		return null;
	}

	
	public boolean findArray(String id)
	{
		if ( arrayTable.get(id) != null )
			return true;
		else
			return (findTable(id) != null);
	}

	public Table findTable(String s)
	{
		Object o;
		if ( s == null )
			return null;
		if ( (o=fieldTable.get(s)) != null && (o instanceof Table) )
			return (Table) o;
		return null;
	}

	public Field findField(String s)
	{
		Object o;
		if ( s == null )
			return null;
		if ( (o=fieldTable.get(s)) != null && (o instanceof Field ) )
			return (Field) o;
		else if ( o != null )
		{
			// Converts a FieldDefinition to a Field on first lookup and caches it under both the
			// id and the tag.
			Field f = new Field(this, (FieldDefinition) o);
			fieldTable.put(s, f);
			if ( f.tag != null && !f.tag.equals(s) )
				fieldTable.put(f.tag, f);
			return f;
		}
		return null;
	}

	
	public Field findField(FieldDefinition fd)
	{
		if ( fd == null )
			return null;
		Field f;
		if ( fd.id != null )
			f = findField(fd.id);
		else 
			f = new Field(this, fd);
		// Each call appends to allFields, so calling it twice with the same definition lists the
		// Field twice.
		if ( f != null )
			allFields.add(f);
		return f;
	}

	public void setErrorString(String s)
	{
		errString = s;
	}

	public void resetError()
	{
		errString = null;
	}

	public String getErrorString()
	{
		if ( errString != null )
			return errString;
		return null;
	}

	
	public static String procData(String s, boolean leave_tags)
	{
		// Returns the same reference when there is nothing to escape.
		if ( s == null || (s.indexOf('&') == -1 && s.indexOf('<') == -1 && s.indexOf('>') == -1) )
			return s;
		StringBuilder sb = new StringBuilder(s);
		// Stepping over the replacement keeps the new '&' from being escaped again. "a<b & c"
		// becomes "a&lt;b &amp; c", while existing entities are escaped again: "&amp;" becomes
		// "&amp;amp;".
		for ( int idx=0;idx < sb.length();idx++ )
		{
			if ( sb.charAt(idx) == '&' ) {
				sb.replace(idx, idx + 1, "&amp;");
			} else
			if ( sb.charAt(idx) == '<' && !leave_tags ) {
				sb.replace(idx, idx + 1, "&lt;");
			} else 
			if ( sb.charAt(idx) == '>' && !leave_tags ) {
				sb.replace(idx, idx + 1, "&gt;");
			}
		}
		return sb.toString();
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
