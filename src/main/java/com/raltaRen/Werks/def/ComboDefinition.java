/*
 * Plain holder of a combo's labels and button field definitions, read by the Combo constructor
 * that resolves them.
 */
package com.raltaRen.Werks.def;

import java.util.ArrayList;

public class ComboDefinition {

  String label;
  String firstLabel;
  ArrayList<FieldDefinition> buttonList;
	
  @Override
protected void finalize() throws Throwable {
	  label = null;
	  firstLabel = null;
	  buttonList = null;
      super.finalize();
  }

}
