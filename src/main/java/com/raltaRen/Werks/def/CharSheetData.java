/*
 * Stores one character-sheet entry's value as an array of rows, where each row is a String, a
 * String[] or an Object[] of columns, and keeps it in step with an optional Swing component. When
 * a component is attached, getData pulls the current value from it and setData pushes values into
 * it, while isModified and setModified read or pass on the edited flag. Externalization writes the
 * parent's name, the component's current data, the flag, the row count and any unknown tokens.
 * Reading restores these without a component or a parent object.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.DotField;
import com.raltaRen.Werks.gui.ListPair;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.panels.BoxPanel;
import com.raltaRen.Werks.gui.panels.ListPanel;
import com.raltaRen.Werks.gui.panels.NotePane;

import java.awt.Image;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CharSheetData implements Externalizable {

  private static final long serialVersionUID = 3428901L;
  public int id;
  /**
   * Set only by readExternal, from the parent's toString written on output; setParent does not
   * change it.
   */
  private String parentName;
  private Object parent;
  private Object[] data;
  /**
   * Logical row count. Once it is positive, setData(row, col, o) rejects rows at or beyond it, and
   * the list-backed getData paths reset it to the component's row count.
   */
  private int dataLen;
  private JComponent ui;
  private boolean modified;
  /**
   * Token/value pairs set aside through addUnknown and carried through serialization.
   */
  private ArrayList<UnknownToken> unknownList;

  /**
   * Player mode is the default. It is false only when the system property raltaRen.isMaster is
   * "true".
   */
  private static boolean isPlayer() {
    return ! Boolean.getBoolean("raltaRen.isMaster");
  }

  @Override
