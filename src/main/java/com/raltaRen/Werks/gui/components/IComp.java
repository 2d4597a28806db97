/*
 * A component holding an arbitrary owner object, stored and read through setCompParent and
 * getCompParent.
 */
package com.raltaRen.Werks.gui.components;

import javax.swing.JComponent;

public class IComp extends JComponent {

	private Object parent = null;
	
	protected void finalize() throws Throwable {
		
	
		parent = null;
		super.finalize();
	}
	
	public void setCompParent(Object o){
		
		parent = o;
	}
	
	public Object getCompParent(){
		
		return parent;
	}
	
	
}
