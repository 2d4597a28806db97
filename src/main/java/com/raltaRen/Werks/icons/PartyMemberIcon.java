/*
 * An icon of type T_PartyMember that can point back, through the public field bi, to another icon
 * it stands for. The constructor that takes that icon also uses its name as this icon's name.
 */
package com.raltaRen.Werks.icons;

public class PartyMemberIcon extends BaseIcon {
	// ------------------------------------------------------------
	// FIELDS
	// ------------------------------------------------------------	
	public BaseIcon bi;

	@Override
	protected void finalize() throws Throwable {
		bi = null;
		super.finalize();
	}

	@Override
	protected void setType() {
		type = T_PartyMember;
	}
	
	// ------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------
	public PartyMemberIcon(String name) {
		super(name);
	}

	public PartyMemberIcon(String name, boolean visible) {
		super(name, visible);
	}

	public PartyMemberIcon(BaseIcon bi, boolean visible) {
		// bi must be non-null here, since its name is read before the field is set.
		super(bi.getName(false), visible);
		this.bi = bi;
	}
}