protected void finalize() throws Throwable {
    parent = null;
    ui = null;
    data = null;
    unknownList = null;
  }

  public CharSheetData() {
  }

  /**
   * Copies another entry's parent reference and data. Each String[] or Object[] row gets a new
   * array of the same length holding the same element references, so a later setData(row, col) on
   * the copy leaves the source rows untouched. The component, modified flag, name and unknown list
   * are not copied.
   */
  public CharSheetData(CharSheetData csd) {
    if(csd != null) {
      parent = csd.parent;
      if(csd.data != null) {
        data = new Object[csd.data.length];
        dataLen = csd.data.length;
        for(int i = 0; i < csd.data.length; i++) {
          if(csd.data[i] !=  null) {
            if(csd.data[i] instanceof String) {
              data[i] = (String)csd.data[i];
            }

            if(csd.data[i] instanceof String[]) {
              String[] ss = (String[])csd.data[i];
              String[] tss = new String[ss.length];
              for(int j = 0; j < ss.length; j++) {
                if(ss[j] != null)
                  tss[j] = ss[j];
              }
              data[i] = tss;
            } else if(csd.data[i] instanceof Object[]) {
              Object[] ss = (Object[])csd.data[i];
              Object[] tss = new Object[ss.length];
              for(int j = 0; j < ss.length; j++) {
                if(ss[j] != null) {
                  if(ss[j] instanceof String) {
                    tss[j] = (String)ss[j];
                  } else {
                    tss[j] = ss[j];
                  }
                }
              }
              data[i] = tss;
            } else {
              data[i] = csd.data[i];
            }
          }
        }
      }
    }
  }


  public String getParentName() {
    return(parentName);
  }

  public void setParent(Object o) {
    parent = o;
  }

  public Object getParent() {
    return(parent);
  }

  /**
   * While the flag is false and a component is attached, recomputes it. Text components compare
   * their text, with empty treated as null, against the first data row: null data with an empty
   * field is unmodified, while stored "a" against text "b" is modified. List, note, box and dot
   * components report their own flag, and labels or buttons report false. Once the flag is true it
   * stays true until setModified(false).
   */
  public boolean isModified() {
    if((modified == false) && (ui != null)) {
      if(ui instanceof JTextField) {
        String s = ((JTextField)ui).getText();
        String d = (data == null) ? null : (String)data[0];
        if((s != null) && (s.length() == 0)) s = null;
        modified = (((d != null) && (!d.equals(s))) ||
                    ((s != null) && (!s.equals(d))));
      } else if(ui instanceof FileDialogField) {
        String s = ((FileDialogField)ui).getValue();
        String d = (data == null) ? null : (String)data[0];
        if((s != null) && (s.length() == 0)) s = null;
        modified = (((d != null) && (!d.equals(s))) ||
                    ((s != null) && (!s.equals(d))));
      } else if(ui instanceof MultiList) {
        modified = ((MultiList)ui).isModified();
      } else if(ui instanceof ListPanel) {
        modified = ((ListPanel)ui).isModified();
      } else if(ui instanceof ListPair) {
        modified = ((ListPair)ui).isModified();
      } else if(ui instanceof NotePane) {
        modified = ((NotePane)ui).isModified();
      } else if(ui instanceof BoxPanel) {
        modified = ((BoxPanel)ui).isModified();
      } else if(ui instanceof DotField) {
        modified = ((DotField)ui).isModified();
      } else if(ui instanceof JLabel) {
        modified = false;
      } else if(ui instanceof JButton) {
        modified = false;
      }
    }

    return(modified);
  }

  /**
   * Passes the flag on to components that track their own edits; labels and buttons force it to
   * false, and for text components it is only kept here.
   */
  public void setModified(boolean b) {

    if(ui != null) {
      if(ui instanceof MultiList) {
        ((MultiList)ui).setModified(b);
      } else if(ui instanceof ListPanel) {
        ((ListPanel)ui).setModified(b);
      } else if(ui instanceof ListPair) {
        ((ListPair)ui).setModified(b);
      } else if(ui instanceof NotePane) {
        ((NotePane)ui).setModified(b);
      } else if(ui instanceof BoxPanel) {
        ((BoxPanel)ui).setModified(b);
      } else if(ui instanceof DotField) {
        ((DotField)ui).setModified(b);
      } else if(ui instanceof JLabel) {
        b = false; // can't change labels
      } else if(ui instanceof JButton) {
        b = false; // buttons don't track modification
      }
    }

    modified = b;
  }

  public void setUI(JComponent o) {
    ui = o;
  }

  public JComponent getUI() {
    return(ui);
  }

  /**
   * Makes the component editable or enabled as its type allows; labels and other component types
   * are left as they are.
   */
  public void setEnabled(boolean b) {
    if(ui == null) return;
    if(ui instanceof JTextField) {
      ((JTextField)ui).setEditable(b);
    } else if(ui instanceof FileDialogField) {
      ((FileDialogField)ui).setEnabled(b);
    } else if(ui instanceof MultiList) {
      ((MultiList)ui).setEditable(b);
    } else if(ui instanceof ListPanel) {
      ((ListPanel)ui).setEditable(b);
    } else if(ui instanceof ListPair) {
      ((ListPair)ui).setEditable(b);
    } else if(ui instanceof NotePane) {
      ((NotePane)ui).setEnabled(b);
    } else if(ui instanceof BoxPanel) {
      ((BoxPanel)ui).setEnabled(b);
    } else if(ui instanceof DotField) {
      ((DotField)ui).setEditable(b);
    } else if(ui instanceof JButton) {
      ((JButton)ui).setEnabled(b);
    }
  }

  /**
   * Writes one cell: a String[] or Object[] row takes o at col, and any other row is replaced by
   * o. Negative rows are ignored, as are rows at or past a positive dataLen. With no array yet,
   * one is made with length max(dataLen, row + 1), e.g. row 2 with dataLen 0 gives three rows.
   * Text, file, list and pair components are then updated with the new value.
   */
  public void setData(int row, int col, Object o) {

    if(row < 0) {
      return;
    }
    if(row >= dataLen && dataLen > 0) {
      return;
    }

    if(data == null && (dataLen > 0)) {
      dataLen = Math.max(dataLen, row + 1);
      data = new Object[dataLen];
    } else if(data == null) {
      dataLen = Math.max(row + 1, 1);
      data = new Object[dataLen];
    } else if((row >= dataLen) && dataLen > 0) {
      Object[] ndata = new Object[row];
      for(int i = 0; i < data.length; i++) {
        ndata[i] = data[i];
      }
      for(int i = data.length; i < row; i++) {
        if(data[0] instanceof String[]) {
          ndata[i] = new String[((String[])data[0]).length];
        } else if(data[0] instanceof Object[]) {
          ndata[i] = new Object[((Object[])data[0]).length];
        }
      }
      dataLen = row;
      data = ndata;
    }

    // A column past the row's length returns before the modified flag or the component is touched.
    if(data[row] instanceof String[]) {
      String[] s = (String[])data[row];
      if(col >= s.length) return;
      s[col] = (String)o;
      modified = true;
    } else if(data[row] instanceof Object[]) {
      Object[] s = (Object[])data[row];
      if(col >= s.length) return;
      s[col] = o;
      modified = true;
    } else {
      data[row] = o;
      modified = true;
    }

    if(ui != null) {
      if(ui instanceof JTextField) {
        ((JTextField)ui).setText((String)o);
      } else if(ui instanceof FileDialogField) {
        ((FileDialogField)ui).setValue((String)o);
      } else if(ui instanceof MultiList) {
        ((MultiList)ui).setValueAt(o, row, col);
      } else if(ui instanceof ListPanel) {
        ((ListPanel)ui).setValue(row, (String)o);
      } else if(ui instanceof ListPair) {
        ((ListPair)ui).setValue(row, o);
      }
    }
  }

  /**
   * Replaces the whole data array, marks the entry modified and, if no row count is set yet, takes
   * o's length as the count. It then refreshes the attached component. A label treats o[0] as a
   * portrait image and scales it so its longer side is 160 pixels, e.g. a 320x200 icon becomes 160
   * wide with its height kept in proportion.
   */
  public void setData(Object[] o) {
    Object[] old_data = data;
    data = o;
    modified = true;
    if(dataLen == 0 && o != null) dataLen = o.length;
    if(ui != null) {
      if(ui instanceof JTextField) {
        if((o != null) && (o.length > 0)) {
          ((JTextField)ui).setText((String)o[0]);
        } else {
          ((JTextField)ui).setText(null);
        }
      }

      if(ui instanceof FileDialogField) {
        ((FileDialogField)ui).setValue(o);
      } else if(ui instanceof JLabel) {
        if(o != null) {
          ImageIcon ii = (ImageIcon)o[0];
          if(ii != null) {
            if(ii.getIconWidth() > ii.getIconHeight()) {
              ((JLabel)ui).setIcon(new ImageIcon(ii.getImage().getScaledInstance(160, -1, Image.SCALE_DEFAULT)));
            } else {
              ((JLabel)ui).setIcon(new ImageIcon(ii.getImage().getScaledInstance(-1, 160, Image.SCALE_DEFAULT)));
            }
          } else {
          ((JLabel)ui).setIcon(null);
          }
        } else {
          ((JLabel)ui).setIcon(null);
        }
      } else if(ui instanceof MultiList) {
        // When raltaRen.addToSheet is set and old rows exist, o is appended after them instead of
        // replacing them; e.g. 3 old rows and 2 new give 5.
        if((Boolean.getBoolean("raltaRen.addToSheet")) &&
           (old_data != null && (old_data.length > 0))) {
          int olen = (o != null && (o.length > 0)) ? o.length : 0;
          data = new Object[old_data.length + olen];
          int i, j;
          for(i = 0; i < old_data.length; i++) {
            data[i] = old_data[i];
          }
          if(olen > 0) {
            for(j = 0; j < o.length; i++, j++) {
              data[i] = o[j];
            }
          }
        }
        ((MultiList)ui).setValues(data);
      } else if(ui instanceof ListPanel) {
        // Same append as in the MultiList case when raltaRen.addToSheet is set; the list is then
        // cleared and refilled with the combined rows.
        if((Boolean.getBoolean("raltaRen.addToSheet")) &&
           (old_data != null && (old_data.length > 0))) {
          int olen = (o != null) ? o.length : 0;
          data = new Object[old_data.length + olen];
          int i, j;
          for(i = 0; i < old_data.length; i++) {
            data[i] = old_data[i];
          }
          for(j = 0; j < olen; i++, j ++) {
            data[i] = o[j];
          }
        }
        ((ListPanel)ui).clearValues();
        ((ListPanel)ui).addValue(data);
      } else if(ui instanceof BoxPanel) {
        ((BoxPanel)ui).setValue(data);
      } else if(ui instanceof DotField) {
        ((DotField)ui).setValue(data);
      } else if(ui instanceof ListPair) {
        // The pair is cleared and refilled row by row from data, so a null array leaves it empty.
        ListPair lp = (ListPair)ui;
        lp.clearValues();
        if(data != null) {
          for(int i = 0; i < data.length; i++) {
            lp.setValue(i, data[i]);
          }
        }
      } else if(ui instanceof NotePane) {
        ((NotePane)ui).setNotes(data, true);
      }
    }
  }

	/**
	 * Reads one cell through getData(), so an attached component's current value is fetched first.
	 * Array rows give the column entry, or null past their length. Other rows give the row itself
	 * whatever col is, and rows out of range give null.
	 */
	public Object getData(int row, int col) {
		Object[] o = getData();

		if (o == null)
			return null;
		if(row < 0) return null;
		if((row < o.length) && (row >= 0)) {
			if(o[row] instanceof String[]) {
				String[] s = (String[])o[row];
				if(col < s.length) return s[col];
				return null;
			} else if (o[row] instanceof Object[]) {
		 		Object[] oo = (Object[])o[row];
				if(col < oo.length) return oo[col];
				return null;
			} else {
				return o[row];
			}
		}

		return null;
	}

	/**
	 * Refreshes data from the attached component before returning it, replacing the stored array.
	 * Text components give a one-row array, or null when empty. A box panel's integer becomes its
	 * decimal string, e.g. 3 gives "3", and list components also reset dataLen. With no component,
	 * or with a label or button, the stored array is returned unchanged.
	 */
	public Object[] getData() {
		if (ui != null) {
			if (ui instanceof JTextField) {
				JTextField tf = (JTextField) ui;
				String s = tf.getText();
				if (s != null && s.length() > 0) {
					data = new Object[1];
					data[0] = s;
				} else {
					data = null;
				}
			} else if (ui instanceof FileDialogField) {
				String s = ((FileDialogField)ui).getValue();
				if (s != null && s.length() > 0) {
					data = new Object[1];
					data[0] = s;
				} else {
					data = null;
				}
			} else if (ui instanceof MultiList) {
				data = ((MultiList)ui).getValues();
				if (data != null)
					dataLen = data.length;
				else
					dataLen = 0;
			} else if (ui instanceof ListPanel) {
				data = ((ListPanel)ui).getValues();
				if (data != null)
					dataLen = data.length;
				else
					dataLen = 0;
			} else if (ui instanceof BoxPanel) {
				int v = ((BoxPanel)ui).getValue();
				data = new Object[1];
				data[0] = Integer.toString(v);
			} else if (ui instanceof DotField) {
				String v = (String)((DotField)ui).getValue();
				data = new Object[1];
				data[0] = v;
			} else if (ui instanceof ListPair) {
				data = ((ListPair)ui).newGetValues();
			} else if(ui instanceof NotePane) {
				data = ((NotePane)ui).getNotes();
			}
		}

		return data;
	}

	/**
	 * Names the kind of attached component, reporting a label as Portrait and a button as
	 * SpellSetup; other components fall back to their own toString.
	 */
	@Override
	public String toString() {
	   	if(ui != null) {
	   		if (ui instanceof JTextField)
	   			return("JTextField");
	   		if (ui instanceof FileDialogField)
	   			return("FileDialogField");
	   		if (ui instanceof MultiList)
	   			return("MultiList");
	   		if (ui instanceof ListPanel)
	   			return("ListPanel");
	   		if (ui instanceof BoxPanel)
	   			return("BoxPanel");
	   		if (ui instanceof DotField)
	   			return("DotField");
	   		if (ui instanceof ListPair)
	   			return("ListPair");
	   		if (ui instanceof NotePane)
	   			return("NotePane");
	   		if (ui instanceof JLabel)
	   			return("Portrait");
	   		if (ui instanceof JButton)
	   			return("SpellSetup");
	   		return(ui.toString());
	   	}
	   	return("Unknown");
	   }

   /**
    * The list is created on first use, so getUknowns returns null until the first token is added.
    */
   public void addUnknown(String token, String value) {
     if(unknownList == null) {
       unknownList = new ArrayList<UnknownToken>();
     }
     unknownList.add(new UnknownToken(token, value));
   }

   public boolean hasUnknowns() {
     if(unknownList != null) return(unknownList.size() > 0);
     return(false);
   }

   public ArrayList<UnknownToken> getUknowns() {
     return(unknownList);
   }

  /**
   * Reads in writeExternal's order; parent and ui stay unset, so later getData calls return the
   * restored array as read.
   */
  public void readExternal(ObjectInput oi) throws IOException {
    try {
      parentName = (String)oi.readObject();
      data = (Object[])oi.readObject();
      modified = oi.readBoolean();
      dataLen = oi.readInt();
      unknownList = (ArrayList)oi.readObject();
    } catch (ClassNotFoundException cnfe) {
      data = null;
    }
  }

  /**
   * Writes the parent as its toString, then the component's current data, except that image data
   * from a portrait is written as null.
   */
  public void writeExternal(ObjectOutput oo) throws IOException {
    if(parent != null) {
      oo.writeObject(parent.toString());
    } else {
      oo.writeObject(null);
    }
    Object[] o = getData();
    if((o != null) && (o.length > 0) && (o[0] instanceof ImageIcon)) {
    	o = null;
    }
    oo.writeObject(o);
    // The modified flag is saved only in player mode, and false is written otherwise. In player
    // mode the flag is then reset to false, so an edited entry saved by a player is written as
    // true and afterwards holds false.
    if(isPlayer()) oo.writeBoolean(isModified());
    else oo.writeBoolean(false);
    oo.writeInt(dataLen);
    oo.writeObject(unknownList);
    if(isPlayer()) setModified(false);
  }
}
