/*
 * Routes every outgoing message of the program through static helpers, so callers never pick a
 * socket or recipient list themselves. Most helpers check a system property to tell which side
 * they run on: the master builds a Msg object and queues it on one client, on every client, or on
 * the clients viewing a given map, optionally skipping the client that caused the change.
 * Otherwise the same call is forwarded to the master through the shared static masterConnection,
 * and it silently does nothing when that connection is missing or invalid. Objects that are PCs
 * are usually sent to every client, while other objects reach only the clients viewing their
 * parent map. Several helpers also fire property-change events on the Mapper instance after
 * sending, so local views refresh whether or not anything was sent.
 */
package com.raltaRen.Werks.comm;

import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapArea;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.SpellEffect;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.msgs.MsgAcceptFile;
import com.raltaRen.Werks.msgs.MsgAddChar;
import com.raltaRen.Werks.msgs.MsgAddClient;
import com.raltaRen.Werks.msgs.MsgAddDragPoint;
import com.raltaRen.Werks.msgs.MsgAddIconItem;
import com.raltaRen.Werks.msgs.MsgAddItem;
import com.raltaRen.Werks.msgs.MsgAddTarget;
import com.raltaRen.Werks.msgs.MsgAdjustHp;
import com.raltaRen.Werks.msgs.MsgArea;
import com.raltaRen.Werks.msgs.MsgArmed;
import com.raltaRen.Werks.msgs.MsgAvailable;
import com.raltaRen.Werks.msgs.MsgAvatar;
import com.raltaRen.Werks.msgs.MsgAvatars;
import com.raltaRen.Werks.msgs.MsgBase;
import com.raltaRen.Werks.msgs.MsgBlurryState;
import com.raltaRen.Werks.msgs.MsgBrowseIcons;
import com.raltaRen.Werks.msgs.MsgCSDef;
import com.raltaRen.Werks.msgs.MsgCalEvents;
import com.raltaRen.Werks.msgs.MsgCalendar;
import com.raltaRen.Werks.msgs.MsgCharList;
import com.raltaRen.Werks.msgs.MsgCharSheet;
import com.raltaRen.Werks.msgs.MsgChatColours;
import com.raltaRen.Werks.msgs.MsgChatHistory;
import com.raltaRen.Werks.msgs.MsgChatMsg;
import com.raltaRen.Werks.msgs.MsgClearAll;
import com.raltaRen.Werks.msgs.MsgClearPendingHP;
import com.raltaRen.Werks.msgs.MsgClearPhantoms;
import com.raltaRen.Werks.msgs.MsgClearTargetList;
import com.raltaRen.Werks.msgs.MsgClientAway;
import com.raltaRen.Werks.msgs.MsgClientOptions;
import com.raltaRen.Werks.msgs.MsgClientPointer;
import com.raltaRen.Werks.msgs.MsgClientStatus;
import com.raltaRen.Werks.msgs.MsgClientUpdateItem;
import com.raltaRen.Werks.msgs.MsgControlIcon;
import com.raltaRen.Werks.msgs.MsgCurrentHp;
import com.raltaRen.Werks.msgs.MsgCustomDice;
import com.raltaRen.Werks.msgs.MsgDPI;
import com.raltaRen.Werks.msgs.MsgDeleteDrawnItem;
import com.raltaRen.Werks.msgs.MsgDescNames;
import com.raltaRen.Werks.msgs.MsgDescription;
import com.raltaRen.Werks.msgs.MsgDisconnect;
import com.raltaRen.Werks.msgs.MsgDoc;
import com.raltaRen.Werks.msgs.MsgDragEnd;
import com.raltaRen.Werks.msgs.MsgDragStart;
import com.raltaRen.Werks.msgs.MsgDrawnItem;
import com.raltaRen.Werks.msgs.MsgDropIcon;
import com.raltaRen.Werks.msgs.MsgEffectMsg;
import com.raltaRen.Werks.msgs.MsgEffects;
import com.raltaRen.Werks.msgs.MsgEnablePaint;
import com.raltaRen.Werks.msgs.MsgEvent;
import com.raltaRen.Werks.msgs.MsgFace;
import com.raltaRen.Werks.msgs.MsgFieldUpdate;
import com.raltaRen.Werks.msgs.MsgFlashIcon;
import com.raltaRen.Werks.msgs.MsgFogOfWar;
import com.raltaRen.Werks.msgs.MsgFullDesc;
import com.raltaRen.Werks.msgs.MsgGmPointer;
import com.raltaRen.Werks.msgs.MsgGreeting;
import com.raltaRen.Werks.msgs.MsgGridOn;
import com.raltaRen.Werks.msgs.MsgGridType;
import com.raltaRen.Werks.msgs.MsgHostility;
import com.raltaRen.Werks.msgs.MsgIconCurrentImage;
import com.raltaRen.Werks.msgs.MsgIconInit;
import com.raltaRen.Werks.msgs.MsgIconPicked;
import com.raltaRen.Werks.msgs.MsgIconRotation;
import com.raltaRen.Werks.msgs.MsgIconScale;
import com.raltaRen.Werks.msgs.MsgIconSize;
import com.raltaRen.Werks.msgs.MsgInit;
import com.raltaRen.Werks.msgs.MsgItemEffect;
import com.raltaRen.Werks.msgs.MsgItemHeld;
import com.raltaRen.Werks.msgs.MsgItemHidden;
import com.raltaRen.Werks.msgs.MsgItemLocked;
import com.raltaRen.Werks.msgs.MsgItemOpacity;
import com.raltaRen.Werks.msgs.MsgItemStacking;
import com.raltaRen.Werks.msgs.MsgItemVisibility;
import com.raltaRen.Werks.msgs.MsgMap;
import com.raltaRen.Werks.msgs.MsgMapScale;
import com.raltaRen.Werks.msgs.MsgMarchingOrder;
import com.raltaRen.Werks.msgs.MsgMasterMode;
import com.raltaRen.Werks.msgs.MsgMoveItem;
import com.raltaRen.Werks.msgs.MsgMsg;
import com.raltaRen.Werks.msgs.MsgNakMsg;
import com.raltaRen.Werks.msgs.MsgNote;
import com.raltaRen.Werks.msgs.MsgObscureAll;
import com.raltaRen.Werks.msgs.MsgObscureOn;
import com.raltaRen.Werks.msgs.MsgPaint;
import com.raltaRen.Werks.msgs.MsgPaintImage;
import com.raltaRen.Werks.msgs.MsgPendingFake;
import com.raltaRen.Werks.msgs.MsgPendingHP;
import com.raltaRen.Werks.msgs.MsgPickIcon;
import com.raltaRen.Werks.msgs.MsgPing;
import com.raltaRen.Werks.msgs.MsgPingStats;
import com.raltaRen.Werks.msgs.MsgPong;
import com.raltaRen.Werks.msgs.MsgPublicSheet;
import com.raltaRen.Werks.msgs.MsgRejectFile;
import com.raltaRen.Werks.msgs.MsgRemoveChar;
import com.raltaRen.Werks.msgs.MsgRemoveClient;
import com.raltaRen.Werks.msgs.MsgRemoveDragPoint;
import com.raltaRen.Werks.msgs.MsgRemoveIconItem;
import com.raltaRen.Werks.msgs.MsgRemoveInit;
import com.raltaRen.Werks.msgs.MsgRemoveItem;
import com.raltaRen.Werks.msgs.MsgRemoveTarget;
import com.raltaRen.Werks.msgs.MsgRenameClient;
import com.raltaRen.Werks.msgs.MsgReplaceNote;
import com.raltaRen.Werks.msgs.MsgReqMap;
import com.raltaRen.Werks.msgs.MsgReqMapNak;
import com.raltaRen.Werks.msgs.MsgRevealArea;
import com.raltaRen.Werks.msgs.MsgRevealCircle;
import com.raltaRen.Werks.msgs.MsgRevealRect;
import com.raltaRen.Werks.msgs.MsgRound;
import com.raltaRen.Werks.msgs.MsgRoundPanel;
import com.raltaRen.Werks.msgs.MsgRoundPanelChanged;
import com.raltaRen.Werks.msgs.MsgSetLeader;
import com.raltaRen.Werks.msgs.MsgShowInTree;
import com.raltaRen.Werks.msgs.MsgSound;
import com.raltaRen.Werks.msgs.MsgSpecialNote;
import com.raltaRen.Werks.msgs.MsgSpellEffect;
import com.raltaRen.Werks.msgs.MsgSpellEffects;
import com.raltaRen.Werks.msgs.MsgStartupFinished;
import com.raltaRen.Werks.msgs.MsgStowed;
import com.raltaRen.Werks.msgs.MsgUpdateItem;
import com.raltaRen.Werks.msgs.MsgUserState;
import com.raltaRen.Werks.msgs.MsgVersion;
import com.raltaRen.Werks.msgs.MsgXP;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

