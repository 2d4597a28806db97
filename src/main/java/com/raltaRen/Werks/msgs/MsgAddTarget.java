package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents when and icon starts/stops targeting
 */
public class MsgAddTarget extends MsgBase
{
	Long src_id, target_id;

	/**
	 * Simple constructor
	 */
	public MsgAddTarget()
	{
		super();
	}

	/**
	 * Constructor to set up the two objects
	 * @param src_id source icon
	 * @param target_id target icon
	 */
	public MsgAddTarget(long src_id, long target_id)
	{
		super();
		this.src_id = src_id;
		this.target_id = target_id;
	}

	/**
	 * toString()
	 */
	@Override
	public String toString()
	{
		return "AddTarget: src=" + src_id + " target=" + target_id;
	}

	/**
	 * Add or remove the icons from targeting of each other
	 */
	@Override
	public void process()
	{
		if (isPlayer())
			{
				MapDisplay map = Mapper.getCurrentMap();
				if (map != null)
					{
						BaseIcon bi = map.findIcon(src_id);
						BaseIcon tbi = map.findIcon(target_id);
						if ((bi != null) && (tbi != null))
							{
								bi.addTarget(tbi, false);
							}
					}
			}
		else
			{
				BaseIcon s_bi = Mapper.findIcon(src_id);
				BaseIcon t_bi = Mapper.findIcon(target_id);
				if ((s_bi != null) && (t_bi != null))
					{
						TopLevel.getInstance();
						boolean rt = s_bi.targets(t_bi);
						String sname = s_bi.getName(true);
						String tname = t_bi.getName(true);
						if (rt)
							{
								Mapper.undo.push(Undo.UT_RemoveTarget, new Object[]
								{new Object[]
									{s_bi, t_bi}});
								s_bi.removeTarget(t_bi);

								ChatMsg msg = new ChatMsg();
								msg.setIcon(s_bi);
								msg.setCw(client);
								msg.setMasterMsg(s_bi.currentName() + " " + Mapper.res.getString("noTarget") + t_bi.currentName() + ".");
								msg.setToMaster(true);
								msg.setToPlayers(true);
								if (tname.equals("???") || sname.equals("???"))
									{
										msg.setPlayerMsg(sname + " " + Mapper.res.getString("noTarget") + tname + ".");
									}
								msg.send();
							}
						else
							{
								if (s_bi.addTarget(t_bi, false))
									{
										Mapper.undo.push(Undo.UT_AddTarget, new Object[]
										{new Object[]
											{s_bi, t_bi}});

										ChatMsg msg = new ChatMsg();
										msg.setIcon(s_bi);
										msg.setCw(client);
										msg.setMasterMsg(s_bi.currentName() + " " + Mapper.res.getString("target") + t_bi.currentName() + ".  " +
													Mapper.res.getString("dist") + s_bi.getParentMap().measureDistance(s_bi, t_bi));
										msg.setToMaster(true);
										msg.setToPlayers(true);
										if (tname.equals("???") || sname.equals("???"))
											{
												msg.setPlayerMsg(sname + " " + Mapper.res.getString("target") + tname + ".  " +
															Mapper.res.getString("dist") + s_bi.getParentMap().measureDistance(s_bi, t_bi));
											}
										msg.send();

										SendMsg.addTarget(client, s_bi, t_bi); // send targeting msg back
									}
							}
					}
			}
	}

	/**
	 * Read in the icons
	 * @param ois stream to read from
	 * @throws IOException on stream error
	 * @throws ClassNotFoundException no class
	 */
	private void readObject (ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		src_id = (Long) ois.readObject();
		target_id = (Long) ois.readObject();
	}

	/**
	 * Write out the icons
	 * @param oos stream to write to
	 * @throws IOException on stream error
	 */
	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(src_id);
		oos.writeObject(target_id);
	}
}
