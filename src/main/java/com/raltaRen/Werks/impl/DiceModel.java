/*
 * Table model on top of MultiModel that keeps two side vectors in step with the rows in
 * MultiModel's data. deData holds one Object array of dice expressions per row. descData holds one
 * array of Boolean has-description flags per row. Each new array is numCols long. addElement, add
 * and postSort change all three vectors together, so row i of each side vector belongs to row i of
 * data. readOnly turns off editing of every cell.
 */
package com.raltaRen.Werks.impl;

import java.util.Vector;

public class DiceModel extends MultiModel {

   /**
    * Row i holds the dice expressions for table row i, one slot per column.
    */
   private Vector deData = null;
   private Vector descData = null;
   /**
    * Held for callers only; nothing in this class reads it.
    */
   private Object listData = null;
   private boolean readOnly = false;

   public DiceModel() {
   }

   protected void finalize() throws Throwable {
      deData = null;
      descData = null;
      listData = null;
      super.finalize();
   }

   public void setReadOnly(boolean b) {
      readOnly = b;
   }

   /**
    * Only arrays created after this call use the new count; older rows keep their length, which is
    * why the getters check col against the array length.
    */
   public void setColumnCount(int c) {
      numCols = c;
   }

   public String getColumnName(int col) {
      // Out-of-range columns or no names give a single space.
      if (col >= 0 && col < numCols && names != null) {
         return names.elementAt(col);
      }
      return " ";
   }

   public Object getListData() {
      return listData;
   }

   public void setListData(Object o) {
      listData = o;
   }

   public Object[] getDiceExpression(int row) {
      // Rows beyond the side vector give null instead of throwing.
      if (deData != null && row < deData.size()) {
         return (Object[]) deData.elementAt(row);
      }
      return null;
   }

   public Object getDiceExpression(int row, int col) {
      if (deData != null && row < deData.size()) {
         Object[] o = (Object[]) deData.elementAt(row);
         if (col < o.length) {
            return o[col];
         }
         else {
            return null;
         }
      }
      else {
         return null;
      }
   }

   public void setDiceExpression(Object v, int row, int col) {
      // Precondition: the row exists and col is inside its array; there is no bounds or null check
      // here.
      Object[] o = (Object[]) deData.elementAt(row);
      o[col] = v;
   }

   public Object[] getHasDesc(int row) {
      if (descData != null && row < descData.size()) {
         return (Object[]) descData.elementAt(row);
      }
      return null;
   }

   public boolean getHasDesc(int row, int col) {
      if (descData != null && row < descData.size()) {
         Object[] o = (Object[]) descData.elementAt(row);
         if (col < o.length) {
            // A slot never set counts as false.
            if (o[col] != null) {
               return ((Boolean) o[col]).booleanValue();
            }
            else {
               return false;
            }
         }
         else {
            return false;
         }
      }
      else {
         return false;
      }
   }

   public void setHasDesc(boolean b, int row, int col) {
      Object[] o = (Object[]) descData.elementAt(row);
      o[col] = new Boolean(b);
   }

   public void setValueAt(Object v, int row, int col) {
      // The first single-cell write creates both side vectors with one empty row before
      // delegating, so row 0 has matching storage.
      if (deData == null) {
         deData = new Vector();
         deData.addElement(new Object[numCols]);
      }
      if (descData == null) {
         descData = new Vector();
         descData.addElement(new Object[numCols]);
      }
      super.setValueAt(v, row, col);
   }

   public void addElement(Object v) {
      if (data == null) {
         data = new Vector();
      }
      if (deData == null) {
         deData = new Vector();
      }
      // Each new row gets fresh arrays in both side vectors, keeping them the same length as data.
      deData.addElement(new Object[numCols]);
      if (descData == null) {
         descData = new Vector();
      }
      descData.addElement(new Object[numCols]);
      super.addElement(v);
   }

   public void add(int idx, Object v) {
      if (data == null) {
         data = new Vector();
      }
      if (deData == null) {
         deData = new Vector();
      }
      // Inserts at the same index in all three vectors so later rows shift together.
      deData.add(idx, new Object[numCols]);
      if (descData == null) {
         descData = new Vector();
      }
      descData.add(idx, new Object[numCols]);
      super.add(idx, v);
   }

   public boolean isCellEditable(int row, int col) {
      return !readOnly;
   }

   /**
    * ni[i] is the old index of the row that ends at position i, e.g. ni = {2,0,1} puts old row 2
    * first. Each vector is copied before clearing, so the reads come from the old order. numRows
    * must not exceed each side vector's size, since copyInto needs to fit.
    */
   public void postSort(int[] ni) {
      Object[] o = toArray();
      if (deData != null) {
         Object[] oo = new Object[numRows];
         deData.copyInto(oo);
         deData.removeAllElements();
         for (int i = 0; i < oo.length; i++) {
            deData.add(oo[ni[i]]);
         }
      }
      if (descData != null) {
         Object[] oo = new Object[numRows];
         descData.copyInto(oo);
         descData.removeAllElements();
         for (int i = 0; i < oo.length; i++) {
            descData.add(oo[ni[i]]);
         }
      }
      // data is rebuilt from the toArray snapshot taken before any reordering.
      data.removeAllElements();
      for (int i = 0; i < o.length; i++) {
         data.add(o[ni[i]]);
      }
   }
}
