/*
 * Shows or hides one icon in a player's tree by calling setShowInTree on the icon with that id. On
 * the master, process does nothing. The id is written before the flag and read in the same order.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgShowInTree extends MsgBase
{
	Long id;
	Boolean show;
	
	public MsgShowInTree()
	{
		;  // empty
	}  // MsgShowInTree

	public MsgShowInTree(long id, boolean show)
	{
		this.id = id;
		this.show = show;
	}  // MsgShowInTree

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("ShowInTree: id=" + id + " show=" + show);
	}  // toString

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isPlayer())
		{
			BaseIcon bi = Mapper.findIcon(id);
			
			// An id that matches no icon is ignored.
			if (bi != null)  bi.setShowInTree(show);
		}  // if
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		id = (Long) ois.readObject();
		show = (Boolean) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
		oos.writeObject(show);
	}  // writeObject
	
}  // MsgShowInTree
