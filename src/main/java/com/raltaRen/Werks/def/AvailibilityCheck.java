/*
 * Turns an availability check's field names into live Field objects when it is built from a parser
 * and a parent expression, then serializes those resolved fields. The constructor looks up each
 * optional name from the definition. When a name matches the id of the expression's parent, it
 * uses that parent field instead. It fails at once when a named field cannot be found. Only the
 * resolved fields, the cost value and the cast-up flag cross serialization; the parser, the parent
 * expression and the definition do not.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AvailibilityCheck implements Externalizable {
		
  private static final long serialVersionUID = 2377033L;
  CSParser csp = null;

  Expression parent;

  Field memField;
  Field compareFromField;
  Field compareToField;
  Field checkAgainstField;
  Field costField;
  String costValue;

  boolean can_cast_up;

  @Override
protected void finalize() throws Throwable {
    csp = null;
    parent = null;
    memField = null;
    compareFromField = null;
    compareToField = null;
    checkAgainstField = null;
    costField = null;
    costValue = null;
  }
  
  /**
   * No-argument constructor needed by Externalizable; readExternal fills in the fields afterwards.
   */
  public AvailibilityCheck() {}

  public AvailibilityCheck(CSParser csp, Expression ex,
		                       AvailibilityCheckDefinition acd) {
	this.csp = csp;
	this.parent = ex;

	can_cast_up = acd.can_cast_up;
	// Any named field equal to this id resolves to the parent field itself rather than through a
	// parser lookup, e.g. memorized equal to the parent's id gives memField == ex.parent.
	String parentId = ex.parent.id;

    if(acd.memorized != null) {
      if(acd.memorized.equals(parentId)) {
        memField = ex.parent;
      } else {
    	memField = csp.findField(acd.memorized);
      }
	  // Unlike the other lookups, this failure also stores the message in the parser's errString
	  // before throwing.
	  if(memField == null) {
		csp.errString =
		  "Missing availability-check memorized field: " + acd.memorized;
		throw new NullPointerException(
		  "Missing availability-check memorized field: " + acd.memorized);
	  }
	}

    if(acd.cost != null) {
      if(acd.cost.equals(parentId)) {
        costField = ex.parent;
      } else {
        costField = csp.findField(acd.cost);
      }
	  if(costField == null) {
		throw new NullPointerException(
		  "Missing availability-check cost field: " + acd.cost);
	  }
	}
    // The cost value is copied as given, whether or not a cost field was named.
    costValue = acd.cost_value;

	if(acd.compare_from != null) {
      if(acd.compare_from.equals(parentId)) {
        compareFromField = ex.parent;
      } else {
        compareFromField = csp.findField(acd.compare_from);
      }
	  if(compareFromField == null) {
		throw new NullPointerException(
		  "Missing availability-check compare-from field: " + acd.compare_from);
	  }
	}

    if(acd.compare_to != null) {
      if(acd.compare_to.equals(parentId)) {
        compareToField = ex.parent;
      } else {
        compareToField = csp.findField(acd.compare_to);
      }
	  if(compareToField == null) {
		throw new NullPointerException(
		  "Missing availability-check compare-to field: " + acd.compare_to);
	  }
	}

	if(acd.check_against != null) {
      if(acd.check_against.equals(parentId)) {
        checkAgainstField = ex.parent;
      } else {
        checkAgainstField = csp.findField(acd.check_against);
      }
	  if(checkAgainstField == null) {
		throw new NullPointerException(
		  "Missing check-against field: " + acd.check_against);
	  }
	}
  }

  /**
   * Field order matches writeExternal exactly; csp and parent stay null after deserialization.
   */
  public void readExternal(ObjectInput ois) throws IOException {
    try {
      memField = (Field)ois.readObject();
      compareFromField = (Field)ois.readObject();
      compareToField = (Field)ois.readObject();
      checkAgainstField = (Field)ois.readObject();
      costField = (Field)ois.readObject();
      costValue = (String)ois.readObject();
      can_cast_up = ois.readBoolean();
    } catch (ClassNotFoundException cnfe) {
    }
  }

  public void writeExternal(ObjectOutput oos) throws IOException {
    oos.writeObject(memField);
    oos.writeObject(compareFromField);
    oos.writeObject(compareToField);
    oos.writeObject(checkAgainstField);
    oos.writeObject(costField);
    oos.writeObject(costValue);
    oos.writeBoolean(can_cast_up);
  }
}
