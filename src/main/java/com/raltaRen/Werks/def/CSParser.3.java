package com.raltaRen.Werks.def;
import com.raltaRen.Werks.gui.ListPair;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectBoolMod;
import com.raltaRen.Werks.ieffects.IconEffectDoubleMod;
import com.raltaRen.Werks.ieffects.IconEffectIntMod;
import com.raltaRen.Werks.ieffects.IconEffectRingMod;
import com.raltaRen.Werks.ieffects.IconEffectStringMod;
import com.raltaRen.Werks.parser.DiceParserBase;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Util;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JComponent;

public class CSParser implements Externalizable
{
  public HashMap tokenTable = new HashMap();
  private boolean initHighToLow, excludeHPtempMod;
  private int criticalHit = -1;
  private int criticalMiss = -1;
  private String criticalMultiplier = "";
  private int maxCombinedRolls = 1;
  private int roundDur = 10;

  private String resolveInitDef;

  private String combatStartSound, initSound, roundSound;
  private String diceSound = "sounds/dice.wav";
  private String armedSound = "sounds/arm.wav";
  private String disarmedSound = "sounds/disarm.wav";
  private String healSound = "sounds/heal.wav";
  private String harmSound = "sounds/damage.wav";
  private String levelUpSound = "sounds/level-up.wav";
  private String xpSound = "sounds/xp.wav";
  private String addTargetSound = "sounds/add-target.wav";
  private String removeTargetSound = "sounds/remove-target.wav";

  private String initEventScript;

  private Table tempModTable;
  private ModPool modPool;
  private ArrayList<InitSegment> initSegList;
  private TokenName[] tokenNameArray;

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
        CharSheetData[] data = (CharSheetData[])dl.toArray(new CharSheetData[0]);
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
    if (tempModTable.type == 2) {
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
    tokenNameArray = (TokenName[])al.toArray(new TokenName[0]);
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
}
