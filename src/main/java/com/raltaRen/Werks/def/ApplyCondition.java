/*
 * Serializable holder of two fields and an integer limit, written and read through Externalizable
 * in a fixed order: the current field, the maximum field, then the limit.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ApplyCondition implements Externalizable {
		
  private static final long serialVersionUID = 3422884L;
  String curFieldDef = null;
  String maxFieldDef = null;
  Field curField = null;
  Field maxField = null;
  int maxValue = 0;

  @Override
protected void finalize() throws Throwable {
    curFieldDef = null;
    maxFieldDef = null;
    curField = null;
    maxField = null;
  }

  /**
   * Reads in the same order that writeExternal writes, so a change to one must be matched in the
   * other.
   */
  public void readExternal(ObjectInput ois) throws IOException {
    try {
      curField = (Field) ois.readObject();
      maxField = (Field) ois.readObject();
      maxValue = ois.readInt();
    } catch (ClassNotFoundException cnfe) {
    }
  }

  public void writeExternal(ObjectOutput oos) throws IOException {
    oos.writeObject(curField);
    oos.writeObject(maxField);
    oos.writeInt(maxValue);
  }
}
