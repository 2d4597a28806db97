/*
 * Text field that keeps the raw text it was given and shows token-resolved text while it is
 * read-only. setText, getText and setEditable switch between the raw and resolved forms. setCSP
 * must be called before setText, and setDataList should be called too, because the parser resolves
 * tokens against that list.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetDataList;

import javax.swing.JTextField;

public class MyTextField extends JTextField {
    private String data = null, viewData;
    private CharSheetDataList dataList = null;
    private CSParser csp = null;
    
  protected void finalize() throws Throwable {
      data = null;
      viewData = null;
      dataList = null;
      csp = null;
      super.finalize();
  }

	public MyTextField(int cols) {
		super(cols);
	}

	public void setText(String s) {
        // The resolved form is computed even while the field is editable, so it is ready when
        // editing is switched off.
        viewData = csp.resolveTokens(dataList, s, -1, 0, 0);
        if (s != null)
    		data = s;
        else
            data = new String();
        super.setText(isEditable() ? data : viewData);
	}

    public String getText() {
        // Only while editable can the widget hold user edits; when read-only it shows resolved
        // text, so the stored raw data is returned instead.
        if (isEditable())
        	data = super.getText();
    	return data;
    }

	public void setEditable(boolean b) {
    	if (b == isEditable())
    	    return;
		// Leaving edit mode captures the typed text as the new raw data and shows its resolved
		// form; entering edit mode shows the raw data again.
		if (!b) {
			data = super.getText();
    		viewData = csp.resolveTokens(dataList, data, -1, 0, 0);
			super.setText(viewData);
		} else {
            try {
                super.setText(data);
            } catch (NullPointerException npe) {}
		}
		super.setEditable(b);
	}
	
	public void setDataList(CharSheetDataList al) {
		dataList = al;
	}
	
	public void setCSP(CSParser csp) {
		this.csp = csp;
	}
	
}
