package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.SpellEffect;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgSpellEffect extends MsgBase
{
	Long sid, eid;					// start and end ids, null for location effect
	Point2D spoint;					// no spoint if from and to id (and opposite)
	Double size;						// size of effect if spoint != null
	String effect;					// name of picture
	String sound;						// name of sound
	SpellEffect se;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void		finalize()
		throws Throwable
	{
		spoint = null;
		effect = null;
		sound = null;
		se = null;
		
		super.finalize();
	}  // finalize

	public MsgSpellEffect()
	{
		;  // empty
	}  // MsgSpellEffect

	public MsgSpellEffect(long sid, long eid, String effect, String sound, SpellEffect se)
	{
		this.sid = sid;
		this.eid = eid;
		this.effect = effect;
		this.sound = sound;
		this.se = se;
	}  // MsgSpellEffect

	public MsgSpellEffect(Point2D spoint, double size, String effect, String sound, SpellEffect se)
	{
		this.spoint = spoint;
		this.size = size;
		this.effect = effect;
		this.sound = sound;
		this.se = se;
	}  // MsgSpellEffect

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("SpellEffect: sid=" + sid + " eid=" + eid + "  effect=" + effect + " sound=" + sound);
	}  // toString

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isPlayer())
		{
			MapDisplay map = Mapper.getCurrentMap();				// always draw on current map
			
			if (map != null)
			{
				if (spoint == null)
				{
					BaseIcon sbi = map.findIcon(sid.longValue());
					BaseIcon ebi = map.findIcon(eid.longValue());
					
					map.getMap().addSpellEffect(sbi, ebi, effect, sound, null);  // draw for players
				}  // if
				else
					map.getMap().addSpellEffect(map, spoint, size.doubleValue(), effect, sound);  // draw for players
			}  // if
		}  // if
		else
		{
			if (spoint == null)
			{
				BaseIcon sbi = Mapper.findIcon(sid);
				BaseIcon ebi = Mapper.findIcon(eid);
				
				if (sbi != null)
				{
					if (sbi.getParentMap() != null)
						sbi.getParentMap().getMap().createSpellEffect(sbi, ebi, false, effect, sound, null, null);
					else
						MapBackground.staticCreateSpellEffect(sbi, ebi, false, effect, sound, null);  // will store on master
					
					if (sbi.isVisible())  SendMsg.spellEffect(client, sbi, ebi, effect, sound, se);
				}  // if
			}  // if
			else
			{
				MapDisplay map = Mapper.getCurrentMap();				// always draw on current map
				
				if (map != null)
				{
				map.getMap().createSpellEffect(map, spoint, size.doubleValue(), false, effect, sound, null);  // will store on master
				
				SendMsg.spellEffect(client, map, spoint, size.doubleValue(), effect, sound, se);
				}  // if
			}  // else
		}  // else
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		sid = (Long) ois.readObject();
		eid = (Long) ois.readObject();
		spoint = (Point2D) ois.readObject();
		size = (Double) ois.readObject();
		effect = (String) ois.readObject();
		sound = (String) ois.readObject();
		se = (SpellEffect) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(sid);
		oos.writeObject(eid);
		oos.writeObject(spoint);
		oos.writeObject(size);
		oos.writeObject(effect);
		oos.writeObject(sound);
		oos.writeObject(se);
	}  // writeObject
	
}  // MsgSpellEffect
