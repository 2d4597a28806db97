/*
 * Carries a sound request in one of two forms. The first is a SoundIcon, which a player plays from
 * its file cache. The second is a sound name, which the master resolves to a file and then either
 * plays through TopLevel, passing on toClients, or sends back to this message's client. A name
 * containing a ".." path segment is rejected before any file lookup. All four fields are written
 * and read in a fixed order, null ones included.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgSound extends MsgBase
{
	SoundIcon si;
	Boolean toClients, toMaster;
	String sound;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void		finalize()
		throws Throwable
	{
		si = null;
		sound = null;
		
		super.finalize();
	}  // finalize

	public MsgSound()
	{
		;  // empty
	}  // MsgSound

	/**
	 * for sending to master
	 * 
	 */
	public MsgSound(boolean toClients, boolean toMaster, String sound)
	{
		this.toClients = toClients;
		this.toMaster = toMaster;
		this.sound = sound;
	}  // MsgSound

	/**
	 * for sending to player
	 * 
	 */
	public MsgSound(SoundIcon si)
	{
		this.si = si;
	}  // MsgSound

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		if (si != null)  return("Sound: " + si.currentName()); 
		
		return("Sound: sound=" + sound + " toMaster=" + toMaster + " toClients=" + toClients);
		
	}  // toString
	
	
	@Override
	public boolean			suspendTimer() { return(true); } 
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		File sf;
		
		if (isPlayer())
		{
			ClientTop ct = ClientTop.getInstance();
			
			try
			{
				// If the cache lookup returns null, new File(null) throws a NullPointerException,
				// which the catch turns into a console message.
				Mapper.audioPanel.playSound(new File(ct.getFileFromCache(si.getFileName())));
			}  // try
			catch (NullPointerException ex) 
			{ 
				System.out.println("could not locate sound file in cache: " + si.getFileName());
			}  // catch
		}  // if
		else
		{
			// Matches ".." only as a whole path segment, with either slash. "../a.wav",
			// "x/../a.wav", "x\..\a.wav" and ".." are refused, but "a..b.wav" passes.
			if (sound.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?"))
			{
				System.out.println("Could not locate sound: " + sound);
				return;
			}  // if
			
			sf = new File(FileUtil.addContent(sound));
			
			if (sf.exists() == false)
			{
				String orig_sound = sound;
				// The field is rewritten to the sound-directory path, so the play or send below
				// uses the full path. Example: "bell.wav" becomes soundDir + "/bell.wav". The
				// original name is kept only for the log line.
				sound = Mapper.config.getSoundDir() + "/" + sound;
				
				sf = new File(sound);
				
				if (sf.exists() == false)
				{
					System.out.println("Could not locate sound: " + orig_sound);
					return;
				}  // if
			}  // if
			
			// toMaster true plays the sound on the master, and toClients decides whether clients
			// hear it too. false sends the resolved file to this message's client only.
			if (toMaster)
				TopLevel.getInstance().playSound(toClients, sound);
			else
				SendMsg.soundFile(client, sound);
		}  // else
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		si = (SoundIcon) ois.readObject();
		
		toClients = (Boolean) ois.readObject();
		toMaster = (Boolean) ois.readObject();
		sound = (String) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(si);
		
		oos.writeObject(toClients);
		oos.writeObject(toMaster);
		oos.writeObject(sound);
	}  // writeObject
	
}  // MsgSound
