/*
 * Represents one character sheet field at runtime. The constructor copies a FieldDefinition,
 * resolves its field modifiers and list sources through the CSParser, and registers the field's
 * token. Expressions are built in a second step by createExpressions, from definitions held until
 * then. writeData turns the stored data into an XML tag, and the externalization methods move the
 * field through streams, with readExternal choosing which parts to read from the raltaRen.ifv
 * system property.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.FileFilter;
import com.raltaRen.Werks.util.Mapper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Player's character sheet field
 */
public class Field implements Externalizable, TableModelListener
{
  private static final long serialVersionUID = 4527799L;

  public static final int T_Field = 0;
  public static final int T_NoUI = 1;
  public static final int T_DotField = 2;
  public static final int T_FileField = 3;
  public static final int T_BoxPanel = 4;

  int type = 0;
  public Object parent;
  public String id;
  public String name;
  public int size;
  public int row;
  public int column;
  public int min;
  public int max;
  public String token_name;
  public String tag;
  public String alt_tag;
  public String default_value;
  public ArrayList<Expression> exprList = new ArrayList();
  public ArrayList<Modifier> modList;
  public FileFilter fileFilter;
  public JComponent ui;
  public ArrayList<String> boxLabelList;
  public CSParser csp;
  public boolean dm_only;
  public boolean hidden;
  public boolean read_only;
  public boolean read_only_alterable;
  public boolean string_value;
  public boolean double_value;
  public boolean bool_value;
  public ArrayList<String> list_source;
  public String desc;
  public HashMap<String, Integer> curIdxHash = new HashMap(3); //table names - current idx

  /**
   * Expression definitions waiting for createExpressions; null once the expressions are built or
   * when the definition's list was null.
   */
  private ArrayList<ExpressionDefinition> exprDefList;

  protected void finalize() throws Throwable
  {
    csp = null;
    id = null;
    parent = null;
    name = null;
    token_name = null;
    tag = null;
    alt_tag = null;
    if (exprList != null)
      exprList.clear();
    exprList = null;
    exprDefList = null;
    default_value = null;
    if (modList != null) {
      modList.clear();
      modList = null;
    }
    fileFilter = null;
    ui = null;
    if (boxLabelList != null) {
      boxLabelList.clear();
      boxLabelList = null;
    }
    desc = null;
    list_source = null;
    curIdxHash = null;
  }

  public Field()
  {
  }

  public Field(CSParser csp, FieldDefinition fd)
  {
    this.csp = csp;
    id = fd.id;
    name = fd.name;
    token_name = fd.token_name;
    size = fd.size;
    row = fd.row;
    column = fd.column;
    min = fd.min;
    max = fd.max;
    tag = fd.tag;
    alt_tag = fd.alt_tag;
    // An empty default from the definition is stored as null here rather than as an empty string.
    if ((fd.default_value != null) && (fd.default_value.length() > 0))
      default_value = fd.default_value;
    type = fd.type;
    dm_only = fd.dm_only;
    hidden = fd.hidden;
    read_only = fd.read_only;
    read_only_alterable = fd.read_only_alterable;
    string_value = fd.string_value;
    double_value = fd.double_value;
    bool_value = fd.bool_value;
    fileFilter = fd.fileFilter;
    desc = fd.desc;

    // Each field modifier is resolved by name to a Field through csp.findField, and setField then
    // clears the modifier's name. A name that matches no field aborts construction with a
    // NullPointerException carrying that name, so the named field must already be findable.
    if (!fd.modList.isEmpty()) {
      modList = new ArrayList();
      for (Modifier m : fd.modList) {
        if (m.isFieldMod()) {
          Field f = csp.findField(m.getName());
          if (f != null) {
            m.setField(f);
            modList.add(m);
          }
          else {
            throw new NullPointerException("Missing field modifier field: " + m.getName());
          }
        }
        else {
          modList.add(m);
        }
      }
    }

    // New lists are built for labels and expression definitions, so clearing the definition's
    // lists leaves this field's lists intact, though the contained objects are still shared.
    if ((fd.boxLabelList != null) && (fd.boxLabelList.size() > 0)) {
      boxLabelList = new ArrayList();
      for (String s : fd.boxLabelList)
        boxLabelList.add(s);
    }

    if (fd.exprList != null) {
      exprDefList = new ArrayList();
      for (ExpressionDefinition ed : fd.exprList)
        exprDefList.add(ed);
    }

    // Tokens are keyed in upper case, and a later field with the same token replaces the earlier
    // entry.
    if ((token_name != null) && (token_name.length() > 0)) {
      csp.tokenTable.put(token_name.toUpperCase(), this);
    }
    // Each array-list source name must resolve through csp.findArray; otherwise construction fails
    // with a NullPointerException naming the source.
    if (fd.list_source != null) {
      list_source = new ArrayList();
      for (String s : fd.list_source) {
        Object a = csp.findArray(s);
        if (a != null)
          list_source.add(s);
        else
          throw new NullPointerException("Missing array-list source: " + s);
      }
    }
  }

  public String getTag()
  {
    return tag;
  }

  /**
   * Builds one Expression per stored definition, in definition order, then drops the definitions
   * so that a second call adds nothing.
   */
  public void createExpressions()
  {
    if (exprDefList != null) {
      for (ExpressionDefinition ed : exprDefList) {
        exprList.add(new Expression(csp, this, ed));
      }
      exprDefList = null;
    }
  }

  public void readData(String buf, CharSheetData csd)
  {
    csd.setData(new Object[] { buf });
  }

