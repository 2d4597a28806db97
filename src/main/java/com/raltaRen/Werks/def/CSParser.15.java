package com.raltaRen.Werks.def;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.parser.DiceParserBase;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Util;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CSParser implements Externalizable
{
    
    /**
     * Opening tag only. The matching "</span>" is appended where it is used.
     */
    private static String	html_hdr = "<span style=\"font-weight: bold;\">";
    

    /**
     * Lookups upper-case the token first, so only upper-case keys can ever match.
     */
    public    HashMap		 tokenTable = new HashMap();
    private   boolean	 treatDataAsModifiers;

    private   ArrayList<Modifier> 	 deadModList;
    private   ArrayList<Modifier> 	 bloodiedModList;
    private   ArrayList<Modifier> 	 disabledModList;
    private   boolean	 roll_was_modified = false;
    private   String	 roll_modifier = "";
    
    private   ArrayList<Modifier> 	 npcDeadModList;
    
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
    		if (t.type == 2 && col == 0)
    		{
    			return s;
    		}
            
    		if (t.type == 2)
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
}
