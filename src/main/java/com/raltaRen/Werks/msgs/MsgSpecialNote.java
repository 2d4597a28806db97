/*
 * Sets the special note on one character icon on player clients. Unknown ids and icons that are
 * not CharacterIcon are ignored, and on the master process does nothing. The stream holds the id
 * and then the note.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgSpecialNote extends MsgBase
{
	Long id;
	String note;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void		finalize()
		throws Throwable
	{
		note = null;
		
		super.finalize();
	}  // finalize

	public MsgSpecialNote()
	{
		;  // empty
	}  // MsgSpecialNote

	public MsgSpecialNote(long id, String note)
	{
		this.id = id;
		this.note = note;
	}  // MsgSpecialNote

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("SpecialNote: id=" + id + " note=" + note);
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
			
			// Only CharacterIcon has setSpecialNote; every other icon type is skipped without a
			// message.
			if (bi != null && bi instanceof CharacterIcon)  
				((CharacterIcon)bi).setSpecialNote(note);
		}  // if
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		id = (Long) ois.readObject();
		note = (String) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
		oos.writeObject(note);
	}  // writeObject
	
}  // MsgSpecialNote
