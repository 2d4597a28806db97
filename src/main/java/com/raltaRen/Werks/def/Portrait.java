/*
 * Carries no serialized state of its own: both stream methods are empty, and the parent section is
 * set again by Section after reading.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Portrait implements Externalizable
{
	private static final long serialVersionUID=32012382L;

	@Override
	protected void finalize() throws Throwable
	{
		parent=null;
	}

	Section parent=null;

	public void readExternal(ObjectInput ois) throws IOException
	{
	}

	public void writeExternal(ObjectOutput oos) throws IOException
	{
	}
}