public class SendMsg
{

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
	 * case, so the role is fixed by the launch options rather than by any field here.
	 */
	private static boolean isMaster()
	{
		return Boolean.getBoolean("raltaRen.isMaster");
	}

	/**
	 * The single link from this process to the master, shared by every static method; null means
	 * none of the client-side forwarding paths below send anything.
	 */
	private static MasterConnection masterConnection = null;

	public static void setMasterConnection(MasterConnection mc)
	{
		masterConnection = mc;
	}

	public static MasterConnection getMasterConnection()
	{
		return masterConnection;
	}

	public static void closeMasterConnection()
	{
		// The field is cleared before closeConnection runs, so isMasterConnectionValid already
		// returns false for other callers while the old connection shuts down.
		MasterConnection mc = masterConnection;
		masterConnection = null;
		if(mc != null)
		{
			mc.closeConnection();
		}
	}

	/**
	 * Both checks are needed: a non-null connection may still report itself invalid, and every
	 * forwarding method below uses this as its only guard.
	 */
	public static boolean isMasterConnectionValid()
	{
		return masterConnection != null && masterConnection.isValid();
	}

	//////////////////////////////////////////////////////////
	/////   Functions called both by client and Master   //////     
	//////////////////////////////////////////////////////////

	public static void mapperVersion(ClientWorker cw)
	{
		// Sends the version taken from Mapper.csp to one client; a null worker broadcasts to every
		// client through the private sendMsg overload.
		sendMsg(cw, new MsgVersion(Mapper.csp));
	}

	public static void nakMsg(ClientWorker cw)
	{
		sendMsg(cw, new MsgNakMsg("Sorry, inter-client chat has been disabled by the Master."));
	}

	public static void chatMsg(BaseIcon bi, boolean chat_as, boolean special, Color c, String dmMsg, String cMsg, boolean toAll)
	{
		// Extended chat call is only forwarded to the master; with no valid connection the message
		// is dropped and no error is raised.
		if(isMasterConnectionValid())
		{
			masterConnection.sendChatMsg(bi, chat_as, special, c, dmMsg, cMsg, toAll);
		}
	}

