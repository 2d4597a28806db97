/*
 * Describes one section of a page: its name, layout, title colour, orientation, flags and an
 * ordered list of child items. After deserialization it walks the children and points each one's
 * parent back at itself. Portrait and SpellSetup do not write that link, so it would otherwise
 * stay null.
 */
package com.raltaRen.Werks.def;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

public class Section implements Externalizable
{
	private static final long serialVersionUID=4567320L;
	String name;
	String layout;
	Color titleColour;
	int orientation=0;

	@Override
	protected void finalize() throws Throwable
	{
		name=layout=null;
		titleColour=null;
		if (fields!=null)
		{
			fields.clear();
			fields=null;
		}
	}

	ArrayList fields=new ArrayList();
	boolean dm_only;
	boolean hidden;

	public String toString()
	{
		return("Section: "+name);
	}

	public void readExternal(ObjectInput ois) throws IOException
	{
		try
		{
			name=(String)ois.readObject();
			layout=(String)ois.readObject();
			titleColour=(Color)ois.readObject();
			orientation=ois.readInt();
			dm_only=ois.readBoolean();
			hidden=ois.readBoolean();

			fields=(ArrayList)ois.readObject();

			// Only Table, Field, Portrait and SpellSetup children get their parent set; anything
			// else is printed to standard output and left unlinked.
			if (fields != null)
			{
				for (Iterator it=fields.iterator();it.hasNext();)
				{
					Object o=it.next();
					if (o instanceof Table)
					{
						((Table)o).parent=this;
					}
					else if (o instanceof Field)
					{
						((Field)o).parent=this;
					}
					else if (o instanceof Portrait)
					{
						((Portrait)o).parent=this;
					}
					else if (o instanceof SpellSetup)
					{
						((SpellSetup)o).parent=this;
					}
					else System.out.println("Section: not a field: "+o);
				}
			}
		}
		catch (ClassNotFoundException ie)
		{
		}
	}

	public void writeExternal(ObjectOutput oos) throws IOException
	{
		oos.writeObject(name);
		oos.writeObject(layout);
		oos.writeObject(titleColour);
		oos.writeInt(orientation);
		oos.writeBoolean(dm_only);
		oos.writeBoolean(hidden);

		// The child list goes last, after the flags, the same order readExternal reads.
		oos.writeObject(fields);
	}
}
