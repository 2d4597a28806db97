/*
 * Carries the sender's player-facing option flags over the connection and applies them on a
 * player's side. The field initializers and constructor take a snapshot of the current values,
 * mostly from Mapper.config, with the browsing flag taken from TopLevel. writeObject and
 * readObject move the 22 Boolean fields as a fixed-order sequence of objects. On receipt, process
 * acts only for a player: it pushes each flag into ClientTop or Mapper.config, and rebuilds icons
 * or attack grouping only when the relevant value changed.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgClientOptions extends MsgBase
{
    /**
     * Most flags are read from the local configuration when the message is built. They must end up
     * non-null, because process unboxes several of them with booleanValue(), and a null would
     * throw NullPointerException.
     */
    Boolean clientHP = Mapper.config.clientHP();
    Boolean pendingHP = Mapper.config.clientPendingHP();
    Boolean showCondition = Mapper.config.showCondition();
    Boolean showHB = Mapper.config.showIconHealthBar();
    Boolean paint = Mapper.config.clientPaint();
    Boolean lockOnInit = Mapper.config.lockOnInit();
    Boolean groupAttacks = Mapper.config.groupAttacks();
    Boolean awardXP = Mapper.config.clientsAwardXP();
    Boolean hideMath = Mapper.config.hideMath();
    Boolean anncEvents = Mapper.config.anncEvents();
    Boolean renameLocked = Mapper.config.renameLocked();
    Boolean showInvisibleInit = Mapper.config.showInvisibleInit();
    Boolean showMarchingOrder = Mapper.config.showOrder();
    /**
     * Fields without an initializer are filled in by the constructor instead, so every flag is
     * still a snapshot taken at construction time.
     */
    Boolean clientMove;
    Boolean usePhantoms = Mapper.config.usePhantoms();
    Boolean showNpcThreat;
    Boolean clientDone;
    Boolean browseEnabled;
    Boolean forceArmed;
    Boolean autoApplyDamage;
    Boolean allowDrawnItems;
    Boolean clientsEditEffects;
    
    public MsgClientOptions()
    { super();
      clientMove = Mapper.config.clientMove();
      showNpcThreat = Mapper.config.showNpcThreat();
      clientDone = Mapper.config.clientDone();
      // Unlike the other flags, player browsing comes from the TopLevel singleton rather than from
      // Mapper.config.
      browseEnabled = TopLevel.getInstance().isPlayerBrowsingEnabled();
      forceArmed = Mapper.config.forceArmed();
      autoApplyDamage = Mapper.config.autoApplyDamage();
      allowDrawnItems = Mapper.config.allowDrawnItems();
      clientsEditEffects = Mapper.config.clientsEditEffects();
    }
    
    public String toString() { return "ClientOptions: clientHP=" + clientHP +
	" pendingHP=" + pendingHP + " showCondition=" + showCondition + " showHB=" + showHB +
	" paint=" + paint + " lockOnInit=" + lockOnInit +
	" groupAttacks=" + groupAttacks + " awardXP=" + awardXP + 
	" hideMath=" + hideMath + " anncEvents=" + anncEvents + " renameLocked=" + renameLocked + 
	" showMarchingOrder=" + showMarchingOrder +
	" clientMove=" + clientMove + " usePhantoms=" + usePhantoms + " showNpcThreat=" + showNpcThreat +
	" clientDone=" + clientDone + " browseEnabled=" + browseEnabled +
	" forceArmed=" + forceArmed + " autoApplyDamage=" + autoApplyDamage +
	" allowDrawnItems=" + allowDrawnItems + " showInvisibleInit=" + showInvisibleInit + 
	" clientsEditEffects=" + clientsEditEffects;
    }
    
    /**
     * Only a player applies the received options; on any other side the message does nothing.
     */
    public void process()
    { if (isPlayer())
      { ClientTop ct = ClientTop.getInstance();
	// The received flag is compared with ClientTop's current one before it is overwritten, so the
	// per-icon recreateQDD loop runs only when the hit-point display mode really changes.
	if (ct.clientHP != clientHP.booleanValue())
	{ ct.clientHP = clientHP;
	  for (BaseIcon bi: ct.getIcons()) bi.recreateQDD();
	}
	ct.clientPendingHP = pendingHP;
	ct.enableClientMove(clientMove);
	ct.showNpcThreat(showNpcThreat);
	ct.setBrowsingEnabled(browseEnabled);
	Mapper.config.setClientPaint(paint);
	Mapper.config.setLockOnInit(lockOnInit);
	// The comparison has to run before setGroupAttacks: once the config holds the new value, the
	// two would always match and setupAttacks would never run. The round panel may not exist yet,
	// hence the null check.
	if (groupAttacks.booleanValue() != Mapper.config.groupAttacks())
	{ Mapper.config.setGroupAttacks(groupAttacks);
	  if (Mapper.roundPanel != null) Mapper.roundPanel.setupAttacks();
	}
	Mapper.config.setShowInvisibleInit(showInvisibleInit);
	Mapper.config.setShowOrder(showMarchingOrder);
	Mapper.config.setUsePhantoms(usePhantoms);
	Mapper.config.setForceArmed(forceArmed);
	Mapper.config.setAutoApplyDamage(autoApplyDamage);
	Mapper.config.setAllowDrawnItems(allowDrawnItems);
	Mapper.config.setClientsEditEffects(clientsEditEffects);
	// This uses the same compare-then-set order as above. If either the condition display or the
	// icon health bar changed, both values are stored, and every icon rebuilds its tooltip and
	// repaints.
	if (showCondition.booleanValue() != Mapper.config.showCondition() ||
	    showHB.booleanValue() != Mapper.config.showIconHealthBar())
	{ Mapper.config.setShowCondition(showCondition);
	  Mapper.config.setShowIconHealthBar(showHB);
	  for (BaseIcon bi: ct.getIcons())
	  { bi.setTipText();
	    bi.repaint();
	  }
	}
	Mapper.config.setClientsAwardXP(awardXP);
	Mapper.config.setAnncEvents(anncEvents);
	Mapper.config.setHideMath(hideMath);
	Mapper.config.setRenameLocked(renameLocked);
	// The client-done flag is stored before the round panel is refreshed, so the panel call runs
	// with the new value already in the config. Unlike the checks above, this refresh happens on
	// every received message.
	Mapper.config.setClientDone(clientDone);
	if (Mapper.roundPanel != null) Mapper.roundPanel.setClientDone();
      }
    }
    
    /**
      *  Do custom serialization.
      */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{ printClassName();
	  Mapper.getInstance().setStatusText("Receiving:  Player Options");
	  // Fields are read back in exactly the order writeObject writes them; showInvisibleInit comes
	  // before showMarchingOrder here, unlike the declaration order. Changing the sequence on one
	  // side only would misassign every later flag or fail a Boolean cast.
	  clientHP = (Boolean)ois.readObject();
	  pendingHP = (Boolean)ois.readObject();
	  showCondition = (Boolean)ois.readObject();
	  showHB = (Boolean)ois.readObject();
	  paint = (Boolean)ois.readObject();
	  lockOnInit = (Boolean)ois.readObject();
	  groupAttacks = (Boolean)ois.readObject();
	  awardXP = (Boolean)ois.readObject();
	  hideMath = (Boolean)ois.readObject();
	  anncEvents = (Boolean)ois.readObject();
	  renameLocked = (Boolean)ois.readObject();
	  showInvisibleInit = (Boolean)ois.readObject();
	  showMarchingOrder = (Boolean)ois.readObject();
	  clientMove = (Boolean)ois.readObject();
	  usePhantoms = (Boolean)ois.readObject();
	  showNpcThreat = (Boolean)ois.readObject();
	  clientDone = (Boolean)ois.readObject();
	  browseEnabled = (Boolean)ois.readObject();
	  forceArmed = (Boolean)ois.readObject();
	  autoApplyDamage = (Boolean)ois.readObject();
	  allowDrawnItems = (Boolean)ois.readObject();
	  clientsEditEffects = (Boolean)ois.readObject();
	}

    /**
     * Each flag is written as a Boolean object, so a null goes out as null. This order is the wire
     * format that readObject mirrors.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {  oos.writeObject(clientHP);
       oos.writeObject(pendingHP);
       oos.writeObject(showCondition);
       oos.writeObject(showHB);
       oos.writeObject(paint);
       oos.writeObject(lockOnInit);
       oos.writeObject(groupAttacks);
       oos.writeObject(awardXP);
       oos.writeObject(hideMath);
       oos.writeObject(anncEvents);
       oos.writeObject(renameLocked);
       oos.writeObject(showInvisibleInit);
       oos.writeObject(showMarchingOrder);
       oos.writeObject(clientMove);
       oos.writeObject(usePhantoms);
       oos.writeObject(showNpcThreat);
       oos.writeObject(clientDone);
       oos.writeObject(browseEnabled);
       oos.writeObject(forceArmed);
       oos.writeObject(autoApplyDamage);
       oos.writeObject(allowDrawnItems);
       oos.writeObject(clientsEditEffects);
    }
}
