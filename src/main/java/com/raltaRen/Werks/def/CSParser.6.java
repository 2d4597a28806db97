package com.raltaRen.Werks.def;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.FileFilter;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accumulates pages, notes and lookup tables across successive load calls, so duplicate ids and
 * tags are rejected across all loaded definitions.
 */
public class CSParser implements Externalizable
{
	private ArrayList pageList = new ArrayList(); // list of pages/notes
	private HashMap fieldTable = new HashMap(); // field lookup table by id
	private HashMap tableHash = new HashMap(); // table/note lookup by tag or generated name
	/**
	 * Running count of portraits loaded, used to build their map keys.
	 */
	private int portraitCount;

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
						loadTable (sec, xml, 2);
					else if (token.equals("multi-list"))
						loadTable (sec, xml, 1);
					else if (token.equals("list-panel"))
					{					
						Table t = new Table();
						t.type=3;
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
						fd.type = 4;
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
						fd.type = 3;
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

}
