package com.raltaRen.Werks.def;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CSParser implements Externalizable {

	class ModPool implements Serializable
	{
		private static final long serialVersionUID = 5566990L;

		@Override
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
		
		ArrayList poolList = new ArrayList();
		String die_to_use;
		Die dieToUse;
		
		/**
		 * Reads must follow the order used in writeObject. die_to_use is not written, so it is
		 * null after reading. A missing class leaves the remaining fields unread.
		 */
		private void readObject(ObjectInputStream ois) throws IOException {
			try {
				dieToUse = (Die) ois.readObject();
				poolList = (ArrayList) ois.readObject();
		    } catch (ClassNotFoundException e) {
		    }
		}
		
		private void writeObject(ObjectOutputStream oos) throws IOException {
			oos.writeObject(dieToUse);
			oos.writeObject(poolList);
		}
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
	
	public String errString = null;

	private HashMap fieldTable = new HashMap();
	private HashMap<String, ArrayList<String>> arrayTable =
			new HashMap<String, ArrayList<String>>();
	
	private ArrayList<Field> allFields = new ArrayList<Field>();	// list of all fields processed, in the order seen
	private ArrayList<ExpressionTab> expressionTabList;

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
			de.setType(18);
			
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
			curTab.setType(18);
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
							if ( ex.type == 16 ||
									ex.type == 14 ||
									ex.type == 15 )
							{
								DiceExpression de;
								// Type 16 is built with no field value, so it gets a single
								// expression.
								if ( ex.type == 16 )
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
					de.setType(17);
					de.setSpellSetup(ss);
					curTab.addButton(de);
				}
				else if ( obj instanceof Combo )
				{
					Combo c = (Combo) obj;
					DiceExpression de = new DiceExpression();
					bi.addDiceExpressionToMap(de);
					de.setTitle(c.getLabel());
					de.setType(19);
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
					de.setType(22);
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
					if ( t.type == 1 )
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
			ArrayList<String> tal = (ArrayList<String>) arrayTable.get(s);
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
					if ( t.type == 1 && o != null && o.length > 0 )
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
}
