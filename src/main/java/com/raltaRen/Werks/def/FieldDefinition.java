/*
 * Plain holder for a field's parsed settings, read member by member by the Field constructor. That
 * constructor calls modList.isEmpty, so modList starts as an empty list, as does exprList.
 * addExpression appends expression definitions in order, and toString shows the id.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.util.FileFilter;

import java.util.ArrayList;

/**
 * Character sheet field's definition (settings)
 */
public class FieldDefinition
{
  String id;
  String name;
  int size;
  int column;
  int row;
  int min;
  int max;
  String token_name;
  String tag;
  String alt_tag;
  String default_value;
  String foreground;
  String background;
  ArrayList<Modifier> modList = new ArrayList();

  ArrayList<ExpressionDefinition> exprList = new ArrayList();
  /**
   * 0 matches Field.T_Field.
   */
  int type = 0;
  FileFilter fileFilter;
  ArrayList<String> boxLabelList;
  boolean dm_only;
  boolean hidden;
  boolean read_only;
  boolean read_only_alterable;
  boolean string_value;
  boolean double_value;
  boolean bool_value;
  String desc;
  ArrayList<String> list_source;

  /**
   * Clearing exprList and boxLabelList here does not empty a Field built from this definition,
   * because that constructor fills its own new lists.
   */
  protected void finalize() throws Throwable
  {
    id = null;
    name = null;
    token_name = null;
    tag = null;
    alt_tag = null;
    if (modList != null)
      modList.clear();
    modList = null;
    if (exprList != null)
      exprList.clear();
    exprList = null;
    foreground = null;
    background = null;
    fileFilter = null;
    default_value = null;
    if (boxLabelList != null) {
      boxLabelList.clear();
      boxLabelList = null;
    }
    desc = null;
    list_source = null;
  }

  public void addExpression(ExpressionDefinition ed) {
    exprList.add(ed);
  }
  public String toString() {
    return id;
  }
}
