package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents whene to adjust an icons HP (both master and player)
 */
public class MsgAdjustHp extends MsgBase
{
	Long id;
	Integer adj[];
	Boolean ignoreHealFromZero;

	@Override
	protected void finalize () throws Throwable
	{
		adj = null;
		super.finalize();
	}

	/**
	 * Simple constructor
	 */
	public MsgAdjustHp()
	{
		super();
	}

	/**
	 * Constructor to set up the id and adjustment
	 * @param id icon id
	 * @param adj array of adjustments
	 */
	public MsgAdjustHp(long id, Integer[] adj)
	{
		super();
		this.id = id;
		this.adj = adj;
		ignoreHealFromZero = Boolean.getBoolean("ignoreHealFromZero");
	}

	/**
	 * toString()
	 */
	@Override
	public String toString()
	{
		return "AdjustHp: id=" + id;
	}

	/**
	 * Adjust the HP of the icon
	 */
	@Override
	public void process()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				BaseIcon bi = Mapper.findIcon(id);
				if (bi != null)
					{
						if (isMaster())
							{
								Mapper.undo.push(Undo.UT_IconAdjustHP, new Object[]
								{bi});
							}

						System.setProperty("ignoreHealFromZero", ignoreHealFromZero.toString());
						bi.adjustCurHP((client != null) ? client.getName() : null, adj, null); // item will never be set so
							// ignore here
						System.clearProperty("ignoreHealFromZero");
					}
			}
		};
		Util.runOnDispatchThread(r);
	}

	private void readObject (ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		id = (Long) ois.readObject();
		adj = (Integer[]) ois.readObject();
		ignoreHealFromZero = (Boolean) ois.readObject();
	}

	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
		oos.writeObject(adj);
		oos.writeObject(ignoreHealFromZero);
	}
}
