/*
 * Carries experience awards for one icon in either of two forms, a full list or a single award,
 * each filled by its own constructor. Player-side processing replaces the icon's pending XP with
 * the list and refreshes its tooltip. Otherwise, the single award is added to pending XP and
 * announced as an emote chat line to the master and the players. Both fields are always
 * serialized, so the unused one travels as null.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;

public class MsgXP extends MsgBase
{
	Long id;
	XPAward[] list;
	XPAward xp;

    protected void finalize() throws Throwable
    {
        list=null;
        xp=null;
        super.finalize();
    }

    public MsgXP() {
	}

	public MsgXP(long id, XPAward[] list)
	{
		this.id = id;
		this.list = list;
	}

	public MsgXP(long id, XPAward xp)
	{
		this.id = id;
		this.xp = xp;
	}

	public String toString()
	{
		return "XP: id="+id;
	}

	public void process()
	{
        if (this.isPlayer())
		{
			BaseIcon bi = Mapper.findIcon(id);
			if (bi != null)
			{
				bi.setPendingXP(list);
			  bi.setTipText();
			}
		} else {
			BaseIcon bi = Mapper.findIcon(id);
			if (bi != null)
			{
				bi.addPendingXP(xp);
				ChatMsg msg = new ChatMsg();
				msg.setIgnoreChatter(true);
				msg.setIcon(bi);
				msg.setCw(client);
				// The text joins the "xp1" resource string, the icon's current name, and the
				// award's string form.
				msg.setMasterMsg("/em "+Mapper.res.getString("xp1")+bi.currentName()+": "+xp);
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
		}
	}

	private void readObject(java.io.ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException
	{
		printClassName();
		id = (Long)ois.readObject();
		list = (XPAward[])ois.readObject();
		xp = (XPAward)ois.readObject();
	}

	private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException
	{
		oos.writeObject(id);
		oos.writeObject(list);
		oos.writeObject(xp);
	}
}
