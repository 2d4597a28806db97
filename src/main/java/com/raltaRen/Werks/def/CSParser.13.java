package com.raltaRen.Werks.def;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.parser.DiceParserBase;
import com.raltaRen.Werks.util.KInteger;
import java.awt.FlowLayout;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * This file is here to help parsing the chart data.
 */

public class CSParser implements Externalizable
    {

  /**
   * When true, hit points count down toward death. Dead-point modifiers are then made negative,
   * and cur/max summaries show the difference from the maximum.
   */
  private boolean hpsCountDown = true;
  private boolean useSquares;
  
  private Field deadField;
  private Field taField;  // Threatened Area
  private Field sizeField;
  private Field scaleField;
  private Field altField;
  private Field lightField;
  private Field attacksField;
  private Field soundField;
  private Field cxpField;
  private Field nxpField;
  private Field cfField; // Chat Filter
  private Field playerField;
  private Field classField;
  private Field hdField; // Hit Dice
  private Field recritField; // Re-roll critical modifier

  private double defaultSize = 2.5;
  private int defaultScale = 100; // 100 percent
  private double defaultThreat;
  private double defaultLight;
  private int defaultAttacks = 1;

  private ArrayList<Conditions> conditionsList;
  private ArrayList tipList;
  private ArrayList<ExpressionTab> expressionTabList;
  
  private boolean roll_was_modified;
  private String roll_modifier = "";

  private HitPointField[] cachedHPfields;
  
  private ArrayList<EditableTable> editableTables = new ArrayList<EditableTable>();
  
  private boolean no_special_init_handling;
  private boolean healFromZero;
  
  private Field npcDeadField;

  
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
          case 1:
            {
            rs += "<" + tt.str + ">";
            break;
            }
          case 2:
            {
            rs += tt.str;
            break;
            }
          case 3:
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
          case 4:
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
            case 1:
              {
              rss += "<" + tt.str + ">";
              break;
              }
            case 2:
              {
              // Spaces become non-breaking so that the group's literal text does not wrap inside
              // the HTML tooltip.
              rss += tt.str.replaceAll (" ", "&nbsp;");
              break;
              }
            case 3:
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
            case 4:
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
    }
