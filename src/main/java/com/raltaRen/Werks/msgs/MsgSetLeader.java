/*
 * Links a follower icon to a leader icon, or unlinks it. On the master, a request naming the
 * follower's current leader removes the link; otherwise it sets the link. Each change is pushed
 * onto the undo stack first and then announced in chat to the master and players. On a player, the
 * follower's leader is set quietly from icons on the current map. Leader id is written before
 * follower id and read back in that order.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgSetLeader extends MsgBase
{
	Long leader_id, follower_id;
	
	public MsgSetLeader()
	{
		;  // empty
	}  // MsgSetLeader

	/**
	 * Takes the follower first and the leader second, the reverse of the field order and of the
	 * stream order.
	 */
	public MsgSetLeader(long follower_id, long leader_id)
	{
		this.leader_id = leader_id;
		this.follower_id = follower_id;
	}  // MsgSetLeader

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("SetLeader: leader=" + leader_id + " follower=" + follower_id);
	}  // toString

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isPlayer())
		{
			MapDisplay map = Mapper.getCurrentMap();
			
			if (map != null)
			{
				BaseIcon bi = map.findIcon(leader_id.longValue());
				BaseIcon tbi = map.findIcon(follower_id.longValue());
		
				// Only the follower has to be on the current map. If the leader is not found, null
				// is passed to setLeaderQuiet.
				if (tbi != null)  tbi.setLeaderQuiet(bi);
			}  // if
		}  // if
		else
		{
			BaseIcon follower = Mapper.findIcon(follower_id);
			BaseIcon leader = Mapper.findIcon(leader_id);
			
			if (follower != null && leader != null)
			{
				// True when the follower already follows this leader, which makes the message a
				// toggle: sending the same pair twice first links the icons and then unlinks them.
				boolean rt = leader.equals(follower.getLeader());
	
				// The undo entry holds the follower and leader pair inside an outer array, and it
				// is pushed before either branch changes the link.
				Mapper.undo.push(Undo.UT_SetLeader, 

								new Object[] { new Object[] {follower, leader}});
	
				ChatMsg msg = new ChatMsg();
				
				msg.setCw(client);
				msg.setIcon(follower);
				msg.setToMaster(true);
				msg.setToPlayers(true);
				
				if (rt)
				{	
					// -1L is the value used to clear the follower's leader.
					follower.setLeader(-1L);
					msg.setMasterMsg(follower.currentName() + " " + Mapper.res.getString("noFollow") +
																							leader.currentName() + "."); 
				}  // if
				else
				{
					follower.setLeader(leader);
					msg.setMasterMsg(follower.currentName() + " " + Mapper.res.getString("follow") +
																							leader.currentName() + ".");
				}  // else
	
				msg.send();													// message master and players
			}  // if
		}  // else
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		
		leader_id = (Long) ois.readObject();
		follower_id = (Long) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(leader_id);
		oos.writeObject(follower_id);
	}  // writeObject
	
}  // MsgSetLeader