  public void writeData(CSParser csp, CharSheetDataList dl, XMLUtil xml, CharSheetData csd, boolean for_print)
          throws IOException
  {
    // Boolean.getBoolean is true only when the property equals "true" ignoring case, so dm_only
    // fields are written only when that property is set.
    if ((!Boolean.getBoolean("raltaRen.isMaster")) && (dm_only)) return;

    if (csd.getData() != null)
    {
      String s;
      if (for_print)
      {
        // For print, the raw value goes through csp.getModifiedFieldData with parent cast to
        // Table, so print output needs parent to be a Table.
        s = csp.getModifiedFieldData(dl, (Table)parent, -1, 0, (String)csd.getData()[0]);
      }
      else {
        s = (String)csd.getData()[0];
      }

      // Null or empty values produce no tag at all.
      if ((s != null) && (s.length() > 0))
        xml.addTag(tag, CSParser.procData(s, false)); 
    }
  }

  /**
   * Compares by id when both fields have one, otherwise by tag when both have one, and any other
   * pairing returns false. For example, a field with id "a" and tag "x" equals a field with no id
   * and tag "x", by tag.
   */
  public boolean equals(Object o) {
    if ((o instanceof Field)) {
      Field f = (Field)o;
      if ((f.id != null) && (id != null))
        return f.id.equals(id);
      if ((f.tag != null) && (tag != null))
        return f.tag.equals(tag);
    }
    return false;
  }

  public int hashCode() {
    // equals() may match on id or on tag alone, so neither may feed the hash
    return 5;
  }

  public String toString() {
    return tag;
  }

  public void readExternal(ObjectInput ois)
          throws IOException {
    // A missing or non-numeric raltaRen.ifv leaves ifv at 0, which reads exactly the layout
    // writeExternal produces; any other value selects a reduced layout.
    int ifv = 0;
    try {
      ifv = Integer.parseInt(System.getProperty("raltaRen.ifv"));
    }
    catch (NullPointerException|NumberFormatException e) {}
    try
    {
      type = ois.readInt();
      id = (String)ois.readObject();
      name = (String)ois.readObject();
      size = ois.readInt();
      row = ois.readInt();
      column = ois.readInt();
      min = ois.readInt();
      max = ois.readInt();
      token_name = (String)ois.readObject();
      tag = (String)ois.readObject();

      if (ifv == 0) {
        alt_tag = (String)ois.readObject();
      }
      // For ifv from 1 to 1126, a single Expression is read in place of the list. For 0 or above
      // 1126, the whole list is read and each expression's parent is pointed back at this field.
      if ((ifv > 0) && (ifv < 1127)) {
        exprList.add((Expression)ois.readObject());
      }
      else if ((ifv == 0) || (ifv > 1126)) {
        exprList = (ArrayList)ois.readObject();
        for (Expression ex : exprList) {
          ex.parent = this;
        }
      }
      modList = ((ArrayList)ois.readObject());
      fileFilter = ((FileFilter)ois.readObject());
      // Each later group is read only when ifv is 0 or above its threshold. For example, ifv 1110
      // reads boxLabelList, dm_only and default_value but not desc or string_value, while alt_tag
      // and the last six values come only with ifv 0.
      if ((ifv == 0) || (ifv > 1096)) {
        boxLabelList = ((ArrayList)ois.readObject());
        dm_only = ois.readBoolean();
      }
      if ((ifv == 0) || (ifv > 1104))
        default_value = (String)ois.readObject();
      if ((ifv == 0) || (ifv > 1115))
        desc = ((String)ois.readObject());
      if ((ifv == 0) || (ifv > 1120)) {
        string_value = ois.readBoolean();
      }
      if (ifv == 0) {
        double_value = ois.readBoolean();
        bool_value = ois.readBoolean();
        list_source = ((ArrayList)ois.readObject());
        read_only = ois.readBoolean();
        read_only_alterable = ois.readBoolean();
        hidden = ois.readBoolean();
      }
    }
    catch (ClassNotFoundException e) {
    }
    // Unlike the constructor, this keeps an existing token entry in Mapper.csp rather than
    // replacing it.
    if ((token_name != null) && (token_name.length() > 0) && 
      (Mapper.csp.tokenTable.get(token_name.toUpperCase()) == null))
      Mapper.csp.tokenTable.put(token_name.toUpperCase(), this);
  }

  /**
   * Always writes the full layout, which matches readExternal with ifv 0; the order of writes and
   * reads must stay aligned.
   */
  public void writeExternal(ObjectOutput oos) throws IOException
  {
    oos.writeInt(type);
    oos.writeObject(id);
    oos.writeObject(name);
    oos.writeInt(size);
    oos.writeInt(row);
    oos.writeInt(column);
    oos.writeInt(min);
    oos.writeInt(max);
    oos.writeObject(token_name);
    oos.writeObject(tag);
    oos.writeObject(alt_tag);
    oos.writeObject(exprList);
    oos.writeObject(modList);
    oos.writeObject(fileFilter);
    oos.writeObject(boxLabelList);
    oos.writeBoolean(dm_only);
    oos.writeObject(default_value);
    oos.writeObject(desc);
    oos.writeBoolean(string_value);
    oos.writeBoolean(double_value);
    oos.writeBoolean(bool_value);
    oos.writeObject(list_source);
    oos.writeBoolean(read_only);
    oos.writeBoolean(read_only_alterable);
    oos.writeBoolean(hidden);
  }

  /**
   * Any table model change empties the cached indexes.
   */
  public void tableChanged(TableModelEvent e) {
    curIdxHash.clear();
  }
}
