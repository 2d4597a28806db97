/*
 * Tells players that the icon with the given id changed its user state to active or inactive;
 * icons not found locally are ignored. Both fields are boxed so that they can be written and read
 * as objects.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

public class MsgUserState extends MsgBase
{
	Long id;
	Boolean active;

  public MsgUserState() {}

	public MsgUserState(long id, boolean active)
	{
		this.id = id;
		this.active = active;
	}

	public String toString()
	{
		return "UserState: id="+id+" active="+active;
	}

	public void process()
	{
		if (this.isPlayer())
		{
			BaseIcon bi = Mapper.findIcon(id);
			if (bi != null)
				bi.setUserState(active);
		}
	}

	private void readObject(java.io.ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException
	{
		printClassName();
		// Fields must be read in the same order that writeObject writes them.
		id = (Long)ois.readObject();
		active = (Boolean)ois.readObject();
	}

	private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException
	{
		oos.writeObject(id);
		oos.writeObject(active);
	}
}