	public static void requestDesc(String key)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.requestDesc(key);
		}
	}

	public static void pickIcon(BaseIcon bi)
	{
		// A pick request goes only to the master; on the master side itself nothing is sent
		// because the connection is normally absent.
		if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgPickIcon(bi));
		}
	}

	public static void chatMsg(BaseIcon bi, Color c, String msg, boolean toAll)
	{
		// Defaults byIcon to false.
		chatMsg(bi, c, msg, toAll, false);
	}

	public static void chatMsg(BaseIcon bi, Color c, String msg, boolean toAll, boolean byIcon)
	{
		// On the master the toAll flag is ignored: chatToMapOnly alone decides between the clients
		// on the current map and all clients. A null icon is sent as id -1.
		if(isMaster())
		{
			if(Mapper.config.chatToMapOnly())
			{
				sendMsg(Mapper.getCurrentMap(), 
					new MsgChatMsg(bi != null ? bi.getId() : -1, c, msg, byIcon));
			}
			else
			{
				sendMsg(new MsgChatMsg(bi != null ? bi.getId() : -1, c, msg, byIcon));
			}
		}
		else if(isMasterConnectionValid())
		{
			// A client hands the text and flags to the connection, which builds its own message,
			// so byIcon is not passed on this path.
			masterConnection.sendChatMsg(bi, c, msg, toAll);
		}
	}

	/**
	 * No role check here: the message always goes out to connected clients, with a null sender id
	 * and -1 when no icon speaks.
	 */
	public static void chatMsg(BaseIcon bi, Color c, String msg)
	{
		if(Mapper.config.chatToMapOnly())
		{
			sendMsg(Mapper.getCurrentMap(), 
				new MsgChatMsg(null, bi != null ? bi.getId() : -1, c, msg));
		}
		else
		{
			sendMsg(new MsgChatMsg(null, bi != null ? bi.getId() : -1, c, msg));
		}		
	}

	public static void chatMsg(ClientWorker from, ClientWorker to, BaseIcon bi, Color c, String msg)
	{
		// A null recipient is not an error: sendMsg(ClientWorker, ...) broadcasts to every client
		// when the worker is null. A null sender is sent as a null id.
		sendMsg(to, new MsgChatMsg(from != null ? from.getID() : null, bi != null ? bi.getId() : -1, c, msg));		
	}

	public static void replaceNote(String note)
	{
		// The master pushes the replacement note to every client, while a client asks the master
		// to do it through its connection.
		if(isMaster())
		{
			sendMsg(new MsgReplaceNote(note));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.replaceNote(note);
		}
	}

	public static void ping() 
	{
		// Ping and pong follow the same split: the master addresses clients directly, a client
		// only talks to the master.
		if(isMaster())
		{
			sendMsg(new MsgPing());
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.sendPing();
		}
	}

	public static void pong(ClientWorker cw) 
	{
		if(isMaster())
		{
			// Replies to the one client that pinged; with a null cw it would reach every client.
			sendMsg(cw, new MsgPong());
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.sendPong();
		}
	}

	//////////////////////////////////////////////////////////
	//////////////////////  Client side code    //////////////     
	//////////////////////////////////////////////////////////

	public static void requestStartupInfo(boolean needsMap)
	{
		// needsMap is passed through so the master can decide whether to include a map in the
		// startup data.
		if(isMasterConnectionValid())
		{
			masterConnection.requestStartupInfo(needsMap);
		}
	}

	public static void releaseIcon(long id)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.releaseIcon(id);
		}
	}

	public static void setAvatar(ClientWorker w)
	{
		// The master broadcasts the avatar of the given worker; a client ignores w and reports its
		// own id and the avatar stored in its config.
		if(isMaster())
		{
			sendMsg(new MsgAvatar(w));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgAvatar(ClientTop.getInstance().getID(), Mapper.config.getAvatar()));
		}
	}

	//////////////////////////////////////////////////////
	///////////////  Mapper side code   //////////////////
	/////////////////////////////////////////////////////

	public static void avatars(ClientWorker w) 
	{
		// toArray with an empty array argument returns a new array, so stripping names below
		// changes only this copy and not the list held by TopLevel. Nothing is sent when there are
		// no names.
		String[] oo = TopLevel.getInstance().getAvatarNames().toArray(new String[0]);
		if(oo != null && oo.length > 0)
		{
			for(int i = 0; i < oo.length; i++){
				oo[i] = FileUtil.stripContent(oo[i]);
			}
			sendMsg(w, new MsgAvatars(oo));
		}
	}

	public static void calendar(ClientWorker w) 
	{
		// Sends the calendar-enabled flag together with the calendar icon held by the Mapper
		// instance.
		sendMsg(w, new MsgCalendar(Mapper.config.calendarEnabled(), Mapper.getInstance().calIcon));
	}

	public static void calEvents(ArrayList al) 
	{
		sendMsg(new MsgCalEvents(al));
	}

	public static void roundPanel(ClientWorker w) 
	{
		// Only tells the client about the round panel when one exists on this side.
		if(Mapper.roundPanel != null)
		{
			sendMsg(w, new MsgRoundPanel());
		}
	}

	public static void startupFinished(ClientWorker w) 
	{
		sendMsg(w, new MsgStartupFinished());
	}

	public static void chatColours(ClientWorker w)
	{
		Config cfg = Mapper.config;
		// Seven colour and flag pairs are passed in a fixed order; the MsgChatColours constructor
		// must receive them in that same order.
		sendMsg(w, new MsgChatColours(cfg.atkColour(), cfg.useAtkColour(), 
		cfg.dmgColour(), cfg.useDmgColour(), cfg.emColour(), cfg.useEmColour(),
		cfg.healColour(), cfg.useHealColour(), cfg.rollColour(), cfg.useRollColour(),
		cfg.spellColour(), cfg.useSpellColour(), cfg.exprColour(), cfg.useExprColour()));
	}

	public static void chatHistory(ClientWorker w)
	{
		sendMsg(w, new MsgChatHistory(Mapper.chatPanel.getClientChatHistory()));
	}

	public static void charList(ClientWorker w)
	{
		sendMsg(w, new MsgCharList(TopLevel.getInstance().getCharacterIcons()));
	}

	public static void docImages(ClientWorker w)
	{
		TopLevel tl = TopLevel.getInstance();
		// Holding the tree-model lock keeps the walk stable against other code that locks the same
		// model while changing it.
		synchronized(tl.getTreeModel())
		{
			// Walks the icon tree from the root, following getNextNode until it returns null, so
			// every node is visited once.
			for(BaseIcon bi = (BaseIcon)tl.getTreeModel().getRoot(); bi != null; bi = (BaseIcon)bi.getNextNode())
			{
				// Only mutable media icons already marked as sent are re-sent, and the cast relies
				// on such icons being DocIcons.
				if(bi.isMedia() && bi.isMutable() && ((DocIcon)bi).sent)
				{
					sendMsg(w, new MsgDoc((DocIcon)bi, true));
				}
			}
		}
	}

	public static void disconnect(ClientWorker w) 
	{
		sendMsg(w, new MsgDisconnect());
	}
	
	public static void effects(ClientWorker w)
	{
		sendMsg(w, new MsgEffects(Mapper.csp.effects()));
	}

	public static void spellEffects(ClientWorker w) {
		sendMsg(w, new MsgSpellEffects(Mapper.getExternalSpellEffects()));
	}

	public static void csDef(ClientWorker w) {
		sendMsg(w, new MsgCSDef(Mapper.csp));
	}
	
	public static void greeting(ClientWorker w)
	{
		// Returns early only when both the config greeting and the TopLevel greeting are invalid;
		// if either is valid both sets are sent, even if one is empty.
		if(!Mapper.config.validGreeting() && 
			!TopLevel.getInstance().validGreeting()) return;
		ImgIcon cii = new ImgIcon();
		ImgIcon gii = new ImgIcon();
		SoundIcon csi = new SoundIcon();
		SoundIcon gsi = new SoundIcon();

		// The first set of text, image and sound comes from TopLevel, the second from the config,
		// and MsgGreeting takes them in that pairing.
		String cmsg = TopLevel.getInstance().greetingMsg;
		cii.setFileName(TopLevel.getInstance().greetingImage);
		csi.setFileName(TopLevel.getInstance().greetingSound);
		String gmsg = Mapper.config.getGreeting();
		gii.setFileName(Mapper.config.getGreetingImage());
		gsi.setFileName(Mapper.config.getGreetingSound());
		
		sendMsg(w, new MsgGreeting(cmsg, gmsg, cii, gii, csi, gsi));
	}
	
	public static void customDice(ClientWorker w)
	{
		sendMsg(w, new MsgCustomDice(Mapper.config.getDice()));
	}

	public static void message(ClientWorker cw, String msg)
	{
		// The message is stamped with the master client's id as its sender.
		sendMsg(cw, new MsgMsg(TopLevel.getInstance().masterClient.getID(), msg));
	}

	public static void message(BaseIcon bi, String msg)
	{
		// The cast assumes bi is a ClientIcon; any other icon type throws ClassCastException.
		message(((ClientIcon)bi).client, msg);
	}

	public static void mapToSelected(BaseIcon bi) 
	{
		// Only mutable player icons are handled; null or other icons are ignored.
		if(bi != null && bi.isPlayer() && bi.isMutable())
		{
			mapToSelected(((ClientIcon)bi).client);
		}
	}

	public static void enableMasterMode(BaseIcon bi) 
	{
		if(bi != null && bi.isPlayer() && bi.isMutable())
		{
			ClientWorker cw = ((ClientIcon)bi).client;
			// Flips the mode on the worker first, then sends the new value, so the client and the
			// master agree on the state after the toggle.
			cw.setMasterMode(!cw.masterMode());
			sendMsg(cw, new MsgMasterMode(cw.masterMode()));
		}
	}

	public static void mapToSelected(ClientWorker cw) 
	{
		TopLevel tl = TopLevel.getInstance();
		// The map point is fixed before the worker records the map, so map-filtered sends that
		// follow already include this client.
		tl.map.setMapPoint();
		cw.setMap(tl.map);
		sendMsg(cw, new MsgMap(tl.map));
	}
	
	public static void map()
	{
		TopLevel tl = TopLevel.getInstance();
		tl.map.setMapPoint();
		// The broadcast overload also sets each worker's map when it sees a MsgMap, so every
		// client is then counted as viewing this map.
		sendMsg(new MsgMap(tl.map));
	}

	public static void reqMap(ClientWorker cw, MapDisplay md)
	{
		// A null map answers with a negative reply instead of a map.
		if(md != null)
		{
			md.setMapPoint();
			if(Mapper.config.anncEvents())
			{
				// When event announcements are on, a special emote in the requester's colour tells
				// the master and the players which map is being sent, before the map itself is
				// queued.
				ChatMsg msg = new ChatMsg();
				msg.setIgnoreChatter(true);
				msg.setCw(cw);
				msg.setSpecial(true);
				msg.setColor(cw.getChatColour());
				msg.setMasterMsg("/em is receiving the map "+md.getMapIcon().getName(false)+"...");
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
			// Recording the map on the worker before queuing means later map-scoped messages for
			// md reach this client.
			cw.setMap(md);
			sendMsg(cw, new MsgReqMap(md));
		}
		else
		{
			sendMsg(cw, new MsgReqMapNak());
		}
	}
	
	public static void fogOfWar(MapDisplay md, boolean b)
	{
		sendMsg(md, new MsgFogOfWar(b));
	}

	public static void browsableIcons(ClientWorker cw, MsgBrowseIcons msg)
	{
		// Passes an already built message straight to one client.
		sendMsg(cw, msg);
	}

	public static void armed(BaseIcon bi, String tag, int row, boolean armed)
	{
		if(isMaster())
		{
 			// PCs are sent to every client, other icons only to clients viewing the icon's parent
 			// map; a null parent map sends nothing.
 			if(bi.isPC())
			{
				sendMsg(new MsgArmed(bi.getId(), tag, row, armed));
			}
			else
			{
				sendMsg(bi.getParentMap(), new MsgArmed(bi.getId(), tag, row, armed));
			}
			// Plays the armed or disarmed sound, and the first argument tells playSound whether
			// the icon is both visible and broadcast.
			if(armed)
			{
				TopLevel.getInstance().playSound(bi.isVisible() && bi.getBroadcast(),
					Mapper.csp.armedSound());
			}
			else
			{
				TopLevel.getInstance().playSound(bi.isVisible() && bi.getBroadcast(),
					Mapper.csp.disarmedSound());				
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgArmed(bi.getId(), tag, row, armed));
		}
		// Fires on both sides and even when nothing was sent, so local panels refresh after every
		// change.
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public static void armed(ClientWorker cw, MsgArmed msg)
	{
		// Relays a change made by one client to all other clients, so the sender does not get its
		// own update back.
		sendMsgToOthers(cw, msg);
	}

	public static void stowed(BaseIcon bi, String tag, int row, boolean stowed)
	{
		// Same routing as armed, without any sound.
		if(isMaster())
		{
 			if(bi.isPC())
			{
				sendMsg(new MsgStowed(bi.getId(), tag, row, stowed));
			}
			else
			{
				sendMsg(bi.getParentMap(), new MsgStowed(bi.getId(), tag, row, stowed));
 			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgStowed(bi.getId(), tag, row, stowed));		
 		}
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public static void stowed(ClientWorker cw, MsgStowed msg)
	{
		sendMsgToOthers(cw, msg);
	}

	public static void available(BaseIcon bi, String tag, int row, boolean available)
	{
		// Same routing as armed and stowed, for the available flag.
		if(isMaster())
		{
 			if(bi.isPC())
			{
				sendMsg(new MsgAvailable(bi.getId(), tag, row, available));
			}
			else
			{
				sendMsg(bi.getParentMap(), new MsgAvailable(bi.getId(), tag, row, available));
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgAvailable(bi.getId(), tag, row, available));
 		}
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public static void available(ClientWorker cw, MsgAvailable msg)
	{
		sendMsgToOthers(cw, msg);
	}

	public static void iconPicked(BaseIcon bi){
		// Broadcasts to every client with no role check.
		sendMsg(new MsgIconPicked(bi));
	}

	public static void sound(boolean toClients, boolean toMaster, String snd)
	{
		// Only a client forwards this; the master has no connection and the call does nothing
		// there.
		if(isMasterConnectionValid())
		{
			masterConnection.sendSoundToMaster(toClients, toMaster, snd);
		}
	}

	public static void soundFile(MapDisplay md, String snd)
	{
		// All sound helpers are gated by the sendSounds setting; when it is off the call is
		// silently skipped.
		if(Mapper.config.sendSounds())
		{
			SoundIcon si = new SoundIcon();
			si.setFileName(FileUtil.stripContent(snd));
			// A null map sends the sound to every client instead of to none.
			if(md != null)
			{
				sendMsg(md, new MsgSound(si));
			}
			else
			{
				sendMsg(new MsgSound(si));
			}
		}
	}
	
	public static void soundFile(ClientWorker cw, String snd)
	{
		if(Mapper.config.sendSounds())
		{
			SoundIcon si = new SoundIcon();
			si.setFileName(FileUtil.stripContent(snd));
			sendMsg(cw, new MsgSound(si));
		}
	}
	
	public static void soundFileToOthers(ClientWorker cw, String snd)
	{
		if(Mapper.config.sendSounds())
		{
			SoundIcon si = new SoundIcon();
			si.setFileName(FileUtil.stripContent(snd));
			sendMsgToOthers(cw, new MsgSound(si));
		}
	}
	
	public static void soundFile(ClientWorker cw, DocIcon di)
	{
		if(Mapper.config.sendSounds())
		{
			SoundIcon si = new SoundIcon();
			// Unlike the string variants, the file name is taken from the DocIcon without
			// stripContent.
			si.setFileName(di.getFileName());
			sendMsg(cw, new MsgSound(si));
		}
	}

	public static void docImage(ClientWorker cw, BaseIcon bi) {
		sendMsg(cw, new MsgDoc((DocIcon)bi, false));
	}

	public static void reveal(MapArea ma, boolean reveal)
	{
		// Reveal and area helpers always target the map currently selected in Mapper, not a map
		// given by the caller.
		sendMsg(Mapper.getCurrentMap(), new MsgRevealArea(ma, reveal));
	}

	public static void reveal(Rectangle r, boolean reveal)
	{
		sendMsg(Mapper.getCurrentMap(), new MsgRevealRect(r, reveal));			
	}

	public static void reveal(Shape c, boolean reveal, boolean rect)
	{
		// Only the x, y and width of the shape's bounding box are sent; the height is not sent,
		// and the rect flag tells the receiver which shape to build.
		Rectangle2D r = c.getBounds2D();
		sendMsg(Mapper.getCurrentMap(), new MsgRevealCircle(r.getX(), r.getY(), r.getWidth(), reveal, rect));
	}

	public static void area(MapArea area, boolean c_area)
	{
		if(area != null)
		{
			sendMsg(Mapper.getCurrentMap(), new MsgArea(area, c_area));
		}
	}

	public static void clientArea(ClientWorker cw, MapArea area)
	{
		// Tells the other clients on the sender's map about an area it drew; with no map nothing
		// is sent.
		sendMsgToOthers(cw, cw.getMap(), new MsgArea(area , true));
	}

	public static void dpi() 
	{
		// Sends the DPI value together with the unit setting to all clients.
		sendMsg(new MsgDPI(Mapper.dpi, Mapper.config.siUnits()));
	}

	public static void startDrag(ClientWorker w, BaseIcon bi, MsgDragStart mds)
	{
		// Relays a client's drag start to the others on the icon's map so they see it move.
		sendMsgToOthers(w, bi.getParentMap(), mds);
	}

	public static void startDrag(ClientWorker w, BaseIcon bi)
	{
		if(isMaster())
		{
			// The master sends the icon's current map location and drag delay, and the trailing
			// true is part of this master-built message.
			Point2D pp = bi.getMapLocation();
			sendMsgToOthers(w, bi.getParentMap(), 
				new MsgDragStart(bi.getId(), pp.getX(), pp.getY(), bi.getDragDelay(), true));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.sendDragStartToMaster(bi);
		}
	}

	public static void endDrag(ClientWorker w, BaseIcon bi, MsgDragEnd mde)
	{
		sendMsgToOthers(w, bi.getParentMap(), mde);
	}

	public static void endDrag(ClientWorker w, BaseIcon bi)
	{
		if(isMaster())
		{
			// Same pattern as startDrag: the master reports the final location to the others on
			// the map, a client tells the master.
			Point2D pp = bi.getMapLocation();
			sendMsgToOthers(w, bi.getParentMap(), 
				new MsgDragEnd(bi.getId(), pp.getX(), pp.getY()));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.sendDragEndToMaster(bi);
		}
	}

	public static void moveItem(ClientWorker w, BaseIcon bi, MsgMoveItem mmi)
	{
		sendMsgToOthers(w, bi.getParentMap(), mmi);
	}

	public static void moveItem(ClientWorker w, BaseIcon bi)
	{
		if(isMaster())
		{
			// The cast assumes getMapLocation returns a Point2D.Double; any other Point2D subtype
			// throws ClassCastException.
			sendMsgToOthers(w, bi.getParentMap(), 
				new MsgMoveItem(bi.getId(), (Point2D.Double)bi.getMapLocation()));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.sendMoveItemToMaster(bi);
		}
	}

	public static void xp(BaseIcon bi)
	{
		// No role check: sends the pending XP of the icon using the usual PC or map routing.
		if(bi.isPC())
		{
			sendMsg(new MsgXP(bi.getId(), bi.getPendingXP()));
		}
		else
		{
			sendMsg(bi.getParentMap(), new MsgXP(bi.getId(), bi.getPendingXP()));
		}
	}

	public static void xp(BaseIcon bi, XPAward xpa)
	{
		// A client sends a specific award to the master rather than the pending total.
		if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgXP(bi.getId(), xpa));
		}
	}

	public static void mapScale(MapDisplay md, double us, double um, double gridSize)
	{
		sendMsg(md, new MsgMapScale(us, um, gridSize));
	}

	public static void obscureAll(MapDisplay md, int s)
	{
		// Fires MapObscure after queuing, even when md is null and no client was reached.
		sendMsg(md, new MsgObscureAll(s));
		Mapper.getInstance().firePropertyChange("MapObscure");
	}

	public static void obscureOn(MapDisplay md, boolean s, boolean cs, boolean fow)
	{
		sendMsg(md, new MsgObscureOn(s, cs, fow));
	}

	public static void gridOn(MapDisplay md, boolean s)
	{
		sendMsg(md, new MsgGridOn(s));
	}

	public static void itemOpacity(MapDisplay md, BaseIcon bi, int o)
	{
		// PCs go to all clients; other icons go to md, which may differ from the icon's own parent
		// map.
		if(bi.isPC())
		{
			sendMsg(new MsgItemOpacity(bi.getId(), o));
		}
		else
		{
			sendMsg(md, new MsgItemOpacity(bi.getId(), o));
		}
	}
	
	public static void itemLocked(BaseIcon bi)
	{
		// Sends the icon's current locked field to its map's clients.
		sendMsg(bi.getParentMap(), new MsgItemLocked(bi.getId(), bi.locked));
	}
	
	public static void marchingOrder(MapDisplay md, BaseIcon bi, int i)
	{
		sendMsg(md, new MsgMarchingOrder(bi.getId(), i));
	}

	public static void hostility(MapDisplay md, BaseIcon bi)
	{
		if(bi.isPC())
		{
			sendMsg(new MsgHostility(bi.getId(), bi.getHostility()));
		}
		else
		{
			sendMsg(md, new MsgHostility(bi.getId(), bi.getHostility()));
		}
	}
	
	public static void itemVisibility(MapDisplay md, BaseIcon bi, boolean s)
	{
		if(isMaster())
		{
			// Unlike most helpers, a null map broadcasts to every client instead of sending
			// nothing.
			if(bi.isPC() || md == null)
			{
				sendMsg(new MsgItemVisibility(bi.getId(), s));
			}
			else
			{
				sendMsg(md, new MsgItemVisibility(bi.getId(), s));
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgItemVisibility(bi.getId(), s));
		}
	}
	
	public static void pendingFake(BaseIcon bi, String pendingFake)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsg(new MsgPendingFake(bi.getId(), pendingFake));
			}
			else
			{
				sendMsg(bi.getParentMap(), new MsgPendingFake(bi.getId(), pendingFake));
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgPendingFake(bi.getId(), pendingFake));
		}
	}
	
	public static void showInTree(BaseIcon bi)
	{
		// PCs always go to everyone; playable icons go to their map or, with no map, to everyone;
		// any other icon sends nothing.
		if(bi.isPC())
		{
			sendMsg(new MsgShowInTree(bi.getId(), bi.showInTree()));
		}
		else if(bi.isPlayableIcon())
		{
			if(bi.getParentMap() != null)
			{
				sendMsg(bi.getParentMap(), new MsgShowInTree(bi.getId(), bi.showInTree()));
			}
			else
			{
				sendMsg(new MsgShowInTree(bi.getId(), bi.showInTree()));
			}
		}
	}
	
	public static void publicSheet(BaseIcon bi)
	{
		if(bi.isPC())
		{
			sendMsg(new MsgPublicSheet(bi.getId(), bi.sheetIsPublic()));
		}
		else
		{
			sendMsg(bi.getParentMap(), new MsgPublicSheet(bi.getId(), bi.sheetIsPublic()));
		}
	}

	public static void itemEffect(BaseIcon bi, boolean do_reload)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsg(new MsgItemEffect(bi.getId(), bi.getRawEffects(), do_reload));
			}
			else
			{
				sendMsg(bi.getParentMap(), new MsgItemEffect(bi.getId(), bi.getRawEffects(), do_reload));
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgItemEffect(bi.getId(), bi.getRawEffects(), do_reload));
		}
		// PropChanged fires on both sides and even when no connection exists.
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public static void itemEffect(ClientWorker cw, BaseIcon bi, boolean do_reload)
	{
		if(bi.isPC())
		{
			// Relay variant used when the change arrived from a client: the same routing, but the
			// originating client is skipped.
			sendMsgToOthers(cw, new MsgItemEffect(bi.getId(), bi.getRawEffects(), do_reload));
		}
		else
		{
			sendMsgToOthers(cw, bi.getParentMap(), new MsgItemEffect(bi.getId(), bi.getRawEffects(), do_reload));
		}
	}
	
	public static void itemHeld(BaseIcon bi, boolean s)
	{
		if(bi.isPC())
		{
			sendMsg(new MsgItemHeld(bi.getId(), s));
		}
		else
		{
			sendMsg(bi.getParentMap(), new MsgItemHeld(bi.getId(), s));
		}
	}

	public static void itemUserState(BaseIcon bi, boolean s)
	{
		if(bi.isPC())
		{
			sendMsg(new MsgUserState(bi.getId(), s));
		}
		else
		{
			sendMsg(bi.getParentMap(), new MsgUserState(bi.getId(), s));
		}
	}
	
	public static void itemBlurryState(BaseIcon bi, boolean s)
	{
		if(bi.isPC())
		{
			sendMsg(new MsgBlurryState(bi.getId(), s));
		}
		else
		{
			sendMsg(bi.getParentMap(), new MsgBlurryState(bi.getId(), s));
		}		
	}
	
	public static void itemHidden(BaseIcon bi, boolean force)
	{
		// force sends the hidden state to every client even for icons that are not PCs.
		if(bi.isPC() || force) 
		{
			sendMsg(new MsgItemHidden(bi.getId(), bi.isHidden()));
		}
		else
		{
			sendMsg(bi.getParentMap(), new MsgItemHidden(bi.getId(), bi.isHidden()));
		}
	}
	
	public static void iconFace(BaseIcon bi)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsg(new MsgFace(bi.getId(), bi.getFace()));
			}
			else
			{			
				sendMsg(bi.getParentMap(), new MsgFace(bi.getId(), bi.getFace()));
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgFace(bi.getId(), bi.getFace()));
		}
	}
	
	public static void iconFace(ClientWorker cw, BaseIcon bi)
	{
		if(bi.isPC())
		{
			sendMsgToOthers(cw, new MsgFace(bi.getId(), bi.getFace()));
		}
		else
		{			
			sendMsgToOthers(cw, bi.getParentMap(), new MsgFace(bi.getId(), bi.getFace()));
		}
	}

	public static void clearTargetList(BaseIcon obi)
	{
		if(isMaster())
		{
			// Target lists go only to clients on the icon's map, even for PCs.
			sendMsg(obi.getParentMap(), new MsgClearTargetList(obi.getId()));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgClearTargetList(obi.getId()));
		}
	}

	public static void itemStacking(MapDisplay md, long id, boolean is_icon, boolean to_back)
	{
		sendMsg(md, new MsgItemStacking(id, is_icon, to_back));
	}
			
	public static void fullDesc(MapDisplay md, BaseIcon bi, boolean s)
	{
		if(bi.isPC())
		{
			sendMsg(new MsgFullDesc(bi.getId(), s));
		}
		else
		{
			sendMsg(md, new MsgFullDesc(bi.getId(), s));
		}
	}

	public static void gridType(MapDisplay md) 
	{
		sendMsg(md, new MsgGridType(md));
	}

	public static void mapChanged(MapDisplay md)
	{
		sendMsg(md, new MsgMap(md));
	}

	public static void newItem(MapDisplay md, BaseIcon icon, boolean from_map)
	{
		//Add to the client character lists
		if(icon.isPC() && !from_map)
		{
			// A PC that arrives from a map is not added again, while one that does not come from a
			// map gets both this message and the item message below.
			sendMsg(new MsgAddChar(icon));
		}
		
		//Encounter table, and map entries are not added to the client
		if(!icon.isEncounter() && !icon.isMapLink())
		{
			sendMsg(md, new MsgAddItem(icon));
		}
	}
	
	public static void updatedItem(BaseIcon bi)
	{
		if(isMaster())
		{
			// PCs and icons whose type changed go to everyone. The flag is cleared after sending,
			// so a type change is broadcast only once and later updates fall back to map routing.
			if(bi.isPC() || bi.typeChanged())
			{
				sendMsg(new MsgUpdateItem(bi));
				bi.setTypeChanged(false);
			}
			else
			{
				if(bi.getParentMap() == null)
				{
					//Find the nearest containing icon that is on a map
					BaseIcon tbi = bi.parentIcon;
					// Example: an item inside a bag carried by an NPC on map A has no map itself;
					// the loop skips the bag, finds the NPC, and sends to A's clients. If no
					// ancestor is on a map, nothing is sent.
					while(tbi != null)
					{
						if(tbi.getParentMap() != null)
						{
							if(tbi.isPC())
							{
								sendMsg(new MsgUpdateItem(bi));
							}
							else
							{
								sendMsg(tbi.getParentMap(), new MsgUpdateItem(bi));
							}
							break;
						}
						tbi = tbi.parentIcon;
					}
				}
				else
				{
					sendMsg(bi.getParentMap(), new MsgUpdateItem(bi));				
				}
			}
		}
		else if(isMasterConnectionValid())
		{
			// A client first rebuilds the round panel's attacks so local combat data matches the
			// edit, then sends only the id, current name and current image.
			if(Mapper.roundPanel != null)
			{
				Mapper.roundPanel.setupAttacks();
			}
			masterConnection.addToQueue(new MsgClientUpdateItem(bi.getId(), bi.currentName(), bi.currentImage));
			// IconChange is fired for this icon only on the client path; the master path fires
			// nothing here.
			Mapper.getInstance().firePropertyChange(bi, "IconChange");
		}
	}
	
	public static void updatedItem(ClientWorker cw, BaseIcon bi)
	{
		if(bi.isPC())
		{
			sendMsgToOthers(cw, new MsgUpdateItem(bi));
		}
		else
		{
			sendMsgToOthers(cw, bi.getParentMap(), new MsgUpdateItem(bi));
		}
	}

	public static void iconCurrentImage(BaseIcon bi)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsg(new MsgIconCurrentImage(bi));
			}
			else
			{
				// Uses the same ancestor walk as updatedItem to find which clients can see an icon
				// that is carried rather than placed.
				if(bi.getParentMap() == null)
				{
					//Find the nearest containing icon that is on a map
					BaseIcon tbi = bi.parentIcon;
					while(tbi != null)
					{
						if(tbi.getParentMap() != null)
						{
							if(tbi.isPC())
							{
								sendMsg(new MsgIconCurrentImage(bi));
							}
							else
							{
								sendMsg(tbi.getParentMap(), new MsgIconCurrentImage(bi));
							}
							break;
						}
						tbi = tbi.parentIcon;
					}
				}
				else
				{
					sendMsg(bi.getParentMap(), new MsgIconCurrentImage(bi));				}
			}
		}
		else if(isMasterConnectionValid())
		{
			if(Mapper.roundPanel != null)
			{
				Mapper.roundPanel.setupAttacks();
			}
			masterConnection.addToQueue(new MsgIconCurrentImage(bi));
			Mapper.getInstance().firePropertyChange(bi, "IconChange");
		}
		// PropChanged fires on every path, including when no connection exists.
		Mapper.getInstance().firePropertyChange("PropChanged");
	}
	
	public static void iconCurrentImage(ClientWorker cw, BaseIcon bi)
	{
		if(bi.isPC())
		{
			sendMsgToOthers(cw, new MsgIconCurrentImage(bi));
		}
		else
		{
			sendMsgToOthers(cw, bi.getParentMap(), new MsgIconCurrentImage(bi));
		}
	}

	public static void iconInit(InitWrapper iw)
	{
		// Initiative data is always broadcast to every client.
		sendMsg(new MsgIconInit(iw));		
	}

	public static void removeInit(BaseIcon bi)
	{
		sendMsg(new MsgRemoveInit(bi.getId()));		
	}

	public static void charSheet(ClientWorker cw, BaseIcon bi)
	{
		if(isMaster())
		{
			// The master sends only the client-visible part of the sheet, to everyone except cw; a
			// null cw excludes no worker.
			if(bi.isPC())
			{
				sendMsgToOthers(cw, new MsgCharSheet(bi.getId(), bi.charSheetDataForClient()));
			}
			else
			{
				sendMsgToOthers(cw, bi.getParentMap(), new MsgCharSheet(bi.getId(), bi.charSheetDataForClient()));				
			}
		}
		else if(isMasterConnectionValid())
		{
			// A client sends the sheet to the master and refreshes its own tree node, since no
			// echo comes back to the sender.
			masterConnection.sendCharSheet(bi);
			ClientTop.getInstance().updateNode(bi);
		}
		Mapper.getInstance().firePropertyChange(bi, "PropChanged");
	}

	public static void fieldUpdate(ClientWorker cw, BaseIcon bi, int row, String tag, Object data, boolean batch)
	{
		// Note that row and tag are passed to MsgFieldUpdate in the order tag, row.
		fieldUpdate(cw, bi, new MsgFieldUpdate(bi, tag, row, data, batch));
	}

	public static void fieldUpdate(ClientWorker cw, BaseIcon bi, MsgFieldUpdate msg)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsgToOthers(cw, msg);
			}
			else
			{
				sendMsgToOthers(cw, bi.getParentMap(), msg);				
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.sendFieldUpdate(msg);
			ClientTop.getInstance().updateNode(bi);
		}
		Mapper.getInstance().firePropertyChange(bi, "PropChanged");
	}

	/**
	 * Returns false when there is no connection, so callers must treat false as failure to lock.
	 */
	public static boolean lockCharSheet(long id)
	{
		if(isMasterConnectionValid())
		{
			return masterConnection.lockCharSheet(id);
		}
		return false;
	}

	public static void unlockCharSheet(long id)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.unlockCharSheet(id);
		}
	}

	public static boolean controlIcon(BaseIcon bi, ClientWorker cw)
	{
		if(isMaster())
		{
			// The master only announces the controller to the others and always returns false; a
			// null worker is sent as an empty id.
			sendMsgToOthers(cw, new MsgControlIcon(bi.getId(),cw != null ? cw.getID() : ""));
		}
		else if(isMasterConnectionValid())
		{
			return masterConnection.controlIcon(bi.getId());
		}
		return false;
	}
	
	public static void adjustHitPoints(MapDisplay md, BaseIcon icon, int[] adj)
	{
		// Copies the int array into boxed Integers, e.g. {5, -3} becomes {5, -3}, because the
		// message takes Integer[].
		Integer[] adji = new Integer[adj.length];
		for(int i = 0; i < adj.length; i++){ adji[i] = adj[i]; }
		if(isMaster())
		{
			if(icon.isPC())
			{
				sendMsg(new MsgAdjustHp(icon.getId(), adji));
			}
			else
			{
				sendMsg(md, new MsgAdjustHp(icon.getId(), adji));
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgAdjustHp(icon.getId(), adji));
		}		
	}

	public static void setHitPoints(BaseIcon icon, Integer[] adj)
	{
		// Does nothing on a client; only the master sets hit points directly.
		if(isMaster())
		{
			if(icon.isPC())
			{
				sendMsg(new MsgCurrentHp(icon.getId(), adj));
			}
			else
			{
				sendMsg(icon.getParentMap(), new MsgCurrentHp(icon.getId(), adj));
			}
		}
	}

	public static void specialNote(MapDisplay md, long id, String s)
	{
		sendMsg(md, new MsgSpecialNote(id, s));
	}
	
	public static void removeItem(MapDisplay md, BaseIcon bi, boolean going_to_map, boolean same_map)
	{
		if(bi.isPC())
		{
			// A PC moving to a map is removed from the character lists with the map flags,
			// otherwise it is removed as an item; both go to everyone.
			if(going_to_map)
			{
				sendMsg(new MsgRemoveChar(bi.getId(), going_to_map, same_map));			
			}
			else
			{
				sendMsg(new MsgRemoveItem(bi.getId()));
			}
		}
		else
		{
			sendMsg(md, new MsgRemoveItem(bi.getId()));
		}
	}

	public static void removeChar(BaseIcon bi)
	{
		// Removes a PC from every client's character list without the map flags.
		sendMsg(new MsgRemoveChar(bi.getId(), false, false));
	}

	public static void clearPhantoms(MapDisplay md, long id)
	{
		sendMsg(md, new MsgClearPhantoms(id));
	}

	public static void clientOptions(ClientWorker w)
	{
		sendMsg(w, new MsgClientOptions());
	}

	public static void effectMsg(MapDisplay md, String msg)
	{
		sendMsg(md, new MsgEffectMsg(msg));
	}

	public static void addIconItem(BaseIcon obi, BaseIcon ibi)
	{
		// Container routing follows the outer icon: a PC container goes to everyone, any other to
		// its map.
		if(obi.isPC())
		{
			sendMsg(new MsgAddIconItem(obi.getId(), ibi));
		}
		else
		{
			sendMsg(obi.getParentMap(), new MsgAddIconItem(obi.getId(), ibi));			
		}
	}

	public static void removeIconItem(BaseIcon obi, BaseIcon ibi)
	{
		if(obi.isPC())
		{
			sendMsg(new MsgRemoveIconItem(obi.getId(), ibi.getId()));
		}
		else
		{
			sendMsg(obi.getParentMap(), new MsgRemoveIconItem(obi.getId(), ibi.getId()));
		}			
	}

	public static void iconRotation(BaseIcon bi, int r)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsg(new MsgIconRotation(bi.getId(), r));
			}
 			else
			{
				sendMsg(bi.getParentMap(), new MsgIconRotation(bi.getId(), r));
 			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgIconRotation(bi.getId(), r));		
 		}
	}
	
	public static void iconRotation(ClientWorker cw, BaseIcon bi, int r)
	{
		if(bi.isPC())
		{
			sendMsgToOthers(cw, new MsgIconRotation(bi.getId(), r));
		}
 		else
		{
			sendMsgToOthers(cw, bi.getParentMap(), new MsgIconRotation(bi.getId(), r));
		}
	}

	public static void rejectFile(ClientWorker cw, String file)
	{
		sendMsg(cw, new MsgRejectFile(file));
	}

	public static void acceptFile(ClientWorker cw, String file)
	{
		sendMsg(cw, new MsgAcceptFile(file));
	}

	public static void notes(String str, boolean append)
	{
		sendMsg(new MsgNote(str, append));
	}

	public static void spellEffect(BaseIcon sbi, BaseIcon ebi, String effect, String sound, SpellEffect se)
	{
		if(isMaster())
		{
			// The master sends to the source icon's map; with no source icon the map is null and
			// no client is reached.
			sendMsg(sbi != null ? sbi.getParentMap() : null, new MsgSpellEffect(sbi != null ? sbi.getId() : -1, ebi != null ? ebi.getId() : -2, effect, sound, se));
		}
		else if(isMasterConnectionValid())
		{
			// A client never forwards the SpellEffect object; only ids, effect name and sound go
			// to the master.
			masterConnection.addToQueue(new MsgSpellEffect(sbi != null ? sbi.getId() : -1, ebi != null ? ebi.getId() : -1, effect, sound, null));
		}
	}
	
	public static void spellEffect(MapDisplay md, Point2D spoint, double size, String effect, String sound, SpellEffect se)
	{
		if(isMaster())
		{
			// Point-based effect, sent to md's clients; a null md reaches no one.
			sendMsg(md, new MsgSpellEffect(spoint, size, effect, sound, se));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgSpellEffect(spoint, size, effect, sound, null));
		}
	}

	public static void spellEffect(ClientWorker cw, BaseIcon sbi, BaseIcon ebi, String effect, String sound, SpellEffect se)
	{
		// Relay variants send to the others on the map and pass the SpellEffect along.
		sendMsgToOthers(cw, sbi != null ? sbi.getParentMap() : null, new MsgSpellEffect(sbi != null ? sbi.getId() : -1, ebi != null ? ebi.getId() : -2, effect, sound, se));
	}
	
	public static void spellEffect(ClientWorker cw, MapDisplay md, Point2D spoint, double size, String effect, String sound, SpellEffect se)
	{
		sendMsgToOthers(cw, md, new MsgSpellEffect(spoint, size, effect, sound, se));
	}

	public static void initDone(BaseIcon bi)
	{
		if(isMasterConnectionValid())
		{
			// Only a client reports finished initiative, through its connection.
			masterConnection.sendInitDone(bi);
		}
	}

	public static void flashIcon(BaseIcon bi, Color colour, int delay, FlashAnimator.ImageType type)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsg(new MsgFlashIcon(bi.getId(), colour, delay, type));
			}
			else
			{
				sendMsg(bi.getParentMap(), new MsgFlashIcon(bi.getId(), colour, delay, type));
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgFlashIcon(bi.getId(), colour, delay, type));
		}
	}

	public static void flashIcon(ClientWorker cw, BaseIcon bi, Color colour, int delay, FlashAnimator.ImageType type){
		if(bi.isPC())
		{
			sendMsgToOthers(cw,new MsgFlashIcon(bi.getId(), colour, delay, type));
		}
		else
		{
			sendMsgToOthers(cw, bi.getParentMap(), new MsgFlashIcon(bi.getId(), colour, delay, type));
		}
	}

	public static void pending(BaseIcon bi, PendingDamage pd)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsg(new MsgPendingHP(bi.getId(), pd));
			}
			else
			{
				sendMsg(bi.getParentMap(), new MsgPendingHP(bi.getId(), pd));
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgPendingHP(bi.getId(), pd));
		}
		// PropChanged fires on both sides after pending damage changes.
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public static void clearPending(BaseIcon bi, boolean applied, int[] i, int[] dr_amt)
	{
		if(isMaster())
		{
			if(bi.isPC())
			{
				sendMsg(new MsgClearPendingHP(bi.getId(), applied));
			}
			else
			{
				sendMsg(bi.getParentMap(), new MsgClearPendingHP(bi.getId(), applied));
			}
			// The master clears its local copy after queuing the messages, so clients are told
			// before the icon's state changes here.
			bi.clearPendingHP(applied);
		}
		else if(isMasterConnectionValid())
		{
			// A client boxes both arrays for the message; a null dr_amt stays null, while a null i
			// throws NullPointerException.
			Integer[] ii = new Integer[i.length];
			for(int j = 0; j < i.length; j++){ ii[j] = i[j]; }		
			Integer[] dr = null;
			if(dr_amt != null)
			{
				dr = new Integer[dr_amt.length];
				for(int j = 0; j < dr_amt.length; j++){ dr[j] = dr_amt[j]; }
			}
			masterConnection.addToQueue(new MsgClearPendingHP(bi.getId(), applied, ii, dr));
		}
	}

	public static Object[] requestSoundNames()
	{
		if(isMasterConnectionValid())
		{
			return masterConnection.requestSoundNames();
		}
		// Null means no connection; callers must check it before use.
		return null;		
	}

	public static void sendMessage(String s, String msg, String f)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.sendMessage(s, msg, f);
		}		
	}

	public static void addTarget(BaseIcon cbi, BaseIcon tbi)
	{
		if(isMaster())
		{
			// Target changes go only to the clients on the targeting icon's map.
			sendMsg(cbi.getParentMap(), new MsgAddTarget(cbi.getId(), tbi.getId()));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgAddTarget(cbi.getId(), tbi.getId()));
		}
	}

	public static void addTarget(ClientWorker cw, BaseIcon cbi, BaseIcon tbi)
	{
		// The relay variant sends to all other clients, not just those on the map.
		sendMsgToOthers(cw, new MsgAddTarget(cbi.getId(), tbi.getId()));
	}

	public static void removeTarget(BaseIcon cbi, BaseIcon tbi)
	{
		if(isMaster())
		{
			sendMsg(cbi.getParentMap(), new MsgRemoveTarget(cbi.getId(), tbi.getId()));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgRemoveTarget(cbi.getId(), tbi.getId()));
		}
	}

	public static void browseIcons()
	{
		if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgBrowseIcons());
		}		
	}

	public static void requestChar(long id)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.requestChar(id);
		}
	}

	public static void note(String s)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.sendNote(s);
		}
	}

	public static void name(String s)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.sendName(s);			
		}
	}

	public static void autoReconnect(boolean b)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.sendAutoReconnect(b);			
		}
	}

	public static String charSheetLocker(long id)
	{
		if(isMasterConnectionValid())
		{
			return masterConnection.getCsLocker(id);
		}
		// An empty string is returned when there is no connection, which callers cannot tell apart
		// from an empty locker name.
		return "";			
	}

	public static void away(boolean b, boolean annc)
	{
		if(isMasterConnectionValid())
		{
			// A null name is sent, so the master fills in the client's identity.
			masterConnection.addToQueue(new MsgClientAway(null, b, annc));		
 		}
	}

	public static void dropItem(BaseIcon dropper, BaseIcon bi)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgDropIcon(dropper.getId(), bi.getId()));
		}
	}

	public static void message(String id, String msg, String f)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.sendMessage(id, msg, f);
		}
	}

	public static void lockNote()
	{
		if(isMasterConnectionValid())
		{
			masterConnection.lockNote();		
 		}
	}

	public static void unlockNote()
	{
		if(isMasterConnectionValid())
		{
			masterConnection.unlockNote();
 		}
	}
	
	public static void setLeader(BaseIcon bi)
	{
		if(isMaster())
		{
			// The master sends the leader id stored on the icon; the second variant lets a client
			// request a specific new leader.
			sendMsg(bi.getParentMap(), new MsgSetLeader(bi.getId(), bi.getLeaderID()));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgSetLeader(bi.getId(), bi.getLeaderID()));
		}
	}

	public static void setLeader(BaseIcon bi, long newLeader)
	{
		if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgSetLeader(bi.getId(), newLeader));		
		}
	}

	//////////////////////////////////////////////////////
	////////////////// Master Ping Code //////////////////
	//////////////////////////////////////////////////////

	public static void pingTimes()
	{
		// Builds one entry of client id and ping time per client, then disconnects any client over
		// the limit.
		ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
		ArrayList<Object[]> al = new ArrayList<Object[]>();
		for(BaseIcon bi : clients)
		{
			ClientWorker cw = ((ClientIcon)bi).client;
			long pt = cw.getPingTime();
 			// The entry is added before the limit check, so a client disconnected in this pass
 			// still appears in the stats sent below.
 			al.add(new Object[]{cw.getID(), Long.valueOf(pt)});
			cw.setTipText();
			// Integer division: with a limit of 5, a ping time of 6500 gives 6 and disconnects,
			// while 5999 gives 5 and does not. A limit of zero or less disables the check.
			if(Mapper.config.maxPingTime() > 0 && pt/1000L > Mapper.config.maxPingTime())
			{
				cw.disconnect();
			}
		}
		// No stats are sent when there are no clients.
		if(al.size() > 0)
		{
			sendMsg(new MsgPingStats(al.toArray()));
		}
	}

	////////////////////////////////////////////////////////
	//////////////////// Round Code ////////////////////////
	////////////////////////////////////////////////////////

	public static void clearAll()
	{
		// Round messages are always broadcast to every client.
		sendMsg(new MsgClearAll());
	}

	public static void round(int rd)
	{
		sendMsg(new MsgRound(rd));
	}

	public static void roundPanelChanged()
	{
		// Sends the current group-attacks setting with the change notice.
		sendMsg(new MsgRoundPanelChanged(Mapper.config.groupAttacks()));
	}

	public static void event(String evt) 
	{
		sendMsg(new MsgEvent(evt));
	}

	public static void initiative(InitWrapper iw)
	{
		sendMsg(new MsgInit(iw));
	}

	public static void initiative(BaseIcon bi, int init, RoundPanel.Nudge nudge)
	{
		if(isMasterConnectionValid())
		{
			// Only a client sends an initiative value and nudge to the master.
			masterConnection.addToQueue(new MsgInit(bi.getId(), init, nudge));
		}
	}

	////////////////////////////////////////////////////////
	///////////////////  Drawning Lines ////////////////////
	////////////////////////////////////////////////////////

	public static void drawnItem(MapDisplay md, DrawnItem odi, DrawnItem di)
	{
		// The master sends the id of the item being replaced, or -1 when there is none, and fires
		// DrawnItem and PropChanged; a client sends only the new item.
		if(isMaster())
		{
			if(odi != null)
			{
				sendMsg(md, new MsgDrawnItem(odi.getID(), di));
			}
			else
			{
				sendMsg(md, new MsgDrawnItem(-1, di));
			}
			Mapper.getInstance().firePropertyChange("DrawnItem");
			Mapper.getInstance().firePropertyChange("PropChanged");
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgDrawnItem(di));
		}
	}

	public static void pointer(MapDisplay md)
	{
		if(isMaster())
		{
			Point2D p;
			// Sends -1, -1 when the GM pointer is off, so clients can hide it; a null md still
			// reaches no client.
			if (Mapper.gmPointer && md != null)
			{
				p = md.computeMapLocation(new Point2D.Double(md.mouseX, md.mouseY));	
			}
			else
			{
				p = new Point2D.Double(-1, -1);
			}
			sendMsg(md, new MsgGmPointer(p.getX(), p.getY()));
		}
		else if(isMasterConnectionValid())
		{
			// The client path reads md's mouse position, so md must be non-null here.
			Point2D p = md.computeMapLocation(new Point2D.Double(md.mouseX, md.mouseY));
			masterConnection.addToQueue(new MsgClientPointer(p.getX(), p.getY()));
		}
	}
	
	public static String requestClientPointer()
	{
		if(isMasterConnectionValid())
		{
			// An empty string is returned when there is no connection.
			return masterConnection.requestClientPointer();
		}
		return "";
	}
	
	public static void releaseClientPointer()
	{
		if(isMasterConnectionValid())
		{
			// -1, -1 tells the receivers to remove this client's pointer.
			masterConnection.addToQueue(new MsgClientPointer(-1, -1));
		}		
	}

	public static void clientPointer(ClientWorker cw, Point2D p)
	{
		if(p != null)
		{
			// A null point is sent as -1, -1 to the others on the sender's map.
			sendMsgToOthers(cw, cw.getMap(), new MsgClientPointer(p.getX(), p.getY()));
		}
		else
		{
			sendMsgToOthers(cw, cw.getMap(), new MsgClientPointer(-1, -1));
		}
	}

	public static void enablePaint(MapDisplay md, boolean b)
	{
		sendMsg(md, new MsgEnablePaint(b));
	}

	////////////////////////////////////////////////////////////////
	////////////////////////  Image Painting ////////////////////////
	////////////////////////////////////////////////////////////////

	public static void paintImage(MapDisplay md, BufferedImage bi)
	{
		// Wraps the image in an ImageIcon before sending it to md's clients.
		sendMsg(md, new MsgPaintImage(new ImageIcon(bi)));
	}
	
	public static void paint(MapDisplay md, int x, int y, int w, int h, Color c, boolean reveal) 
	{
		if(isMaster())
		{
			sendMsg(md, new MsgPaint(x, y, w, h, c, reveal));
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgPaint(x, y, w, h, c, reveal));
		}
		// Paint fires on both sides even when no message was sent.
		Mapper.getInstance().firePropertyChange("Paint");
	}

	public static void deleteDrawnItem(DrawnItem di) 
	{
		// Deletion targets the current map only.
		sendMsg(Mapper.getCurrentMap(), new MsgDeleteDrawnItem(di.getID()));
	}

	public static void descNames(ClientWorker cw)
	{
		ArrayList<String> l = Descriptions.getKeys();
		// A null worker broadcasts the description keys to every client.
		if(cw != null)
		{
			sendMsg(cw, new MsgDescNames(l.toArray(new String[0])));
		}
		else
		{
			sendMsg(new MsgDescNames(l.toArray(new String[0])));
		}
	}

	public static void description(ClientWorker cw, MsgDescription msg)
	{
		// Unlike descNames, a null worker sends nothing here.
		if(cw != null)
		{
			sendMsg(cw, msg);
		}		
	}

	public static void addDragPoint(ClientWorker cw, BaseIcon bi, Point2D p)
	{
		if(isMaster())
		{
			// A null worker means the change came from the master, so every client on the map gets
			// it; otherwise the originating client is skipped.
			if(cw == null)
			{
				sendMsg(bi.getParentMap(), new MsgAddDragPoint(bi.getId(), p.getX(), p.getY()));
			}
			else
			{
				sendMsgToOthers(cw, bi.getParentMap(), new MsgAddDragPoint(bi.getId(), p.getX(), p.getY()));				
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgAddDragPoint(bi.getId(), p.getX(), p.getY()));
		}
	}

	public static void iconSize(BaseIcon bi, double size)
	{
		// Size and scale go only to clients on the icon's map, even for PCs.
		sendMsg(bi.getParentMap(), new MsgIconSize(bi.getId(), size));
	}

	public static void iconScale(BaseIcon bi, int scale)
	{
		sendMsg(bi.getParentMap(), new MsgIconScale(bi.getId(), scale));		
	}
	
	public static void removeDragPoint(ClientWorker cw, BaseIcon bi)
	{
		if(isMaster())
		{
			if(cw == null)
			{
				sendMsg(bi.getParentMap(), new MsgRemoveDragPoint(bi.getId()));
			}
			else
			{
				sendMsgToOthers(cw, bi.getParentMap(), new MsgRemoveDragPoint(bi.getId()));				
			}
		}
		else if(isMasterConnectionValid())
		{
			masterConnection.addToQueue(new MsgRemoveDragPoint(bi.getId()));
		}
	}

	////////////////////////////////////////////////////////////////
	/////////////////////////// Clients ////////////////////////////
	////////////////////////////////////////////////////////////////

	public static void clientAway(String name, boolean b, boolean annc)
	{
		// Client status helpers always broadcast to every client.
		sendMsg(new MsgClientAway(name, b, annc));
	}

	public static void clientStatus(String name, String status)
	{
		sendMsg(new MsgClientStatus(name, status));
	}

	public static void renameClient(String id, String new_name)
	{
		sendMsg(new MsgRenameClient(id, new_name));
	}

	public static void clientList(ClientWorker cw)
	{
		ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
		// The master client is sent first as a new ClientIcon flagged with setMasterClient, so
		// receivers list it before the ordinary clients.
		ClientIcon ci = new ClientIcon(TopLevel.getInstance().masterClient);
		ci.setMasterClient();
		if(cw != null)
		{
			sendMsg(cw, new MsgAddClient(ci));
		}
		else
		{
			sendMsg(new MsgAddClient(ci));
		}
		for(BaseIcon bi : clients)
		{
			if(cw != null)
			{
				// When listing for one client, that client is skipped, so it never receives an
				// entry for itself.
				if(cw != ((ClientIcon)bi).client)
				{
					sendMsg(cw, new MsgAddClient(bi));				
				}
			}
			else
			{
				sendMsg(new MsgAddClient(bi));
			}
		}
	}

	public static void addClient(ClientWorker cw)
	{
		ClientIcon ci = new ClientIcon(cw);
		// Announces a new client to everyone else; the newcomer gets the full list from
		// clientList.
		sendMsgToOthers(cw, new MsgAddClient(ci));
	}

	public static void removeClient(ClientWorker cw)
	{
		// Every client, including the removed one if it is still in the list, gets the removal.
		sendMsg(new MsgRemoveClient(cw.getID()));
	}
	
	private static void sendMsg(ClientWorker w, MsgBase msg)
	{
		// A null worker turns a direct send into a broadcast, which several callers above rely on.
		if(w != null)
		{
			w.addToQueue(msg);
		}
		else
		{
			sendMsg(msg);
		}
	}
		
	private static void sendMsg(MsgBase msg)
	{
		ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
		for(BaseIcon bi : clients)
		{
			ClientWorker cw = ((ClientIcon)bi).client;
			// A broadcast map message also records the map on each worker, so later map-filtered
			// sends match these clients.
			if(msg instanceof MsgMap){
				cw.setMap(((MsgMap)msg).map);
			}
			sendMsg(cw, msg);
		}
	}
	
	private static void sendMsg(MapDisplay md, MsgBase msg)
	{
		// A null map sends nothing; the comparison below is by reference, so only workers holding
		// this exact MapDisplay receive the message.
		if(md == null) return;
		ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
		for(BaseIcon bi : clients)
		{
			if(((ClientIcon)bi).client.getMap() == md) sendMsg(((ClientIcon)bi).client, msg);
		}
	}
		
	private static void sendMsgToOthers(ClientWorker w, MsgBase msg)
	{
		ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
		for(BaseIcon bi : clients)
		{
			// Skips only the worker identical to w and queues to every other client.
			if(((ClientIcon)bi).client != w) sendMsg(((ClientIcon)bi).client, msg);
		}
	}
	
	private static void sendMsgToOthers(ClientWorker w, MapDisplay md, MsgBase msg)
	{
		// Combines both filters: same map by reference and not the originating worker; a null map
		// sends nothing.
		if(md == null) return;
		ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
		for(BaseIcon bi : clients)
		{
			if(((ClientIcon)bi).client.getMap() == md && ((ClientIcon)bi).client != w) sendMsg(((ClientIcon)bi).client, msg);
		}
	}
	
}
