/*
 * Sends the combat tracker (round number, elapsed round time, initiative list and event list) and
 * installs it on player clients. writeObject serializes the global Mapper.roundPanel rather than
 * this object's field, and it marks the current initiative entry with a transfer flag while the
 * list is written. readObject builds a fresh RoundPanel, turns that flag back into the current
 * entry and makes sure this panel's own start-of-round marker heads the list. On a player, process
 * then swaps the rebuilt panel into Mapper on the dispatch thread. The reads must stay in the same
 * order as the writes: int, double, init list, event list.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.script.pub.CombatEvent;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class MsgRoundPanel extends MsgBase
{
	/**
	 * Transient, so default serialization skips it; it is filled only by the second constructor or
	 * by readObject, and writeObject never reads it.
	 */
	transient RoundPanel roundPanel;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void		finalize()
		throws Throwable
	{
		roundPanel = null;
		
		super.finalize();
	}  // finalize

	public MsgRoundPanel()
	{
		;  // empty
	}  // MsgRoundPanel

	public MsgRoundPanel(RoundPanel roundPanel)
	{
		this.roundPanel = roundPanel;
	}  // MsgRoundPanel

	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#toString()
	 */
	@Override
	public String		toString()
	{
		return("RoundPanel");
	}  // toString

	
	@Override
	public boolean		suspendTimer() {  return(true); } 
	
	/* (non-Javadoc)
	 * @see com.raltaRen.Werks.msgs.MsgBase#process()
	 */
	@Override
	public void			process()
	{
		if (isPlayer())
		{
			Runnable r = new Runnable()
			{
				public void			run()
				{
					Mapper mapper = Mapper.getInstance();
					boolean combat_started = true;
					
					// An existing panel means combat is already running, so this is an update: the
					// old panel is removed and no CombatStarted event fires. Only the first panel
					// received while none exists fires the event.
					if (Mapper.roundPanel != null)
					{
						mapper.removeRoundPanel();
						combat_started = false;
					}
					
					Mapper.roundPanel = roundPanel;
					
					if (combat_started)
						ClientTop.getInstance().fireEvent(new CombatEvent(Mapper.roundPanel, 

								CombatEvent.CombatStarted, Mapper.roundPanel.getRound(),

								Mapper.roundPanel.getInit()));
					
					// Added to the display only when useBigRP() is true; otherwise a panel removed
					// above stays off the display.
					if (Mapper.config.useBigRP())
						mapper.addRoundPanel();
				}  // end run method of 'r'
			};  // end of class definition for 'r'
			
			// The swap of Mapper.roundPanel and the display changes are handed to
			// Util.runOnDispatchThread rather than run inline.
			Util.runOnDispatchThread(r);
		}  // if
	}  // process

	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();
		
		Mapper.getInstance().setStatusText("Receiving:  Combat Tracker");
		
		// Each read here mirrors a write in writeObject, in the same order.
		RoundPanel rp = new RoundPanel(ois.readInt(), false);
		
		double saveRoundTimePassed = ois.readDouble();
		
		ArrayList<InitWrapper> initList = null;
		
		initList = (ArrayList<InitWrapper>) ois.readObject();
		rp.setEventList((ArrayList)  ois.readObject());
		
		// The sender flags only its current entry, so at most the first flagged entry is taken.
		// The flag is cleared so it does not stay set on the live entry. With no flagged entry,
		// the current entry is left as the constructor set it.
		if (initList.size() > 0)
		{
			for (InitWrapper iw : initList)
			{
				if (iw.isCurrent())
				{
					iw.setCurrent(false);			// clear transfer flag and make it the current entry
					rp.setCurrentInit(iw);
					break;
				}  // if
			}  // for
			
			InitWrapper first = initList.get(0);
				
			// The received marker is replaced by this panel's own sorWrapper at index 0, keeping
			// its init and attack values. If the flagged current entry was that received marker,
			// current is pointed at the local one, because the received object has just left the
			// list.
			if (first.isStartOfRound())
			{
				InitWrapper sorWrapper = rp.getSorWrapper();
				InitWrapper currentInit = rp.getCurrent();
							
				sorWrapper.setInit(first.getInit());
				sorWrapper.setAttack(first.getAttack());
				
				initList.remove(first);			// move start-of-round marker to top in list
				initList.add(0, sorWrapper);
				
				if (currentInit != null && currentInit.isStartOfRound())
					rp.setCurrentInit(sorWrapper);
			}  // if
			else
			{
				InitWrapper sorWrapper = rp.getSorWrapper();
					
				// With no marker first, the local marker gets an init one step ahead of the first
				// entry so it sorts before it. Example: high-to-low with first init 18 gives 19;
				// low-to-high with first init 3 gives 2.
				if (Mapper.csp.initHighToLow())  sorWrapper.setInit(first.getInit() + 1);
				else											    sorWrapper.setInit(first.getInit() - 1);

				// Removing before inserting keeps a single copy if the list already holds an entry
				// equal to the marker.
				initList.remove(sorWrapper);
				
				initList.add(0, sorWrapper);
			}  // else
		}  // if
		else
		{
			// An empty list becomes just the marker, which is also made the current entry.
			initList.add(rp.getSorWrapper());
			rp.setCurrentInit(rp.getSorWrapper());
		}  // else
		
		rp.setInitList(initList);
		
		rp.postTransfer(saveRoundTimePassed);
		
		roundPanel = rp;
	}  // readObject
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		RoundPanel rp = Mapper.roundPanel;
		
		oos.writeInt(rp.getRound());
		oos.writeDouble(rp.getRoundTimePassed());
		
		InitWrapper currentInit = rp.getCurrent();
		ArrayList<InitWrapper> initList = rp.getInitList();
		
		// The flag is set only while the list is being written and is then cleared, so the live
		// entry keeps no trace of it. readObject relies on it to find the current entry.
		if (currentInit != null)  currentInit.setCurrent(true);
		
		oos.writeObject(initList);
		
		if (currentInit != null)  currentInit.setCurrent(false);
		
		oos.writeObject(rp.getEventList());
	}  // writeObject
	
}  // MsgRoundPanel
