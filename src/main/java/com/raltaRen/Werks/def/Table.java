/*
 * Holds the definition of one character-sheet table: its XML tags, column count, layout type and
 * an ordered list of field objects, plus optional row and column colours, a stored copy row and
 * any loaded data files. The GUI lists ask it for column names, tags, sizes, tooltips, dot ranges,
 * default values and cell editors, and each of these is built by walking the fields list in order,
 * so position i in the list is column or row i. readData parses a table block from XML into a
 * CharSheetData, and writeData writes that data back under table_tag. A dm-only table is skipped
 * unless the master system property is set. Externalizable streams write members in a fixed order
 * that readExternal mirrors, and when local data files are enabled only data file names are
 * streamed and the rows are reloaded from disk.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.ListPair;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.impl.MyComboBoxRenderer;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Pair;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class Table implements Externalizable {
	/**
	 * Stream class identity; changing it makes previously written streams unreadable.
	 */
	private static final long serialVersionUID = 9844993;

	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case; it is read
	 * on every call, so a change takes effect at once.
	 */
	private static boolean isMaster() {
		return Boolean.getBoolean("raltaRen.isMaster");
	}

	Section parent;
	String id;

	String name;
	String table_tag;
	String row_tag;
	String data_tag;
	Color titleColour;
	/**
	 * For non-ListPair types this sizes the arrays built from fields, so it must be at least
	 * fields.size(), or those loops throw ArrayIndexOutOfBoundsException.
	 */
	int columns;
	int firstColumnSize;  // for T_ListPair
	int secondColumnSize; // for T_ListPair
	/**
	 * Entries are Field or FieldDefinition. getColumnNames and getColumnTags accept both, but the
	 * other accessors cast every entry to Field.
	 */
	ArrayList<Object> fields = new ArrayList<Object>();
	/**
	 * Keyed by row index, holding a foreground/background pair; created on first use and null
	 * while no colour was added.
	 */
	HashMap<Integer, Pair<Color>> rowColours;
	HashMap<Integer, Pair<Color>> colColours;
	/**
	 * One of the T_ constants; readData and writeData handle nothing inside the block for any
	 * other value.
	 */
	int type;
	boolean dm_only;
	boolean readOnly;
	boolean hidden;

	// data files loaded for this table
	ArrayList<Object[]> dataList; // name, ArrayList (String[]) for data

	private ArrayList<Object> copyList; // stored copy data

	public static final int T_MultiList = 1;
	public static final int T_ListPair = 2;
	public static final int T_ListPanel = 3;

	@Override
	protected void finalize() throws Throwable {
		parent = null;
		name = null;
		table_tag = null;
		row_tag = null;
		titleColour = null;
		rowColours = null;
		colColours = null;
		copyList = null;
		if (fields != null) {
			fields.clear();
			fields = null;
		}
		if (dataList != null) {
			dataList.clear();
			dataList = null;
		}
	}

	/**
	 * type stays 0 here, which matches none of the T_ constants until it is set.
	 */
	public Table() {
		columns = 0;
		firstColumnSize = 0;
		secondColumnSize = 0;
	}

	/**
	 * used to add a FieldDefinition to the table
	 */
	public void addFieldDefinition(FieldDefinition f) {
		fields.add(f);
	}

	/**
	 * Append order fixes the column or row index used by every accessor below.
	 */
	public void addField(Field f) {
		fields.add(f);
	}

	public String getName() {
		// Falls back to the owning section's name, then to an empty string when there is no
		// parent.
		if (name != null) return name;
		if (parent != null) return parent.name;
		return "";
	}

	public String getTag() {
		return table_tag;
	}

	public int rows() {
		return fields.size();
	}

	/**
	 * returns column names, or null if this is T_ListPair
	 */
	public String[] getColumnNames() {
		// A field named "Strength" with token_name "STR" yields "Strength (STR) ", including the
		// trailing space; entries of another class leave a null slot.
		if (type == T_ListPair) return null;
		String[] names = new String[columns];
		int i = 0;
		for (Object o: fields) {
			if (o instanceof Field) {
				Field f = (Field)o;
				names[i] = f.name;
				if (f.token_name != null) names[i] += " (" + f.token_name + ") ";
			} else if (o instanceof FieldDefinition) {
				FieldDefinition f = (FieldDefinition)o;
				names[i] = f.name;
				if (f.token_name != null) names[i] += " (" + f.token_name + ") ";
			}
			++i;
		}
		return names;
	}

	/**
	 * returns column tags, or null if this is T_ListPair
	 */
	public String[] getColumnTags() {
		// Slots past fields.size() stay null, because the array is sized by columns.
		if (type == T_ListPair) return null;
		String[] names = new String[columns];
		int i = 0;
		for (Object o: fields) {
			if (o instanceof Field) {
				Field f = (Field)o;
				names[i] = f.tag;
			} else if (o instanceof FieldDefinition) {
				FieldDefinition f = (FieldDefinition)o;
				names[i] = f.tag;
			}
			++i;
		}
		return names;
	}

	/**
	 * returns row names if this is T_ListPair
	 */
	public String[] getRowNames() {
		// One entry per field, and every entry must be a Field or the cast fails.
		if (type != T_ListPair) return null;
		String[] names = new String[fields.size()];
		int i = 0;
		for (Object o: fields) {
			Field f = (Field)o;
			names[i] = f.name;
			if (f.token_name != null) names[i] += " (" + f.token_name + ") ";
			++i;
		}
		return names;
	}

	/**
	 * sets the column classes and item processors required by MultiList/ListPair
	 */
	public void exportColumnClasses(MultiList ml) {
		// i follows the iteration position in fields, which is the column index in the MultiList.
		int i = 0;
		for (Object oo: fields) {
			Field f = (Field)oo;
			// Boolean fields get a centred checkbox editor; fields that are neither boolean nor
			// list-backed keep the list's default class and editor.
			if (f.bool_value) {
				ml.setColumnClass(i, Boolean.class);
				JCheckBox cb = new JCheckBox();
				cb.setHorizontalAlignment(JCheckBox.CENTER);
				DefaultCellEditor dce = new DefaultCellEditor(cb);
				ml.getColumnModel().getColumn(i).setCellEditor(dce);
			} else if (f.list_source != null) {
				// No editor is set when the source yields null or no values.
				Object[] o = ml.getCSP().getArrayValues(ml.getCharDataList(), f.list_source);
				if (o != null && o.length > 0) {
					@SuppressWarnings("rawtypes")
					JComboBox combo = new JComboBox();
					combo.setEditable(true);
					combo.setRenderer(new MyComboBoxRenderer());
					for (Object oo2: o) {
						// Array entries contribute only their first element as the combo item.
						if (oo2 instanceof Object[])
							combo.addItem(((Object[])oo2)[0]);
						else
							combo.addItem(oo2);
					}
					DefaultCellEditor dce = new DefaultCellEditor(combo);
					// Editing needs a double click, so a single click only selects the cell.
					dce.setClickCountToStart(2);
					ml.getColumnModel().getColumn(i).setCellEditor(dce);
				}
			}

			++i;
		}
	}

	/**
	 * sets the column classes and item processors required by MultiList/ListPair
	 */
	public void exportColumnClasses(ListPair lp) {
		// Rows are addressed by f.row, not by iteration position, and every non-boolean row is
		// given String class, unlike the MultiList version; no custom renderer is set.
		Iterator<Object> iter = fields.iterator();
		while(iter.hasNext()) {
			Field f = (Field)iter.next();
			if (f.bool_value) {
				lp.setRowClass(f.row, Boolean.class);
				JCheckBox cb = new JCheckBox();
				cb.setHorizontalAlignment(JCheckBox.CENTER);
				DefaultCellEditor dce = new DefaultCellEditor(cb);
				lp.setCellEditor(f.row, dce);
			} else if (f.list_source != null) {
				Object[] o = lp.getCSP().getArrayValues(lp.getDataList(), f.list_source);
				if (o != null && o.length > 0) {
					@SuppressWarnings("rawtypes")
					JComboBox combo = new JComboBox();
					combo.setEditable(true);
					for (Object oo2: o) {
						if (oo2 instanceof Object[])
							combo.addItem(((Object[])oo2)[0]);
						else
							combo.addItem(oo2);
					}
					DefaultCellEditor dce = new DefaultCellEditor(combo);
					dce.setClickCountToStart(2);
					lp.setRowClass(f.row, String.class);
					lp.setCellEditor(f.row, dce);
				}
			} else {
				lp.setRowClass(f.row, String.class);
			}
		}
	}

	/**
	 * returns true if copy data is stored
	 */
	public boolean hasCopyItems() {
		return (copyList != null && !copyList.isEmpty());
	}

	/**
	 * store this data to copy list. this is only for storing, these do not
	 * need to match the defined copy items
	 */
	public void setCopyData(Object[] o) {
		// Replaces any earlier stored data; a null array makes Arrays.asList throw
		// NullPointerException.
		if (copyList == null) copyList = new ArrayList<Object>();
		copyList.clear();
		copyList.addAll(Arrays.asList(o));
	}

	/**
	 * get the stored copy data, or null if there is none
	 */
	public Object[] getCopyData() {
		// toArray returns a new array, so callers changing it do not alter the stored list.
		if (hasCopyItems()) return copyList.toArray();
		return null;
	}

	/* getters used by MultiList */
	public String[] getTooltips() {
		String[] tt = null;
		// ListPair has one tooltip per row; other types have one per column.
		if (type == T_ListPair)
			tt = new String[fields.size()];
		else
			tt = new String[columns];
		int i = 0;
		for (Object oo: fields) {
			Field f = (Field)oo;
			tt[i++] = f.desc;
		}
		return tt;
	}

	/* getters used by MultiList */
	public int[] getColumnSizes() {
		// ListPair has only a name column and a value column, so it returns two widths.
		if (type == T_ListPair) return new int[] {firstColumnSize, secondColumnSize};
		int[] sizes = new int[columns];
		int i = 0;
		for (Object oo: fields) {
			Field f = (Field)oo;
			sizes[i++] = f.size;
		}
		return sizes;
	}

	/* for dot things used by MultiList */
	public Object[] getDotColumns() {
		if (type == T_ListPair) return null;
		// Fields [text, dot with max 5 and min 0, text] give [null, {5, 0}, null], max first.
		Object[] dots = new Object[columns];
		int i = 0;
		boolean empty = true;
		for (Object oo: fields) {
			Field f = (Field)oo;
			if (f.type == Field.T_DotField) {
				dots[i] = new Object[] {new Integer(f.max), new Integer(f.min)};
				empty = false;
			}
			++i;
		}
		// null tells the caller no column uses dots.
		if (empty) return null;
		return dots;
	}

	/* for min/max things used by ListPair */
	public Object[] getMinMax() {
		// Same as getDotColumns but sized by fields.size() and computed for every type.
		Object[] o = new Object[fields.size()];
		int i = 0;
		boolean empty = true;
		for (Object oo: fields) {
			Field f = (Field)oo;
			if (f.type == Field.T_DotField) {
				o[i] = new Object[] {new Integer(f.max), new Integer(f.min)};
				empty = false;
			}
			++i;
		}
		if (empty) return null;
		return o;
	}

	/* for default values used for adding new rows */
	public Object[] getDefaultValues() {
		Object[] o = new Object[fields.size()];
		Iterator<Object> iter = fields.iterator();
		int i = 0;
		while (iter.hasNext()) {
			Field f = (Field)iter.next();
			// Boolean.parseBoolean is true only for "true" in any case, so a default of "yes" or
			// null gives false here, while readData accepts "yes".
			if (f.bool_value) o[i++] = Boolean.parseBoolean(f.default_value);
			else o[i++] = f.default_value;
		}
		return o;
	}

	/**
	 * adds row colours
	 */
	public void addRowColour(int row, String foreground, String background) {

		Color fg = ColourUtil.toColour(foreground);
		Color bg = ColourUtil.toColour(background);

		// Stored only when at least one colour parses and the row is non-negative; a later call
		// for the same row replaces the pair, which may hold one null colour.
		if ((fg != null || bg != null) && row >= 0) {
			if (rowColours == null) rowColours = new HashMap<Integer, Pair<Color>>();
			rowColours.put(row, new Pair<Color>(fg, bg));
		}
	}

	/**
	 * adds column colours
	 */
	public void addColumnColour(int col, String foreground, String background) {

		Color fg = ColourUtil.toColour(foreground);
		Color bg = ColourUtil.toColour(background);

		// Same rule as rows: at least one parsed colour, non-negative column, and the last call
		// wins.
		if ((fg != null || bg != null) && col >= 0) {
			if (colColours == null) colColours = new HashMap<Integer, Pair<Color>>();
			colColours.put(col, new Pair<Color>(fg, bg));
		}
	}

	public Set<Map.Entry<Integer, Pair<Color>>> getRowColours() {
		if (rowColours != null) return rowColours.entrySet();
		return null;
	}

	public Set<Map.Entry<Integer, Pair<Color>>> getColumnColours() {
		if (colColours != null) return colColours.entrySet();
		return null;
	}

	/**
	 * resolves a file name against the content dir, unless it already
	 * contains the content dir or is an absolute path.
	 */
	private static String addContent(String s) {
		String cd = System.getProperty("raltaRen.contentDir");

		if (s == null) return cd;

		// The check is a substring match anywhere in s, not a prefix test.
		int icd = s.indexOf(cd);

		if (icd != -1 && s.length() > cd.length()) return s;

		File f = new File(s);

		if (f.isAbsolute()) return s;

		// With contentDir "/data", "tables/x.txt" becomes "/data/tables/x.txt"; a null s returns
		// the content dir itself.
		return cd + "/" + s;
	}

	/**
	 * adds a data file and its rows for storage
	 */
	public void addDataFile(String fn, ArrayList al) {
		if (dataList == null) dataList = new ArrayList<Object[]>();
		// The first registration of a name wins, and later ones are ignored.
		for (Object[] o: dataList) {
			if (o[0].equals(fn))
				// only add if it doesn't exist
				return;
		}
		dataList.add(new Object[] {fn, al});
	}

	/**
	 * read in from a datafile
	 */
	public ArrayList<String[]> loadDataFile(String fn) throws Exception {
		File f = new File(addContent(fn));
		ArrayList<String[]> al = new ArrayList<String[]>();
		// The format is chosen only by the name ending in "xml"; every other name is read as
		// tab-separated text.
		if (f.getName().endsWith("xml")) {
			XMLReadUtil xml = new XMLReadUtil(f);
			String token;
			String[] colNames = getColumnNames();

			// subst spaces for usefulness
			for (int i = 0; i < columns; ++i) {
				// Spaces become underscores so headers can match tag names, e.g. "Hit Points (HP)
				// " matches "Hit_Points_(HP)_".
				colNames[i] = colNames[i].replace(' ', '_');
			}

			while ((token = xml.nextToken()) != null) {
				if (token.equals("multi-list")) {
					// Each pushXMLBuffer here is paired with a popXMLBuffer after the inner loop
					// ends and validity is checked.
					xml.pushXMLBuffer();
					while ((token = xml.nextToken()) != null) {
						if (token.equals("row")) {
							String[] v = new String[columns];
							xml.pushXMLBuffer();
							while ((token = xml.nextToken()) != null) {
								boolean token_used = false;
								for (int i = 0; i < colNames.length; ++i) {
									if (colNames[i].equals(token)) {
										v[i] = xml.tokenValue();
										token_used = true;
										break;
									}
								}
								// Child tags that match no column are skipped.
								if (!token_used) xml.tokenSkip();
							}

							// Validity is checked before popping so a parse error inside the row
							// surfaces as ParseException.
							if (!xml.isValid()) throw new ParseException(xml.getErrorString());

							xml.popXMLBuffer();

							// remove null values
							for (int i = 0; i < v.length; ++i) {
								// Columns absent from the row become empty strings, so every cell
								// is non-null.
								if (v[i] == null) v[i] = "";
							}

							al.add(v);
						} else {
							xml.tokenSkip();
						}
					}

					if (!xml.isValid()) throw new ParseException(xml.getErrorString());

					xml.popXMLBuffer();
				} // end of token.equals(multi-list)
			}
		} else {
			BufferedReader br = new BufferedReader(new FileReader(f));
			String str;
			int i;
			int lidx;
			int idx;
			while ((str = br.readLine()) != null) {
				// Lines starting with "#" and empty lines are skipped.
				if (str.startsWith("#") || str.length() == 0) continue;
				String[] s = new String[columns];
				lidx = 0;
				i = 0;
				// With 3 columns, "a\tb" gives ["a","b",""], and "a\tb\tc\td" gives ["a","b","c"]
				// with "d" dropped.
				while ((idx = str.indexOf('\t', lidx)) > -1 && i < columns) {
					s[i++] = str.substring(lidx, idx);
					lidx = idx + 1;
				}
				if (i < columns) {
					s[i++] = str.substring(lidx);
					// fill the remaining columns with empty strings
					while (i < columns) {
						s[i++] = new String();
					}
				}
				al.add(s);
			}
			br.close();
		}
		// If the name is already registered, this does nothing, but the freshly read rows are
		// still returned.
		addDataFile(fn, al);
		return al;
	}

	/**
	 * read in table data from xml
	 */
	public void readData(XMLReadUtil xml, CharSheetData csd) throws ParseException {

		// MultiList rows become Object[columns] indexed by f.column, and ListPanel collects each
		// row's data_tag values as strings. ListPair matches top-level tokens to fields by
		// position and starts from csd's existing data so earlier values are kept.
		xml.pushXMLBuffer();
		String token;

		if (type == T_MultiList) {
			ArrayList<Object[]> al = new ArrayList<Object[]>();
			while ((token = xml.nextToken()) != null) {
				if (token.equals(row_tag)) {
					xml.pushXMLBuffer();
					Object s[] = new Object[columns];
					boolean found;
					while ((token = xml.nextToken()) != null) {
						found = false;
						Iterator<Object> iter = fields.iterator();
						while (iter.hasNext()) {
							Field f = (Field)iter.next();

							// the following is to quickly partially init fields for efficiency
							if (f.read_only && !f.read_only_alterable && f.default_value != null) {
								if (f.bool_value) {
									String bv = f.default_value.toLowerCase();
									if ("true".equals(bv) || "yes".equals(bv))
										s[f.column] = Boolean.TRUE;
									else
										s[f.column] = Boolean.FALSE;
								} else {
					        		s[f.column] = f.default_value;
								}
							}

							// For a boolean field tagged "armed", token "no-armed" gives FALSE
							// without reading a value, "armed" with value "Yes" gives TRUE, and
							// "armed" with "1" gives FALSE.
							if (token.equals(f.tag) || token.equals(f.alt_tag) ||
								(f.bool_value && token.equals("no-" + f.tag))
							) {
								found = true;
								// The file value is skipped because the default above already set
								// the cell.
								if (f.read_only && !f.read_only_alterable)
									xml.tokenSkip();
								else if (f.bool_value) {
									if (token.startsWith("no-"))
										s[f.column] = Boolean.FALSE;
									else {
										String bv = xml.tokenValue().toLowerCase();
										if ("true".equals(bv) || "yes".equals(bv))
											s[f.column] = Boolean.TRUE;
										else
											s[f.column] = Boolean.FALSE;
									}
								} else
									s[f.column] = xml.tokenValue();
								// The first matching field wins, so later fields sharing a tag
								// never receive the value.
								break;
							}
						}
						// Unmatched tokens inside a row are skipped, not kept as unknowns.
						if (!found) xml.tokenSkip();
					}

					if (!xml.isValid()) throw new ParseException(xml.getErrorString());

					xml.popXMLBuffer();

					al.add(s);
				} else {
					// Table-level tokens other than rows are kept as unknowns so writeData can
					// emit them again.
					csd.addUnknown(token, xml.tokenValue());
				}
			}

			csd.setData(al.toArray());
		} else if (type == T_ListPanel) {
			ArrayList<String> al = new ArrayList<String>();
			while ((token = xml.nextToken()) != null) {
				if (token.equals(row_tag)) {
					xml.pushXMLBuffer();
					while ((token = xml.nextToken()) != null) {
						if (token.equals(data_tag)) {
							al.add(xml.tokenValue());
						} else {
							xml.tokenSkip();
						}
					}
					if (!xml.isValid()) throw new ParseException(xml.getErrorString());
					xml.popXMLBuffer();
				} else {
					csd.addUnknown(token, xml.tokenValue());
				}
			}

			if (!xml.isValid()) throw new ParseException(xml.getErrorString());

			csd.setData(al.toArray());
		} else if (type == T_ListPair) {
			Object[] o = csd.getData();
			// Sized by fields.size(), since ListPair stores one value per field row.
			if (o == null || o.length == 0) o = new Object[fields.size()];
			int i;
			boolean found;
			while ((token = xml.nextToken()) != null) {
				found = false;
				Iterator<Object> iter = fields.iterator();
				i = 0;
				while (iter.hasNext()) {
					Field f = (Field)iter.next();

					// the following is to quickly partially init fields for efficiency
					if (f.read_only && !f.read_only_alterable && f.default_value != null) {
						if (f.bool_value) {
							String bv = f.default_value.toLowerCase();
							if ("true".equals(bv) || "yes".equals(bv))
								o[i] = Boolean.TRUE;
							else
								o[i] = Boolean.FALSE;
						} else {
			        		o[i] = f.default_value;
						}
					}

					if (token.equals(f.tag) || token.equals(f.alt_tag) ||
						(f.bool_value && token.equals("no-" + f.tag))
					) {
						found = true;
						if (f.read_only && !f.read_only_alterable)
							xml.tokenSkip();
						else if (f.bool_value) {
							if (token.startsWith("no-"))
								o[i] = Boolean.FALSE;
							else {
								String bv = xml.tokenValue().toLowerCase();
								if ("true".equals(bv) || "yes".equals(bv))
									o[i] = Boolean.TRUE;
								else
									o[i] = Boolean.FALSE;
							}
						} else
							o[i] = xml.tokenValue();
						break;
					}
					++i;
				}
				// Unmatched tokens are kept as unknowns in csd.
				if (!found) csd.addUnknown(token, xml.tokenValue());
			}

			if (!xml.isValid()) throw new ParseException(xml.getErrorString());

			csd.setData(o);
		}

		// This final check and pop pair with the push at the start of the method.
		if (!xml.isValid()) throw new ParseException(xml.getErrorString());

		xml.popXMLBuffer();
	}

	/**
	 * output character sheet data list to XMLUtil
	 */
	public void writeData(CSParser csp, CharSheetDataList dl, XMLUtil xml, CharSheetData csd, boolean for_print) throws IOException {

		// Without the master property set, dm-only tables are not written at all.
		if (!isMaster() && dm_only) return;

		Object[] d = csd.getData();

		// Nothing is written when there are no unknowns and the data is null, empty, or one null
		// element.
		if (!csd.hasUnknowns() && (d == null || d.length == 0 || (d.length == 1 && d[0] == null))) return;

		xml.startBlock(table_tag);

		// Unknown tokens are written first, ahead of any rows.
		if (csd.hasUnknowns()) {
			for (UnknownToken ut: csd.getUknowns()) {
				xml.addTag(ut.getToken(), ut.getValue());
			}
		}

		if (d == null || d.length == 0 || (d.length == 1 && d[0] == null)) {
			xml.finishBlock();
			return;
		}

		Iterator<Object> iter;
		int i = 0;
		int j;
		// only values with data will be listed
		if (type == T_MultiList) {
			while (i < d.length) {
				xml.startBlock(row_tag);
				iter = fields.iterator();
				Object o[] = (Object[])d[i];
				j = 0;
				while(iter.hasNext()) {
					Field f = (Field)iter.next();

					// Fixed read-only fields are written only when printing.
					if (!f.read_only || f.read_only_alterable || for_print) {
						if (f.bool_value) {
							// A Boolean uses the tag/"no-"+tag pair that readData understands; any
							// other non-null value is written as true, and null is omitted.
							if (o[j] != null && o[j] instanceof Boolean)
								xml.addTag(f.tag, "no-" + f.tag, ((Boolean)o[j]).booleanValue());
							else if (o[j] != null)
								xml.addTag(f.tag, true);
						} else {
							String s;
							if (for_print)
								s = csp.getModifiedFieldData(dl, this, i, j, (String)o[j]);
							else
								s = (String)o[j];

							// Empty strings are omitted, so reading back leaves those cells unset.
							if (s != null && s.length() > 0)
								xml.addTag(f.tag, CSParser.procData(s, false));
						}
					}

					++j;
				}
				++i;

				xml.finishBlock();
			}
		} else if (type == T_ListPanel) {
			while (i < d.length) {
				String s = (String)d[i];
				// Empty or null entries produce no row block.
				if (s == null || s.length() <= 0) {
					++i;
					continue;
				}
				xml.startBlock(row_tag);
				xml.addTag(data_tag, CSParser.procData(s, false));
				xml.finishBlock();
				++i;
			}
		} else if (type == T_ListPair) {
			iter = fields.iterator();
			while(iter.hasNext()) {
				Field f = (Field)iter.next();

				// read_only_alterable is not checked here, so any read-only row is written only
				// when printing; d[i] is read by position, so d needs one entry per field.
				if (!f.read_only || for_print) {
					if (f.bool_value) {
						if (d[i] != null && d[i] instanceof Boolean)
							xml.addTag(f.tag, "no-" + f.tag, ((Boolean)d[i]).booleanValue());
						else if (d[i] != null)
							xml.addTag(f.tag, true);
					} else {
						String s;
						if (for_print)
							s = csp.getModifiedFieldData(dl, this, i, 1, (String)d[i]);
						else
							s = (String)d[i];
						if (s != null && s.length() > 0)
							xml.addTag(f.tag, CSParser.procData(s, false));
					}
				}
				++i;
			}
		}

		// Closes the table_tag block opened above.
		xml.finishBlock();
	}

	@Override
	public String toString() {
		return table_tag;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Table) {
			Table t = (Table)o;
			// Equality uses only table_tag, so a Table with a null tag is not equal even to
			// itself.
			return t.table_tag != null && t.table_tag.equals(table_tag);
		}
		return false;
	}

	@Override
	public  int hashCode() {
		int hash = 7;
		// Built only from table_tag, consistent with equals.
		hash = 37 * hash + (this.table_tag != null ? this.table_tag.hashCode() : 0);
		return hash;
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput ois) throws IOException {
		try {
			// Read order must match writeExternal exactly; parent is not streamed and stays null
			// here.
			id = (String)ois.readObject();
			name = (String)ois.readObject();
			table_tag = (String)ois.readObject();
			row_tag = (String)ois.readObject();
			data_tag = (String)ois.readObject();
			titleColour = (Color)ois.readObject();
			columns = ois.readInt();
			firstColumnSize = ois.readInt();
			secondColumnSize = ois.readInt();
			fields = (ArrayList<Object>)ois.readObject();
			rowColours = (HashMap<Integer, Pair<Color>>)ois.readObject();
			colColours = (HashMap<Integer, Pair<Color>>)ois.readObject();
			type = ois.readInt();
			dm_only = ois.readBoolean();
			readOnly = ois.readBoolean();
			hidden = ois.readBoolean();
			dataList = (ArrayList<Object[]>)ois.readObject();
			if (fields != null) {
				Iterator<Object> iter = fields.iterator();
				while(iter.hasNext()) {
					Object o = iter.next();
					if (o instanceof Field)
						((Field)o).parent = this;
					else
						System.out.println("Table: not a field: " + o);
				}
			}
			// entries holding only a file name are reloaded from disk
			if (dataList != null &&
				dataList.get(0).length == 1) {
				ArrayList<Object[]> al = dataList;
				// The list is cleared first. Reloading "a.txt" registers it inside loadDataFile,
				// so the outer addDataFile finds it and does nothing; failures are printed and
				// that file is skipped.
				dataList = null;
				for (Object[] o: al) {
					String fn = (String)o[0];
					try {
						addDataFile(fn, loadDataFile(fn));
					} catch (Exception ex) {
						System.out.println("Error reading table data file \"" + fn + "\": " + ex);
					}
				}
			}
		} catch (ClassNotFoundException e) {
		}
	}

	public void writeExternal(ObjectOutput oos) throws IOException {
		oos.writeObject(id);
		oos.writeObject(name);
		oos.writeObject(table_tag);
		oos.writeObject(row_tag);
		oos.writeObject(data_tag);
		oos.writeObject(titleColour);
		oos.writeInt(columns);
		oos.writeInt(firstColumnSize);
		oos.writeInt(secondColumnSize);
		oos.writeObject(fields);
		oos.writeObject(rowColours);
		oos.writeObject(colColours);
		oos.writeInt(type);
		oos.writeBoolean(dm_only);
		oos.writeBoolean(readOnly);
		oos.writeBoolean(hidden);
		// When Mapper.csp.localDataFiles() is true, each entry is reduced to a one-element array
		// holding its name, so readExternal rereads the rows from disk; otherwise the full rows
		// are streamed.
		if (Mapper.csp.localDataFiles() && dataList != null && dataList.size() > 0) {
			ArrayList<Object[]> al = new ArrayList<Object[]>();
			for (Object[] o: dataList) {
				al.add(new Object[] {o[0]});
			}
			oos.writeObject(al);
		} else {
			oos.writeObject(dataList);
		}
	}
}
