/*
 * Compares a number against a stored threshold using one of seven comparison codes, and serializes
 * the code, the threshold and the label.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Condition implements Externalizable {

  private static final long serialVersionUID = 5656733L;

  public static final int Greater = 1;
  public static final int GreaterOrEqual = 2;
  public static final int LessOrEqual = 3;
  public static final int CurrentEquals = 4;
  public static final int CurrentGreaterOrEqual = 5;
  public static final int CurrentLessOrEqual = 6;
  public static final int Less = 7;

  int compareType = 0;
  double value;
  String label;

  /**
   * Handles only the Current* codes, comparing against the threshold truncated to int, e.g. value
   * 3.9 with CurrentGreaterOrEqual matches 3. Any other code, including the default 0, gives
   * false. An int argument picks this overload, so matches(5) never uses the plain comparisons.
   */
  public boolean matches(int v) {
    switch(compareType) {
      case CurrentEquals:
        return (v == (int)value);
      case CurrentGreaterOrEqual:
        return (v >= (int)value);
      case CurrentLessOrEqual:
        return (v <= (int)value);
      default:
        return(false);
    }
  }

  /**
   * Handles only Greater, GreaterOrEqual, LessOrEqual and Less against the exact threshold; the
   * Current* codes and 0 give false.
   */
  public boolean matches(double v) {
    switch(compareType) {
      case Greater:
        return (v > value);
      case GreaterOrEqual:
        return (v >= value);
      case LessOrEqual:
        return (v <= value);
      case Less:
        return (v < value);
      default:
        return(false);
    }
  }

  public void readExternal(ObjectInput ois) throws IOException {
    try {
      compareType = ois.readInt();
      value = ois.readDouble();
      label = (String)ois.readObject();
    } catch (ClassNotFoundException cnfe) {
    }
  }

  public void writeExternal(ObjectOutput oos) throws IOException {
    oos.writeInt(compareType);
    oos.writeDouble(value);
    oos.writeObject(label);
  }
}
