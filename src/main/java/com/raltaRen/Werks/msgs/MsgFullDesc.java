package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Msg for communicating whether to display full description or strip off to bare icon name.
 * 
 */
public class MsgFullDesc extends MsgBase
{
    Long		id;
	Boolean 	full_desc;

	public MsgFullDesc()
	{
	}

    public MsgFullDesc(long id, boolean full_desc)
    {
        this.id = id;
        this.full_desc = full_desc;
    }

    @Override
    public String toString()
    {
        return "FullDesc: id=" + id + " full_desc=" + full_desc;
    }

    @Override
    public void process()
    {
        if (isPlayer())
        {
            BaseIcon bi = ClientTop.getInstance().findIcon(id);
            if (bi != null)
            	bi.setFullDesc(full_desc);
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
        
        id = (Long)ois.readObject();
   		full_desc = (Boolean)ois.readObject();
    }

    /** 
     * Write this object - automatically called during object writing.
     * 
     * @param oos the destination to write to
     * @exception IOException for I/O problems
     */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(id);
		oos.writeObject(full_desc);
    }
}
