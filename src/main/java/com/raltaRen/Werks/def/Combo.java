/*
 * Groups a label and a list of button fields, resolved by looking up each field definition through
 * the parser, and collects dice expressions at run time. Only the two labels and the button list
 * are externalized; the expression list is transient and is not rebuilt on reading.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class Combo implements Externalizable {

  private String label;
  private String firstLabel;
  private ArrayList<Field> buttonList;
  private transient ArrayList<DiceExpression> exprList;
	
  @Override
protected void finalize() throws Throwable {
	  label = null;
	  firstLabel = null;
	  buttonList = null;
	  exprList = null;
      super.finalize();
  }

  public Combo() {}
		
  /**
   * Copies only the two labels; buttons and expressions start null.
   */
  public Combo(Combo c) {
	this.label = c.label;
	this.firstLabel = c.firstLabel;
  }

  /**
   * Throws NullPointerException when the definition has no button list or any button cannot be
   * found, so a Combo built this way always has a non-null button list.
   */
  public Combo(CSParser csp, ComboDefinition cd) {
	label = cd.label;
	firstLabel = cd.firstLabel;
			
	if(cd.buttonList != null) {
	  buttonList = new ArrayList<Field>();
       for (FieldDefinition fd : cd.buttonList) {
        Field f = csp.findField(fd);
		if(f != null) buttonList.add(f);
		else throw new NullPointerException("Error in combo button field: " + fd);
	  }
	}  else throw new NullPointerException("No items in combo defition: " + label);
  }

  public ArrayList<Field> getButtonList() {
	return buttonList;
  }

  public String getFirstLabel() {
	return firstLabel;
  }

  public String getLabel() {
	return label;
  }

  public ArrayList<DiceExpression> getExprList() {
    return exprList;
  }

  public void addExpr(DiceExpression de) {
    if(exprList == null) {
      exprList = new ArrayList<DiceExpression>();
    }
    exprList.add(de);
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(firstLabel);
    out.writeObject(label);
    out.writeObject(buttonList);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    firstLabel = (String)in.readObject();
    label = (String)in.readObject();
    buttonList = (ArrayList)in.readObject();
  }

}
