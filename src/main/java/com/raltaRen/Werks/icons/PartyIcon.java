/*
 * A party icon that sets its type to T_Party and otherwise relies on BaseIcon, passing each
 * constructor's arguments through.
 */
package com.raltaRen.Werks.icons;

public class PartyIcon extends BaseIcon {
	// ------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------
	@Override
	protected void setType() {
		type = T_Party;
	}
	
	public PartyIcon() {
		super(null, null);
	}

	public PartyIcon(String name) {
		super(name);
	}

	public PartyIcon(String name, boolean visible) {
		super(name, visible);
	}
}
