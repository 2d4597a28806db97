package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.TopLevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Msg for forwarding a chat message to the receivers.
 * 
 */
public class MsgForwardMsg extends MsgBase
{
    String dest;
    String msg;

	@Override
    protected void finalize() throws Throwable
   	{
		dest = null;
        msg = null;
		
		super.finalize();
   	}
    
    public MsgForwardMsg()
    {
    }

    public MsgForwardMsg(String dest, String msg)
    {
        this.dest = dest;
        this.msg = msg;
    }

    @Override
    public String toString()
    {
        return "ForwardMsg: dest=" + dest + " msg=" + msg;
    }

    @Override
    public void process()
    {
        if (isMaster())
        {
        	TopLevel.getInstance().forwardMessage(client, dest, msg);
        }
    }
    
	/**
	 * Read this object - automatically called during object reading.
	 * 
	 * @param ois the source to read from
	 * @exception IOException
	 * @exception ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		
        dest = (String)ois.readObject();
        msg = (String)ois.readObject();
	}
	
	/**
	 * Write this object - automatically called during object writing.
	 * 
	 * @param oos the destination to write to
	 * @exception IOException for I/O problems
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(dest);
        oos.writeObject(msg);
	}
}
