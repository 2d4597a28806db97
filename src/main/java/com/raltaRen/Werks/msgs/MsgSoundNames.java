/*
 * Request and reply for the list of sound file names. On the master, process fills sounds with the
 * files TopLevel finds under the configured sound directory, each passed through
 * FileUtil.stripContent. It then queues this same object back to the client, so the reply carries
 * the filled array.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgSoundNames extends MsgBase
{
	/**
	 * Holds the String names produced on the master. It is null when the sound directory is
	 * missing or is not a directory.
	 */
	public Object[] sounds;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void		finalize()
		throws Throwable
	{
		sounds = null;
		
		super.finalize();
	}  // finalize

	public MsgSoundNames()
	{
		;  // empty
	}  // MsgSoundNames

	public MsgSoundNames(Object[] sounds)
	{
		this.sounds = sounds;
	}  // MsgSoundNames

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("SoundNames");
	}  // toString

	
	@Override
	public boolean		isSyncMsg() { return(true); }
	
	
	@Override
	public boolean		needReceipt() {  return(false); }
	
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isMaster())
		{
			TopLevel tl = TopLevel.getInstance();
			String s = Mapper.config.getSoundDir();
			File f = new File(s);
			
			Object[] oo = null;
			
			// If the path is not an existing directory, oo stays null; the loop's null check then
			// skips it and sounds is sent back as null.
			if (f.exists() && f.isDirectory())
				oo = tl.getFileNames(s, f).toArray();
			
			for (int i = 0; oo != null && i < oo.length; i++)
			{
				// Each entry is cast to String, so getFileNames is expected to return only
				// strings.
				oo[i] = FileUtil.stripContent((String)oo[i]);
			}  // for
			
			sounds = oo;
			client.addToQueue(this);
		}  // if
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		sounds = (Object[]) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(sounds);
	}  // writeObject
	
}  // MsgSoundNames
