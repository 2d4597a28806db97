package com.raltaRen.Werks.def;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MyCalendar;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffectHpMod;
import com.raltaRen.Werks.parser.DiceParserBase;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JOptionPane;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A mapping of a Data Structure, parsable by the class CSParser, to the key field-related information
 * used by the initiative table.  These fields are pulled directly from the CSParser's
 * data structure map.
 */

@SuppressWarnings("serial")
public class CSParser implements Externalizable {
    /** This should match one of the XML handles in an XML character sheet definition. */
    private String tag;
    /** An XSL stylehshet associated with the XML, used for translation to HTML */
    private String styleSheet;
    /** The data structure being mapped from a XML file */
    private HashMap fieldTable = new HashMap<>();
    /** Parent objects (tables, fields, notes) of the data structure, keyed by name */
    private HashMap tableHash = new HashMap<>();
    
    /** Indicates whether characters have HPs that count down to death or count up to death.
     * Other thresholds for information display, such as disabled or bloodied, also depend on this. */
    private boolean hpsCountDown = true;
    
    /** A script to adjust HPs given a character, descriptive text, and a hp modifier */
    private String adjustHpScript;
    /** A script to perform some action when the initiative turn passes from one character to the next */
    private String initEventScript;
    /** A script to perform some action when a character picks up or drops an item */
    private String invEventScript;
    
    
    /** Field value used to resolve ties in initiative order.  This is higher = better */
    private Field resolveInitField;
    /** Field used to determine when a character is disabled.
     * Note that this is often used in conjunction with a second field that
     * alters the disabled threshold; see next field. */
    private Field disabledField;
    /** Field used against which to compare a threshold modifier */
    private Field disabledCompareField;
    /** Field used to determine when a character is dead */
    private Field deadField;
    /** Field used against which to compare a threshold modifier */
    private Field deadCompareField;
    /** Field used to determine when a character is bloodied */
    private Field bloodiedField;
    /** Field used against which to compare a threshold modifier */
    private Field bloodiedCompareField;
    
    /** Default value when a character becomes disabled */
    private int disabledThreshold;
    /** Multiplier to adjust disabled threshold */
    private double disabledMultiplier;
    
    /** Multiplier to adjust dead threshold */
    private double deadMultiplier;
    
    /** Default value when a character is dead */
    private int deadThreshold;
    /** Multiplier to adjust bloodied threshold */
    private double bloodiedMultiplier;
    /** Default value when a character is bloodied */
    private int bloodiedThreshold;

    /** Name of the file containing effects for various conditions (poison, prone, etc) */
    private String effectsFile;
    /** Name of the file containing the description for various monsters */
    private String descFile;
    /** Name of the css file used to style the description document on init table */
    private String descCSS;

    
    /** The effects list */
    private ArrayList<IconEffect> effectsList = new ArrayList<IconEffect>();
    /** Used to display the round number and day number in a display for the initiative table */
    private MyCalendar calendar;
    
    /** Used to scan XML character sheet for initiative segmenting */
    private ArrayList<InitSegment> initSegList;
    
    
    /** Default value when an NPC is dead */
    private int npcDeadThreshold;
    /** Multiplier to adjust NPC dead threshold */
    private double npcDeadMultiplier;
    /** Field used to determine when an NPC is dead */
    private Field npcDeadField;
    /** Field used against which to compare a threshold modifier */
    private Field npcDeadCompareField;
    
    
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
    private String exportImage;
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

}
