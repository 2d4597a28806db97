package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by a client to remove the contents of the
 * TargetListWindow for the given icon id.
 */
public class MsgClearTargetList extends MsgBase
{
	Long id;


	/**
	 * Default constructor
	 
	 */
	public MsgClearTargetList()	{ }

	/**
	 * Alternate constructor.
	 
	 */
	public MsgClearTargetList(long id)
	{
		this.id = new Long(id);
	}

	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString()
	{
		return "ClearTargetList: id=" + id;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process()
	{
		BaseIcon bi = Mapper.findIcon(id);
		if (bi != null && bi.getNumTargets() > 0)	{
			if (isMaster()) {	// DM?
				Mapper.undo.push(Undo.UT_ClearAllTargets, new Object[] {
						new Object[] { bi, bi.getTargets() }
				});
				ChatMsg msg = new ChatMsg();
				msg.setCw(client);
				msg.setIcon(bi);
				msg.setMasterMsg(Mapper.res.getString ("remTargets1")
								+ bi.currentName() + " "
								+ Mapper.res.getString ("remTargets2"));
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
			bi.clearTargetList();
		}
	}
	
	/**
	 * Deserialization method for this object
	 *
	 * @param		ois		Stream to read from.
	 *
	 
	 * @exception	IOException
	 * @exception	ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		id = (Long) ois.readObject();
	}
	
	/**
	 * Serialization method for this object
	 *
	 * @param		oos		The stream to use.
	 *
	 
	 * @exception	IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
	}

} // eof MsgClearTargetList.java
