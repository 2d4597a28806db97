package com.raltaRen.Werks.def;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.util.ColourUtil;
import java.io.Externalizable;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class CSParser implements Externalizable {

    private String fileName;
    private HashMap fieldTable = new HashMap();
    private HashMap tableHash = new HashMap();

    public HashMap<String, ArrayList<String[]>> dataTable = new HashMap<>();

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
        t.columns = (type == 2) ? 2 : 0;
        // The table inherits the section's flags. Its own tokens can only set them, never clear
        // them.
        t.dm_only = sec.dm_only;
        t.hidden = sec.hidden;

        for (String token; (token = xml.nextToken()) != null; ) {

            // table-column and table-row tokens each define a field of the table
            if(token.equals("table-column") || token.equals("table-row")){
                if(type == 1 && token.equals("table-row")){
                    throw new ParseException("Invalid token for table type: " + token);
                }
                if(type == 2 && token.equals("table-column")){
                    throw new ParseException("Invalid token for table type: " + token);
                }
                FieldDefinition f = loadField(xml, false);

                if (f.name == null) {
                    throw new ParseException("NAME tag missing for field");
                }

                t.addFieldDefinition(f);

                if (type != 2) {
                    t.columns++;
                }

                // For types 1 and 3 a field's column is its position, so the third field gets
                // column 2. For type 2 every field gets column 1.
                f.column = t.columns - 1;

                // Type 1 fields are columns only and carry row -1. Other types number their fields
                // 0, 1, 2, … in order of appearance.
                if (type == 1) {
                    f.row = -1;
                } else {
                    f.row = row++;
                }

                // Colours are keyed by column for type 1 and by row for the other types, matching
                // how the fields were numbered.
                if (f.foreground != null || f.background != null) {
                    if (type == 1) {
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
                if (type == 3) {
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
                if (type == 2){
                    throw new ParseException("Invalid token for table type: " + token);
                }
                t.row_tag = xml.tokenValue();
            } else if (token.equals("first-column-size")) {
                if (type == 2) {
                    t.firstColumnSize = xml.tokenValueAsInt();
                } else {
                    throw new ParseException("Invalid token for table type: " + token);
                }
            } else if (token.equals("second-column-size")) {
                if (type == 2) {
                    t.secondColumnSize = xml.tokenValueAsInt();
                } else {
                    throw new ParseException("Invalid token for table type: " + token);
                }
            } else if(token.equals("data-file")) {
                if(type == 1) {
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
                (type == 1)) {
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
}
