/*
 * Carries seven chat text colours, each paired with a flag saying whether to use it, to player
 * windows. The sender fills every field through the fourteen-argument constructor. writeObject
 * sends all seven colours and then all seven flags, and readObject must read them back in that
 * same order. On a player window, process copies each colour and flag into Mapper.config; anywhere
 * else it does nothing.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This message is used by the DM to send the client window players'
 * chat text color preferences.
 */
public class MsgChatColours extends MsgBase
{
	/**
	 * Each colour is passed through as given, so a null colour is written, read back and handed to
	 * its config setter as null.
	 */
	Color atkColour;
	Color dmgColour;
	Color emColour;
	Color healColour;
	Color rollColour;
	Color spellColour;
	Color exprColour;

	/**
	 * The flags are Boolean objects so that writeObject can send them. The default constructor
	 * leaves them null until readObject fills them, and process unboxes each one, so a null flag
	 * there throws NullPointerException.
	 */
	Boolean use_atk;
	Boolean use_dmg;
	Boolean use_em;
	Boolean use_heal;
	Boolean use_roll;
	Boolean use_spell;
	Boolean use_expr;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		atkColour = null;
		dmgColour = null;
		emColour = null;
		healColour = null;
		rollColour = null;
		spellColour = null;
		exprColour = null;
		super.finalize();
	}

	/**
	 * Default constructor
	 */
	public MsgChatColours()	{ }

	/**
	 * Alternate constructor for a DM message.
	 */
	public MsgChatColours(
		Color atkColour, boolean use_atk, Color dmgColour, boolean use_dmg,
		Color emColour, boolean use_em, Color healColour, boolean use_heal,
		Color rollColour, boolean use_roll, Color spellColour,
		boolean use_spell, Color exprColour, boolean use_expr)
	{
		this.atkColour = atkColour;
		this.dmgColour = dmgColour;
		this.emColour = emColour;
		this.healColour = healColour;
		this.rollColour = rollColour;
		this.spellColour = spellColour;
		this.exprColour = exprColour;
		
		// Each boolean argument is autoboxed into a Boolean here.
		this.use_atk = use_atk;
		this.use_dmg = use_dmg;
		this.use_em = use_em;
		this.use_heal = use_heal;
		this.use_roll = use_roll;
		this.use_spell = use_spell;
		this.use_expr = use_expr;
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	public String toString()
	{
		return "ChatColours";
	}
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	public void process()
	{
		// Setters run in pairs, colour then flag, for the same kind of chat text, in the same
		// order as the constructor arguments.
		if (isPlayer())
		{
			Mapper.config.setAtkColour(atkColour);
			Mapper.config.setUseAtkColour(use_atk.booleanValue());
			Mapper.config.setDmgColour(dmgColour);
			Mapper.config.setUseDmgColour(use_dmg.booleanValue());
			Mapper.config.setEmColour(emColour);
			Mapper.config.setUseEmColour(use_em.booleanValue());
			Mapper.config.setHealColour(healColour);
			Mapper.config.setUseHealColour(use_heal.booleanValue());
			Mapper.config.setRollColour(rollColour);
			Mapper.config.setUseRollColour(use_roll.booleanValue());
			Mapper.config.setSpellColour(spellColour);
			Mapper.config.setUseSpellColour(use_spell.booleanValue());
			Mapper.config.setExprColour(exprColour);
			Mapper.config.setUseExprColour(use_expr.booleanValue());
		}
	}
	
	/**
	 * Deserialization method for this object
	 *
	 * @param		ois		Stream to read from.
	 
	 * @exception	IOException
	 * @exception	ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		// The status text is set before any field is read, so it still shows if reading fails
		// partway through.
		Mapper.getInstance().setStatusText("Receiving:  Chat text colors");
		// These reads must mirror writeObject exactly. Since all seven colours share the Color
		// type, swapping two reads would give one kind of chat text another's colour with no
		// exception.
		atkColour = (Color) ois.readObject();
		dmgColour = (Color) ois.readObject();
		emColour = (Color) ois.readObject();
		healColour = (Color) ois.readObject();
		rollColour = (Color) ois.readObject();
		spellColour = (Color) ois.readObject();
		exprColour = (Color) ois.readObject();
		use_atk = (Boolean) ois.readObject();
		use_dmg = (Boolean) ois.readObject();
		use_em = (Boolean) ois.readObject();
		use_heal = (Boolean) ois.readObject();
		use_roll = (Boolean) ois.readObject();
		use_spell = (Boolean) ois.readObject();
		use_expr = (Boolean) ois.readObject();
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
		// All colours go out first and then all flags, unlike the interleaved colour and flag
		// order of the constructor arguments.
		oos.writeObject(atkColour);
		oos.writeObject(dmgColour);
		oos.writeObject(emColour);
		oos.writeObject(healColour);
		oos.writeObject(rollColour);
		oos.writeObject(spellColour);
		oos.writeObject(exprColour);
		oos.writeObject(use_atk);
		oos.writeObject(use_dmg);
		oos.writeObject(use_em);
		oos.writeObject(use_heal);
		oos.writeObject(use_roll);
		oos.writeObject(use_spell);
		oos.writeObject(use_expr);
	}

} // eof MsgChatColours.java
