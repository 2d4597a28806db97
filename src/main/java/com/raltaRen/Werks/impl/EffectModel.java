/*
 * Swing table model over a Vector of IconEffect, one row per effect with eight columns. When
 * Mapper.csp.specialIconEffectHandling() is on, columns 2 and 3 show the end behaviour and the
 * start-on icon in place of the duration and remaining strings. getValueAt, setValueAt and
 * getColumnClass check that flag on each call, while the column names are fixed when the model is
 * built. addElement, add, both setValueAt forms, remove by index and clear fire matching table
 * events. readData appends effects read from an effects XML block, and writeData writes that same
 * shape.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class EffectModel extends DefaultTableModel {

   /**
    * Both header sets have eight entries, so the column count is the same either way.
    */
   private static final String[] old_names = {"Owner", "Description", "Duration", "Remaining", "Active", "Remove", "Save", "Show"};
   private static final String[] new_names = {"Owner", "Description", "End", "End Init", "Active", "Remove", "Save", "Show"};

   private String[] names = old_names;
   /**
    * Column 7, Show, is the one column players may not edit.
    */
   private int readOnlyCol = 7;
   protected Vector<IconEffect> data;
   /**
    * Set only by remove(int); stays null until the first removal by index.
    */
   private IconEffect lastDelete;

   /**
    * Anyone not running with raltaRen.isMaster=true counts as a player.
    */
   private static boolean isPlayer() {
      return !Boolean.getBoolean("raltaRen.isMaster");
   }

   protected void finalize() throws Throwable {

      data = null;
      lastDelete = null;
      super.finalize();
   }

   /**
    * Starts with no rows. Unlike setup, it keeps the old column names even with special handling
    * on.
    */
   public EffectModel() {
      data = new Vector<IconEffect>();
   }

   /**
    * Both arguments are ignored; this acts like the Vector constructor given null.
    */
   public EffectModel(Object[] unusedNames, int unusedRows) {
      setup(null);
   }

   public EffectModel(Vector<IconEffect> values) {
      setup(values);
   }

   private void setup(Vector<IconEffect> values) {
      if (values != null) {
         // Copies the vector, so adding or removing in the caller's vector later does not change
         // the rows, though the effects themselves are shared.
         data = new Vector<IconEffect>(values);
      } else {
         data = new Vector<IconEffect>();
      }
      // The header set is chosen only here, so the no-argument constructor always keeps the old
      // names.
      if (Mapper.csp.specialIconEffectHandling()) {
         names = new_names;
      }
   }

   public Vector getDataVector() {
      // Returns the live vector, so changes made through it alter rows without any table event.
      return data;
   }

   public int getColumnCount() {
      return names.length;
   }

   public int getRowCount() {
      if (data != null) {
         return data.size();
      }
      return 0;
   }

   public String getColumnName(int col) {
      if (col >= 0 && col < names.length) {
         return names[col];
      }
      return "";
   }

   public Object getValueAt(int row, int col) {
      // Rows past the end give null.
      if (data != null && row < data.size()) {
         IconEffect ie = data.elementAt(row);
         if (Mapper.csp.specialIconEffectHandling()) {
            switch (col) {
               case 0:
                  // An effect with no owner icon is shown as applying to "All".
                  if (ie.getPbi() != null) {
                     return ie.getPbi().currentName();
                  }
                  return "All";
               case 1:
                  return ie.getDesc();
               case 2:
                  return ie.getEndBehavior();
               case 3:
                  {
                     BaseIcon bi = ie.getStartOnIcon();
                     if (bi != null) {
                        // getName is given isPlayer(), so the name form depends on which side is
                        // running.
                        return bi.getName(isPlayer());
                     }
                     else {
                        return "";
                     }
                  }
               case 4:
                  // The boolean columns return boxed Booleans to match their Boolean column class.
                  return ie.isActive();
               case 5:
                  return ie.removeWhenExpired();
               case 6:
                  return ie.saveToEnd();
               case 7:
                  return ie.getShow();
               default:
                  return "";
            }
         } else {
            switch (col) {
               case 0:
                  if (ie.getPbi() != null) {
                     return ie.getPbi().currentName();
                  }
                  return "All";
               case 1:
                  return ie.getDesc();
               case 2:
                  return ie.getStringDuration();
               case 3:
                  return ie.getStringRemaining();
               case 4:
                  return ie.isActive();
               case 5:
                  return ie.removeWhenExpired();
               case 6:
                  return ie.saveToEnd();
               case 7:
                  return ie.getShow();
               default:
                  return "";
            }
         }
      }
      return null;
   }

   public IconEffect getValueAt(int row) {
      if (data != null && row >= 0 && row < data.size()) {
         return data.elementAt(row);
      }
      return null;
   }

   public void setValueAt(Object v, int row, int col) {
      // Negative indexes are ignored; a row past the end throws from elementAt.
      if (row < 0 || col < 0) {
         return;
      }
      else {
         IconEffect ie = data.elementAt(row);
         if (Mapper.csp.specialIconEffectHandling()) {
            switch (col) {
               case 0:
                  // Each value must have the type getColumnClass gives for the current flag, e.g.
                  // column 2 needs an EndBehavior when the flag is on and a String when it is off.
                  ie.setPbi((BaseIcon) v);
                  break;
               case 1:
                  ie.setDesc((String) v);
                  break;
               case 2:
                  ie.setEndBehavior((IconEffect.EndBehavior) v);
                  break;
               case 3:
                  ie.setStartOnIcon((BaseIcon) v);
                  break;
               case 4:
                  ie.setActive((Boolean) v);
                  break;
               case 5:
                  ie.setRemoveWhenExpired((Boolean) v);
                  break;
               case 6:
                  ie.setSaveToEnd((Boolean) v);
                  break;
               case 7:
                  ie.setShow((IconEffect.Show) v);
                  break;
               default:
                  break;
            }
         }
         else {
            switch (col) {
               case 0:
                  ie.setPbi((BaseIcon) v);
                  break;
               case 1:
                  ie.setDesc((String) v);
                  break;
               case 2:
                  ie.setStringDuration((String) v);
                  break;
               case 3:
                  ie.setStringRemaining((String) v);
                  break;
               case 4:
                  ie.setActive((Boolean) v);
                  break;
               case 5:
                  ie.setRemoveWhenExpired((Boolean) v);
                  break;
               case 6:
                  ie.setSaveToEnd((Boolean) v);
                  break;
               case 7:
                  ie.setShow((IconEffect.Show) v);
                  break;
               default:
                  break;
            }
         }
         // One cell event fires for every in-range call, even when the column matched no case.
         fireTableCellUpdated(row, col);
      }
   }

   public void setValueAt(IconEffect v, int row) {
      data.setElementAt(v, row);
      fireTableRowsUpdated(row, row);
   }

   public void addElement(IconEffect v) {
      data.addElement(v);
      // The new row is last, so adding a third effect fires rows inserted (2, 2).
      fireTableRowsInserted(data.size() - 1, data.size() - 1);
   }

   public void add(int idx, IconEffect v) {
      data.add(idx, v);
      fireTableRowsInserted(idx, idx);
   }

   public IconEffect[] toArray() {
      IconEffect[] o = new IconEffect[data.size()];
      data.copyInto(o);
      return o;
   }

   public boolean isCellEditable(int row, int col) {
      // Players are blocked only on column 7; the master can edit every cell, including the owner.
      if (isPlayer() && col == readOnlyCol) {
         return false;
      }
      else {
         return true;
      }
   }

   public Class getColumnClass(int c) {
      if (Mapper.csp.specialIconEffectHandling()) {
         switch (c) {
            case 0:
               return BaseIcon.class;
            case 1:
               return String.class;
            case 2:
               return IconEffect.EndBehavior.class;
            case 3:
               return BaseIcon.class;
            case 4:
            case 5:
            case 6:
               return Boolean.class;
            case 7:
               return IconEffect.Show.class;
            default:
               return String.class;
         }
      }
      else {
         switch (c) {
            case 0:
               return BaseIcon.class;
            case 1:
            case 2:
            case 3:
               return String.class;
            case 4:
            case 5:
            case 6:
               return Boolean.class;
            case 7:
               return IconEffect.Show.class;
            default:
               return String.class;
         }
      }
   }

   public int size() {
      if (data != null) {
         return data.size();
      }
      return 0;
   }

   public IconEffect remove(int row) {
      // Kept so getLastDelete can return the effect just removed.
      lastDelete = data.remove(row);
      fireTableRowsDeleted(row, row);
      return lastDelete;
   }

   public void remove(IconEffect ie) {
      // Removes the first equal element and fires no table event.
      data.remove(ie);
   }

   public IconEffect getLastDelete() {
      return lastDelete;
   }

   public void clear() {
      // The size is taken before clearing so the deleted range is right; an empty model fires
      // nothing.
      int rows = data.size();
      data.removeAllElements();
      if (rows > 0) {
         fireTableRowsDeleted(0, rows - 1);
      }
   }

   /**
    * Same reordering rule as DiceModel.postSort; no table event is fired here.
    */
   public void postSort(int[] ni) {
      IconEffect[] o = toArray();
      data.removeAllElements();
      for (int i = 0; i < o.length; i++) {
         data.add(o[ni[i]]);
      }
   }

   public void readData(XMLReadUtil xml) throws ParseException {
      // Scans the tokens for an effects block and skips everything else. Inside the block, each
      // icon-effect token is read into a new IconEffect and appended, so loaded effects add to the
      // existing rows.
      xml.pushXMLBuffer();
      String token;
      while ((token = xml.nextToken()) != null) {
         if (token.equals("effects")) {
            xml.pushXMLBuffer();
            while ((token = xml.nextToken()) != null) {
               if (token.equals("icon-effect")) {
                  IconEffect ie = new IconEffect();
                  ie.readXML(xml);
                  data.addElement(ie);
               }
               else {
                  xml.tokenSkip();
               }
            }
            // A reader error found after the inner scan throws ParseException with the reader's
            // error text, and the buffer is then not popped.
            if (!xml.isValid()) {
               throw new ParseException(xml.getErrorString());
            }
            else {
               xml.popXMLBuffer();
            }
         }
         else {
            xml.tokenSkip();
         }
      }
      if (!xml.isValid()) {
         throw new ParseException(xml.getErrorString());
      }
      else {
         xml.popXMLBuffer();
      }

      // A single insert event covers rows 0 to size-1, which also includes any rows that were
      // there before the load.
      if (data.size() > 0) {
         fireTableRowsInserted(0, data.size() - 1);
      }
   }

   public void writeData(XMLUtil xml) throws IOException {
      // Writes every row inside one effects block, the shape readData looks for.
      xml.startBlock("effects");
      for (IconEffect ie : data) {
         ie.writeXML(xml);
      }
      xml.finishBlock();
   }
}
