package com.raltaRen.Werks.def;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.parser.DiceParserBase;
import com.raltaRen.Werks.script.ScriptEx;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.NameValuePair;
import com.raltaRen.Werks.util.Util;
import java.awt.GridLayout;
import java.io.Externalizable;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Reads and writes character sheet data through field definitions keyed by tag and table
 * definitions keyed by name. The flags decide how hit points, hits and numeric data are
 * interpreted.
 */
public class CSParser implements Externalizable
{
	private HashMap fieldTable = new HashMap();
	private HashMap tableHash = new HashMap();
	private boolean treatDataAsModifiers;
	private boolean hpsCountDown = true;
	private boolean higherThanACtoHit;
	private boolean healFromZero;
	
	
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
		CharSheetData csd = getCharSheetData(dl, f.parent);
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
	
		
	

}
