package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents the message telling a player that the master accepts a file from the player
 */
public class MsgAcceptFile extends MsgBase
{
	String file;

	/**
	 * Simple constructor
	 */
	public MsgAcceptFile()
	{
		super();
	}

	/**
	 * Constructor to set the file to send
	 * @param file file to send
	 */
	public MsgAcceptFile(String file)
	{
		super();
		this.file = file;
	}

	/**
	 * toString()
	 */
	@Override
	public String toString()
	{
		return "AcceptFile: file=" + file;
	}

	/**
	 * Event does not need a receipt
	 */
	@Override
	public boolean needReceipt()
	{
		return false;
	}

	/**
	 * On the player side, send the file to the master
	 */
	@Override
	public void process()
	{
		if (isPlayer())
			{
				// send the file to the master
				Runnable run = new Runnable()
				{
					public void run()
					{
						Mapper.getInstance().setStatusText("Sending file to master.");
						ClientTop.getInstance().sendFileToMaster(file);
					}
				};
				Thread runThread = new Thread(run);
				runThread.setPriority(Thread.MIN_PRIORITY); // give everything else a higher priority
				runThread.setName("ActiveSendJob");
				runThread.start();
			}
	}

	/**
	 * Read in the file name (if possible)
	 * @param ois stream
	 * @throws IOException on stream error
	 */
	private void readObject (ObjectInputStream ois) throws IOException
	{
		printClassName();

		try
			{
				file = (String) ois.readObject();
			}
		catch (ClassNotFoundException ex)
			{
				// never happen
			}
	}

	/**
	 * Write out the file name
	 * @param oos stream
	 * @throws IOException on stream error
	 */
	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(file);
	}
}
