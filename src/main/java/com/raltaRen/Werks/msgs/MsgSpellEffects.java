/*
 * Delivers the spell effect list to player clients, which keep only the effect names. Each element
 * of effects is itself an Object[] whose first item is the name. process copies those first items,
 * index for index, into Mapper's spellEffectNames. On the master, process does nothing.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgSpellEffects extends MsgBase
{
	/**
	 * Each element must be an Object[] with at least one item, or the cast or the index [0] in
	 * process throws.
	 */
	Object[] effects;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void		finalize()
		throws Throwable
	{
		effects = null;
		
		super.finalize();
	}  // finalize

	public MsgSpellEffects()
	{
		;  // empty
	}  // MsgSpellEffects

	public MsgSpellEffects(Object[] effects)
	{
		this.effects = effects;
	}  // MsgSpellEffects

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("SpellEffects");
	}  // toString

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isPlayer())
		{
			Mapper m = Mapper.getInstance();
			
			// only names are used on player
			if (effects != null && effects.length > 0)
			{
				// A fresh array replaces any earlier names rather than adding to them.
				m.spellEffectNames = new Object[effects.length];
				
				// Example: three entries give a three-element names array holding entry 0's first
				// item, then entry 1's, then entry 2's.
				for (int i=0; i < effects.length; i++)
					m.spellEffectNames[i] = ((Object[])effects[i])[0];
			}  // if
			else
				m.spellEffectNames = null;
		}  // if
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		
		effects = (Object[]) ois.readObject();
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(effects);
	}  // writeObject
	
}  // MsgSpellEffects
