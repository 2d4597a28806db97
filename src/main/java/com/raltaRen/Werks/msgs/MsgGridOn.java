/*
 * A message that carries a single grid on/off flag to players. On a player side, process shows a
 * status text and applies the flag to the current map's background. The flag is written and read
 * as one Boolean object.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgGridOn extends MsgBase
{
    Boolean grid_on;
    
    public MsgGridOn()
    {
    }

    public MsgGridOn(boolean grid_on)
    {
        this.grid_on = grid_on;
    }

    @Override
    public String toString()
    {
        return "GridOn: " + grid_on;
    }

    @Override
    public void process()
    {
        if (isPlayer())
        {
        	// The map is taken from the ClientTop instance's map field; when it is null the flag
        	// is dropped and no status text appears.
        	MapDisplay map = ClientTop.getInstance().map;
            if (map != null)
            {
            	Mapper.getInstance().setStatusText("Setting grid...");
            	map.getMap().setGridOn(grid_on);
            }
        }
    }

    /** Read this object - automatically called during object reading. */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        printClassName();
        
        grid_on = (Boolean)ois.readObject();
    }
    
    /** Write this object - automatically called during object writing. */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(grid_on);
    }
}
