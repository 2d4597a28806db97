package com.raltaRen.Werks.script.pub;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.NewCalIcon2;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.WavPreviewer;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.AdventureIcon;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffectHpMod;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.script.PendingCSUpdate;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FilePreviewer;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jdesktop.animation.timing.TimingTarget;

/**
 * This class provides an interface between the scripting system and the rest of the program.
 * Most methods check whether the caller (master, privileged script or controlling player) is
 * allowed to perform the requested action and return silently otherwise.
 * <P>
 * There are a number of objects returned from and passed to various methods, primarily <tt>Object</tt>.  
 * Methods taking or returning an Object expect that Object to be a BaseIcon, unless otherwise noted;
 * methods returning arrays of Objects return an array of BaseIcons unless otherwise noted.
 */

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class KWScript
{
    /////////////////////////////////////
    //  Constants
    /////////////////////////////////////
    public static final int IT_Map = 110;
    public static final int IT_Adventure = 120;
    public static final int IT_Item = 140;
    public static final int IT_Character = 150;
    public static final int IT_NPC = 160;
    public static final int IT_Doc = 170;
    public static final int IT_Image = 180;
    public static final int IT_Sound = 190;
    public static final int IT_Movie = 177;

    /**
     * Use to indicate an icon is not facing any direction.
     */
    public static final int Face_None = 0;

    /**
     * Use to indicate an icon is facing north.
     */
    public static final int Face_North = 1;

    /**
     * Use to indicate an icon is facing northeast.
     */
    public static final int Face_Northeast = 2;

    /**
     * Use to indicate an icon is facing east.
     */
    public static final int Face_East = 3;

    /**
     * Use to indicate an icon is facing southeast.
     */
    public static final int Face_Southeast = 4;

    /**
     * Use to indicate an icon is facing south.
     */
    public static final int Face_South = 5;

    /**
     * Use to indicate an icon is facing southwest.
     */
    public static final int Face_Southwest = 6;

    /**
     * Use to indicate an icon is facing west.
     */
    public static final int Face_West = 7;

    /**
     * Use to indicate an icon is facing northwest.
     */
    public static final int Face_Northwest = 8;

    /**
     * Script scope flag for the master.
     */
    public static final int ST_Master = 1;

    /**
     * Script scope flag for a client.
     */
    public static final int ST_Client = 2;

    /**
     * Script scope flag for global data.
     */
    public static final int ST_Global = 4;

    /**
     * Script scope flag for data associated with a map.
     */
    public static final int ST_Map = 8;

    /**
     * Script scope flag for data associated with an icon.
     */
    public static final int ST_Icon = 16;

    /**
     * Script scope flag for data associated with a definition file.
     */
    public static final int ST_Def = 32;

    /**
     * This is passed in to modifyIconEffect() to indicate that the value for this field should not changed
     * Note that this is a string value and can be problematic if your expression ends in this string.
     */
    public static final String Effect_Unchanged = "-58232223";

    /**
     * This is passed when you wish to listen for a sound starting or stopping.
     */
    public static final String SOUND_EVENT_PROPERTY = "SoundEvent";

    /**
     * Constants for describing the show flag in an icon effect.
     */
    public static final String IE_Show = "Y";
	
	/** 
	 * Mark the effect to display its description only.
	 */
	public static final String IE_DescOnly = "D";
	
	/** 
	 * Marks the effect as not to be shown.
	 */
	public static final String IE_NoShow = "N";

	/** 
	 * End value for an effect: ends at the start.
	 */
	public static final int IE_Start = 0;

	/** 
	 * End value for an effect: ends at the end.
	 */
	public static final int IE_End = 1;

	/** 
	 * End value for an effect: ends with the encounter.
	 */
	public static final int IE_Encounter = 2;

	/**
	 * This is the value to pass to the <i>active</i> parameter to indicate that an effect is 
	 * active.
	 */
	public static final boolean IE_Active = true;

	/**
	 * This is the value to pass to the <i>active</i> parameter to indicate that an effect is 
	 * not active.
	 */
	public static final boolean IE_NotActive = false;

	/**
	 * This is the value to pass to the <i>removeWhenExpired</i> parameter to indicate that an 
	 * effect should be removed when it expires.
	 */
	public static final boolean IE_RemoveWhenExpired = true;

	/**
	 * This is the value to pass to the <i>removeWhenExpired</i> parameter to indicate that an 
	 * effect should not be removed when it expires.
	 */
	public static final boolean IE_NoRemoveWhenExpired = false;

	/**
	 * This is the value to pass to the <i>saveToEnd</i> parameter to set the save-to-end flag.
	 */
	public static final boolean IE_SaveToEnd = true;

	/**
	 * This is the value to pass to the <i>saveToEnd</i> parameter to clear the save-to-end flag.
	 */
	public static final boolean IE_NoSaveToEnd = false;

	/////////////////////////////////////
	//  Static Attributes
	/////////////////////////////////////
    private static final TopLevel tl = TopLevel.getInstance();
    private static final ClientTop ct = ClientTop.getInstance();
    
    private static PropertyChangeSupport changeSupport;
    private static VetoableChangeSupport vetoableChangeSupport;
    
    public static CSParser csp = null;

    private static ArrayList<PendingCSUpdate> pendingList;

    // Property-change events name the master window as their source when it exists, and the client
    // window otherwise. Exactly one of the two singletons is expected to be in use.
    static
    {
        if (tl != null)
        {
            changeSupport = new PropertyChangeSupport(tl);
            vetoableChangeSupport = new VetoableChangeSupport(tl);
        }
        else
        {
            changeSupport = new PropertyChangeSupport(ct);
            vetoableChangeSupport = new VetoableChangeSupport(ct);
        }
    }
    /////////////////////////////////////
    //  Constructors
    /////////////////////////////////////
    
    private KWScript() {}
    
    /**
     * <i>public static Frame getAppFrame()</i><br>
     * <i>Description:</i>	Returns the main application frame used by the program.<br>
     * <i>@return</i>        The Frame object representing the main window
     */
    public static Frame getAppFrame()
    {
        return Mapper.getFrame();
    }

    /**
     * <i>public static boolean isClient()</i><br>
     * <i>Description:</i>	This method can be used to determine if the script is running in the client.<br>
     * <i>@return</i>        true if running in a client; false otherwise
     */
    @SuppressWarnings("JavaDoc")
    public static boolean isClient()
    {
        // Same test as isPlayer(). A client is anything that is not the master.
        return isPlayer();
    }

    /**
     * <i>public static boolean isMaster()</i><br>
     * <i>Description:</i>	This method can be used to determine if the script is running in the server.<br>
     * <i>@return</i>        true if running in the master application; false otherwise
     */
    @SuppressWarnings("JavaDoc")
    public static boolean isMaster()
    {
        // Boolean.getBoolean() is true only when the system property is set to "true", ignoring
        // case. It is read again on every call, so an unset property makes the program behave as a
        // client.
        return Boolean.getBoolean("raltaRen.isMaster");
    }

    /**
     * <i>public static void addMapPanel(String title, Icon icon, Component c, String tip)</i><br>
     * <i>@param</i>   title      String containing the tab title (may be <i>null</i>)<br>
     * <i>@param</i>   icon       Icon to be displayed in the tab (may be <i>null</i>)<br>
     * <i>@param</i>   c          Component to be added to the Tab panel (must not be <i>null</i>)<br>
     * <i>@param</i>   tip        String containing the tooltip for the tab (may be <i>null</i>)<br><p>
     * <i>Description:</i>	Adds a new tab to the Map panel.  The Map panel is present in both clients and
     * servers.  The icon may be <i>null</i> if the tab is to display only text.
     */
    public static void addMapPanel(String title, Icon icon,
            Component c, String tip)
    {
        // The master and the client keep separate Map panels. The running side is picked on each
        // call.
        if (isMaster())
            tl.addMapPanel(title, icon, c, tip);
        else
            ct.addMapPanel(title, icon, c, tip);
    }

    /**
     * <i>public static void removeMapPanel(Component c)</i><br>
     * <i>@param</i>   c          Component to be removed from the Tab panel (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Removes a tab from the Map panel.  The Map panel is present in both clients and
     * servers.
     */
    public static void removeMapPanel(Component c)
    {
        if (isMaster())
            tl.removeMapPanel(c);
        else
            ct.removeMapPanel(c);
    }

    /**
     * <i>public static void configureMapPanel(String title, Icon icon, Component c, String tip)</i><br>
     * <i>@param</i>   title      String containing the tab title (may be <i>null</i>)<br>
     * <i>@param</i>   icon       Icon to be displayed in the tab (may be <i>null</i>)<br>
     * <i>@param</i>   c          Component in the Tab panel to configure (must not be <i>null</i>)<br>
     * <i>@param</i>   tip        String containing the tooltip for the tab (may be <i>null</i>)<br><p>
     * <i>Description:</i>	Configures the specified tab in the Map panel.  The Map panel is present in both clients and
     * servers.  The component must already be present in the Map panel.
     */
    public static void configureMapPanel(String title, Icon icon,
            Component c, String tip)
    {
        if (isMaster())
            tl.configureMapPanel(title, icon, c, tip);
        else
            ct.configureMapPanel(title, icon, c, tip);
    }
	
	/**
	 * <i>public static void addToolbarButton(JButton button)</i><br>
	 * <i>@param</i>   button     JButton representing the button to add to the Main toolbar (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Adds the specified button to the main toolbar.
	 */
	public static void addToolbarButton(JButton button)
	{
	    JToolBar tb;
		if (isMaster())
		    tb = tl.toolBar;                   
		else
		    tb = ct.toolBar;
		// The toolbar is laid out and repainted right after the change, so the new button shows
		// without waiting for another layout pass.
		tb.add(button);
		button.setRolloverEnabled(true);
		tb.invalidate();
		tb.validate();
		tb.repaint();
	}
	
	/**
	 * <i>public static void removeToolbarButton(JButton button)</i><br>
	 * <i>@param</i>   button     JButton representing the button to remove from the main toolbar (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Removes the specified button from the main toolbar.
	 */
	public static void removeToolbarButton(JButton button)
	{
	    JToolBar tb;
	    if (isMaster())
	        tb = tl.toolBar;
		else
		    tb = ct.toolBar;
		// Re-laid out for the same reason as in addToolbarButton(), so the gap left by the removed
		// button closes.
		tb.remove(button);
		tb.invalidate();
		tb.validate();
		tb.repaint();
	}

    /**
     * <i>public static String addDataLocation(String f)</i><br>
     * <i>@param</i>   f        String containing a filename to add as a datafile for the program<br>
     * <i>@return</i>            String containing the path to the file<br><p>
     * <i>Description:</i>	Adds the supplied file as a data location and returns the resulting path.
     */
    public static String addDataLocation(String f)
    {
        return FileUtil.addContent(f);
    }

    /**
     * <i>public static String getDefID()</i><br><p>
     * <i>Description:</i>	Returns a string containing the ID of the loaded definition.  Returns an empty
     * string if no definitions have been loaded.
     */
    public static String getDefID()
    {
        // Any failure, including a definition parser that is still null, is reported as an empty
        // ID.
        try
        {return csp.getID();}
        catch (Exception ex) {return "";}
    }
    
    /**
     * <i>public static Object getAssociatedIcon()</i><br><p>
     * <i>Description:</i>	Used to get the icon associated with this script.  May return <i>null</i>.
     */
    public static Object getAssociatedIcon()
    {
        // The icon of the running script in Mapper.sm wins over the static Mapper.scriptIcon.
        if (Mapper.sm != null)
            return Mapper.sm.getIcon();
        return Mapper.scriptIcon;
    }

	/**
	 * <i>public static void clientSendChatMsg(boolean special, Color c, String dmMsg, String cMsg, boolean toAll)</i><br>
	 * <i>@param</i>   special    special message flag<br>
	 * <i>@param</i>   c          Color to render the text in<br>
	 * <i>@param</i>   dmMsg      String containing the message to be delivered to the master's message window (may be <i>null</i>)<br>
	 * <i>@param</i>   cMsg       String containing the message to be delivered to the client message windows (may be <i>null</i>)<br>
	 * <i>@param</i>   toAll      If true indicates that the clients should receive the message<br><p>
	 * <i>Description:</i>	Sends a chat message from a client.  Does nothing on the master.
	 */
	public static void clientSendChatMsg(boolean special, Color c, String dmMsg, String cMsg, boolean toAll)
	{
		if (isPlayer())
		{
		    ChatMsg msg = new ChatMsg();
		    msg.setSpecial(special);
		    msg.setColor(c);
		    msg.setMasterMsg(dmMsg);
		    msg.setToMaster(true);
		    msg.setPlayerMsg(cMsg);
		    msg.setToPlayers(toAll);
			msg.send();
		}
	}
	
	/**
	 * <i>public static void masterSendChatMsg(boolean special, Color c, String dmMsg, String cMsg, boolean toAllClients, boolean toMaster)</i><br>
	 * <i>@param</i>   special    special message flag<br>
	 * <i>@param</i>   c          Color to render the text in<br>
	 * <i>@param</i>   dmMsg      String containing the message to be delivered to the master's message window (may be <i>null</i>)<br>
	 * <i>@param</i>   cMsg       String containing the message to be delivered to the client message windows (may be <i>null</i>)<br>
	 * <i>@param</i>   toAllClients       If true indicates that the clients should receive the message<br>
	 * <i>@param</i>   toMaster   If true indicates that the server should receive the message.<br><p>
	 * <i>Description:</i>	Sends a chat message from the master.  Does nothing on a client.
	 */
	public static void masterSendChatMsg(boolean special, Color c, String dmMsg, String cMsg, boolean toAllClients, boolean toMaster)
	{
		if (isMaster())
		{
            ChatMsg msg = new ChatMsg();
		    msg.setSpecial(special);
		    msg.setColor(c);
		    msg.setMasterMsg(dmMsg);
		    msg.setPlayerMsg(cMsg);
		    msg.setToMaster(toMaster);
			msg.setToPlayers(toAllClients);
			msg.send();
		}
	}

    /**
	 * <i>public static void chatMsg(String msg)</i><br>
	 * <i>@param</i>   msg        String containing the message to display in all windows (may be <i>null</i>)<br><p>
	 */
    public static void chatMsg(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
	        ChatMsg cmsg = new ChatMsg();
            cmsg.setMasterMsg(msg);
            cmsg.setToMaster(true);
            cmsg.setToPlayers(true);
            cmsg.send();
        }
    }

	/**
	 * <i>public static void chatMsg(Object o, String msg)</i><br>
	 * <i>@param</i>   o          Icon to send the message AS<br>
	 * <i>@param</i>   msg        String containing the message to display in all windows (may be <i>null</i>)<br><p>
	 */
	public static void chatMsg(Object o, String msg)
	{
	    if (o instanceof BaseIcon && msg != null && msg.length() > 0)
		{
			BaseIcon bi = (BaseIcon) o;
			// Holds the shared script lock while checking permission and sending, so this check
			// and send do not interleave with other code holding the same lock.
			synchronized(Mapper.script_lock_obj)
			{
				// The master, a privileged script, or a player allowed to move the icon may chat
				// as it.
				if (isMaster() || bi.moveOK() || Boolean.getBoolean("raltaRen.privilegedScript"))
				{
	                ChatMsg cmsg = new ChatMsg();
		            cmsg.setIcon(bi);
		            cmsg.setChatAs(true);
	                cmsg.setColor(bi.getChatColour());
	                cmsg.setMasterMsg(msg);
	                cmsg.setToMaster(true);
		            cmsg.setToPlayers(true);
			        cmsg.send();
				}
			}
		}
	}
		
	/**
	 * <i>public static void masterChatMsg(boolean special, Color c, String msg, boolean toAll)</i><br>
	 * <i>@param</i>   special    special message flag<br>
	 * <i>@param</i>   c          Color to render the text<br>
     * <i>@param</i>   msg        String containing the message to be delivered to the message window (may be <i>null</i>)<br>
     * <i>@param</i>   toAll      If true indicates that the clients should receive the message<br><p>
	 * <i>Description:</i>	Sends a chat message from the server, if running.  If the server is not running, the
	 * parameters are ignored.
	 */
	public static void masterChatMsg(boolean special, Color c, String msg, boolean toAll)
	{
		if (isMaster())
		{
            ChatMsg cmsg = new ChatMsg();
            cmsg.setSpecial(special);
		    cmsg.setColor(c);
		    cmsg.setMasterMsg(msg);
	        cmsg.setToMaster(true);
		    cmsg.setToPlayers(toAll);
			cmsg.send();
		}
			}
    
    /**
     * <i>public static Object[] getClientList()</i><br><p>
     * <i>Description:</i>	Used to get the list of clients currently connected.
     */
    public static Object[] getClientList()
    {
    	if (isMaster())
		    return tl.getClientList();
	    return ct.getClientList();
    }

    /**
     * <i>public static String getClientName(String id)</i><br>
     * <i>Description:</i>	Returns the name of the player or <i>null</i>.<br>
     * <i>@param</i>   id  the ID of the client to find (should be collected from getClientList())
     */
    public static String getClientName(String id)
    {
        ClientWorker cw = null;
        if (isMaster())
		    cw = tl.findClient(id);
	    else
		    cw = ct.findClientByID(id).client;
	    if (cw != null)
			return cw.getName();
    	return null;
	}

    /**
     * public static void sendMessageToClients(Object[] clients, String msg)<br>
     * <i>@param</i>   clients    String list (collected from client list) to send the message to
     * <i>@param</i>   msg        String message to send (may be <i>null</i>)<br><p>
     * Description:	Method to send a scripted message to all clients specified in the list.
     */
    public static void sendMessageToClients(Object[] clients, String msg)
    {
        // A null list means no clients were chosen. An entry that is not a String stops the loop,
        // and the entries after it are not sent.
        if (clients == null)  //if no clients are selected
            return;
        for (int i = 0; i < clients.length; i++)
        {
            try
            {
                String s = (String) clients[i];
                if (isMaster())
                    tl.SendMessageToClient(s, msg);
                else
                    SendMsg.sendMessage(s, msg, null);
            }
            catch (ClassCastException exx) {return;}
        }
    }

    /**
     * <i>public static void addClientEventListener(ClientListener l)</i><br><p>
     * <i>Description: </i>Adds an event listener for client events.
     */
    public static void addClientEventListener(ClientListener l)
    {
		if (isMaster())
            tl.addClientEventListener(l);
		else
            ct.addClientEventListener(l);
	}

    /**
     * <i>public static void removeClientEventListener(ClientListener l)</i><br><p>
     * <i>Description: </i>Removes a listener for client events.
     */
	public static void removeClientEventListener(ClientListener l)
	{
		if (isMaster())
            tl.removeClientEventListener(l);
		else
            ct.removeClientEventListener(l);
	}

    /**
     * <i>public static Object getCurrentMap()</i><br><p>
     * <i>Description: </i>Gets the map currently being viewed and returns a MapDisplay object.  May return
     * null if no map is being shown.
     */
	public static Object getCurrentMap()
	{
        if (isMaster())
            return tl.map;
	    return ct.map;
	}

    /**
     * <i>public static int getDPI()</i><br><p>
     * <i>Description: </i>Returns the DPI (dots per inch) of the interface.  On the master, the screen
     * resolution is picked up and sent on if it has changed.
     */
	public static int getDPI()
	{
        // Only the master detects a resolution change and sends it on. Clients return whatever
        // Mapper.dpi last received.
        if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
        {
        	Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
            SendMsg.dpi();
        }
        return Mapper.dpi;
	}

    /**
     * <i>public static Object[] getSelectedIcons()</i><br><p>
     * <i>Description: </i>Gets the list of all icons currently selected and returns an <i>Object[]</i>.
     * May return an empty array.
     */
    public static Object[] getSelectedIcons()
    {
       return Mapper.getSelectedIcons().toArray();
}

    /**
     * <i>public static Object [] getMapIcons(Object o)</i><br><p>
     * <i>Description:</i>	Returns the array of icons for the map passed in.  Returns <i>null</i> if the
     * object is not a map, displayed map or a <tt>NULL</tt> pointer.
     */
    public static Object[] getMapIcons(Object o)
    {
        if (o != null)
        {
            if (o instanceof MapDisplay)
                return ((MapDisplay) o).getIcons();

            else if (o instanceof MapIcon)
            {
                MapDisplay md = ((MapIcon) o).getParentMap();
                if (md != null)
                    return md.getIcons();
            }
        }
        return null;
    }

    /**
     * <i>public static Point2D getMapPoint(Object o)</i><br><p>
     * <i>Description:</i>	Used to get the current map point of the mouse in the map passed in.  Use
     * remapPoint() to convert the point to another DPI.  Returns <i>null</i> if the object is not a map.
     */
    public static Point2D getMapPoint(Object o)
    {
        // A non-negative menu mouse position means a context menu was opened. That spot is used
        // instead of the live mouse position.
        if (o != null && o instanceof MapDisplay)
        {
            MapDisplay md = (MapDisplay) o;
            if (md.menuMouseX > -1)
                return md.computeMapLocation(new Point2D.Double(md.menuMouseX, md.menuMouseY));
            else
                return md.computeMapLocation(new Point2D.Double(md.mouseX, md.mouseY));
        }
        return null;
    }

    /**
     * public static Point2D remapPoint(int idpi, double x, double y)<br>
     * <i>Description:</i>	Used to remap a point from the DPI value specified to the application's DPI.
     * @param idpi  integer DPI value for the point value passed in
     * @param x     X coordinate of point to convert
     * @param y     Y coordinate of point to convert
     * @return      new point object in the application's DPI
     */
    public static Point2D remapPoint(int idpi, double x, double y)
    {
        Point2D.Double p = new Point2D.Double(x, y);
        Point2D.Double p1 = new Point2D.Double();
        // Same refresh as getDPI(). On the master the screen resolution is read again before
        // remapping, and clients are told through SendMsg.dpi() when it changed, so they keep
        // using the same DPI as the master.
        if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
        {
        	Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
            SendMsg.dpi();
        }

        // Scales by idpi / Mapper.dpi. Example: idpi 144, Mapper.dpi 96, x 150 gives 150 / (96 /
        // 144) = 225. When the two DPIs match, the input is copied unchanged.
        if (idpi != Mapper.dpi)
            p1.setLocation(p.getX() / ((double) Mapper.dpi / (double) idpi), 
                    p.getY() / ((double) Mapper.dpi / (double) idpi));
        else
            p1.setLocation(x, y);
        return p1;
    }

    
    /**
     * public static Object[] getIconsFromWell(int type)<br>
     * <i>Description:</i>	Used to get the list of icons from a particular well.  Pass in one of the
     * type constants to indicate which well to query.  May return an empty array if there are no items, or the passed in
     * type does not correspond to a valid type.  Master only.
     * @param type integer type corresponding to one of the type constants
     * @return Object array containing the list of icons in the well.
     */
    public static Object[] getIconsFromWell(int type)
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        if (isMaster())
        {
            BaseIcon bi = tl.getRootForType(type);
            if (bi != null && bi.getChildCount() > 0)
            {
                // Walks only the direct children of the well's root, not deeper nodes.
                for (bi = (BaseIcon) bi.getFirstChild(); bi != null; bi = (BaseIcon) bi.getNextSibling())
                    al.add(bi);
            }
        }
        return al.toArray();
    }

    /** <i>public static boolean isSelected(Object o)</i><br><p>
     * <i>Description:</i>	Returns the selected state of the icon.
     */
    public static boolean isSelected(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).isSelected();
        return false;
    }

    /**
     * <i>public static void selectIcon(Object o, boolean selected)</i><br>
     * <i>@param</i>   o          Object representing the icon to select<br>
     * <i>@param</i>   selected   boolean indicating whether the selected status should be on or off<br><p>
     * <i>Description:</i>	Provides a means to select the icon in the display.  Hidden icons are ignored.<br>
     */
    public static void selectIcon(Object o, boolean selected)
    {
        selectIcon(o, selected, false);
    }

    /**
     * <i>public static void selectIcon(Object o, boolean selected, boolean add_to)</i><br>
     * <i>@param</i>   o          Object representing the icon to select (can be <i>null</i>)<br>
     * <i>@param</i>   selected   boolean indicating whether the selected status should be on or off<br>
     * <i>@param</i>   add_to     true to add this icon to existing list of selected icons; false to replace the selected<br><p>
     * <i>Description:</i>	Provides a means to select the icon in the display.  Hidden icons are ignored.<br>
     * If the icon is <i>null</i>, the previously selected icons are deselected.
     */
    public static void selectIcon(Object o, boolean selected, boolean add_to)
    {
        // A null icon only clears the selection. With add_to true on the master, the existing
        // selection is left as it is.
        if (o == null)
        {
            if (isMaster())
                tl.clearOtherSelections(null, add_to, false);
            else
                ct.addSelectNodeForIcon(null);
            return;
        }
        // Hidden icons are ignored entirely, so the current selection is not cleared for them
        // either.
        if (o instanceof BaseIcon && !((BaseIcon) o).isHidden())
        {
            BaseIcon bi = (BaseIcon) o;
            if (isMaster())
                tl.clearOtherSelections(bi, add_to, false);
            else
                ct.addSelectNodeForIcon(null);

            bi.setSelected(selected);
        }
    }

    /**
     * public static void selectIcons(Object[] o, boolean selected)<br>
	 * <i>Description:</i>	Clears the current selection and sets the selected state of the icons passed in.
	 * Hidden icons are ignored.<br>
	 * @param   o          Object containing the icons to select<br>
	 * @param   selected   boolean indicating whether the selected status should be on or off<br>
	 */
    public static void selectIcons(Object[] o, boolean selected)
    {
	    // The selection is cleared before the null check, so passing null simply deselects
	    // everything.
	    if (isMaster())
		    tl.clearOtherSelections(null, false, false);
	    else
		    ct.addSelectNodeForIcon(null);

        if (o == null)
            return;

        for (int i = 0; i < o.length; i++)
        {
			BaseIcon bi = (BaseIcon) o[i];
			if (!bi.isHidden())
				bi.setSelected(selected);
		}
	}

    /**
	 * <i>public static String getIconName(Object o)</i><br>
     * <i>@param</i>   o          Object containing the icon to get the name from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the name of the icon.  For player scripts, that name will
     * be the public name.  The master and privileged scripts get the current name.  Will return empty string
     * if the icon is not a BaseIcon type.
     */
    public static String getIconName(Object o)
    {
        if (o != null && o instanceof BaseIcon)
        {
            // The master and privileged scripts see the current full name. Players get the name
            // shown to players.
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript"))
                return ((BaseIcon) o).currentName();
            else
                return ((BaseIcon) o).getName(isPlayer());
        }
        else
            return "";
    }

    /**
     * <i>public static void setIconName(Object o, String s)</i><br>
     * <i>@param</i>   o          Object containing the icon to set the name to (must not be <i>null</i>)<br>
	 * <i>@param</i>   s          Name to set (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Sets the full name to this string.  Server-only.  Returns silently if
	 * client.
	 */
	public static void setIconName(Object o, String s)
	{
	    if (o != null && o instanceof BaseIcon)
	    {
			if (isMaster())
				((BaseIcon) o).setName(s);
		}
	}

	/**
	 * <i>public static int getIconType(Object o)</i><br>
     * <i>@param</i>   o          Object containing the icon to get the type signature from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the type of icon using the type constants defined in this class.
     * Returns -1 if not a icon.
     */
    public static int getIconType(Object o)
    {
        if (o != null && o instanceof BaseIcon)
			return ((BaseIcon) o).getType();
		return -1;
	}

	/**
	 * <i>public static long getIconID(Object o)</i><br>
	 * <i>@param</i>   o          Object containing the icon to get the unique ID from (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns the unique identifier associated with the icon.  Returns -1 if
	 * not a icon.
	 */
	public static long getIconID(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
	        return ((BaseIcon) o).getId();
		return -1;
	}


    /**
     * <i>public static Object getIconMap(Object o)</i><br>
     * <i>@param</i>   o          Object containing the icon to get the associated map from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the map associated with this item.  Returns <i>null</i> if not a icon.
     */
    public static Object getIconMap(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).getParentMap();
        return null;
    }

    /**
     * <i>public static Point2D getIconLocation(Object o)</i><br>
     * <i>@param</i>   o          Object containing the icon to get the location from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns a copy of the upper left point of the icon in its map.  May return <i>null</i>
     * if not currently in a map or not a icon.
     */
    public static Point2D getIconLocation(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).getMapLocationCopy();
        return null;
    }

    /**
     * <i>public static void setIconLocation(Object o, Point2D p, boolean multi_stage, boolean first, boolean last)</i><br>
     * <i>@param</i>   o          Object containing the icon to set the location for<br>
     * <i>@param</i>   p          Object containing the new location for the icon<br>
     * <i>@param</i>   multi_stage  If true, the move is treated as part of a drag<br>
     * <i>@param</i>   first      If true, indicates this is the first call when doing a multi-stage move (ignored otherwise)<br>
     * <i>@param</i>   last       If true, indicates this is the last call when doing a multi-stage move (ignored otherwise)<br><p>
     * <i>Description:</i>	Moves the icon and its followers to the map point requested, keeping the followers on the map.
     * If <i>multi_stage</i> is specified, the first call starts a drag and the last call ends it.
     */
    public static void setIconLocation(Object o, Point2D p, boolean multi_stage, boolean first, boolean last)
    {
        if (o == null || !(o instanceof BaseIcon) || p == null)
            return;

        BaseIcon bi = (BaseIcon) o;
        if (bi.getParentMap() == null)
            return;

        MapDisplay md = bi.getParentMap();
        // Only the first call of a multi-stage move starts the drag. first is ignored when
        // multi_stage is false.
        if (first && multi_stage)
	    {
		    bi.setDragged(true);
		    SendMsg.startDrag(null, bi);
	    }
        ArrayList al = md.getFollowers(bi);
        // The screen location is taken before the move, so every follower can be shifted by the
        // same delta the leader moves after snapping.
        Point op = bi.getLocation(); //used to shift the followers by the same amount
        Rectangle rr = BaseIcon.computeRepaintArea(bi);
        // With fog of war on, the light area at the old position is passed with false before the
        // icon moves. The new area is passed with true after the move, below.
        if (md.getMap().getClientObscurementOn()
                && bi.getLightRadius() > 0.0 && md.getMap().fogOfWar())
        {
            md.getMap().revealClientArea(bi.getLightBrush(), false, true);
        }

        // The order matters. The raw point is set first, then it is snapped to the map grid, and
        // only then is the screen location derived from the snapped map location. Deriving it
        // earlier would draw the icon at the unsnapped point.
        bi.setMapLocation(p);
        if (bi.getParentMap() != null)
            bi.setMapLocation(bi.getParentMap().getMap().snapPoint(bi));
        bi.setLocation(bi.getScreenLocation());
        Point np = bi.getLocation();
        // "IconDragged" fires only on later stages of a drag, and only while the icon is still
        // flagged as dragged.
        if (!first && multi_stage)
        {
	        if (bi.isDragged())
				Mapper.getInstance().firePropertyChange(bi, "IconDragged");
		}

	    SendMsg.moveItem(null, bi);

	    // Only the master reveals client areas around the new light position. A player reveals its
	    // own view through revealArea() instead.
	    if (bi.isVisible() && isMaster())
        {
            if (md.getMap().getClientObscurementOn()
                    && bi.getLightRadius() > 0.0)
            {
                if (!md.getMap().fogOfWar())
                    md.getMap().revealClientArea(bi.getLightBrush(), true, true);
                else
                    md.getMap().revealClientArea(bi.getLightBrush(), true, false);
            }
        }
        else if (isPlayer() && md.getMap().getClientObscurementOn()
                && bi.getLightRadius() > 0.0)
            md.getMap().revealArea(bi.getLightBrush(), true, true);

        Iterator it = al.iterator();
        MapBackground mb = md.getMap();
        while (it.hasNext())
        {
            BaseIcon tbi = (BaseIcon) it.next();
            Rectangle bib = tbi.getBounds(); //used to keep the follower on the map
            Point pp = new Point(tbi.getLocation());
            // Each follower is shifted by the leader's delta and then clamped so it stays fully on
            // the map. Example: map width 1000, follower width 50, follower x 930, leader moved
            // +40. That gives 970, which exceeds 1000 - 50, so x is clamped to 950. Negative
            // results are clamped to 0.
            pp.translate(np.x - op.x, np.y - op.y);
            if (pp.x < 0)
                pp.x = 0;
            else if (pp.x > tbi.getParentMap().getMapWidth() - bib.width)
                pp.x = tbi.getParentMap().getMapWidth() - bib.width;
            if (pp.y < 0)
                pp.y = 0;
            else if (pp.y > tbi.getParentMap().getMapHeight() - bib.height)
                pp.y = tbi.getParentMap().getMapHeight() - bib.height;

            // As for the leader, each follower's old lit area is handled before it moves.
            if (mb.getClientObscurementOn() && tbi.getLightRadius() > 0.0
                    && mb.fogOfWar())
            {
                mb.revealClientArea(tbi.getLightBrush(), false, true);
            }
            tbi.setMapLocation(pp);
            tbi.setLocation(tbi.getScreenLocation());
            // A player sends every follower move. The master only sends moves for followers that
            // are visible.
            if (isPlayer() || tbi.isVisible())
            {
	            SendMsg.moveItem(null, tbi);
	        
	            if (isMaster())
                 {
                     if (mb.getClientObscurementOn()
                             && tbi.getLightRadius() > 0.0)
                     {
                         if (!mb.fogOfWar())
                            mb.revealClientArea(tbi.getLightBrush(), true, true);
	                    else
                            mb.revealClientArea(tbi.getLightBrush(), true, false);
                	}
            	}
        	}
    	}

        // Only the last call of a multi-stage move clears the drag flag and ends the drag on the
        // other side.
        if (last && multi_stage)
        {
	        bi.setDragged(false);
		    SendMsg.endDrag(null, bi);
		}
		// Repaints the union of the area before and after the move, so the old image is erased and
		// the new one drawn in a single repaint.
		md.repaint(rr.union(BaseIcon.computeRepaintArea(bi)));
    }
    
	/**
	 * <i>public static int getNumIconImages(Object o)</i><br>
     * <i>Description:</i>  Utility method to get the number of image choices associated with the icon.  Returns 0 if not a icon.<br>
     * <i>@param</i>   o      Object representing the icon associated with the image (must not be <i>null</i>).<br>
     */
    public static int getNumIconImages(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).getNumImages();
        return 0;
    }

	/**
	 * <i>public static boolean iconHasAnimImage(Object o)</i><br>
     * <i>Description:</i>  Animated images are not supported; always returns false.<br>
     * <i>@param</i>   o      Object representing the icon associated with the image.<br>
     */
    public static boolean iconHasAnimImage(Object o)
    {
        return false;
    }

	/**
	 * <i>public static void animateIcon(Object o, boolean b)</i><br>
     * <i>Description:</i>  Animated images are not supported; does nothing.<br>
     * <i>@param</i>   o      Object representing the icon associated with the image.<br>
     * <i>@param</i>   b      boolean telling whether to turn animation on (true) or off (false).<br>
     */
    public static void animateIcon(Object o, boolean b)
    {
    }

	/**
	 * <i>public static int getCurrentIconImage(Object o)</i><br>
     * <i>Description:</i>  Utility method to get the index of the current image being displayed.  Returns -1 if not a icon.<br>
     * <i>@param</i>   o      Object representing the icon associated with the image (must not be <i>null</i>)<br>
     */
    public static int getCurrentIconImage(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).getCurrentImage();
        return -1;
    }
    
	/**
	 * <i>public static void setCurrentIconImage(Object o, int index)</i><br>
     * <i>@param</i>   o      Object representing the icon associated with the image (must not be <i>null</i>)
     * <i>@param</i>   index  the index of the image if using more than one for the icon<p>
     * <i>Description:</i>  Sets the displayed image.  Silently returns if not a icon.
     */
    public static void setCurrentIconImage(Object o, int index)
    {
        if (o != null && o instanceof BaseIcon)
            ((BaseIcon) o).setCurrentImage(index, true);
    }

    /**
     * <i>public static boolean getIconVisibility(Object o)</i><br>
     * <i>@param </i>o containing the icon to get the visibility from (must not be <i>null</i>)<br>
     * <i>Description:</i>	Returns the visibility of the icon.  Returns false if not a icon.
     */
    public static boolean getIconVisibility(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).isVisible();
        return false;
    }

    /**
     * <i>public static void setIconVisibility(Object o, boolean vis)</i><br>
     * <i>@param</i>   o      Object containing the icon whose visibility is being set (must not be <i>null</i>)<br>
     * <i>@param</i>   vis    boolean representing the value to set.  true is visible; false is not visible<br><p>
     * <i>Description:</i>	Sets the visibility of the icon and waits until the change has been reported.  Does not
     * do anything if not a icon or if the visibility is already set.
     */
	public static void setIconVisibility(Object o, boolean vis)
	{
        // An icon already in the requested state returns at once, without waiting for any event.
        if (o != null && o instanceof BaseIcon)
        {
            BaseIcon bi = (BaseIcon) o;
            if (bi.isVisible() == vis)
                return;

            // Registers for "IconVisible" before changing visibility, then blocks the calling
            // thread until any "IconVisible" change fires. The listener does not check which icon
            // changed, so a change on another icon also releases the wait. An interrupt ends the
            // wait early. The listener is removed on both paths.
            final Object lock_obj = new Object();
            final boolean[] fired = {false};
            PropertyChangeListener prop = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    synchronized(lock_obj)
                    {fired[0] = true; lock_obj.notifyAll();}
                }
            };
            Mapper.getInstance().addPropertyChangeListener("IconVisible", prop);
            bi.setVisible(vis, isPlayer());
            synchronized(lock_obj)
            {
                try
                {while (!fired[0]) lock_obj.wait();}
                catch (InterruptedException e) {/*intentionally blank*/}
            }
            Mapper.getInstance().removePropertyChangeListener("IconVisible", prop);

        }
	}

	/**
	 * <i>public static boolean getIconHidden(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the hidden status from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the hidden status of the icon.  Returns false if not a icon.
     */
    public static boolean getIconHidden(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).isHidden();
        return false;
    }

	/**
	 * <i>public static void setIconHidden(Object o, boolean hidden)</i><br>
     * <i>@param</i>   o      Object containing the icon to indicate if it is hidden (must not be <i>null</i>)<br>
	 * <i>@param</i>   hidden true if the icon is hidden; false otherwise<br><p>
	 * <i>Description:</i>	Sets the hidden status of the icon.  Does not do anything if not a icon.
	 * Server-only.
	 */
	public static void setIconHidden(Object o, boolean hidden)
	{
	    if (o != null && o instanceof BaseIcon)
		{
			if (isMaster())
			((BaseIcon) o).setHidden(hidden);
		}
	}

    /**
	 * <i>public static boolean getIconHeld(Object o)</i><br>
     * <i>Description:</i>	Returns the held state of the icon.  Returns false if not a icon.
     */
    public static boolean getIconHeld(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).isHeld();
        return false;
    }

    /**
     * <i>public static void setIconHeld(Object o, boolean held)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the held state of (must not be <i>null</i>)<br>
     * <i>@param</i>   held  true if the icon is being held; false otherwise<br><p>
     * <i>Description:</i>	Sets the held state.  Server-only.
     */
	public static void setIconHeld(Object o, boolean held)
	{
        if (o != null && o instanceof BaseIcon)
		{
			if (isMaster())
            	((BaseIcon) o).setHeld(held);
		}
	}

	/**
	 * <i>public static boolean getIconUserState(Object o)</i><br>
     * <i>Description:</i>	Returns the user state of the icon.  Returns false if not a icon.
     */
    public static boolean getIconUserState(Object o)
    {
        if (o != null && o instanceof BaseIcon)
            return ((BaseIcon) o).isUserState();
        return false;
    }

    /**
     * <i>public static void setIconUserState(Object o, boolean state)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the user state of (must not be <i>null</i>)<br>
     * <i>@param</i>   state  The state to set on the icon<br><p>
     * <i>Description:</i>	Sets the user state to an icon.  Server-only.
	 * Use to signify any state you decide.
     */
	public static void setIconUserState(Object o, boolean state)
	{
        if (o != null && o instanceof BaseIcon)
        {
			if (isMaster())
            	((BaseIcon) o).setUserState(state);
		}
	}
	
	/**
	 * <i>public static int getIconOpacity(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the opacity from (can be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the opacity of the icon.
     */
    public static int getIconOpacity(Object o)
    {
        if (o != null && o instanceof BaseIcon)
        	return ((BaseIcon)o).getOpacity();
        else return 0;
    }

    /**
     * <i>public static void setIconOpacity(Object o, int opc)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the opacity for (must not be <i>null</i>)<br>
     * <i>@param</i>   opc    Percent to set the opacity to (0 - 100).<br><p>
     * <i>Description:</i>	Sets the opacity of the icon.  Server-only.  Does not do anything
     * if not a icon.<br>
     */
	public static void setIconOpacity(Object o, int opc)
	{
	    if (o != null && o instanceof BaseIcon)
		{
			if (isMaster())
				((BaseIcon)o).setOpacity(opc, true);
		}
	}
	
	/**
	 * <i>public static int getIconRotation(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the rotation angle from (can be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the rotation angle set for the icon.
     */
    public static int getIconRotation(Object o)
    {
        if (o != null && o instanceof BaseIcon)
        	return ((BaseIcon)o).getRotation();
        else return 0;
    }

    /**
     * <i>public static void setIconRotation(Object o, int r)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the rotation angle for (must not be <i>null</i>)<br>
     * <i>@param</i>   r    angle to set the rotation to (0-360).<br><p>
     * <i>Description:</i>	Sets the rotation angle for the icon.  Does not do anything
     * if not a icon.<br>
     */
	public static void setIconRotation(Object o, int r)
	{
	    if (o != null && o instanceof BaseIcon)
			((BaseIcon)o).setRotation(r, true);
	}

    /**
	 * <i>public static int getIconFace(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the facing angle from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the facing angle set for the icon.
     */
    public static int getIconFace(Object o)
    {
        if (o != null && o instanceof BaseIcon)
        	return ((BaseIcon)o).getFace();
        else return 0;
    }

    /**
     * <i>public static void setIconFace(Object o, int face)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the facing for (must not be <i>null</i>)<br>
     * <i>@param</i>   face   Type code indicating the direction to face<br><p>
     * <i>Description:</i>	Sets the facing direction for the icon.  Does not do anything
     * if not a icon or the face is invalid.  The face code correlates to a compass direction with north being 1 through northwest
	 * being 8.  0 sets no direction.
     */
	public static void setIconFace(Object o, int face)
	{
	    // Only face codes 0 to 8 are accepted. Anything else is ignored, not clamped.
	    if (o != null && o instanceof BaseIcon && face >= 0 && face <= 8)
			((BaseIcon)o).setFace(face, true);
	}
	
	/**
	 * <i>public static void setIconFace(Object o1, Object o2)</i><br>
	 * <i>@param</i>   o1     Object containing the icon to be set (must not be <i>null</i>)<br>
	 * <i>@param</i>   o2     Object containing the icon to face (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Sets the facing direction for the first icon from its current position to the second icon's current position.
	 */
    public static void setIconFace(Object o1, Object o2)
    {
        if (o1 != null && o2 != null && o1 instanceof BaseIcon && o2 instanceof BaseIcon)
            setIconFace(o1, ((BaseIcon) o2).getMapLocation());
    }

    /**
	 * <i>public static void setIconFace(Object o1, Point2D p)</i><br>
	 * <i>@param</i>   o1     Object containing the icon to be rotated (must not be <i>null</i>)<br>
	 * <i>@param</i>   p     Location in map to face (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Sets the facing direction for the first icon from its current position to the point passed in.
	 */
    public static void setIconFace(Object o1, Point2D p)
    {
        if (o1 == null || !(o1 instanceof BaseIcon) || p == null)
            return;

        final BaseIcon bi1;
        bi1 = (BaseIcon) o1;
        Point2D p1 = bi1.getMapLocation();
        int face = Face_None;
        double dx = p.getX() - p1.getX();
        double dy = p.getY() - p1.getY();

        // Each axis has a dead zone of ±0.25 map units, and y grows downward, so a negative dy
        // means north. Example: from (100, 100) to (105, 99.9) gives dx 5 and dy -0.1, which falls
        // in the vertical dead zone, so the face is 3 (east). From (100, 100) to (100.1, 100.2)
        // both deltas fall in the dead zone, so the face is 5 (south). Facing the icon's own spot
        // therefore always gives south.
        if (dx < - 0.25)
        {
            if (dy < - 0.25)
                face = Face_Northwest;
            else if (dy > 0.25)
                face = Face_Southwest;
            else
                face = Face_West;
        }
        else if (dx > 0.25)
        {
            if (dy < - 0.25)
                face = Face_Northeast;
            else if (dy > 0.25)
                face = Face_Southeast;
            else
                face = Face_East;
        }
        else
        {
            // Inside the horizontal dead zone the only choices are north (1) and south (5). A
            // point straight ahead or at the same place counts as south.
            if (dy < -0.25)
                face = Face_North;
            else
                face = Face_South;
        }
        ((BaseIcon)o1).setFace(face, true);
	}
	
    /**
	 * <i>public static boolean getIconHostile(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the hostile state of (can be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns true if the icon is hostile.
     */
    public static boolean getIconHostile(Object o)
    {
        if (o != null && o instanceof BaseIcon)
			return ((BaseIcon) o).isHostile();
	    return false;
	}

	/**
	 * <i>public static void setIconHostile(Object o, boolean hostile)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the hostile state of (must not be <i>null</i>)<br>
	 * <i>@param</i>   hostile true if the icon is hostile; false if it is friendly<br><p>
	 * <i>Description:</i>	Sets the hostile/friendly status of the icon.  Does not do anything if not a icon.
	 * Server-only.
	 */
	public static void setIconHostile(Object o, boolean hostile)
	{
	    if (o != null && o instanceof BaseIcon)
		{
			if (isMaster())
            	((BaseIcon) o).setHostile(hostile ? 1 : 0);
		}
	}

	/**
	 * <i>public static boolean isIconAlive(Object o)</i><br>
     * <i>Description:</i>	Returns true if the icon is alive.  Otherwise, false.
     */
    public static boolean isIconAlive(Object o)
    {
        if (o != null && o instanceof BaseIcon)
			return ((BaseIcon) o).isAlive();
	    return false;
	}

    /**
     * <i>public static boolean isIconDead(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the dead state from (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns true if the icon is dead.  Otherwise, false.
     */
    public static boolean isIconDead(Object o)
    {
        if (o != null && o instanceof BaseIcon)
			return ((BaseIcon) o).isDead();
	    return false;
    }

	/**
	 * <i>public static void addTarget(Object sobj, Object tobj)</i><br>
     * <i>@param</i>   sobj   Source object representing the icon for which the target is being added
     *                         (must not be <i>null</i>)<br>
     * <i>@param</i>   tobj   Target object to add as a target of the source (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Adds one icon to another's target list.
     */
	public static void addTarget(Object sobj, Object tobj)
	{
		if (sobj != null && tobj != null 
			   && sobj instanceof BaseIcon && tobj instanceof BaseIcon)
		{
			BaseIcon bi1 = (BaseIcon) sobj;
			BaseIcon bi2 = (BaseIcon) tobj;
			if (!bi1.targets(bi2))
			{
			    // Players need move permission on the source, unless the script is privileged. The
			    // call does nothing if the source already targets the destination or has no map.
			    if (!isMaster() && !Boolean.getBoolean("raltaRen.privilegedScript"))
			        if (!bi1.moveOK())
			            return;
			    
				MapDisplay md = bi1.getParentMap();
			    if (md != null)
			        md.addTarget(bi1, bi2, false);
			}
		}
	}
	
	/**
	 * <i>public static void removeTarget(Object sobj, Object tobj)</i><br>
     * <i>@param</i>   sobj   Source object representing the icon for which the target is being removed
     *                         (must not be <i>null</i>)<br>
     * <i>@param</i>   tobj   Target object to remove as a target of the source (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Removes one icon from another's target list.
     */
	public static void removeTarget(Object sobj, Object tobj)
	{
		if (sobj != null && tobj != null 
			   && sobj instanceof BaseIcon && tobj instanceof BaseIcon)
		{
			BaseIcon bi1 = (BaseIcon) sobj;
			BaseIcon bi2 = (BaseIcon) tobj;
			// Acts only when the source currently targets the destination, and then under the same
			// move-permission rule as addTarget().
			if (bi1.targets(bi2))
			{
			    if (!isMaster() && !Boolean.getBoolean("raltaRen.privilegedScript"))
			        if (!bi1.moveOK())
			            return;
			    
				MapDisplay md = bi1.getParentMap();
			    if (md != null)
				    md.addTarget(bi1, bi2, false);
			}
		}
	}
	
	/**
	 * <i>public static Object [] getTargets(Object icon)</i><br>
     * <i>@param</i>   icon   Source object representing the icon for which the target list is needed (must not be <i>null</i>)<p>
     * <i>Description:</i>	Gets an array of <i>Object</i> representing the targets of the source passed in.
     * May return <i>null</i> if not a icon.
     */
	public static Object[] getTargets(Object icon)
	{
		if (icon != null && icon instanceof BaseIcon)
			return ((BaseIcon) icon).getTargets();
		return null;
	}
	
	/**
	 * <i>public static boolean isTargeting(Object sicon, Object ticon)</i><br>
     * <i>@param</i>   sicon  Source object representing the icon for which the target is being queried (must not be <i>null</i>)<br>
     * <i>@param</i>   ticon  Target object to query if it is a target of the source (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns a boolean to indicate whether the icon is targeting icon.
     */
	public static boolean isTargeting(Object sicon, Object ticon)
	{
		if (sicon != null && ticon != null 
			   && sicon instanceof BaseIcon && ticon instanceof BaseIcon)
			return ((BaseIcon) sicon).targets((BaseIcon) ticon);
		return false;
	}
	
	/**
	 * <i>public static void clearAllTargets(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose target list should be cleared (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Clears all targets in a icon's target list.
     */
	public static void clearAllTargets(Object o)
	{
		if (o != null && o instanceof BaseIcon)
			((BaseIcon) o).clearTargetList();
	}	
	
	/**
	 * <i>public static double getThreatenedArea(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose threatened area should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the value of the area threatened by the icon on the map.
     */
	public static double getThreatenedArea(Object o)
	{
		if (o != null && o instanceof BaseIcon)
			return ((BaseIcon) o).getThreatenedArea();
		return 0.0;
	}
	
	/**
	 * <i>public static Object[] getThreatenedIcons(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose threatened icons should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns an array containing each icon threatened by the icon on the map.  May return an empty array.
     */
	public static Object[] getThreatenedIcons(Object o)
	{
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
		if (o != null && o instanceof BaseIcon)
		{
			BaseIcon bi = (BaseIcon) o;
			// The rule matches threatened(). Dispositions must differ, both icons must not be
			// neutral, and non-master callers only see visible icons.
			for (BaseIcon tbi: bi.getParentMap().getIcons())
			{
				if (tbi.isHostile() != bi.isHostile() && !(tbi.isNeutral() && bi.isNeutral())
					&& (isMaster() || tbi.isVisible()))
				{
					if (bi.checkMapThreat(tbi, true))
						al.add(tbi);
				}
			}
		}
		return al.toArray();
	}
	
	/**
	 * <i>public static Color getIconChatColor(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose chat color should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the chat color set for the icon.
     */
	public static Color getIconChatColor(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
	    {
	        return ((BaseIcon) o).getChatColour();
	    }
	    return null;
	}
	
	/**
	 * <i>public static void setIconChatColor(Object o, Color c)</i><br>
     * <i>@param</i>   o      Object containing the icon whose chat color should be set (must not be <i>null</i>)<br><p>
	 * <i>@param</i>   c      Color to set as the chat color for the icon (can be <i>null</i>)<br>
     * <i>Description:</i>	Sets the chat color for the icon passed in.  Must be the master, a privileged script or
	 * allowed to move the icon.
     */
	public static void setIconChatColor(Object o, Color c)
	{
		if (o != null && o instanceof BaseIcon)
        {
        	BaseIcon bi = (BaseIcon) o;
			if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript") || bi.moveOK())
				((BaseIcon) o).setChatColour(c);
        }
	}
	
	/**
	 * <i>public static int getIconInitiative(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose initiative should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the initiative of the icon if it is in the current combat order, if any.
	 * Returns -100000 if the icon is not in the current combat order.
     */
    public static int getIconInitiative(Object o)
    {
        // -100000 is the "not in combat order" marker, kept apart from any ordinary initiative
        // value.
        if (o != null && o instanceof BaseIcon && Mapper.roundPanel != null)
        {
            InitWrapper iw = Mapper.roundPanel.getIconInit((BaseIcon) o);
            if (iw != null)
                return iw.getInit();
        }
        return -100000;
    }
    
    /**
     * <i>public static boolean isInitiative(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose initiative state should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns true if the icon currently has the initiative.  Returns false if it does not, or
	 * if there is no combat.
     */
    public static boolean isInitiative(Object o)
    {
        if (o != null && o instanceof BaseIcon && Mapper.roundPanel != null)
        	return Mapper.roundPanel.isInit((BaseIcon)o);
        return false;
    }
	
	/**
	 * <i>public static int getNumHpFields()</i><br><p>
     * <i>Description:</i>	Returns the number of hp fields in the current definition system.  This value must be queried
     * prior to doing any hp adjustments or retrieving current or max hp values as those arrays are based on the count
     * returned by this method.
     */
    public static int getNumHpFields()
    {
        // A null definition parser means no definition is loaded. This reports zero HP fields, so
        // callers size their arrays to 0.
        try
        {return csp.countHPfields();}
        catch (NullPointerException ex) {return 0;}
    }

	/**
	 * <i>public static void adjustHP(Object o, int[] delta, int dmr)</i><br>
     * <i>@param</i>   o      Object containing the icon whose hit points should be adjusted (must not be <i>null</i>)<br>
	 * <i>@param</i>   delta  the values to adjust the hit points by (may be negative, 0 or positive)<br>
     * <i>@param</i>   dmr    the amount to reduce damage by (0 for none)<br><p>
     * <i>Description:</i>	Updates the icon's hit points.  Positive values heal the icon.  Negative values damage it.
     */

	public static void adjustHP(Object o, final int[] delta, final int dmr)
	{
        if (o != null && o instanceof BaseIcon)
        {
            final BaseIcon bi = (BaseIcon) o;
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript") || bi.hpOK())
            {
                // Deferral is decided at call time. An adjustment that is queued is not also
                // applied here.
                if (RollDice.deferAdjustments())
                {
                	RollDice.addDeferredHpAdjustment(bi, delta, dmr);
                }
                else
                {
                    // While RollDice defers adjustments, the change is queued there instead of
                    // applied. Otherwise it runs later on the event thread. The master applies it
                    // directly, while a client sends only delta to the master, so dmr has no
                    // effect from a client.
                    Runnable r = new Runnable()
                    {
                        public void run()
                        {
                        if (isMaster())
                        {
                            // A dmr of 0 passes no reduction array at all, rather than an array
                            // holding 0.
                            if (dmr != 0)
                                bi.adjustCurHP(null, delta, new int[]{dmr});
                            else
                                bi.adjustCurHP(null, delta, null);
                        }
                        else
                            SendMsg.adjustHitPoints(null, bi, delta);
                        }
                    };
                    SwingUtilities.invokeLater(r); 
                }
            }
        }
    }

	/**
	 * <i>public static Integer[] getCurrentHP(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose current hit points should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Gets the current hit point values for the icon.  
	 * The size of the array is returned from the getNumHpFields() method.
     */
	public static Integer[] getCurrentHP(Object o)
	{
        if (o != null && o instanceof BaseIcon)
        {
            BaseIcon bi = (BaseIcon) o;
            // Players only see HP of friendly icons whose condition is shown, unless the script is
            // privileged.
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript") || 
					(bi.isFriendly() && bi.showCondition()))
            	return bi.getCurHP();
        }
        return null;
	}

	/**
	 * <i>public static Integer[] getMaxHP(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose maximum possible hit points should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Gets the maximum hit point values for the icon.  
	 * The size of the array is returned from the getNumHpFields() method.
     */
	public static Integer[] getMaxHP(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
        {
            BaseIcon bi = (BaseIcon) o;
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript") || 
					(bi.isFriendly() && bi.showCondition()))
            	return bi.getMaxHP();
        }
        return null;
	}
	
	/**
	 * <i>public static void setMaxHP(Object o, int[] hps)</i><br>
     * <i>@param</i>   o      Object containing the icon whose maximum possible hit points should be set (must not be <i>null</i>)<br>
	 * <i>@param</i>   hps    the values to set the maximum hit points to for the icon (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Sets the icon's maximum possible hit points.  Server-only.<br>
     */
	public static void setMaxHP(Object o, int[] hps)
	{
	    if (o != null && o instanceof BaseIcon)
        {
			if (isMaster())
            	((BaseIcon) o).randomizeHP(hps);
		}
	}
		
	/**
	 * <i>public static boolean isIcon(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to check (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns a boolean to indicate if the object passed in is a playable icon.
     */
	public static boolean isIcon(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
	        return ((BaseIcon)o).isPlayableIcon();
		return false;
	}
	
	/**
	 * <i>public static void moveIconToCurrentMap(Object o)</i><br>
     * <i>@param</i>   o          Object containing the icon to move (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Moves an icon or character to the current map.  If it is already on the current map,
     * it is moved to the center of the view.
     */
    public static void moveIconToCurrentMap(Object o)
    {
        // Only the master moves icons, and only when a map is current. Only playable icons and
        // media are accepted.
        if (o instanceof BaseIcon && o != null && isMaster() && Mapper.getCurrentMap() != null)
        {
			BaseIcon bi = (BaseIcon) o;
			BaseIcon rn = tl.map.getMapIcon();
			MapDisplay map = Mapper.getCurrentMap();
		    if (!bi.isPlayableIcon() && !bi.isMedia())
		            return;
			// If the icon is already on the current map, it is only recentred in the view. The
			// return skips the tree move below.
			if (bi.getParentMap() == map)
			{
			    Rectangle r = map.getViewRect();
			    Rectangle r2 = BaseIcon.computeRepaintArea(bi);
			    bi.setMapLocation(r.x + r.width / 2, r.y + r.height / 2);
	            map.moveIcon(bi, r2);
			    SendMsg.moveItem(null, bi);
			    return;
			}
			else if (bi.isPC())
            {
				MapDisplay md = bi.getParentMap();
                // A NullPointerException here means the icon had no parent map. It is then simply
                // added to the current map.
                try
                {
	                bi.clearPhantoms();
                    bi.getParentMap().removeIcon(bi, false, false);
                }
                catch (NullPointerException e) {/* intentionally blank*/ }

				map.AddCharacter((CharacterIcon) bi, null, md != null, 
                        md == tl.map);
            }
	        else
            {
	            try
                {
	                bi.clearPhantoms();
                    bi.getParentMap().removeIcon(bi, false, false);
            	}
	            catch (NullPointerException e) {/* intentionally blank*/ }
		        map.AddIcon(bi, false);
            }

			// The tree node is moved under the current map's node after the icon has been placed
			// on the map, so the tree matches the map.
			tl.getTreeModel().removeNodeFromParent(bi);
            tl.getTreeModel().insertNodeInto(bi, rn, rn.getChildCount());
		}
	}
	
	/**
	 * <i>public static void moveIconTo(Object sobj, Object dobj)</i><br>
     * <i>@param</i>   sobj       Source object to move (must not be <i>null</i>)<br>
     * <i>@param</i>   dobj         Destination object to move to (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Moves an icon to the destination object in the state tree.
     */
	public static void moveIconTo(Object sobj, Object dobj)
	{
		// The destination must suit the source kind. Items go to maps, items, the item well or
		// playable icons. PCs and NPCs go to maps, their own kind, their own well or playable
		// icons. Maps go to adventures, maps or the map well. Adventures go only to the adventure
		// well. Media go to maps, adventures, playable icons or an immutable node of the same
		// type. A party goes only to a map. Any other pair returns silently.
		if (sobj instanceof BaseIcon && dobj instanceof BaseIcon && sobj != null && dobj != null && isMaster())
		{
			BaseIcon sbi = (BaseIcon)sobj;
			BaseIcon dbi = (BaseIcon)dobj;
            boolean valid_move = false;
		    if (sbi.isHidden())
		        return;

		    if (sbi.isItem())
            {
                if (dbi.isMap() || dbi.isItem() || dbi.isItemWell() || dbi.isPlayableIcon())
                    valid_move = true;
			}
            else if (sbi.isPC())
            {
                if (dbi.isMap() || dbi.isPC() || dbi.isPCWell() || dbi.isPlayableIcon())
                    valid_move = true;
			}
            else if (sbi.isNPC())
            {
                if (dbi.isMap() || dbi.isNPC() || dbi.isNPCWell() || dbi.isPlayableIcon())
                    valid_move = true;
			}
            else if (sbi.isMap())
            {
                if (dbi.isAdventure() || dbi.isMap() || dbi.isMapWell())
                    valid_move = true;
			}
            else if (sbi.isAdventure())
            {
                if (dbi.isAdventureWell())
                    valid_move = true;
			}
            else if (sbi.isMedia())
            {
                if (dbi.isMap() || dbi.isAdventure() ||
                		(dbi.getType() == sbi.getType() && !dbi.isMutable()) || dbi.isPlayableIcon())
                    valid_move = true;
			}
            else if (sbi.isParty() && dbi.isMap())
                valid_move = true;

            if (!valid_move)
                return;

		    // Apart from moveParty(), the actions below are not given the source. The source is
		    // therefore made the only selection first, so exactly that icon is moved.
		    tl.clearOtherSelections(null, false, false);
			sbi.setSelected(true);
            if (sbi.isParty())
            {
                tl.moveParty(sbi, dbi, null);
        	}
	        else if (dbi.isAdventure())
            {
	            tl.moveToAdventure((AdventureIcon) dbi);
	        }
	        else if (dbi.isMap())
                tl.moveCharacterAction((MapIcon) dbi, null);
            else
				tl.moveIcons(dbi);
		}				
	}
	
	/**
	 * <i>public static void removeIcon(Object o)</i><br>
     * <i>@param</i>   o          Object containing the icon to remove (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Removes an icon from the system.  Server-only.
     */
	public static void removeIcon(Object o)
	{
	    if (isMaster())
		{
			if (o != null && o instanceof BaseIcon)
			    tl.removeAction((BaseIcon)o);
			else
				tl.removeAction(null);
		}
	}
	
	/**
	 * <i>public static Object findIcon(String name)</i><br>
     * <i>@param</i>   name    String containing the name of the icon to locate (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Locates the icon with the name passed in.  An exact (case-insensitive) match is
     * preferred; otherwise the first icon whose name contains the string is returned.
     */
	public static Object findIcon(String name)
	{
	    // Two passes over the tree. Any exact case-insensitive match wins over a substring match.
	    // Example: with "Orc Chief" before "Orc" in the tree, "orc" returns "Orc" and "chief"
	    // returns "Orc Chief". Only mutable icons are searched, and players match on the names
	    // shown to players.
	    if (name == null || name.length() == 0)
	        return null;

		BaseIcon root = null;
	    if (isMaster())
				root = (BaseIcon)tl.getTreeModel().getRoot();
		else
				root = (BaseIcon)ct.getTreeModel().getRoot();

		name = name.toLowerCase();
		// Starts at the node after the root, so the root itself is never returned.
		for (BaseIcon bi = (BaseIcon)root.getNextNode(); bi != null; bi = (BaseIcon)bi.getNextNode())
		{
			if (bi.isMutable() && bi.getName(isPlayer()).toLowerCase().equals(name))
				return bi;
		}
		
		for (BaseIcon bi = (BaseIcon)root.getNextNode(); bi != null; bi = (BaseIcon)bi.getNextNode())
		{
			if (bi.isMutable() && bi.getName(isPlayer()).toLowerCase().indexOf(name) != -1)
				return bi;
		}

		return null;
	}
	
	/**
	 * <i>public static Object findIcon(long id)</i><br>
     * <i>@param</i>   id           id of the icon to locate<br><p>
     * <i>Description:</i>	Locates the icon with the ID passed in.
     */
	public static Object findIcon(long id)
	{
		if (isMaster())
		    return tl.findIconInTree(id);
		return ct.findIconInTree(id);
	}

	/**
	 * <i>public static void copyIcon(Object o)</i><br>
     * <i>@param</i>   o          Object containing the icon to copy  (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Copies an icon to the clipboard.  Server-only.  <i>pasteIcon()</i> places the object back on the map.
     */
	public static void copyIcon(Object o)
	{
		if (o instanceof BaseIcon && o != null && isMaster())
			tl.copyAction(null, (BaseIcon)o);
	}
	
	/**
	 * <i>public static Object [] pasteIcon(Point2D p, boolean add_num)</i><br>
     * <i>@param</i>          p Point to paste the icon at in the map<br>
     * <i>@param</i>   add_num      Flag to indicate if the copy number needs to be updated on the icon
     * <i>Description:</i>	Pastes the icon copied to the clipboard.  Server-only.  A client will always return <i>null</i>.
     * This call will only work if a map is current; otherwise, return will be <i>null</i>.
     */
	public static Object[] pasteIcon(Point2D p, boolean add_num)
	{
        // Clients and callers with no current map always get null.
        Object[] o = null;
		if (isMaster() && tl.map != null)
		{
			// pasteAction() pastes at the map's mouse position. The real mouse position is saved,
			// temporarily replaced by the screen point for p, and restored after the paste.
			int x = tl.map.mouseX;
			// The current mouse position is captured before the selection is cleared and restored
			// after the paste.
			int y = tl.map.mouseY;

			tl.clearOtherSelections(null, false, false);
            if (p != null)
            {
				Point pp = tl.map.computeScreenLocation(p);
	            tl.map.mouseX = pp.x;
	            tl.map.mouseY = pp.y;
	        }

			// add_num is passed straight to the paste action.
			o = tl.pasteAction(null, add_num, null);
			tl.map.mouseX = x;
			tl.map.mouseY = y;
		}

		return o;
	}
	
	/**
	 * <i>public static void centerOn(Object o)</i><br>
     * <i>@param</i>   o          Object representing the icon to center the map display on<p>
     * <i>Description:</i>	Used to center the display on the icon requested.
     */
	public static void centerOn(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
	    {
            final BaseIcon bi = (BaseIcon) o;
	        Runnable r = new Runnable()
            {
                public void run()
                {
                    Util.centerOn(bi, true);
                }
            };
            SwingUtilities.invokeLater(r);
        }
	}
	
	/**
	 * <i>public static void centerOn(Point2D p)</i><br>
     * <i>@param</i>   p          Point2D describing map point to center the current map on (or <i>null</i>)<p>
     * <i>Description:</i>	Used to center the map on the point requested.
     */
	public static void centerOn(Point2D p)
	{
	    final MapDisplay md = Mapper.getCurrentMap();
	    if (p != null && md != null)
	    {
	        final Point pp = md.computeScreenLocation(p);

            Runnable r = new Runnable()
            {
                public void run()
                {
                    Util.centerOn(md, pp, true);
                }
            };
            SwingUtilities.invokeLater(r);
		}
	}
	
	/**
	 * <i>public static double measureDistance(Object o1, Object o2)</i><br>
     * <i>@param</i>   o1            Source object to measure distance from
     * <i>@param</i>   o2            Second object to measure distance to<p>
     * <i>Description:</i>	Returns the distance between the two icons.  Returns 0.0 if either object is not an icon.
     */
	public static double measureDistance(Object o1, Object o2)
	{
		if (o1 != null && o2 != null && o1 instanceof BaseIcon && o2 instanceof BaseIcon)
		{
			BaseIcon bi1 = (BaseIcon)o1;
			BaseIcon bi2 = (BaseIcon)o2;
			return bi1.getDistanceTo(bi2);
		}
		return 0.0;
    }

	/**
	 * <i>public static int getMapZoom()</i><br><p>
     * <i>Description:</i>	Gets the current zoom of the map or returns -1 if no map is in use.
     */
	public static int getMapZoom()
	{
		// Each side reads the scale of its own map display. -1 means that side has no map.
		if (isMaster() && tl.map != null)
	{
			return tl.map.getMap().getScale();
		}
	    else if (isPlayer() && ct.map != null)
		{
			return ct.map.getMap().getScale();
		}
		return -1;
	}

	/**
	 * <i>public static void setMapZoom(int z)</i><br>
     * <i>@param</i>   z          desired zoom level<p>
     * <i>Description:</i>	Sets the map zoom.
     */
	public static void setMapZoom(final int z)
	{
        Runnable r = new Runnable()
        {
            public void run()
            {
                Mapper.getInstance().setZoom(z - getMapZoom());
            }
        };
        SwingUtilities.invokeLater(r);
	}
	
	/**
	 * <i>public static void zoomTo(Rectangle r)</i><br>
     * <i>@param</i>   r          Rectangle object containing the map area to zoom to (must not be <i>null</i>)<p>
     * <i>Description:</i>	Zooms the current map to the area of the Rectangle passed in.
     * The size of the zoomed area may not be exactly what was passed in, depending on the map size and
     * window size.  
     */
	public static void zoomTo(final Rectangle r)
	{
	    if (r != null)
	    {
            Runnable rr = new Runnable()
            {
                public void run()
                {
                    if (isMaster() && tl.map != null)
	                {
	                    // The map rectangle's two corners are converted to screen points, and the
	                    // zoom rectangle spans between them. The conversion runs on the event
	                    // thread, so it uses the zoom in effect at that time.
	                    Point p1 = tl.map.computeScreenLocation(new Point2D.Double(r.getX(), r.getY()));
	                    Point p2 = tl.map.computeScreenLocation(new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight()));
	                    tl.map.zoomTo(new Rectangle(p1, new Dimension(p2.x - p1.x, p2.y - p1.y)));
	                }
	                else if (isPlayer() && ct.map != null)
	                {
	                    Point p1 = ct.map.computeScreenLocation(new Point2D.Double(r.getX(), r.getY()));
	                    Point p2 = ct.map.computeScreenLocation(new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight()));
	                    ct.map.zoomTo(new Rectangle(p1, new Dimension(p2.x - p1.x, p2.y - p1.y)));
	                }
                }
            };
            SwingUtilities.invokeLater(rr);
        }
    }

	/**
	 * <i>public static int getRound()</i><br><p>
     * <i>Description:</i>	Gets the current combat round. A -1 is returned if there is no current combat round.
     */
	public static int getRound()
	{
		if (Mapper.roundPanel != null)
			return Mapper.roundPanel.getRound();
		return -1;
	}
	
	/**
	 * <i>public static int getInitiative()</i><br><p>
     * <i>Description:</i>	Gets the current initiative number that is active in combat. A -1 is returned if there is no current initiative number.
     */
	public static int getInitiative()
	{
		if (Mapper.roundPanel != null)
			return Mapper.roundPanel.getInit();
		return -1;
	}
	
	/**
	 * <i>public static int getAttack()</i><br><p>
     * <i>Description:</i>	Gets the current attack number that is active in combat. A -1 is returned if there is no current attack number.
     */
	public static int getAttack()
	{
		if (Mapper.roundPanel != null)
			return Mapper.roundPanel.getAttack();
		return -1;
	}


	/**
	 * <i>public static void addCombatEventListener(CombatListener l)</i><br><p>
     * <i>Description:</i>	Adds a combat event listener.
     */
	public static void addCombatEventListener(CombatListener l)
	{
		if (isMaster())
            tl.addCombatListener(l);
		else
            ct.addCombatListener(l);
	}
	
	/**
	 * <i>public static void removeCombatEventListener(CombatListener l)</i><br><p>
     * <i>Description:</i>	Removes a combat event listener.
     */
	public static void removeCombatEventListener(CombatListener l)
	{
		if (isMaster())
            tl.removeCombatListener(l);
		else
            ct.removeCombatListener(l);
	}
	
	/**
	 * <i>public static void addIconEventListener(IconListener l)</i><br><p>
     * <i>Description:</i>	Adds an icon event listener.
     */
	public static void addIconEventListener(IconListener l)
	{
		if (isMaster())
			tl.addIconListener(l);
		else
			ct.addIconListener(l);
	}
	
	/**
	 * <i>public static void removeIconEventListener(IconListener l)</i><br><p>
     * <i>Description:</i>	Removes an icon event listener.
     */
	public static void removeIconEventListener(IconListener l)
	{
		if (isMaster())
			tl.removeIconListener(l);
		else
			ct.removeIconListener(l);
	}
	
	/**
	 * <i>public static void addMapEventListener(MapListener l)</i><br><p>
     * <i>Description:</i>	Adds a map event listener.
     */
	public static void addMapEventListener(MapListener l)
    {
		if (isMaster())
            tl.addMapEventListener(l);
		else
            ct.addMapEventListener(l);
	}
	
	/**
	 * <i>public static void removeMapEventListener(MapListener l)</i><br><p>
     * <i>Description:</i>	Removes a map event listener.
     */
	public static void removeMapEventListener(MapListener l)
	{
		if (isMaster())
            tl.removeMapEventListener(l);
		else
            ct.removeMapEventListener(l);
	}
		
	/**
	 * <i>public static void addCalendarEventListener(CalendarListener l)</i><br><p>
     * <i>Description:</i>	Adds a calendar event listener.
     */
	public static void addCalendarEventListener(CalendarListener l)
	{
		if (isMaster())
            tl.addCalendarEventListener(l);
		else
            ct.addCalendarEventListener(l);
	}
	
	/**
	 * <i>public static void removeCalendarEventListener(CalendarListener l)</i><br><p>
     * <i>Description:</i>	Removes a calendar event listener.
     */
	public static void removeCalendarEventListener(CalendarListener l)
	{
		if (isMaster())
            tl.removeCalendarEventListener(l);
		else
            ct.removeCalendarEventListener(l);
	}

    /**
	 * <i>public static void addScriptListener(ScriptListener sl)</i><br><p>
	 * <i>Description:</i>	Adds the <tt>sl</tt> to the list of script listeners.
	 */
    public static void addScriptListener(ScriptListener sl)
    {
	    if (isMaster())
		    tl.addScriptListener(sl);
	    else
		    ct.addScriptListener(sl);
    }

    /**
     * <i>public static void removeScriptListener(ScriptListener sl)</i><br><p>
     * <i>Description:</i>	Removes the <tt>sl</tt> from the list of listeners.  
     */
    public static void removeScriptListener(ScriptListener sl)
    {
		if (isMaster())
			tl.removeScriptListener(sl);
		else
            ct.removeScriptListener(sl);
	}

    /**
     * <i>public static void fireScriptEvent(EventObject event)</i><br><p>
     * <i>@param</i>   event   EventObject (or a subclass of it) containing the params to pass to the scripts
     * <i>Description:</i>	Fires the event to the script listeners.
     */
    public static void fireScriptEvent(EventObject event)
    {
		if (isMaster())
			tl.fireEvent(event);
		else
			ct.fireEvent(event);
	}

    /**
	 * <i>public static Object[] getSoundFileNames()</i><br><p>
	 * <i>Description:</i>	Gets a list of the sound files.  The master reads its configured sound directory
	 * (returning <i>null</i> if it does not exist); a client requests the names from the master.
	 */
	public static Object[] getSoundFileNames()
	{
	    if (isMaster())
		{
			// The master lists the configured sound directory and returns null when it is missing
			// or not a directory. A client asks the master instead.
			String s = Mapper.config.getSoundDir();
			File f = new File(s);
			if (f.exists() && f.isDirectory())
            {
                return tl.getFileNames(s, f).toArray();
            }
        }
        else
            return SendMsg.requestSoundNames();
		return null;
	}

    /**
     * <i>public static void playSound(String sound, boolean send_on)</i><br>
     * <i>@param</i>   sound   String containing the name of the sound to play (must not be <i>null</i>)
     * <i>@param</i>   send_on   If true, the sound is sent on to others<br><p>
     * <i>Description:</i>	Plays a sound.<br>
     */
    public static void playSound(String sound, boolean send_on)
    {
		// On a client the same send_on flag is passed for both boolean arguments.
		if (isMaster())
            tl.playSound(send_on, sound);
		else
            ct.playSound(send_on, send_on, sound);
	}

	/**
	 * <i>public static void bumpMinute(int delta)</i><br>
     * <i>@param</i>   delta    the amount to bump minute (integer value, negative to decrement)<br><p>
     * <i>Description:</i>	Bumps the calendar minute by the amount passed in.  Server-only.<br>
     */
	public static void bumpMinute(int delta)
	{
		if (isMaster() && Mapper.getInstance().calIcon != null)
			Mapper.getInstance().calIcon.bumpMinute(delta);
	}

	/**
	 * <i>public static int getMinute()</i><br><p>
     * <i>Description:</i>	Gets the current calendar minute.
     */
	public static int getMinute()
	{
        NewCalIcon2 cal = Mapper.getInstance().calIcon;
        if (cal != null) return cal.getMinute();
        else return 0;
	}

	/**
	 * <i>public static int getHour()</i><br><p>
     * <i>Description:</i>	Gets the current calendar hour.
     */
	public static int getHour()
	{
		NewCalIcon2 cal = Mapper.getInstance().calIcon;
		if (cal != null) return cal.getHour();
		else return 0;
	}

	/**
	 * <i>public static int getDayOfMonth()</i><br><p>
     * <i>Description:</i>	Gets the day of the month for the current calendar.
     */
	public static int getDayOfMonth()
	{
	    NewCalIcon2 cal = Mapper.getInstance().calIcon;
	    if (cal != null) return cal.getDayOfMonth();
		else return 0;
	}

	/**
	 * <i>public static String getDay()</i><br><p>
     * <i>Description:</i>	Gets the current day of the week.
     */
	public static String getDay()
	{
	    NewCalIcon2 cal = Mapper.getInstance().calIcon;
	    if (cal != null) return cal.getDay();
	    else return null;
	}

	/**
	 * <i>public static String getMonth()</i><br><p>
     * <i>Description:</i>	Gets the current calendar month.
     */
	public static String getMonth()
	{
        NewCalIcon2 cal = Mapper.getInstance().calIcon;
        if (cal != null) return cal.getMonth();
	    else return null;
	}

	/**
	 * <i>public static String getYear()</i><br><p>
     * <i>Description:</i>	Gets the current calendar year.
     */
	public static String getYear()
	{
        NewCalIcon2 cal = Mapper.getInstance().calIcon;
        if (cal != null) return cal.getYear();
		else return null;
	}

	/**
	 * <i>public static boolean roll(Object o, String s)</i><br>
     * <i>@param</i>   o            Icon to roll for (must not be <i>null</i>)<br>
     * <i>@param</i>   s            the expression to roll (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Rolls the requested expression and returns the hit or miss state.
     */
	public static boolean roll(Object o, String s)
	{
        if (o != null && o instanceof BaseIcon && s != null && s.length() > 0)
        {
		    BaseIcon bi = (BaseIcon) o;
            if (!bi.diceOK() && !Boolean.getBoolean("raltaRen.privilegedScript"))
                return false;
            // The master is not exempt here. The icon must allow dice, or the script must be
            // privileged.
            DiceExpression de = bi.findExpression(s);
            if (de != null)
            {
                bi.rollExpression(de);
                return de.isHit();
            }
        }
        return false;
	}

	/**
	 * <i>public static int parse(String s)</i><br>
     * <i>@param</i>   s         expression to evaluate (with or without the enclosing braces)
	 * (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Parses the requested expression and returns the integer result.
     */
	public static int parse(String s)
	{
		if (s != null && s.length() > 0)
		{
			DiceParser dp = new DiceParser();
			dp.setPlaySound(false);
			dp.suppressDialog(true);
			// Expressions are always parsed inside braces. "2d6+3" becomes "{2d6+3}", and a string
			// already starting with "{" is used as is. Sound and dialogs are turned off so a
			// script parse has no side effects on screen or speaker.
			if (s.startsWith("{"))
	    		dp.parse(s, null);
	    	else
				dp.parse("{" + s + "}", null);
	    	return dp.getIntResult();
		}
        return 0;
	}

	/**
	 * <i>public static void stopScript(Object o)</i><br>
     * <i>@param</i>   o           Object containing the script to stop (must not be <i>null</i>)<p>
     * <i>Description:</i>	Attempts to stop the running script.
     */
	@SuppressWarnings("deprecation")
    public static void stopScript(Object o)
	{
		if (o != null && o instanceof ScriptObj)
		{
            try
            {
			    ((ScriptObj)o).stop();
            }
            catch (Exception e)
            {
                    /* ignore any errors, script is done anyway*/
            }
            return;
		}
	}

	/**
	 * <i>public static void addIconEffect(Object o, String desc, String duration, String remaining, String show, boolean active, String mods)</i><br>
     * <i>@param</i>   o            Object containing the icon to add the effect to (must not be <i>null</i>)<br>
     * <i>@param</i>   desc         String containing the name of the effect to add (must not be <i>null</i>)<br>
     * <i>@param</i>   duration 	String containing the duration of the effect (must not be <i>null</i>)<br>
     * <i>@param</i>   remaining	String containing the remaining duration of the effect (must not be <i>null</i>)<br>
     * <i>@param</i>   show  		Y means full display; N means it can never be displayed; D means Desc only<br>
     * <i>@param</i>   active  		Boolean true means the effect is active; false if it is not<br>
     * <i>@param</i>   mods  		String containing mods to apply when effect is active<br>
     * <i>Description:</i>	Adds the effect to an icon, without remove-when-expired or save-to-end.
     */
    public static void addIconEffect(Object o, String desc, String duration, String remaining, String show, boolean active, String mods)
    {
    	addIconEffect(o, desc, duration, remaining, show, active, false, false, mods);
    }

    /**
	 * <i>public static Object [] getCharacterSheetData(Object o, String tag)</i><br>
     * <i>@param</i>   o         Object containing the icon with the character sheet to query or <tt>CharSheetDataList</tt>
     * object from another script call (must not be <i>null</i>)<br>
     * <i>@param</i>   tag          Tag of the table to get the data from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the table data for the tag requested, or <i>null</i>.
     */
	public static Object[] getCharacterSheetData(Object o, String tag)
	{
		if (o != null && (o instanceof BaseIcon || o instanceof CharSheetDataList))
		{
			if (o instanceof BaseIcon)
			{
				BaseIcon bi = (BaseIcon) o;
		        // Players may only read public sheets of icons they control locally. A
		        // CharSheetDataList is read without this check.
		        if (isPlayer() && !Boolean.getBoolean("raltaRen.privilegedScript")
			        && (!bi.sheetIsPublic() || !bi.isLocalControl()))
                {
					return null;
				}
	        	try
		        {
					return csp.getTableData(bi.charSheetData(), tag);
				}
		        catch (NullPointerException ex) {/* intentionally blank*/ }
			}
			else
			{
		        try
		        {
					return csp.getTableData((CharSheetDataList)o, tag);
				}
		        catch (NullPointerException ex) {/* intentionally blank*/ }
			}
        }
        return null;
    }
	
	/**
	 * <i>public static Object createFileIcon(int type, String name, String file)</i><br>
     * <i>@param</i>   type       Type of icon to create<br>
     * <i>@param</i>   name       Name of icon to create (can be <i>null</i>)<br>
     * <i>@param</i>   file       Filename to use for icons that require a file (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Used to create a media icon from a file.  Currently supported media types include
     * Image, Sound, Movie and Document.  Server-only.
     */
	public static Object createFileIcon(int type, String name, String file)
	{
	    // Clients cannot create icons. They always get null.
	    if (!isMaster())
	        return null;

		// Types other than image, movie, sound and document return null.
		BaseIcon bi = null;
	    switch(type)
        {
            case IT_Image:
    	    {
			    bi = new ImgIcon(name);
			    ((ImgIcon)bi).setFileName(file);
			    break;
			}
    	    case IT_Movie:
		    {
			    bi = new MovieIcon(name);
			    ((MovieIcon)bi).setFileName(file);
			    break;
			}
    	    case IT_Sound:
		    {
			    bi = new SoundIcon(name);
			    ((SoundIcon)bi).setFileName(file);
			    break;
			}
    	    case IT_Doc:
		    {
			    bi = new DocIcon(name);
			    ((DocIcon)bi).setFileName(file);
			    break;
			}
			default:
			    break;
		}
        return bi;
	}

	/**
	 * <i>public static Object createNoteIcon(String name, String note)</i><br>
     * <i>@param</i>   name       Name of icon to create (can be <i>null</i>)<br>
     * <i>@param</i>   note       Text of the note to use (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Used to create a note icon from text.  Server-only.
     */
	public static Object createNoteIcon(String name, String note)
	{
	    if (!isMaster())
	        return null;

		NoteIcon ni = new NoteIcon(name);
		ni.setNote(note);

        return ni;
	}

	/**
	 * <i>public static Object createNPC(String name, String[] images, String animImage, int curImg, String charSheet) throws Exception</i><br>
     * <i>@param</i>   name       Name of icon to create (can be <i>null</i>)<br>
     * <i>@param</i>   images   images to add to the character<br>
     * <i>@param</i>   animImage   image to use for animations, or <i>null</i><br>
	 * <i>@param</i>   curImg     index of current image to use (0-based)<br>
     * <i>@param</i>   charSheet    Name of character sheet to load if not using default set (can be <i>null</i>)<br><p>
     * <i>Description:</i>	Used to create a NPC icon.  This is identical to <i>createPC()</i> except that the
     * icon is created as an NPC.
	 * Throws an exception if no image is supplied or the current image index is not valid.
     */
	public static Object createNPC(String name, String[] images, String animImage, int curImg, String charSheet) throws Exception
	{
	    if (!isMaster())
	        return null;

		// Built as a PC and then switched to NPC, so it enforces the same image checks and throws
		// the same exceptions.
		CharacterIcon ci = (CharacterIcon)createPC(name, images, animImage, curImg, charSheet);
		if (ci != null) ci.setNPC();

        // Null here means the caller is not the master.
        return ci;
	}

	/**
	 * <i>public static Object createPC(String name, String[] images, String animImage, int curImg, String charSheet) throws Exception</i><br>
     * <i>@param</i>   name       Name of icon to create (can be <i>null</i>)<br>
     * <i>@param</i>   images   images to add to the character<br>
     * <i>@param</i>   animImage   image to use for animations, or <i>null</i><br>
	 * <i>@param</i>   curImg     index of current image to use (0-based)<br>
     * <i>@param</i>   charSheet    Name of character sheet to load if not using default set (can be <i>null</i>)<br><p>
     * <i>Description:</i>	Used to create a PC icon.
	 * Throws an exception if no image is supplied or the current image index is not valid.
     */
	public static Object createPC(String name, String[] images, String animImage, int curImg, String charSheet) throws Exception
	{
	    if (!isMaster())
	        return null;

		// At least one image is needed. The animation image alone is enough.
		if ((images == null || images.length == 0) && (animImage == null || animImage.length() == 0))
			throw new Exception("At least one image must be supplied!");

		int numImages = images == null ? 0 : images.length;
		// curImg must index one of the images array entries. A negative curImg is accepted only
		// when an animation image is given. Example: images null, anim "a.png": curImg -1 passes,
		// but curImg 0 throws because 0 > numImages - 1 = -1.
		if (((curImg < 0) && (animImage == null || animImage.length() == 0)) || (curImg > (numImages - 1)))
			throw new Exception("Invalid value for curImg");

		CharacterIcon ci = new CharacterIcon();
		for (int i = 0; i < numImages; i++)
		{
			String s = FileUtil.stripContent(images[i]);
			ci.imageList.add(s);
		}

		// The animation image goes after the regular images. With two images plus an animation,
		// imageList is [img0, img1, anim], but curImg may still only be 0 or 1.
		if (animImage != null && animImage.length() > 0)
		{
			ci.imageList.add(FileUtil.stripContent(animImage));
		}

		// A negative curImg that got past the checks leaves the current image at the icon's
		// default.
		if (curImg >= 0 && curImg < ci.imageList.size())
			ci.setCurrentImage(curImg, false);

		if (charSheet != null && charSheet.length() > 0)
			ci.setCharacterSheet(charSheet);

		ci.setName(name);

        return ci;
	}

	/**
	 * <i>public static void setCharacterSheet(Object o, String charSheet)</i><br>
     * <i>@param</i>   o         Object containing the icon whose character sheet to modify (must not be <i>null</i>)<br>
     * <i>@param</i>   charSheet    String containing the character sheet to load<br><p>
     * <i>Description:</i>	Sets the character sheet for the icon.  Players may only do this for public sheets
     * of icons they control; otherwise the call returns silently.
     */
	public static void setCharacterSheet(Object o, String charSheet)
	{
	    if (o != null && o instanceof BaseIcon)
        {
			BaseIcon bi = (BaseIcon) o;
			if (isPlayer() && (!bi.sheetIsPublic() || !bi.isLocalControl()))
               return;

			bi.setCharacterSheet(charSheet);
			bi.setTipText();
			bi.recreateQDD();
        }
	}

	/**
	 * <i>public static boolean saveCharacterSheet(Object o, String fileName)</i><br>
     * <i>@param</i>   o         Object representing the icon to save (must not be <i>null</i>)<br>
     * <i>@param</i>   fileName    Full path to the result destination (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Saves the character sheet from the specified icon to the filename specified.  The file will be written
	 * with the .xml extension, which will be added if needed.  On the master the icon's image is included in the export.
	 * Returns true on success.
	 */
	public static boolean saveCharacterSheet(Object o, String fileName)
	{
	    if (o != null && o instanceof BaseIcon)
        {
			BaseIcon bi = (BaseIcon) o;
			if (isPlayer() && !bi.sheetIsPublic())
				return false;

			try
			{
			    if (isMaster())
				{
		            // Backslashes are turned into forward slashes so the exported image path uses
		            // one separator style.
		            csp.setExportImage(bi.getImageName().replace('\\', '/'));
				}
				// Appends ".xml" only when it is missing, so "hero" and "hero.xml" write the same
				// file.
				if (fileName.endsWith(".xml"))
				{
					csp.writeData(bi.charSheetData(), fileName, false);
				}
				else
				{
					csp.writeData(bi.charSheetData(), fileName + ".xml", false);
				}
				return true;
			}
			catch (NullPointerException ex) {/* intentionally blank*/ }
        }
		return false;
	}
	
	/**
	 * <i>public static void setFileSelectionFilter(JFileChooser chooser, String[] exts, String desc)</i><br>
     * <i>@param</i>   chooser         Open/Save dialog (must not be <i>null</i>)<br>
     * <i>@param</i>   exts        String array of extensions to allow, without including the leading dot (e.g., {"wav", "aif"})<br>
     * <i>@param</i>   desc    Description to assign to the filter<br><p>
     * <i>Description:</i>	Adds a filter to the file chooser and selects it.
     */
	public static void setFileSelectionFilter(JFileChooser chooser, String[] exts, String desc)
	{
		ExampleFileFilter filter = new ExampleFileFilter(exts, desc);
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
	}
	
	/**
	 * <i>public static void setImagePreviewer(JFileChooser chooser)</i><br>
     * <i>@param</i>   chooser         Open/Save dialog<p>
     * <i>Description:</i>	Adds an image filter and a previewer to the file chooser to show a picture associated with 
     * the file selected.  Useful only for requesting an image file from the user.
     */
	public static void setImagePreviewer(JFileChooser chooser)
	{
		if (chooser == null)
			return;
				
		ExampleFileFilter filter = new ExampleFileFilter(new String[]{"gif", "jpe", "jpg", "png"}, "Image Files");
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		ExampleFileView fileView = new ExampleFileView();
		fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
		fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
		fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
		fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
		chooser.setFileView(fileView);
		chooser.setAccessory(new FilePreviewer(chooser));
	}
	
	/**
	 * <i>public static void setSoundPreviewer(JFileChooser chooser)</i><br>
     * <i>@param</i>   chooser         Open/Save dialog<p>
     * <i>Description:</i>	Adds an audio filter and a previewer to the file chooser.  Only 
     * useful for requesting a sound file from the user.
     */
	public static void setSoundPreviewer(JFileChooser chooser)
	{
		if (chooser == null)
			return;
				
		ExampleFileFilter filter = new ExampleFileFilter(new String[]{"au", "mp3", "ogg", "wav"}, "Audio files");
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		WavPreviewer wp = new WavPreviewer(chooser);
		chooser.setAccessory(wp);
	}

	/**
	 * <i>public static void startCombat()</i><br><p>
	 * <i>Description:</i>	Starts combat.  Server-only.
	 */
	 public static void startCombat()
	 {
		 if (isMaster())
           	 tl.startCombat();
	 }

	/**
	 * <i>public static void endCombat()</i><br><p>
	 * <i>Description:</i>	Ends combat.  Server-only.
	 */
	 public static void endCombat()
	 {
		 if (isMaster())
           	 tl.endCombat();
	 }

    /**
     * <i>public static void setAcceptInit(boolean b)</i><br>
     * <i>@param</i>   b    ignored
     * <i>Description:</i>	Does nothing.
     */
    public static void setAcceptInit(boolean b)
    {
    }

	/**
	 * <i>public static void addMenuItem(JMenuItem mi)</i><br>
	 * <i>@param</i>   mi         menu item to add (ignored if <i>null</i>)<br><p>
	 * <i>Description:</i>	Adds a menu item to the Scripting menu.
	 */
	public static void addMenuItem(JMenuItem mi)
	{
        if (mi != null)
			Mapper.getInstance().addScriptMenuItem(mi);
	}

	/**
	 * <i>public static void removeMenuItem(JMenuItem mi)</i><br>
	 * <i>@param</i>   mi         menu item to remove (ignored if <i>null</i>)<br><p>
	 * <i>Description:</i>	Removes a menu item added by a script from the Scripting menu.
	 */
	public static void removeMenuItem(JMenuItem mi)
	{
        if (mi != null)
			Mapper.getInstance().removeScriptMenuItem(mi);
	}

	/**
	 * <i>public static void addCampaignTab(String title, Icon icon, Component c, String tip)</i><br>
	 * <i>@param</i>   title      String containing the tab title (may be <i>null</i>)<br>
	 * <i>@param</i>   icon       Icon to be displayed in the tab (may be <i>null</i>)<br>
	 * <i>@param</i>   c          Component to be added to the Tab panel (ignored if <i>null</i>)<br>
	 * <i>@param</i>   tip        String containing the tooltip for the tab (may be <i>null</i>)<br><p>
	 * <i>Description:</i>	Adds a new tab to the Campaign panel.  The icon may be <i>null</i> if the tab is to display
	 * only text.
	 */
	public static void addCampaignTab(String title, Icon icon,
					Component c, String tip)
	{
        if (c != null)
			Mapper.getInstance().addScriptCampaignTab(title, icon, c, tip);
	}

	/**
	 * <i>public static void removeCampaignTab(Component c)</i><br>
	 * <i>@param</i>   c          Component to be removed from the Tab panel<br><p>
	 * <i>Description:</i>	Removes a tab from the Campaign panel.
	 */
	public static void removeCampaignTab(Component c)
    {
        Mapper.getInstance().removeScriptCampaignTab(c);
        
	}

	/**
	 * <i>public static void configureCampaignTab(String title, Icon icon, Component c, String tip)</i><br>
	 * <i>@param</i>   title      String containing the tab title (may be <i>null</i>)<br>
	 * <i>@param</i>   icon       Icon to be displayed in the tab (may be <i>null</i>)<br>
	 * <i>@param</i>   c          Component in the Tab panel to configure (must not be <i>null</i>)<br>
	 * <i>@param</i>   tip        String containing the tooltip for the tab (may be <i>null</i>)<br><p>
	 * <i>Description:</i>	Configures the Campaign panel tab for the component.  The component must already be present in the
	 * Campaign panel.<br>
	 */
	public static void configureCampaignTab(String title, Icon icon,
					Component c, String tip)
	{
		Mapper.getInstance().configureScriptCampaignTab(title, icon, c, tip);
	}


	/**
	 * <i>public static Point2D getViewportCenter()</i><br><p>
	 * <i>Description:</i>	Gets the current center point of the view shown in the map.  May return <i>null</i>
	 * if no map is current.
	 */
	public static Point2D getViewportCenter()
	{
		MapDisplay md = Mapper.getCurrentMap();
		if (md == null)
			return null;
		Rectangle r = md.getViewRect();
		// The center of the visible screen rectangle is converted back to map coordinates.
		if (r != null)
			return md.computeMapLocation(new Point2D.Double(r.getX() + r.getWidth() / 2.0, r.getY() + r.getHeight() / 2.0));
		return null;
	}

	/**
	 * <i>public static void advanceInitiative()</i><br><p>
	 * <i>Description:</i>	Advances the initiative in the current combat.  Server-only.
	 */
	public static void advanceInitiative()
	{
		// Only the master advances, and only during combat.
		if (isMaster() && Mapper.roundPanel != null)
			Mapper.roundPanel.bumpInit(true);
	}

	/**
	 * <i>public static Object getInitiativeIcon()</i><br><p>
	 * <i>Description:</i>	Gets the icon currently with the initiative in combat.
	 * May return <i>null</i> if no one has initiative or no combat has started.
	 */
	public static Object getInitiativeIcon()
	{
		if (Mapper.roundPanel != null)
			return Mapper.roundPanel.getCurrentIcon();
		return null;
	}

	/**
	 * <i>public static boolean combatEngaged()</i><br><p>
	 * <i>Description:</i>	Method used by scripts to determine if combat has been started or not.
	 * Returns true if combat has been started; false otherwise.
	 */
	public static boolean combatEngaged()
	{
		// Combat is considered engaged exactly while the round panel exists.
		return Mapper.roundPanel != null;
	}

    /**
     * <i>public static void showDicePanel(Object o, boolean show)</i><br>
     * <i>@param</i>   o            Object containing the icon to change display for (must not be <i>null</i>)<br>
     * <i>@param</i>   show            boolean value to set on the display (true = display)<p>
     * <i>Description:</i>	Used to show or hide the dice panel for a character.  Unless on the master, the icon must be
     * visible and dice must be allowed for it.
	 */
	 public static void showDicePanel(Object o, boolean show)
	 {
        if (o instanceof BaseIcon && o != null)
		{
			BaseIcon bi = (BaseIcon)o;
			if (isMaster() || (bi.isVisible() && 
					(bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript"))))
        	{
				bi.showQDD(show);
        	}
		 }
	 }

    /**
     * <i>public static void applyPendingDamage(Object o)</i><br>
     * <i>@param</i>   o            Object containing the icon to apply pending damage to (must not be <i>null</i>)<p>
     * <i>Description:</i>	Used to apply any pending hit points (damage) to a icon.
	 */
	 public static void applyPendingDamage(Object o)
	 {
        if (o instanceof BaseIcon && o != null)
		{
			BaseIcon bi = (BaseIcon)o;
			if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript") || 
					(bi.isVisible() && bi.hpOK()))
        	{
				bi.applyPendingHP_NI();
        	}
		 }
	 }

	/**
	 * <i>public static void adjustHP(Object o, int[] delta, int[] dmr)</i><br>
     * <i>@param</i>   o                                  Object containing the icon whose hit points should be adjusted (must not be <i>null</i>)<br>
     * <i>@param</i>   delta                  the values to adjust the hit points by (may be negative, 0 or positive)<br>
     * <i>@param</i>   dmr                    the damage reduction values (is allowed to be <i>null</i>)<br><p>
     * <i>Description:</i>	Updates the icon's hit points.  Positive values heal the icon.  Negative values damage it.
     */
	public static void adjustHP(Object o, final int[] delta, final int[] dmr)
	{
        if (o != null && o instanceof BaseIcon)
        {
            final BaseIcon bi = (BaseIcon) o;
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript") || bi.hpOK())
            {
                // Same deferral and threading as the int dmr overload. Here dmr is passed through
                // as given and may be null. A client again sends only delta.
                if (RollDice.deferAdjustments())
                {
                	RollDice.addDeferredHpAdjustment(bi, delta, dmr);
                }
                else
                {
                    Runnable r = new Runnable()
                    {
                        public void run()
                        {
                            if (isMaster())
                            {
                                bi.adjustCurHP(null, delta, dmr);
                            }
                            else
                                SendMsg.adjustHitPoints(null, bi, delta);
                        }
                    };
                    SwingUtilities.invokeLater(r); 
                }
            }
        }
	}

    /**
     * <i>public static boolean findExpression(Object o, String s)</i><br>
     * <i>@param</i>   o   Object representing the icon to look in (must not be <i>null</i>)
	 * @param   s          String containing the expresssion to check for (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Method used by scripts to determine if the specified expression exists in the icon.
	 * Returns a boolean value indicating the result of the search.
	 */
	public static boolean findExpression(Object o, String s)
	{
		return findExpr(o, s) != null;
	}

    /**
	 * <i>public static boolean getIconFriendly(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose friendliness should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns true if the icon is friendly.
     */
    public static boolean getIconFriendly(Object o)
    {
        if (o != null && o instanceof BaseIcon)
			return ((BaseIcon) o).isFriendly();
	    return false;
	}

    /**
	 * <i>public static boolean getIconNeutral(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon whose neutrality should be queried (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns true if the icon is neutral.
     */
    public static boolean getIconNeutral(Object o)
    {
        if (o != null && o instanceof BaseIcon)
			return ((BaseIcon) o).isNeutral();
	    return false;
	}

    /**
	 * <i>public static void setIconHostile(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the hostile state of (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Sets the hostile status of the icon.  Does not do anything if not a icon.
	 * Server-only.
	 */
	public static void setIconHostile(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
		{
			if (isMaster())
            	((BaseIcon) o).setHostile(BaseIcon.HT_Hostile);
		}
	}

    /**
	 * <i>public static void setIconFriendly(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the friendly state of (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Sets the friendly status of the icon.  Does not do anything if not a icon.
	 * Server-only.
	 */
	public static void setIconFriendly(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
	    {
			if (isMaster())
				((BaseIcon) o).setHostile(BaseIcon.HT_Friendly);
		}
	}

    /**
	 * <i>public static void setIconNeutral(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to set the neutral state of (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Sets the neutral status of the icon.  Does not do anything if not a icon.
	 * Server-only.
	 */
	public static void setIconNeutral(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
	    {
			if (isMaster())
				((BaseIcon) o).setHostile(BaseIcon.HT_Neutral);
		}
	}

    /**
     * <i>public static boolean findNote(Object o, String title)</i><br>
     * <i>@param</i>   o   Object containing the icon whose character sheet will be searched
     *      (must not be <i>null</i>)<br>
     * <i>@param</i>   title    String containing the title of the note<br><p>
     * <i>Description:</i>	Method used by scripts to determine if the note exists on the character sheet.
     * Returns true if the note is found in the character sheet, false if not found or an error occurs.
     */
	public static boolean findNote(Object o, String title)
	{
		if (o != null && o instanceof BaseIcon
				&& (isMaster() || 
                 ((BaseIcon) o).diceOK() || Boolean.getBoolean("raltaRen.privilegedScript")))
		{
            try
            {
			    return csp.findNote((BaseIcon) o, title);
            }
            catch (NullPointerException ex) {/* intentionally blank*/ }
        }
        return false;
    }

	/**
	 * <i>public static boolean addNote(Object o, String title, String text, boolean append)</i><br>
	 * <i>@param</i>   o   Object containing the icon whose character sheet will be modified
	 *      (must not be <i>null</i>)<br>
	 * <i>@param</i>   title    String containing the title of the note<br>
	 * <i>@param</i>   text    String containing the text to add to the note (must not be <i>null</i>)<br>
	 * <i>@param</i>   append  If true, the text is appended to any existing text.  If false, the text replaces any
	 *      existing text in the note.<br><p>
	 * <i>Description:</i>	Method used by scripts to add text to the specified note on a character sheet.  Does nothing
	 *      if the sheet is locked.  Returns true on success.
	 */
	 public static boolean addNote(Object o, String title, String text, boolean append)
     {
        if (o != null && o instanceof BaseIcon
				&& (isMaster() || 
                 ((BaseIcon) o).diceOK() || Boolean.getBoolean("raltaRen.privilegedScript")))
		{
			BaseIcon bi = (BaseIcon) o;
			// Notes are never written to a locked sheet.
			if (!bi.csIsLocked())
            {
                try
                {
                    // The note is written and the sheet is then disabled. A NullPointerException,
                    // for example with no definition loaded, leaves the result false.
                    csp.addNote((BaseIcon) o, ((BaseIcon) o).charSheetData(), title, text, append);
					csp.setEnabled(bi.charSheetData(), false);
                    return true;
            	}
                catch (NullPointerException ex) {/* intentionally blank*/ }
			 }
		 }
        return false;        
	 }

	/**
	 * <i>public static String getSessionName()</i><br><p>
	 * <i>Description:</i> Returns the name of the session that is being run.
	 */
	 public static String getSessionName()
	 {
		return Mapper.config.getSessionName();
	 }

	/**
     * <i>public static boolean charSheetLocked(Object o)</i><br>
     * <i>@param</i>   o   Object containing the icon to check (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns true if the character sheet on the icon has been locked; false otherwise.
     */
	public static boolean charSheetLocked(Object o)
     {
        if (o != null && o instanceof BaseIcon)
		{
			// Reports the lock state only. A locked sheet makes addNote() return false.
			return((BaseIcon) o).csIsLocked();
		}
		return false;
	 }

    /**
     * <i>public static String resolveTableData(Object o, int row, Object v)</i><br>
     * <i>@param</i>   o   Object containing the icon whose character sheet will be used
     *      (must not be <i>null</i>)<br>
     * <i>@param</i>   row    row number for which the value should be resolved<br>
     * <i>@param</i>   v    raw value to resolve (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Resolves the value passed in against the icon's character sheet.
     *      
     * Returns the resolved output string if possible, or <i>null</i> if it cannot be determined.
     */
    public static String resolveTableData(Object o, int row, Object v)
    {
    	if (o != null && o instanceof BaseIcon && v != null)
        {
            try
            {
				return csp.getValue(((BaseIcon) o).charSheetData(), row, v);
			}
            catch (NullPointerException ex) { /* intentionally blank*/ }
		}
		return null;
    }

	/**
	 * <i>public static Object findExpr(Object o, String s)</i><br>
     * <i>@param</i>   o   Object representing the icon to look in (must not be <i>null</i>)
	 * @param   s          String containing the expresssion to check for (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Method used by scripts to find the specified expression in the icon.
	 * Returns the DiceExpression if found; <i>null</i> otherwise.
	 */
	public static Object findExpr(Object o, String s)
	{
		if (o != null && o instanceof BaseIcon && s != null && s.length() > 0)
        {
            BaseIcon bi = (BaseIcon) o;
            // The master is not exempt here. Finding an expression needs dice permission or the
            // privileged flag.
            if (!bi.diceOK() && !Boolean.getBoolean("raltaRen.privilegedScript"))
                return null;

			return bi.findExpression(s);
        }
		return null;
	}

    /**
	 * <i>public static int rollExpr(Object o, Object de)</i><br>
     * <i>@param</i>   o   Object representing the icon associated with the DiceExpression (must not be <i>null</i>)
	 * @param   de          Object representing the DiceExpression to roll on the icon (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Rolls the expression for the icon.
	 * Returns the int value of the roll if o and de are valid. Returns 0 otherwise.
	 */
	public static int rollExpr(Object o, Object de)
	{
		if (o != null && o instanceof BaseIcon
				&& de != null && de instanceof DiceExpression)
		{
			BaseIcon bi = (BaseIcon) o;
			// Rolling needs dice permission or the privileged flag, even on the master.
			if (bi != null && (bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript")))
				return bi.rollExpression((DiceExpression) de);
		}
		return 0;
	}

	/**
	 * <i>public static void addPendingDamage(Object o, Object o2, Object de, int amt)</i><br>
     * <i>@param</i>   o   Target object to add damage to (must not be <i>null</i>)<br>
     * <i>@param</i>   o2  Source object to add damage for (must not be <i>null</i>)<br>
	 * @param   de          Object representing the DiceExpression to add damage for (must not be <i>null</i>)<br>
	 * <i>@param</i>   amt    Integer amount of damage<br><p>
	 * <i>Description:</i>	Adds pending damage to a target from a source, using the damage and damage reduction
	 * lists in effect for the expression in the source's dice list, if any.
	 */
	public static void addPendingDamage(Object o, Object o2, Object de, int amt)
	{
		if (o != null && o2 != null && o instanceof BaseIcon && o2 instanceof BaseIcon
				&& de != null && de instanceof DiceExpression)
		{
			BaseIcon tbi = (BaseIcon) o;
			BaseIcon sbi = (BaseIcon) o2;
			DiceExpression ode = (DiceExpression) de;
			ArrayList dl = sbi.getDiceList();
			if (dl == null)
				return;
			Iterator it = dl.iterator();
			Object[] dmg_list = null;
			Object[] dr_list = null;
			// Walks the source's dice list in order. A type 9 entry sets the damage and reduction
			// lists used for the entries after it. A type 10 entry clears them. Types 12 and 13
			// are skipped and can never match. A type 18 tab header holds its rows (each with its
			// nested rows) and its buttons; one of them equal to de receives the damage with the
			// tab's lists. Otherwise the first entry equal to de receives the damage with the lists
			// in effect at that point. If no entry matches, nothing is added.
			while (it.hasNext())
			{
				DiceExpression tde = (DiceExpression) it.next();
				if (tde.getType() == DiceExpression.T_ExprList)
				{
					ArrayList<DiceExpression> tl = new ArrayList<DiceExpression>();
					if (tde.getExpressionList() != null)
						for (DiceExpression rde : tde.getExpressionList())
						{
							tl.add(rde);
							if (rde.getExpressionList() != null)
								tl.addAll(rde.getExpressionList());
						}
					if (tde.getButtonList() != null)
						tl.addAll(tde.getButtonList());
					for (DiceExpression rde : tl)
						if (rde.equals(ode))
						{
							tbi.addPendingHP(sbi, amt, tde.getDamageList(), tde.getDamageReduceList());
							return;
						}
				}
				if (tde.getType() == DiceExpression.T_BeginMenu)
				{
					dmg_list = tde.getDamageList();
					dr_list = tde.getDamageReduceList();
					continue;
				}
				else if (tde.getType() == DiceExpression.T_EndMenu)
				{
					dmg_list = null;
					dr_list = null;
					continue;
				}
				else if (tde.getType() == DiceExpression.T_BeginSubMenu ||
				         tde.getType() == DiceExpression.T_EndSubMenu)
					continue;
				
				if (tde.equals(ode))
				{
					tbi.addPendingHP(sbi, amt, dmg_list, dr_list);
					return;
				}
			}
		}
	}

	/**
	 * <i>public static int getExprResult(Object de)</i><br>
	 * @param   de          Object representing the DiceExpression to retrieve the result from (must not be <i>null</i>)<br>
	 * <i>Description:</i>	Method to get the result of a DiceExpression (already rolled).
	 */
	public static int getExprResult(Object de)
	{
		if (de != null && de instanceof DiceExpression)
        {
			return ((DiceExpression) de).getResult();
		}
		return 0;
	}

	/**
	 * <i>public static boolean getExprIsHit(Object de)</i><br>
	 * @param   de          Object representing the DiceExpression to retrieve the result from (must not be <i>null</i>)<br>
	 * <i>Description:</i>	Method to get the hit state of a DiceExpression (already rolled).
	 */
	public static boolean getExprIsHit(Object de)
	{
		return isHit(de);
	}

	/**
	 * <i>public static boolean getExprIsCriticalHit(Object de)</i><br>
	 * @param   de          Object representing the DiceExpression to retrieve the result from (must not be <i>null</i>)<br>
	 * <i>Description:</i>	Method to get the critical hit state of a DiceExpression (already rolled).
	 */
	public static boolean getExprIsCriticalHit(Object de)
	{
		return isCriticalHit(de);
	}

	/**
	 * <i>public static boolean getExprIsCriticalMiss(Object de)</i><br>
	 * @param   de          Object representing the DiceExpression to retrieve the result from (must not be <i>null</i>)<br>
	 * <i>Description:</i>	Method to get the critical miss state of a DiceExpression (already rolled).
	 */
	public static boolean getExprIsCriticalMiss(Object de)
	{
		return isCriticalMiss(de);
	}

    /**
     * <i>public static Object [] getTargeters(Object o)</i><br>
     * <i>@param</i>   o            Object containing the icon being targeted (can be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the array of icons currently targeting this icon, or <i>null</i> if there are none.
     */
    public static Object[] getTargeters(Object o)
    {
        // An empty targeter list is returned as null, not as an empty array.
        if (o instanceof BaseIcon)
        {
            ArrayList al = ((BaseIcon) o).getTargeters();
            if (al.size() > 0)
                return al.toArray();
    	}
        return null;
    }

    /**
	 * <i>public static boolean threatened(Object o1, Object o2)</i><br>
     * <i>@param</i>   o1            Source object that is threatening the destination
     * <i>@param</i>   o2            Destination object that is being threatened<p>
     * <i>Description:</i>	Returns true if source-icon o1 threatens destination-icon o2.  The icons must have
     * different dispositions, must not both be neutral, and the destination must be visible unless on the master.
     */
	public static boolean threatened(Object o1, Object o2)
	{
		if (o1 != null && o2 != null && o1 instanceof BaseIcon && o2 instanceof BaseIcon)
		{
			BaseIcon bi1 = (BaseIcon)o1;
			BaseIcon bi2 = (BaseIcon)o2;
			// Same filter as getThreatenedIcons(): opposite hostility, not both neutral, and the
			// destination visible unless on the master.
			if (bi1.isHostile() != bi2.isHostile() && !(bi1.isNeutral() && bi2.isNeutral())
				&& (isMaster() || bi2.isVisible()))
			{
				return (bi1.checkMapThreat(bi2, true));
			}
		}
		return false;
	}

	/**
     * <i>public static boolean siUnits()</i><br><p>
     * <i>Description:</i>	Used to determine if the system is using SI units or not.
     * Returns true if the units are SI (metric); false otherwise.
     */
	public static boolean siUnits()
	{
		return Mapper.config.siUnits();
	}

	/**
     * <i>public static boolean englishUnits()</i><br><p>
     * <i>Description:</i>	Used to determine if the system is using English units or not.
     * Returns true if the units are English; false otherwise.
     */
	public static boolean englishUnits()
	{
		return Mapper.config.englishUnits();
	}

	/**
	 * <i>public static Object [] getIconEffectNames(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the effect names from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns an array of <i>Object</i> representing each effect name attached to this icon.
     * May return <i>null</i> if not a icon.
     */
	public static Object[] getIconEffectNames(Object o)
	{
		// The master, dice permission or the privileged flag allows reading effect names.
		if (o != null && o instanceof BaseIcon
				&& (isMaster() || 
                 ((BaseIcon) o).diceOK() || Boolean.getBoolean("raltaRen.privilegedScript")))
        {
			return ((BaseIcon) o).getEffectNamesForScript();
        }
        return null;
	}
	
	/**
	 * <i>public static double getIconSize(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the size from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the size of the icon.
     */
	public static double getIconSize(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
	    	return ((BaseIcon)o).getIconSize();
	    return 0.0;
	}
	
	/**
	 * <i>public static Point2D getIconCenter(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the center from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the point representing the center point of the icon passed in.  Returns <i>null</i>
     * if not a icon.
     */
	public static Point2D getIconCenter(Object o)
	{
	    if (o != null && o instanceof BaseIcon)
	    {
		    BaseIcon bi = (BaseIcon)o;
		    Point2D p = bi.getMapLocationCopy();
			if (p != null)
			{
			    double d = bi.getIconSize();
			    // The center is the top-left corner plus half the size on each axis. Example:
			    // location (100, 40), size 30 gives (115, 55).
			    p.setLocation(p.getX() + d / 2, p.getY() + d / 2);
			    return p;
			}
		}
		return null;
	}
	
    /**
     * <i>public static String getFieldModifiers(Object o, Object field)</i><br>
     * <i>@param</i>   o         Object containing the icon with the character sheet to query (must not be <i>null</i>)<br>
     * <i>@param</i>   field    The field to get the modifiers from (must not be <i>null</i>).
     * <i>Description:</i>	Returns the modifiers applied to the field on the icon's character sheet.
     */
	public static String getFieldModifiers(Object o, Object field)
	{
		if (o != null && o instanceof BaseIcon
				&& field != null && field instanceof Field)
		{
			BaseIcon bi = (BaseIcon) o;
			Field f = (Field) field;
	        // Players may read modifiers only on public sheets they control locally.
	        if (isPlayer() && !Boolean.getBoolean("raltaRen.privilegedScript")
		        && (!bi.sheetIsPublic() || !bi.isLocalControl()))
            {
				return "";
			}
			try
			{
				return csp.getFieldModifiers(bi.charSheetData(), f);
			}
	        catch (NullPointerException ex) {/* intentionally blank*/ }
		}
		return "";
	}

 	/**
	 * <i>public static void modifyIconEffect(Object o, String desc, String duration, String remaining, String show, boolean active, String mods)</i><br>
     * <i>@param</i>   o            Object containing the icon with the effect (must not be <i>null</i>)<br>
     * <i>@param</i>   desc         String containing the name of the effect to modify (must not be <i>null</i>)<br>
     * <i>@param</i>   duration  	String containing the duration of the effect (can be Effect_Unchanged)<br>
     * <i>@param</i>   remaining	String containing the remaining duration of the effect (can be Effect_Unchanged)<br>
     * <i>@param</i>   show  		Y means full display; N means it can never be displayed; D means Desc only<br>
     * <i>@param</i>   active  		not used<br>
     * <i>@param</i>   mods  		String containing mods to apply when effect is active<br>
     * <i>Description:</i>	Modifies the effect attached to the icon, if present.  Use Effect_Unchanged for
	 * values that should not change.  Use <i>removeIconEffect()</i> to remove the effect.  
     */
    public static void modifyIconEffect(Object o, String desc, String duration, String remaining, String show, boolean active, String mods)
    {
		if (o != null && o instanceof BaseIcon)
		{
			BaseIcon bi = (BaseIcon) o;
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript")
                || (bi.showCondition() && bi.moveOK() && bi.isLocalControl()))
            {
            	IconEffect ie = bi.findEffect(desc);
				if (ie != null)
				{
					// Each argument that equals Effect_Unchanged is left as it is. Every other
					// value replaces the current one.
					if (!duration.equals(Effect_Unchanged))
						ie.setDuration(IconEffect.parseDuration(duration));
					if (!remaining.equals(Effect_Unchanged))
						ie.setRemaining(IconEffect.parseDuration(remaining));
					if (!show.equals(Effect_Unchanged))
					{
						show = show.toUpperCase();
						// Players always get full display, whatever they pass. Only the master and
						// privileged scripts can hide an effect or show its description only.
						if (isPlayer() || show.equals("Y"))
							ie.setShow(IconEffect.Show.YES);
						else if (show.equals("D"))
							ie.setShow(IconEffect.Show.DESC_ONLY);
						else
							ie.setShow(IconEffect.Show.NO);
					}

					if (!mods.equals(Effect_Unchanged))
					{
						// While the effect is active, the old mods are removed from the sheet before
						// being replaced. Otherwise the sheet would keep both the old and the new mods.
						if (ie.isActive())
							bi.charSheetRemoveMods(ie.getMods());
						ie.setMods(mods);
						if (ie.isActive())
							bi.charSheetApplyMods(ie.getMods());
					}
					
					// Sent with the rebuild flag always set, followed by a local dice-list
					// rebuild, because any changed field may affect the expressions.
					SendMsg.itemEffect(bi, true);
					bi.rebuildDiceList();
					bi.setTipText();
					bi.repaintFull();
				}
            }
        }
    }

    /**
	 * <i>public static void removeIconEffect(Object o, String desc)</i><br>
     * <i>@param</i>   o            Object containing the icon to remove the effect from (must not be <i>null</i>)<br>
     * <i>@param</i>   desc         String containing the name of the effect to remove (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Removes the effect from an item, if it exists.
     */
    public static void removeIconEffect(Object o, String desc)
    {
		if (o != null && o instanceof BaseIcon)
		{
			BaseIcon bi = (BaseIcon) o;
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript")
                || (bi.showCondition() && bi.moveOK() && bi.isLocalControl()))
            {
            	// Removed later on the event thread. A missing effect is left for removeEffect()
            	// to handle.
            	Runnable r = new Runnable()
                {
                    public void run()
                    {
	                	bi.removeEffect(desc);
					}
                };

    	        SwingUtilities.invokeLater(r);
            }
        }
    }

	/**
	 * <i>public static void addLine(String s) throws IOException</i><br>
     * <i>@param</i>   s         ignored<p>
     * <i>Description:</i>	Deprecated; always throws an IOException.  Use startBlock() and finishBlock() instead.
     */
	public static void addLine(String s) throws IOException
	{
		// Always throws. Writes must go through startBlock() and finishBlock().
		throw new IOException("This method has been deprecated.  " +
				"Use startBlock() and finishBlock() instead." );
	}
	
    /**
     * <i>public static void addTag(String tag, Object value) throws IOException</i><br>
     * <i>@param</i>   value         Object to write (must not be <i>null</i>)
     * <i>@param</i>   tag           String containing the tag to add to the file (must not be <i>null</i>)<p>
     * <i>Description:</i>	Adds a tag with the value to the script XML being written.
     */
	public static void addTag(String tag, Object value) throws IOException
    {
		try
		{
			// A NullPointerException here means no script XML is open for writing. It is reported
			// to standard output and the value is dropped.
			Mapper.getScriptXML().addTag(tag, value);
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}

    /**
     * <i>public static void addTag(String tag, int value)</i><br>
     * <i>@param</i> 	value         int with the number to write
     * <i>@param</i> 	tag           String containing the tag to add (must not be <i>null</i>)<p>
     * <i>Description:</i>	Adds a tag with the int value to the script XML being written.
     */
    public static void addTag(String tag, int value) throws IOException
	{
		try
		{
			Mapper.getScriptXML().addTag(tag, value);
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}

    /**
     * <i>public static void addTag(String tag, long value)</i><br>
     * <i>@param</i> 	value         long with the number to write
     * <i>@param</i> 	tag           String containing the tag to add (must not be <i>null</i>)<p>
     * <i>Description:</i>	Adds a tag with the long value to the script XML being written.
     */
    public static void addTag(String tag, long value) throws IOException
	{
		try
		{
			Mapper.getScriptXML().addTag(tag, value);
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}

    /**
     * <i>public static void addTag(String tag, double value)</i><br>
     * <i>@param</i> 	value         double with the number to write
     * <i>@param</i> 	tag           String containing the tag to add (must not be <i>null</i>)<p>
     * <i>Description:</i>	Adds a tag with the double value to the script XML being written.
     */
    public static void addTag(String tag, double value) throws IOException
	{
		try
		{
			Mapper.getScriptXML().addTag(tag, value);
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}

    /**
     * <i>public static void addTag(String tag, boolean value)</i><br>
     * <i>@param</i> 	value         boolean to write
     * <i>@param</i> 	tag           String containing the tag to add (must not be <i>null</i>)<p>
     * <i>Description:</i>	Adds a tag with the boolean value to the script XML being written.
     */
    public static void addTag(String tag, boolean value) throws IOException
	{
		try
		{
			Mapper.getScriptXML().addTag(tag, value);
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}

    /**
     * <i>public static void addTag(String tag, Color v)</i><br>
     * <i>@param</i> 	v         Color object to add as a value (must not be <i>null</i>)
     * <i>@param</i> 	tag           String containing the tag to add (must not be <i>null</i>)<p>
     * <i>Description:</i>	Adds a tag with the Color as its value to the script XML being written.
     */
    public static void addTag(String tag, Color v) throws IOException
	{
		try
		{
			Mapper.getScriptXML().addTag(tag, v);
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}

    /**
     * <i>public static String nextToken()</i><br><p>
     * <i>Description:</i>	Reads the next token from the script XML being read.
     */
    public static String nextToken()
	{
		try
		{
			// Returns null when no script XML is being read.
			return Mapper.getScriptXMLRead().nextToken();
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
		return null;
	}

    /**
     * <i>public static String tokenValue()</i><br><p>
     * <i>Description:</i>	Returns the current value associated with the token that was last read with the
     * nextToken() call.
     */
    public static String tokenValue()
	{
		try
		{
			return Mapper.getScriptXMLRead().tokenValue();
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
		return null;
	}

    /**
     * <i>public static Color readColor(String s) throws ParseException</i><br>
     * <i>@param</i>   s         String containing the value to parse into a color (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Retrieves the color from the string.
     */
    public static Color readColor(String s) throws ParseException
	{
		return XMLUtil.readColour(s);
	}

	/**
	 * <i>public static void tokenSkip()</i><br><p>
     * <i>Description:</i>	Skips the value associated with the last token read.
     */
	 public static void tokenSkip()
	{
	    try
		{
			Mapper.getScriptXMLRead().tokenSkip();
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}

	/**
	 * <i>public static void pushXMLBuffer(String s)</i><br>
     * <i>@param</i>   s         String containing the new XML to parse (must not be <i>null</i>)<p>
     * <i>Description:</i>	Pushes the XML string passed in onto the read stack
     * and reads from it until the popXMLBuffer() method is called.
     */
    public static void pushXMLBuffer(String s)
	{
	    try
		{
			Mapper.getScriptXMLRead().pushXMLBuffer(s);
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}

	/**
	 * <i>public static void popXMLBuffer()</i><br><p>
     * <i>Description:</i>	Pops the last buffer off the read stack and resumes reading.
     */
    public static void popXMLBuffer()
	{
	    try
		{
			Mapper.getScriptXMLRead().popXMLBuffer();
		}
		catch (NullPointerException ex)
		{
			System.out.println("invalid call to script XML");
		}
	}
	
    /**
	 * <i>public static synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)</i><br>
     * <i>@param</i>   propertyName    name of the property to watch for changes<br>
     * <i>@param</i>   listener      the PropertyChangeListener implementation (ignored if <i>null</i>)<br><p>
	 * <i>Description:</i>	Attaches a listener to the local script property.
	 */
    public static synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
    	// The synchronized static methods lock on the class, so listener registration is
    	// serialized.
    	if (listener == null)
    		return;
        changeSupport.addPropertyChangeListener(propertyName, listener);
	}


    /**
	 * <i>public static synchronized void addVetoableChangeListener(String propertyName, VetoableChangeListener listener)</i><br>
     * <i>@param</i>   propertyName    name of the property to watch for changes<br>
     * <i>@param</i>   listener      the VetoableChangeListener implementation (ignored if <i>null</i>)<br><p>
	 * <i>Description:</i>	Attaches a vetoable listener to the local script property.
     */
    public static synchronized void addVetoableChangeListener(String propertyName, VetoableChangeListener listener)
	{
    	if (listener == null)
    		return;
		vetoableChangeSupport.addVetoableChangeListener(propertyName, listener);
	}

    /**
	 * <i>public static synchronized void removePropertyChangeListener(PropertyChangeListener listener)</i><br>
     * <i>@param</i>   listener      the PropertyChangeListener implementation (ignored if <i>null</i>)<br><p>
	 * <i>Description:</i>	Detaches a listener from the local script properties.
	 */
    public static synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
    	if (changeSupport == null || listener == null)
    		return;
    	changeSupport.removePropertyChangeListener(listener);
	}

    /**
	 * <i>public static synchronized void removeVetoableChangeListener(VetoableChangeListener listener)</i><br>
     * <i>@param</i>   listener      the VetoableChangeListener implementation (ignored if <i>null</i>)<br><p>
	 * <i>Description:</i>	Detaches a vetoable listener from the local script properties.
     */
    public static synchronized void removeVetoableChangeListener(VetoableChangeListener listener)
	{
    	if (listener == null || vetoableChangeSupport == null)
    		return;
		vetoableChangeSupport.removeVetoableChangeListener(listener);
	}
    
    /**
	 * <i>public static void firePropertyChange(String propertyName, Object oldValue, Object newValue)</i><br>
     * <i>@param</i>   propertyName    name of the property that changed
     * <i>@param</i>   oldValue      old value, if known (can be <i>null</i>)<br>
     * <i>@param</i>   newValue      new value, if known (can be <i>null</i>)<br><p>
	 * <i>Description:</i>	Fires the named property change locally, unless the values are equal.
	 */
    public static void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		// No event fires when both values are non-null and equal. Null values always fire.
		if (changeSupport == null || (oldValue != null && newValue != null && oldValue.equals(newValue)))
			return;
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
    
    /**
	 * <i>public static void fireVetoableChange(String propertyName, Object oldValue, Object newValue)</i><br>
     * <i>@param</i>   propertyName    name of the property that changed
     * <i>@param</i>   oldValue      old value, if known (can be <i>null</i>)<br>
     * <i>@param</i>   newValue      new value, if known (can be <i>null</i>)<br><p>
	 * <i>Description:</i>	Fires the named vetoable property change locally, unless the values are equal.
	 */
    public static void fireVetoableChange(String propertyName, Object oldValue, Object newValue)  throws PropertyVetoException
	{
        // Same equality rule as firePropertyChange(). A listener may still veto by throwing
        // PropertyVetoException.
        if (vetoableChangeSupport == null || (oldValue != null && newValue != null && oldValue.equals(newValue)))
    		return;
       vetoableChangeSupport.fireVetoableChange(propertyName, oldValue, newValue);
	}
    
    /**
     * <i>public static String getFieldData(Object src, String tag, int row)</i><br>
     * <i>@param</i>   src      Object containing the icon or <tt>CharSheetDataList</tt>
     * object from another script call whose field data is being queried (must not be <i>null</i>)<br>
     * <i>@param</i>   tag      Tag of the field to query (must not be <i>null</i>)<br>
     * <i>@param</i>   row      Row number to query<p>
     * <i>Description:</i>	Returns the value of the tag requested, or an empty string.
     */
	public static String getFieldData(Object src, String tag, int row)
	{
        // For an icon, non-master callers need its condition shown, move permission and local
        // control. A CharSheetDataList is readable only by the master or a privileged script.
        if (src != null && (src instanceof BaseIcon || src instanceof CharSheetDataList)
                && tag != null && tag.length() != 0)
        {
            if (src instanceof BaseIcon)
            {
                BaseIcon bi = (BaseIcon) src;
                if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript")
                    || (bi.showCondition() && bi.moveOK() && bi.isLocalControl()))
                {
                	try
                	{
                        return csp.getFieldData(bi.charSheetData(), tag, row);
                    }
                	catch (NullPointerException e) { /* intentionally blank*/ }
				}
			}
            else if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript"))
			{
				try
            	{
                    return csp.getFieldData((CharSheetDataList)src, tag, row);
                }
            	catch (NullPointerException e) { /* intentionally blank*/ }
			}
            return "";
		}
		return "";
    }

	/**
	 * <i>public static Object [] getIconEffects(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the effects from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns an array of <i>Object</i> representing each effect attached to this icon.
     * May return <i>null</i> if not a icon.
     */
	public static Object[] getIconEffects(Object o)
	{
		if (o != null && o instanceof BaseIcon
				&& (isMaster() || 
                    ((BaseIcon) o).diceOK() || Boolean.getBoolean("raltaRen.privilegedScript")))
        {
			return ((BaseIcon) o).getEffectsForScript();
        }
        return null;
	}

    /**
     * <i>public static void zoomTo(Rectangle2D r)</i><br>
     * <i>@param</i>   r          Rectangle2D object containing the map area to zoom to (must not be <i>null</i>)<p>
     * <i>Description:</i>	Zooms the current map to the area of the Rectangle passed in.
     * The size of the zoomed area may not be exactly what was passed in, depending on the map size and
     * window size.
     */
	public static void zoomTo(final Rectangle2D r)
    {
        if (r != null)
        {
        	Runnable rr = new Runnable()
            {
                public void run()
                {
                    if (isMaster() && tl.map != null)
                    {
	                    // Same conversion as the Rectangle overload, using double coordinates.
	                    Point p1 = tl.map.computeScreenLocation(new Point2D.Double(r.getX(), r.getY()));
	                    Point p2 = tl.map.computeScreenLocation(new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight()));
	                    tl.map.zoomTo(new Rectangle(p1, new Dimension(p2.x - p1.x, p2.y - p1.y)));
                    }
                    else if (isPlayer() && ct.map != null)
                    {
                        Point p1 = ct.map.computeScreenLocation(new Point2D.Double(r.getX(), r.getY()));
                        Point p2 = ct.map.computeScreenLocation(new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight()));
                        ct.map.zoomTo(new Rectangle(p1, new Dimension(p2.x - p1.x, p2.y - p1.y)));
                    }
                }
            };
            SwingUtilities.invokeLater(rr); 
        }
    }

    /**
     * <i>public static String getModifiedFieldData(Object src, String tag, int row)</i><br>
     * <i>@param</i>   src      Object containing the icon or <tt>CharSheetDataList</tt>
     * object from another script call whose field data is being queried (must not be <i>null</i>)<br>
     * <i>@param</i>   tag      Tag of the field to query (must not be <i>null</i>)<br>
     * <i>@param</i>   row      Row number to query<p>
     * <i>Description:</i>	Returns the modified value of the tag requested, or an empty string.
     */
	public static String getModifiedFieldData(Object src, String tag, int row)
	{
        // Same permission rules as getFieldData().
        if (src != null && (src instanceof BaseIcon || src instanceof CharSheetDataList)
                && tag != null && tag.length() != 0)
        {
            if (src instanceof BaseIcon)
            {
                BaseIcon bi = (BaseIcon) src;
                if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript")
                    || (bi.showCondition() && bi.moveOK() && bi.isLocalControl()))
                {
                	try
                	{
                        return csp.getModifiedFieldData(bi.charSheetData(), tag, row);
                    }
                	catch (NullPointerException e) { /* intentionally blank*/ }
				}
			}
            else if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript"))
			{
				try
            	{
                    return csp.getModifiedFieldData((CharSheetDataList)src, tag, row);
                }
            	catch (NullPointerException e) { /* intentionally blank*/ }
			}
            return "";
		}
		return "";
    }

    /**
	 * <i>public static void setCurrentTarget(Object src, Object target)</i><br>
     * <i>@param</i>   src    Object containing the icon whose current target is set (must not be <i>null</i>)<br>
     * <i>@param</i>   target  Object representing the icon to save (can be <i>null</i>).  If <i>null</i> or not an icon,
     * the current target is cleared.<p>
	 * <i>Description:</i>	Sets the current target of the icon.
	 */
	public static void setCurrentTarget(Object src, Object target)
	{
        if (src != null && src instanceof BaseIcon)
        {
            BaseIcon bi = (BaseIcon) src;
            // The master gets no exemption. Only dice permission or the privileged flag allows
            // setting the target.
            if (bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript"))
            {
	            if (target != null && target instanceof BaseIcon)
				    bi.setCurrentTarget((BaseIcon) target);
	            else
				    bi.setCurrentTarget(null);
			}
		}
	}

    /**
	 * <i>public static void clearPendingDamage(Object o)</i><br>
     * <i>@param</i>   o       Object containing the icon to clear pending damage from (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Removes any pending HP (damage) from the icon.
	 */
	public static void clearPendingDamage(Object o)
	{
		if (o != null && o instanceof BaseIcon)
        {
            BaseIcon bi = (BaseIcon) o;
            // The master gets no exemption here either. Dice permission or the privileged flag is
            // required.
            if (bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript"))
            {
	            SendMsg.clearPending(bi, false, new int[]{0}, null);
			}
		}
	}

	/**
	 * <i>public static ArrayList getTabButtons(Object icon)</i><br>
     * <i>@param</i>    icon    Object representing the icon to query for the buttons of the
     * currently selected tab of its dice dialog (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns an ArrayList of the buttons on the selected tab of the icon's dice dialog.
	 * May return an empty list.
	 */
	public static ArrayList<Object> getTabButtons(Object icon)
	{
		ArrayList<Object> al = new ArrayList<Object>();
    	if (icon != null && icon instanceof BaseIcon)
    	{
            BaseIcon bi = (BaseIcon) icon;
            if (bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript"))
            {
				if (bi.getDiceDialog() != null)
				{
					DiceDialog dd = bi.getDiceDialog();
					// Each special-list entry pairs a tab with a button. A button is kept when its
					// tab is the selected tab object itself, compared by identity.
					for (Object[] oo: dd.getSpecialList())
					{
						if (oo[0] == dd.getSelectedTab())
							al.add(oo[1]);
					}
			    }
			}
    	}
		return al;
	}

    /**
	 * <i>public static Object getCurrentIconTarget(Object icon)</i><br>
     * <i>@param</i>   icon    Object representing the icon to query for the current
     * target (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns the current target, or else the first entry in the icon's target list, or
	 * <i>null</i> if no targets have been assigned.
	 */
	public static Object getCurrentIconTarget(Object icon)
	{
    	if (icon != null && icon instanceof BaseIcon)
    	{
            BaseIcon bi = (BaseIcon) icon;
            if (bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript"))
            {
				// An explicit current target wins. Otherwise the first entry of the target list is
				// used.
				BaseIcon tbi = bi.getCurrentTarget();
				if (tbi != null)
					return tbi;
				else if (bi.getNumTargets() > 0)
					return bi.getTargets()[0];
			}
    	}
		return null;
	}

	/**
	 * <i>public static boolean isAffected(Object icon, String desc)</i><br>
	 * <i>@param</i>   icon    Object representing the icon to look in for the effect (must not be <i>null</i>)<br>
	 * <i>@param</i>   desc    Description of the effect to query<br><p>
	 * <i>Description:</i>	Returns true if the icon is currently under the effect.
	 */
	public static boolean isAffected(Object icon, String desc)
	{
		if (icon != null && icon instanceof BaseIcon)
		{
			BaseIcon bi = (BaseIcon) icon;
			if (bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript"))
			{
				return bi.isAffected(desc);
            }
    	}
		return false;
	}

	/**
	 * <i>public static String getIconClass(Object icon)</i><br>
	 * <i>@param</i>   icon    Object whose class should be returned (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns the class associated with the icon or <i>null</i>.
	 */
	public static String getIconClass(Object icon)
	{
		if (icon != null && icon instanceof BaseIcon)
		{
			BaseIcon bi = (BaseIcon) icon;
			if (bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript"))
			{
				try
				{
					return csp.getIconClass(bi.charSheetData());
				}
				catch (NullPointerException ex) { /* intentionally blank*/ }
			}
		}
		return null;
	}

    /**
     * <i>public static void chatMsgLocal(String msg)</i><br>
     * <i>@param</i>    msg    String message to display<br><p>
	 * <i>Description:</i>	Shows the chat message on the local chat panel only.
	 */
	public static void chatMsgLocal(String msg)
	{
		BaseIcon bi;
		if (isMaster())
			bi = tl.getChatter();
		else
			bi = ct.getChatter();
		Color cc;
		// The chatting icon's colour is used when it has one. Otherwise the configured default
		// colour applies.
		if (bi != null && bi.getChatColour() != null)
		{
			cc = bi.getChatColour();
		}
		else
			cc = Mapper.config.getChatColour();	
		Mapper.chatPanel.append
				(Mapper.config.getAvatar(), null, cc, msg);
		// Beeps only when beeping is enabled and the running window is not focused. Whichever of
		// the two windows is null is skipped.
		if (Mapper.config.beepForChat() && ((tl != null && !tl.isFocused()) ||
				(ct != null && !ct.isFocused())))
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}

    /**
     * <i>public static boolean healFromZero()</i><br><p>
	 * <i>Description:</i>	Returns true if healing from 0 hit points is enabled in the definition; false otherwise.
	 */
	public static boolean healFromZero()
	{
		try
		{
			return csp.healFromZero();
		}
		catch (NullPointerException ex) { /* intentionally blank */ }
		return false;
	}

	/**
	 * <i>public static boolean isIconControlled(Object icon)</i><br>
	 * <i>@param</i>   icon    Object to query for controlled state (must not be <i>null</i>)
	 * <i>Description:</i>	Returns <i>true</i> if the icon is controlled.
	 */
	public static boolean isIconControlled(Object icon)
	{
		if (icon != null && icon instanceof BaseIcon)
			return ((BaseIcon) icon).controlled();
		return false;
	}

	/**
	 * <i>public static String getIconController(Object icon)</i><br>
	 * <i>@param</i>   icon    Object to query for the name of the controller (must not be <i>null</i>)
	 * <i>Description:</i>	Returns the name of the controller, or <i>null</i>.
	 */
	public static String getIconController(Object icon)
	{
		if (icon != null && icon instanceof BaseIcon)
		{
			String s = ((BaseIcon) icon).getControllerName();
			// An empty controller name is reported as null, the same as no controller.
			if (s != null && s.length() > 0)
				return s;
		}
		return null;
	}

	/**
	 * <i>public static boolean controllIcon(Object icon)</i><br>
	 * <i>@param</i>   icon    Object to take control over (must not be <i>null</i>)
	 * <i>Description:</i>	Attempts to take control of the icon; returns the result.
	 */
	public static boolean controllIcon(Object icon)
	{
		boolean b = false;
		if (icon != null && icon instanceof BaseIcon)
		{
			// Control is taken on behalf of the local client worker, which belongs to the master
			// or to the client as appropriate.
			if (isMaster())
			 	b = ((BaseIcon) icon).controlIcon(tl.masterClient);
			else
			  	b = ((BaseIcon) icon).controlIcon(ct.clientClient);
		}
		return b;
	}

	/**
	 * <i>public static Object[] getControlledIcons()</i><br><p>
	 * <i>Description:</i>	Gets all icons currently having a controller.  May return an empty array.
	 */
	public static Object[] getControlledIcons()
	{
        ArrayList<BaseIcon> ral = new ArrayList<BaseIcon>();
		ArrayList<BaseIcon> al;
		if (isMaster())
			al = tl.getIcons();
		else
			al = ct.getIcons();
		for (BaseIcon bi: al)
		{
			if (bi.getController() != null)
				ral.add(bi);
		}
		return ral.toArray();
	}

	/**
	 * <i>public static void releaseIconControl(Object icon)</i><br>
	 * <i>@param</i>   icon    Object to release control over (must not be <i>null</i>)
	 * <i>Description:</i>	Releases control over the specified icon if we currently have
	 * control.
	 */
	public static void releaseIconControl(Object icon)
	{
		if (icon != null && icon instanceof BaseIcon &&
				((BaseIcon) icon).isLocalControl())
		{
			if (isMaster())
				((BaseIcon) icon).releaseController(tl.masterClient);
			else
			{
				((BaseIcon) icon).releaseController(ct.clientClient);
				// A client also tells the master that it released the icon. On the master the
				// local release is enough.
				SendMsg.releaseIcon(((BaseIcon) icon).getId());
			}
		}
	}

	/**
	 * <i>public static void setCharacterSheetData(Object icon, String tableTag, Object[] data)</i><br>
	 * <i>@param</i>   icon       Object containing the icon whose character sheet will be modified (must not be <i>null</i>)<br>
	 * <i>@param</i>   tableTag   Name of the table to set the data into (must not be <i>null</i>)<br>
	 * <i>@param</i>   data       Object array containing the data to set the table to (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Sets the data for the specified table on the character sheet and sends the sheet on.
	 */
	public static void setCharacterSheetData(Object icon, String tableTag,
			Object[] data)
	{
		// The rebuild, the "IconChange" event and the sheet broadcast happen only when the table
		// was actually set. A missing definition counts as failure.
		if (icon != null && icon instanceof BaseIcon &&
				(Boolean.getBoolean("raltaRen.privilegedScript") ||
						isMaster() || ((BaseIcon) icon).diceOK()))
		{
			BaseIcon bi = (BaseIcon) icon;
			boolean success = false;
			try
	        {
				success = csp.setTable(bi, tableTag, data);
			}
			catch (NullPointerException e) {/* intentionally blank */}
			if (success)
			{
				bi.rebuildDiceList();
				Mapper.getInstance().firePropertyChange(bi, "IconChange");
				SendMsg.charSheet(null, bi);
			}
		}
	}

	/**
	 * <i>public static void killIcon(Object icon)</i><br>
	 * <i>@param</i>   icon    Object to kill (must not be <i>null</i>)
	 * <i>Description:</i>	Kills the icon by adjusting its current hit points to equal the
	 * dead point defined for it.
	 */
	public static void killIcon(final Object icon)
	{
    	Runnable r = new Runnable()
        {
            public void run()
            {
        		if (icon != null && icon instanceof BaseIcon &&
        				(Boolean.getBoolean("raltaRen.privilegedScript") ||
        						isMaster()
        						|| ((BaseIcon) icon).diceOK()))
			{
				BaseIcon bi = (BaseIcon) icon;
				int hps = 0;
				try
				{
					// With no definition loaded, nothing is changed.
					hps = csp.countHPfields();
				}
				catch (NullPointerException ex)
				{
					return;
				}
				// Each HP field gets the delta that brings it to the dead point. Example: dead
				// point -10, current 25 gives a delta of -35. The permission check runs on the
				// event thread, when the Runnable executes, not at call time.
				int[] delta = new int[hps];
				Integer[] curHp = bi.getCurHP();
				int deadPoint = csp.getDeadPoint(bi);
				for (int i = 0; i < hps; i++)
					delta[i] = (deadPoint - curHp[i].intValue());
				if (isMaster())
					bi.adjustCurHP(null, delta, null);
				else
					SendMsg.adjustHitPoints(null, bi, delta);								
			}
	        }
        };

        SwingUtilities.invokeLater(r);
    }

	/**
	 * <i>public static void healIcon(Object icon)</i><br>
	 * <i>@param</i>   icon    Object to heal (must not be <i>null</i>)
	 * <i>Description:</i>	Heals the icon by adjusting its current hit points to equal max hit
	 * points.
	 */
	public static void healIcon(final Object icon)
	{
    	Runnable r = new Runnable()
        {
            public void run()
            {
        		if (icon != null && icon instanceof BaseIcon &&
        				(Boolean.getBoolean("raltaRen.privilegedScript") ||
        						isMaster()
        						|| ((BaseIcon) icon).diceOK()))
			{
				BaseIcon bi = (BaseIcon) icon;
				int hps = 0;
				try
				{
					hps = csp.countHPfields();
				}
				catch (NullPointerException ex)
				{
					return;
				}
				int[] delta = new int[hps];
				Integer[] curHp = bi.getCurHP();
				Integer[] maxHp = bi.getMaxHP();
				// Each HP field gets the delta that brings it to its maximum. Example: max 40,
				// current 25 gives a delta of +15.
				for (int i = 0; i < hps; i++)
					delta[i] = (maxHp[i].intValue() - curHp[i].intValue());
				if (isMaster())
					bi.adjustCurHP(null, delta, null);
				else
					SendMsg.adjustHitPoints(null, bi, delta);								
			}
	        }
        };

        SwingUtilities.invokeLater(r);
    }

	/**
	 * <i>public static boolean isIconDisabled(Object icon)</i><br>
	 * <i>@param</i>   icon    Object to query for disabled state (must not be <i>null</i>)
	 * <i>Description:</i> Returns true if the icon is defined as disabled
	 */
	public static boolean isIconDisabled(Object icon)
	{
		if (icon != null && icon instanceof BaseIcon)
		{
			try
			{
				return csp.isDisabled((BaseIcon) icon);
			}
			catch (NullPointerException e) {/* intentionally blank */}
		}
		return false;
	}

	/**
	 * <i>public static boolean isIconBloodied(Object icon)</i><br>
	 * <i>@param</i>   icon    Object to query for bloodied state (must not be <i>null</i>)
	 * <i>Description:</i> Returns true if the icon is defined as bloodied
	 */
	public static boolean isIconBloodied(Object icon)
	{
		if (icon != null && icon instanceof BaseIcon)
			return ((BaseIcon) icon).isBloodied();
		return false;
	}

	/**
	 * <i>public static String getExpr(Object expr)</i><br>
	 * <i>@param</i>   expr    DiceExpression to return raw string from (must not be <i>null</i>)
	 * <i>Description:</i> Returns the raw string for the expression
	 */
	public static String getExpr(Object expr)
	{
		if (expr != null && expr instanceof DiceExpression)
			return ((DiceExpression) expr).getRawExpr();
		return "";
	}

	/**
	 * <i>public static void visualEffect(Object src, Object[]targets, Color flash_color, String effect, String sound, int type)</i><br>
	 * <i>@param</i>   src            Object to use as the source of the visual effect (must not be <i>null</i>)
	 * <i>@param</i>   targets        Targets of the effect (can be <i>null</i>)
	 * <i>@param</i>   flash_color    Color to flash the targets with
	 * <i>@param</i>   effect         String effect to use in the animation (can be <i>null</i>)<br>   
	 * <i>@param</i>   sound          String sound file to play for the animation (can be <i>null</i>)<br>
     * <i>@param</i>   type     type of flash to generate: 0 = none, 1 = Hit, 2 = Miss, 3 = Spell, 4 = Critical Hit
     * <i>Description:</i> Creates a spell effect from the source to each target on the source's map, if loaded.
	 */
	public static void visualEffect(Object src, Object[]targets, Color flash_color, String effect, String sound, int type)
	{
		if (src != null && src instanceof BaseIcon)
		{
			BaseIcon sbi = (BaseIcon) src;
			// Players always send the effect on. The master sends it only when the source icon is
			// visible.
			boolean send = isPlayer() || sbi.isVisible();
            if (targets != null && targets.length > 0)
			{
				int ftype = type;
				for (final Object o : targets)
				{
					if (o instanceof BaseIcon)
					{
						BaseIcon tbi = (BaseIcon) o;
                    	TimingTarget timingTarget = null;
                    	FlashAnimator fa = null;
                    	// A flash is built only for a positive type. The FlashAnimator is started
                    	// from end(), so each target flashes once its spell effect finishes. An
                    	// unknown positive type flashes with ImageType.None.
                    	if (type > 0)
                    	{
	                        final BaseIcon fbi = tbi;
		                    FlashAnimator.ImageType it;
	                        switch (ftype)
	                        {
	                            case 1:
	                                it = FlashAnimator.ImageType.Hit;
	                                break;
	
	                            case 2:
	                                it = FlashAnimator.ImageType.Miss;
	                                break;
	
	                            case 3:
	                                it = FlashAnimator.ImageType.Spell;
	                                break;
	
	                            case 4:
	                                it = FlashAnimator.ImageType.CriticalHit;
	                                break;
	
	                            default:
	                                it = FlashAnimator.ImageType.None;
	                        }
	                        fa = new FlashAnimator(fbi, 1000, 0, flash_color, true, it);
	
	                        final FlashAnimator ffa = fa;
	                        timingTarget = new TimingTarget()
	                        {
	                            public void timingEvent(float fraction)
	                            {
	                            }
	                            public void begin()
	                            {
	                            }
	                            public void end()
	                            {
	                                fbi.flashIcon(ffa);
	                            }
	                            public void repeat()
	                            {
	                            }
	                        };
                        }

		                // An effect is created only when the source's map is loaded. Targets that
		                // are not icons are skipped.
		                if (sbi.getParentMap() != null && sbi.getParentMap().isLoaded())
		                {
	                        sbi.getParentMap().getMap().createSpellEffect(sbi,
	                                tbi, send, effect, sound, timingTarget, fa);
	                    }
	                }
				}
			}
			else
			{
            	// With no targets, one effect is created from the source alone.
            	if (sbi.getParentMap() != null && sbi.getParentMap().isLoaded())
                	sbi.getParentMap().getMap().createSpellEffect(sbi, null, send, 
							effect, sound, null, null);
			}
		}
	}

    /**
     * <i>public static void startBlock(String tag)</i><br>
     * <i>@param</i>   tag       String containing the XML tag to start writing (must not be <i>null</i>)
     * <i>Description:</i>    Starts a new block in the script XML being written.
     */
	public static void startBlock(String tag) throws IOException
	{
		try
		{
			// With no open XML writer the failure goes to the debug view, and the block is not
			// started.
			Mapper.getScriptXML().startBlock(tag);
		}
		catch (NullPointerException ex)
		{
			Mapper.updateDebug(ex);
		}
	}

    /**
     * <i>public static void finishBlock(String tag)</i><br>
     * <i>Description:</i>  Completes the current block in the script XML being written.
     */
    public static void finishBlock(String tag) throws IOException
	{
		try
		{
			Mapper.getScriptXML().finishBlock();
		}
		catch (NullPointerException ex)
		{
			Mapper.updateDebug(ex);
		}
	}

	/**
     * <i>public static boolean iconsHaveSameDisposition(Object icon1, Object icon2)</i><br>
	 * <i>@param</i>	icon1   Object to query for match (must not be <i>null</i>)
	 * <i>@param</i>	icon2   Object to for comparison (must not be <i>null</i>)
     * <i>Description:</i>    Returns true if the icons have the same hostility.
     */
	public static boolean iconsHaveSameDisposition(Object icon1, Object icon2)
	{
		if (icon1 != null && icon2 != null && icon1 instanceof BaseIcon && icon2 instanceof BaseIcon)
		{
			return (((BaseIcon) icon1).getHostility() ==
					((BaseIcon) icon2).getHostility());
		}
		return false;
	}

	/**
     * <i>public static boolean isHit(Object de)</i><br>
	 * <i>@param</i>	de  DiceExpression to operate on.
     * <i>Description:</i>    Returns true if result is a hit.
     */
	public static boolean isHit(Object de)
	{
		if (de != null && de instanceof DiceExpression)
        {
			return ((DiceExpression) de).isHit();
		}
		return false;
	}

	/**
     * <i>public static boolean isCriticalHit(Object de)</i><br>
	 * <i>@param</i>	de  DiceExpression to operate on.
     * <i>Description:</i>    Returns true if result is a critical hit.
     */
	public static boolean isCriticalHit(Object de)
	{
		if (de != null && de instanceof DiceExpression)
        {
			return ((DiceExpression) de).isCriticalHit();
		}
		return false;
	}

	/**
     * <i>public static boolean isCriticalMiss(Object de)</i><br>
	 * <i>@param</i>	de  DiceExpression to operate on.
     * <i>Description:</i>    Returns true if result is a critical miss.
     */
	public static boolean isCriticalMiss(Object de)
	{
		if (de != null && de instanceof DiceExpression)
        {
			return ((DiceExpression) de).isCriticalMiss();
		}
		return false;
	}

	/**
 	 * <i>public static boolean showConfirmDialog(Object message, String title, Rectangle bounds)</i><br>
	 * <i>@param</i>   message   String to display to user (or any other object that can be added to an option pane)<br>
	 * <i>@param</i>   title   Title of the dialog to create<br>
     * <i>@param</i>    bounds   the bounds of the window to use if non-<i>null</i>; updated with the final bounds
	 * <i>Description:</i>      Helper method to display an OK/Cancel confirmation dialog
     *    and get a response from the user.  Returns true if OK was chosen.
	 */
	public static boolean showConfirmDialog(Object message, String title, Rectangle bounds)
	{
        // The stored bounds are keyed by "DialogBounds" plus the title, so each title keeps its
        // own entry. An all-zero rectangle, like null, clears the entry so the dialog uses its
        // default placement.
        if (bounds != null)
        {
            if (bounds.x == 0 && bounds.y == 0 && bounds.width == 0 &&
				bounds.height == 0)
			{
            	KOptionPane.putClientProperty("DialogBounds" + title, null);
			}
			else
			{
            	KOptionPane.putClientProperty("DialogBounds" + title, bounds);
			}
        }
        else
            KOptionPane.putClientProperty("DialogBounds" + title, null);
		
		boolean rc = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
        // Copies the dialog's final bounds back into the caller's rectangle, then clears the entry
        // so the next call is driven only by what the caller passes.
        if (bounds != null)
        {
            Rectangle r = (Rectangle) KOptionPane.getClientProperty("DialogBounds" + title);
            bounds.setRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
            KOptionPane.putClientProperty("DialogBounds" + title, null);
        }
        return rc;
	}

	/**
	 * <i>public static boolean armedRequired()</i><br><p>
	 * <i>Description:</i> Indicates whether the configuration requires weapons to be armed.
	 */
	public static boolean armedRequired()
	{
		return Mapper.config.forceArmed();
	}

	/**
     * <i>public static Object getCharacterSheetData(Object o, int row, String tag)</i><br>
	 * <i>@param</i>   o  Object containing the icon or <tt>CharSheetDataList</tt> to query (must not be <i>null</i>).
	 * <i>@param</i>   row  row number to get data from
 	 * <i>@param</i>   tag  tag to query<br>
     * <i>Description:</i>	Gets the value from the character sheet, or <i>null</i>.
	 */
	public static Object getCharacterSheetData(Object o, int row, String tag)
	{
		if (o != null && o instanceof BaseIcon)
		{
            BaseIcon bi = (BaseIcon) o;
            // The master is not exempt here. Reading by row needs dice permission or the
            // privileged flag. A CharSheetDataList is read without a check.
            if (bi.diceOK() || Boolean.getBoolean("raltaRen.privilegedScript"))
            {
				try
				{
					return csp.getFieldData(bi.charSheetData(), row, tag);
				}
				catch (NullPointerException ex) {/* intentionally blank */}
            }
        }
		else if (o != null && o instanceof CharSheetDataList)
		{
			try
			{
				return csp.getFieldData((CharSheetDataList) o, row, tag);
			}
			catch (NullPointerException ex) {/* intentionally blank */}
		}
		return null;
    }

	/**
	 * <i>public static void setCharacterSheetData(Object icon, int row, String tag, Object data)</i><br>
	 * <i>@param</i>   icon       Object containing the icon whose character sheet will be modified (must not be <i>null</i>)<br>
	 * <i>@param</i>   row   row number to set data to
	 * <i>@param</i>   tag  tag to set<br>
	 * <i>@param</i>   data       Object with the data to set the field to<br><p>
	 * <i>Description:</i>	Sets the data for the specified field on the character sheet and sends the update on.
	 */
	public static void setCharacterSheetData(Object icon, int row, String tag, Object data)
	{
		if (icon != null && icon instanceof BaseIcon &&
				(Boolean.getBoolean("raltaRen.privilegedScript") ||
						isMaster() || ((BaseIcon) icon).diceOK()))
		{
			BaseIcon bi = (BaseIcon) icon;
			boolean success = false;
			try
	        {
				success = csp.setFieldData(bi, row, tag, data);
			}
			catch (NullPointerException e) {/* intentionally blank */}
			// Same as the table overload, except that only the changed field is sent on.
			if (success)
			{
				bi.rebuildDiceList();
				Mapper.getInstance().firePropertyChange(bi, "IconChange");
				SendMsg.fieldUpdate(null, bi, row, tag, data, false);
			}
		}
	}
	  
    /**
     * <i>public static int parseInt(String i)</i><br>
     * <i>@param</i>   i   String containing an integer value to parse<br><p>
     * <i>Description:</i>	Parses the string containing an integer value and returns it as an integer.
	 */
    public static int parseInt(String i)
	{
		return KInteger.parseInt(i);
	}

	/**
     * <i>public static String getScriptFolder()</i><br>
     * <i>Description:</i>	Returns the <tt>scripts</tt> folder inside the current working folder.
	 */
    public static String getScriptFolder()
	{
		return MyProps.getWorkingDir() + "/scripts";
	}

	/**
     * <i>public static String getWorkingFolder()</i><br>
     * <i>Description:</i>	Gets the base folder for working purposes.
	 */
    public static String getWorkingFolder()
	{
		return MyProps.getWorkingDir();
	}

    /**
	 * <i>public static String getFieldModifiers(Object icon, int row, String tag)</i><br>
	 * <i>Description:</i>	Returns the modifiers applied to the field with the tag in the given row, or an empty string.
	 */
	public static String getFieldModifiers(Object icon, int row, String tag)
	{
		if (icon != null && icon instanceof BaseIcon &&	tag != null &&
				tag.length() > 0)
		{
			// With no matching field in the definition, an empty string is returned.
			Field f = Mapper.csp.findField(tag);
			if (f != null)
			{
				BaseIcon bi = (BaseIcon) icon;
		        if (isPlayer() && !Boolean.getBoolean("raltaRen.privilegedScript")
			        && (!bi.sheetIsPublic() || !bi.isLocalControl()))
				{
	                return "";
				}
				try
				{
					return csp.getFieldModifiers(bi.charSheetData(), row, f);
				}
				catch (NullPointerException ex) {/* intentionally blank */}
            }
		}
		return "";
	}
    /**
     * <i>public static double parseDouble(String i)</i><br>
     * <i>@param</i>   i   String containing a decimal value to parse<br><p>
     * <i>Description:</i>	Parses the string containing a double value and returns it as a double.
	 */
	public static double parseDouble(String i)
	{
		return KDouble.parseDouble(i);
	}

	/**
     * <i>public static void setRollModified(Object expr, boolean b)</i><br>
	 * <i>@param</i>   expr   DiceExpression object to set the roll modified flag on (must not be <i>null</i>)<br>
	 * <i>@param</i>   b   value to set<br><p>
	 * <i>Description:</i>	Sets or clears the roll modified flag of the expression.  Not allowed for player scripts
	 * unless privileged.  Returns silently if the object is not a DiceExpression.
	 */
	public static void setRollModified(Object expr, boolean b)
	{
		if (expr != null && expr instanceof DiceExpression
				&& (!isPlayer() || Boolean.getBoolean("raltaRen.privilegedScript")))
		{
			((DiceExpression) expr).setRollModified(b);
		}
	}

	/**
     * <i>public static void setCharacterSheetDataDeferred(Object icon, int row, String tag, Object data)</i><br>
	 * <i>@param</i>   icon       Object containing the icon whose character sheet data will be modified (must not be <i>null</i>)<br>
	 * <i>@param</i>   row   row number to set data to
	 * <i>@param</i>   tag  tag to set<br>
	 * <i>@param</i>   data       Object with the data to set the field to<br><p>
	 * <i>Description:</i>  Queues a field update to be applied by postDeferredCharacterSheetUpdates().
	 */
	public static void setCharacterSheetDataDeferred(Object icon, int row, String tag, Object data)
	{
		// The queue is created lazily. It is shared by both setCharacterSheetDataDeferred()
		// overloads until postDeferredCharacterSheetUpdates() runs.
		if (pendingList == null)
			pendingList = new ArrayList<PendingCSUpdate>();
		pendingList.add(new PendingCSUpdate(icon, row, tag, data));
	}

	/**
     * <i>public static void postDeferredCharacterSheetUpdates()</i><br>
	 * <i>Description:</i>  Applies and sends on any pending character sheet updates, then clears the pending list.
	 */
    public static void postDeferredCharacterSheetUpdates()
	{
		if (pendingList == null)
			return;
		// Each queued entry is applied to its own icon when that icon passes the permission
		// check. Entries whose icon fails the check are skipped but still dropped when the list
		// is cleared.
		BaseIcon bi = null;
		ArrayList<BaseIcon> updated = new ArrayList<BaseIcon>();
		boolean overall_success = false;
		// Any whole-table entry switches the send mode. Per-field messages are suppressed, and the
		// whole sheet is sent once at the end. Example: [field A, field B] sends two field updates
		// flagged true, then one closing update with row -1 and no tag. [field A, table T] sends
		// no field messages, only one charSheet message.
		boolean has_whole_table = false;
		for (PendingCSUpdate pu: pendingList)
		{
			if (pu.isWholeTable())
			{
				has_whole_table = true;
				break;
			}
		}
		for (PendingCSUpdate pu: pendingList)
		{
			Object icon = pu.getIcon();
			if (icon != null && icon instanceof BaseIcon &&
					(Boolean.getBoolean("raltaRen.privilegedScript") ||
							isMaster() || ((BaseIcon) icon).diceOK()))
			{
				boolean success = false;
				bi = (BaseIcon) icon;
				if (pu.isWholeTable()) 
				{
					try
					{
						success = csp.setTable(bi, pu.getTag(), (Object[]) pu.getData());
					}
					catch (NullPointerException e) {/* intentionally blank */}
				}
				else
				{
					try
		            {
						success = csp.setFieldData(bi, pu.getRow(), pu.getTag(), pu.getData());
					}
					catch (NullPointerException e) {/* intentionally blank */}
				}
				// The dice list is rebuilt and messages are sent for each icon with at least one
				// successful entry. Failed entries do not cancel the others.
				overall_success = overall_success || success;
				if (success && !updated.contains(bi))
					updated.add(bi);
	            // Per-field messages are flagged true and sent only when no whole-table update is
	            // queued.
	            if (success && !has_whole_table)
				{
					SendMsg.fieldUpdate(null, bi, pu.getRow(), pu.getTag(), pu.getData(), true);
				}
            }
		}
		if (overall_success)
		{
			for (BaseIcon ubi: updated)
			{
				ubi.rebuildDiceList();
				Mapper.getInstance().firePropertyChange(ubi, "IconChange");
				// A whole-table batch sends the full sheet. A field-only batch closes with a field
				// update that carries row -1 and no tag.
				if (has_whole_table)
					SendMsg.charSheet(null, ubi);
				else
					SendMsg.fieldUpdate(null, ubi, -1, null, null, false);
			}
		}
		// The queue is emptied even when nothing was applied, so a failed batch is not retried on
		// the next call.
		pendingList.clear();
	}

	/**
     * <i>public static Object[] getMapDeadIcons(Object o)</i><br>
     * <i>@param</i>   o Object containing the map whose dead icons are being queried<br><p>
     * <i>Description:</i>   Returns an array containing the dead icons on the map, or <i>null</i> if not a map.
	 */
	public static Object[] getMapDeadIcons(Object o)
	{
		if (o != null && o instanceof MapDisplay)
		{
			return ((MapDisplay) o).getDeadIcons(true);
		}
		return null;
	}

    /**
     * <i>public static Rectangle2D getViewportBounds()</i><br><p>
     * <i>Description:</i>	Gets the area of the current map that is visible in the current window, in map
     * coordinates.  May return <i>null</i> if no map is current.
     */
	public static Rectangle2D getViewportBounds()
	{
		MapDisplay md = Mapper.getCurrentMap();
		if (md == null)
			return null;
		Rectangle r = md.getViewRect();
		if (r != null)
		{
			Point2D p1 = md.computeMapLocation(new Point2D.Double(r.getX(), r.getY()));
			Point2D p2 = md.computeMapLocation(new Point2D.Double(r.getWidth(), r.getHeight()));
			return new Rectangle2D.Double(p1.getX(), p1.getY(), p2.getX(), p2.getY());
		}
		return null;
	}

	/**
     * <i>public static Rectangle2D getIconBounds(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the bounds of (can be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns the bounds of the icon in map coordinates.
     */
	public static Rectangle2D getIconBounds(Object o)
	{
        if (o != null && o instanceof BaseIcon)
	        return ((BaseIcon) o).getMapBounds();
	    return null;
	}

    /**
     * <i>public static void createDrawnItem(Rectangle2D r, boolean square, Color fillColor, Color lineColor, int opacity, boolean visible, String name, String description)</i><br>
     * <i>@param</i>   r      the bounds of the item to create
     * <i>@param</i>   square  indicates the draw item is to be a rectangle instead of an ellipse
     * <i>@param</i>   fillColor  the fill color of the drawn item (can be <i>null</i>)
     * <i>@param</i>   lineColor  the line color of the drawn item (can be <i>null</i>)
     * <i>@param</i>   opacity  the opacity of the drawn item
     * <i>@param</i>   visible is the drawn item visible to players
     * <i>@param</i>   name  is the name to associate with the drawn item
     * <i>@param</i>   description  is the description to associate with the drawn item
     * <i>Description:</i>	Creates the drawn item on the current map, if any.
	 */
	public static void createDrawnItem(Rectangle2D r,
			boolean square, Color fillColor, Color lineColor, int opacity, boolean visible,
			String name, String description)
	{
        MapDisplay map = Mapper.getCurrentMap();
        if (map == null)
            return;

		// The drawn item is built from r after this call.
		map.computeScreenLocation(r);
        DrawnItem di;
        if (square)
            di = new DrawnItem(new GeneralPath(r), map.getMap());
        else
            di = new DrawnItem(map.getMap(), new Ellipse2D.Double(r.getX(), r.getY(), 
                    r.getWidth(), r.getHeight()));

        if (fillColor != null)
            di.setFillColour(fillColor);
        if (lineColor != null)
			di.setLineColour(lineColor);
        di.setOpacity(opacity);
        di.setVisible(visible);
        di.setName(name);
        di.setDesc(description);

		// The drawn item is always sent on. Only the master also adds it to its own map, because
		// it is not a recipient of its own message.
		SendMsg.drawnItem(map, null,di);

		if (isMaster())
		{
			map.getMap().addDrawnItem(di, false);
		}
	}

	/**
	 * <i>public static int getCharacterSheetTableRows(Object o, String tag)</i><br>
	 * <i>@param</i>   o          Object containing the icon or <tt>CharSheetDataList</tt> to query (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns the number of rows in the table specified.  Returns 0 if the rows cannot be determined.
	 */
	public static int getCharacterSheetTableRows(Object o, String tag)
	{
		if (o != null && (o instanceof BaseIcon || o instanceof CharSheetDataList))
		{
			if (o instanceof BaseIcon)
			{
				BaseIcon bi = (BaseIcon) o;
		        // Same rule as getCharacterSheetData(): players count rows only on public sheets
		        // they control locally.
		        if (isPlayer() && !Boolean.getBoolean("raltaRen.privilegedScript")
			        && (!bi.sheetIsPublic() || !bi.isLocalControl()))
				{
					return 0;
				}
	        	try
		        {
					return csp.getTableRows(bi.charSheetData(), tag);
				}
		        catch (NullPointerException ex) {/* intentionally blank*/ }
			}
			else
			{
		        try
		        {
					return csp.getTableRows((CharSheetDataList)o, tag);
				}
		        catch (NullPointerException ex) {/* intentionally blank*/ }
			}
        }
		return 0;
	}

	/**
	 * <i>public static int parse(Object icon, String s)</i><br>
     * <i>@param</i>   icon   Object representing the icon whose character sheet should be exposed to
     * the parser (or <i>null</i>)<br>
     * <i>@param</i>   s         expression to evaluate (with or without the enclosing braces)
	 * (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Parses the requested expression and returns the integer result.
     */
	public static int parse(Object icon, String s)
	{
		if (s != null && s.length() > 0)
		{
			DiceParser dp = new DiceParser();
			dp.setPlaySound(false);
			dp.suppressDialog(true);
		    if (icon != null && icon instanceof BaseIcon)
				dp.setIcon((BaseIcon) icon);
			if (s.startsWith("{"))
	    		dp.parse(s, null);
	    	else
				dp.parse("{" + s + "}", null);
	    	return dp.getIntResult();
		}
        return 0;
	}

	/**
	 * <i>public static boolean isNPC(Object icon)</i><br>
     * <i>@param</i>  icon object to query for being an NPC (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns true if the icon is an NPC.  Returns false if it is not an icon, or is not
     * an NPC.
	 */
	public static boolean isNPC(Object icon)
	{
		return icon != null && icon instanceof BaseIcon
				&& ((BaseIcon) icon).isNPC();
	}

	/**
	 * <i>public static boolean isPC(Object icon)</i><br>
     * <i>@param</i>  icon object to query for being a PC (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns true if the icon is a PC.  Returns false if it is not an icon, or is not
     * a PC.
	 */
	public static boolean isPC(Object icon)
	{
		return icon != null && icon instanceof BaseIcon
				&& ((BaseIcon) icon).isPC();
	}

	/**
	 * <i>public static boolean isItem(Object icon)</i><br>
     * <i>@param</i>  icon object to query for being an item (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns true if the icon is an item.  Returns false if it is not an icon, or is not
     * an item.
	 */
	public static boolean isItem(Object icon)
	{
		return icon != null && icon instanceof BaseIcon
				&& ((BaseIcon) icon).isItem();
	}

	/**
	 * <i>public static void addIconEffect(Object o, String desc, String duration, String remaining,
	 * 		String show, boolean active, boolean removeWhenExpired, boolean saveToEnd, String mods)</i><br>
     * <i>@param</i>   o            Object containing the icon to add the effect to (must not be <i>null</i>)<br>
     * <i>@param</i>   desc         String containing the name of the effect to add (must not be <i>null</i>)<br>
     * <i>@param</i>   duration 	String containing the duration of the effect (must not be <i>null</i>)<br>
     * <i>@param</i>   remaining	String containing the remaining duration of the effect (must not be <i>null</i>)<br>
     * <i>@param</i>   show  		Y means full display; N means it can never be displayed; D means Desc only<br>
     * <i>@param</i>   active  		true if the effect should be active; false otherwise<br>
     * <i>@param</i>   removeWhenExpired  		If true, remove when effect expires<br>
     * <i>@param</i>   saveToEnd  	save-to-end flag<br>
     * <i>@param</i>   mods  		String containing mods to apply when effect is active<br>
     * <i>Description:</i>	Applies the effect to the item passed in.  If the user does not have privilege to apply,
	 * return silently.
     */
    public static void addIconEffect(Object o, String desc, String duration,
    		String remaining, String show, boolean active,
    		boolean removeWhenExpired, boolean saveToEnd, String mods)
    {
		if (o != null && o instanceof BaseIcon)
		{
			BaseIcon bi = (BaseIcon) o;
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript")
                || (bi.showCondition() && bi.moveOK() && bi.isLocalControl()))
            {
                double dur = IconEffect.parseDuration(duration);
                double rem = IconEffect.parseDuration(remaining);
                // 0 = no show, 1 = description only, 2 = show
                int do_show = 0;
                show = show.toUpperCase();
				// Same rule as modifyIconEffect(): player scripts always create fully shown
				// effects. "Y" maps to 2, "D" to 1, and anything else to 0.
				if (isPlayer() || show.equals("Y"))
					do_show = 2;
				else if (show.equals("D"))
					do_show = 1;

				// Durations are parsed before the effect is created, so the strings are not kept.
				IconEffect ie = new IconEffect(desc, dur, rem, do_show,
                    active, removeWhenExpired, saveToEnd, mods);
				bi.addEffect(ie);
				SendMsg.itemEffect(bi, true);
            }
        }
    }

    /**
	 * <i>public static void addIconEffect(Object o, String desc, int end, Object endIcon, String show,
	 * 		boolean active, boolean removeWhenExpired, boolean saveToEnd, String mods)</i><br>
     * <i>@param</i>   o            Object containing the icon to add the effect to (must not be <i>null</i>)<br>
     * <i>@param</i>   desc         String containing the name of the effect to add (must not be <i>null</i>)<br>
     * <i>@param</i>   end  		Constant indicating when effect should end; values are IE_Start, 
     *                         IE_End, IE_Encounter<br>
     * <i>@param</i>   endIcon   icon the end value refers to (can be <i>null</i>)<br>
     * <i>@param</i>   show  		Y means full display; N means it can never be displayed; D means Desc only<br>
     * <i>@param</i>   active  		true if the effect should be active; false otherwise<br>
     * <i>@param</i>   removeWhenExpired  		If true, remove when effect expires<br>
     * <i>@param</i>   saveToEnd  	save-to-end flag<br>
     * <i>@param</i>   mods  		String containing mods to apply when effect is active<br>
     * <i>Description:</i>	Applies the effect to the item passed in on the event thread.  If the user does not have
	 * privilege to apply, return silently.
     */
	public static void addIconEffect(Object o, final String desc, final int end,
			Object endIcon, String show, boolean active,
    		boolean removeWhenExpired, boolean saveToEnd, String mods)
    {
		if (o != null && o instanceof BaseIcon &&
				(endIcon == null || endIcon instanceof BaseIcon))
		{
			final BaseIcon bi = (BaseIcon) o;
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript")
                || (bi.showCondition() && bi.moveOK() && bi.isLocalControl()))
            {
                // 0 = no show, 1 = description only, 2 = show
                int do_show = 0;
                show = show.toUpperCase();
				// Same show mapping as the other overload. The effect is built on the caller's
				// thread but added and sent on the event thread.
				if (isPlayer() || show.equals("Y"))
					do_show = 2;
				else if (show.equals("D"))
					do_show = 1;

				final IconEffect ie = new IconEffect(desc, end, (BaseIcon) endIcon, 
                    do_show,
                    active, removeWhenExpired, saveToEnd, mods);

            	// The effect is created now but added and sent on the event thread.
            	Runnable r = new Runnable()
                {
                    public void run()
                    {
						bi.addEffect(ie);
						SendMsg.itemEffect(bi, true);
                    }
                };

    	        SwingUtilities.invokeLater(r);
            }
        }
    }

	/**
	 * <i>public static void logDebuggingInfo(String s)</i><br>
     * <i>@param</i>   s the message to log to the debugger<br><p>
	 * <i>Description:</i> Puts a message into the debugging view for debugging/logging purposes.
	 */
	public static void logDebuggingInfo(String s)
	{
		Mapper.updateDebug(s);
	}

	/**
	 * <i>public static boolean isPlayer()</i><br><p>
	 * <i>Description:</i> Returns true if the caller is a player client; otherwise, false.
	 */
	public static boolean isPlayer()
	{
		// Always the exact negation of isMaster(), so every caller is either master or player,
		// never both or neither.
		return !Boolean.getBoolean("raltaRen.isMaster");
	}

	/**
	 * <i>public static Point2D captureMouseClick(Object icon)</i><br>
	 * <i>@param</i>   icon   Object representing the icon whose map should be clicked on (must not be <i>null</i>).
	 * The icon must be on the current map.<br><p>
	 * <i>Description:</i> Waits for a mouse click on the icon's map and returns the point clicked (relative to the map),
	 * or <i>null</i> if no point was returned or the icon's map is not current.
	 */
	public static Point2D captureMouseClick(Object icon)
	{
	    if (icon != null && icon instanceof BaseIcon)
		{
			final BaseIcon bi = (BaseIcon) icon;
			final MapDisplay md = bi.getParentMap();
			// Only works on the map currently shown, because the click must come from that
			// display.
			if (md != null && md.isCurrent())
			{
				// Blocks the calling thread until a "MapClickUpdate" change fires. p starts at
				// (-1, -1) and keeps that value when the event carries no point, so that pair is
				// the "no click" marker and turns into a null result. A real click at exactly (-1,
				// -1) also returns null.
				final Object lock_obj = new Object();
				final Point2D p = new Point2D.Double(-1, -1);
	            // mouseAcquired stays true only while this method waits. It is cleared and
	            // targeting is aborted before the listener is removed, so the map is released even
	            // when the wait ends by interrupt.
	            Mapper.mouseAcquired = true;
                PropertyChangeListener prop = new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent evt)
                    {
						Point2D pp = (Point2D) evt.getNewValue();
						if (pp != null)
	                	p.setLocation(pp);
                        synchronized(lock_obj)
                        {lock_obj.notifyAll();}
                    }
                };
	            Mapper.getInstance().addPropertyChangeListener("MapClickUpdate", prop);
	            md.startTargeting(bi);
	            synchronized(lock_obj)
                {
	                try
                    {lock_obj.wait();}
	                catch (InterruptedException e) { /* intentionally blank */}
                }
	            Mapper.mouseAcquired = false;
				md.abortTargeting();
	            Mapper.getInstance().removePropertyChangeListener("MapClickUpdate", prop);
	            // The (-1, -1) starting value was never overwritten, so no point was delivered.
	            if (p.getX() == -1D && p.getY() == -1D)
				    return null;
		        return p;
       		}
	    }
	    return null;
	}

	/**
	 * <i>public static Color getRollColor(String s)</i><br>
	 * <i>@param</i>   s  String containing the key (<tt>attack</tt>, <tt>damage</tt>, <tt>emote</tt>, <tt>hp</tt>,
	 *    <tt>spell</tt>, <tt>roll</tt>, <tt>expr</tt>; case-insensitive)<br><p>
	 * <i>Description:</i> Gets the configured chat color for the key passed in.  Returns <i>null</i> for any other key.
	 */
	public static Color getRollColor(String s)
	{
		if (s == null || s.length() == 0)
			return null;
		// Keys are matched without regard to case. An unknown key returns null.
		s = s.toLowerCase();
		if ("attack".equals(s))
			return Mapper.config.atkColour();
		else if ("damage".equals(s))
			return Mapper.config.dmgColour();
		else if ("emote".equals(s))
			return Mapper.config.emColour();
		else if ("hp".equals(s))
			return Mapper.config.healColour();
		else if ("spell".equals(s))
			return Mapper.config.spellColour();
		else if ("roll".equals(s))
			return Mapper.config.rollColour();
		else if ("expr".equals(s))
			return Mapper.config.exprColour();
		
		return null;
	}

	/**
	 * <i>public static String colorToHex(Color c)</i><br>
	 * <i>@param</i>   c  Color to convert to a hex string representation<br><p>
	 * <i>Description:</i> Gets the hex string conversion of the color.
	 */
	public static String colorToHex(Color c)
	{
		return ColourUtil.toHex(c);
	}

	/**
	 * <i>public static Object parseFull(Object icon, String s)</i><br>
     * <i>@param</i>   icon   Object representing the icon whose character sheet should be exposed to
     * the parser (or <i>null</i>)<br>
	 * <i>@param</i>   s  String representation of the expression to parse (with or without the enclosing braces)<br><p>
	 * <i>Description:</i> Parses the string expression passed in and returns the DiceParser used, for use with
	 * the retrieve...Result() methods.
	 */
	public static Object parseFull(Object icon, String s)
	{
        // The parser is returned even for a null or empty string. In that case it has parsed
        // nothing, and its results are whatever an unused parser holds.
        DiceParser dp = new DiceParser();
		if (s != null && s.length() > 0)
		{
			dp.setPlaySound(false);
			dp.suppressDialog(true);
		    if (icon != null && icon instanceof BaseIcon)
				dp.setIcon((BaseIcon) icon);
			if (s.startsWith("{"))
	    		dp.parse(s, null);
	    	else
				dp.parse("{" + s + "}", null);
		}
        return dp;
	}

	/**
	 * <i>public static int retrieveIntResult(Object o)</i><br>
	 * <i>@param</i>   o  Object returned from parseFull()
	 * <i>Description:</i> Gets the resulting value in integer form from the parsed expression.  Returns -1 if the
     * object is not a parser.
	 */
	public static int retrieveIntResult(Object o)
	{
		if (o != null && o instanceof DiceParser)
			return ((DiceParser) o).getIntResult();
		return -1;
	}

	/**
	 * <i>public static double retrieveDoubleResult(Object o)</i><br>
	 * <i>@param</i>   o  Object returned from parseFull()
	 * <i>Description:</i> Gets the resulting value in double form from the parsed expression.  Returns -1 if the
     * object is not a parser.
	 */
	public static double retrieveDoubleResult(Object o)
	{
		if (o != null && o instanceof DiceParser)
			return ((DiceParser) o).getDoubleResult();
		return -1;
	}

	/**
	 * <i>public static String retrieveFullResult(Object o)</i><br>
	 * <i>@param</i>   o  Object returned from parseFull()
	 * <i>Description:</i> Gets the full result in string form from the parsed expression.  Returns an empty
     * string if the object is not a parser.
	 */
	public static String retrieveFullResult(Object o)
	{
		if (o != null && o instanceof DiceParser)
			return ((DiceParser) o).getFullResult();
		return "";
	}

	/**
	 * <i>public static String retrievePlayerResult(Object o)</i><br>
	 * <i>@param</i>   o  Object returned from parseFull()
	 * <i>Description:</i> Gets the result of the parsed expression as players see it.  Returns an empty
     * string if the object is not a parser.
	 */
	public static String retrievePlayerResult(Object o)
	{
		if (o != null && o instanceof DiceParser)
			return ((DiceParser) o).getResult();
		return "";
	}

/**
     * <i>public static boolean modifyIconEffect(Object icon, String desc, String[] args)</i><br>
     * <i>@param</i>   icon            Object containing the icon with the effect (must not be <i>null</i>)<br>
     * <i>@param</i>   desc         String containing the name of the effect to modify (must have a length of > 0).<br>
     * <i>@param</i>   args  		String array containing an even number of name/value pairs (must not be <i>null</i>):<ul>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>description</tt> -- new description for the effect</li>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>duration</tt> -- new duration for the effect</li>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>remaining</tt> -- remaining duration for the effect</li>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>show</tt> -- "N" (no show), "D" (description only), anything else shows</li>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>end</tt> -- "end", "encounter", anything else means start</li>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>active</tt> -- sets the effect active when true is passed; deactivates when
     *         false is passed</li>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>remove</tt> -- remove-when-expired flag</li>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>save</tt> -- save-to-end flag</li>
	 *     <li>&nbsp;&nbsp;&nbsp;&nbsp;<tt>mods</tt> -- String containing mods to apply when effect is active</li></ul><br>
     * <i>Description:</i>	Modifies any number of values for the effect.  If the item is not affected by this
	 * effect, nothing is done.  If the user does not have privilege to apply,
	 * return silently.
	 * @return true if an update occurred, false if not
     */
	public static boolean modifyIconEffect(Object icon, String desc, String[] args)
	{
		// args must be a non-empty, even-length list of name/value pairs, for example {"duration",
		// "3", "active", "false"}. Pairs apply in order, so a repeated name keeps its last value.
		// Unknown names are ignored and do not count as an update.
		if (icon != null && icon instanceof BaseIcon &&
				desc != null && desc.length() != 0 && args != null
				&& args.length != 0 && (args.length % 2) == 0)
		{
			BaseIcon bi = (BaseIcon) icon;
			boolean did_something = false;
            if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript")
                || (bi.showCondition() && bi.moveOK() && bi.isLocalControl()))
            {
            	IconEffect ie = bi.findEffect(desc);
				// A missing effect returns false, which callers read as "no update".
				if (ie == null) return false;

				String name = "";
				boolean need_rebuild = false;
				for (int i = 0; i < args.length; i++)
				{
					if (i % 2 == 0)
						name = args[i];
					else
					{
						String value = args[i];
						if ("description".equalsIgnoreCase(name))
						{
							ie.setDesc(value);
							did_something = true;
						}
						else if ("duration".equalsIgnoreCase(name))
						{
							ie.setDuration(IconEffect.parseDuration(value));
							did_something = true;
						}
						else if ("remaining".equalsIgnoreCase(name))
						{
							ie.setRemaining(IconEffect.parseDuration(value));
							did_something = true;
						}
						else if ("show".equalsIgnoreCase(name))
						{
							if ("n".equalsIgnoreCase(value))
								ie.setShow(IconEffect.Show.NO);
							else if ("d".equalsIgnoreCase(value))
								ie.setShow(IconEffect.Show.DESC_ONLY);
							else
								ie.setShow(IconEffect.Show.YES);
							did_something = true;
						}
						else if ("end".equalsIgnoreCase(name))
						{
							if ("end".equalsIgnoreCase(value))
								ie.setEndBehavior(IconEffect.EndBehavior.End);
							else if ("encounter".equalsIgnoreCase(value))
								ie.setEndBehavior(IconEffect.EndBehavior.Encounter);
							else
								ie.setEndBehavior(IconEffect.EndBehavior.Start);
							did_something = true;
						}
						else if ("active".equalsIgnoreCase(name))
						{
							// Turning an effect on applies its mods to the sheet, and turning it
							// off removes them. An "active" pair that keeps the prior state leaves
							// the sheet as it is.
							boolean was_active = ie.isActive();
							ie.setActive(Boolean.parseBoolean(value));
							if (ie.isActive() && !was_active)
								bi.charSheetApplyMods(ie.getMods());
							else if (!ie.isActive() && was_active)
								bi.charSheetRemoveMods(ie.getMods());
							did_something = true;
						}
						else if ("remove".equalsIgnoreCase(name))
						{
							ie.setRemoveWhenExpired(Boolean.parseBoolean(value));
							did_something = true;
						}
						else if ("save".equalsIgnoreCase(name))
						{
							ie.setSaveToEnd(Boolean.parseBoolean(value));
							did_something = true;
						}
						else if ("mods".equalsIgnoreCase(name))
						{
							// Mods are swapped on the sheet only while the effect is active. An
							// inactive effect just stores the new mods. Only this key can require
							// a dice-list rebuild.
							if (ie.isActive())
							{
								bi.charSheetRemoveMods(ie.getMods());
								need_rebuild = need_rebuild || csp.shouldRebuildDiceList(
												ie.getModsString(false), value);
							}
							ie.setMods(value);
							if (ie.isActive())
							{
								bi.charSheetApplyMods(ie.getMods());
							}
							did_something = true;
						}
					}
            	}
				if (did_something)
				{
					// The rebuild flag is sent along so that receivers rebuild only when the mods
					// changed in a way the definition says affects dice.
					SendMsg.itemEffect(bi, need_rebuild);
					if (need_rebuild)
					{
						bi.rebuildDiceList();
						bi.setTipText();
					}
					bi.repaintFull();
				}
        	}
			return did_something;
        }
		return false;
	}

    /**
	 * <i>public static void masterChatMsg(Object icon, boolean special, Color c, String msg, boolean toAll)</i><br>
     * <i>@param</i>   icon   Icon the text is to be sent from (is allowed to be null)<br>
     * @param   special    special message flag<br>
	 * <i>@param</i>   c          Color to render the text<br>
     * <i>@param</i>   msg        String containing the message to be delivered to the message window (may be <i>null</i>)<br>
     * <i>@param</i>   toAll      If true indicates that the clients should receive the message<br><p>
	 * <i>Description:</i>	Sends a chat message from the server, if running.  If the server is not running, the
	 * parameters are ignored.
	 */
	public static void masterChatMsg(Object icon, boolean special, Color c, String msg, boolean toAll)
	{
		if (isMaster())
		{
            ChatMsg cmsg = new ChatMsg();
		    if (icon != null && icon instanceof BaseIcon)
		        cmsg.setIcon((BaseIcon) icon);
            cmsg.setSpecial(special);
		    cmsg.setColor(c);
		    cmsg.setMasterMsg(msg);
	        cmsg.setToMaster(true);
		    cmsg.setToPlayers(toAll);
			cmsg.send();
		}
	}

	/**
	 * <i>public static Object[] getRollTargets(Object icon)</i><br>
     * <i>@param</i>    	icon  object containing the icon to query
	 * <i>Description:</i>	Returns the roll targets of this icon, or <i>null</i> if not an icon.
	 */
	 public static Object[] getRollTargets(Object icon)
	 {
        if (icon != null && icon instanceof BaseIcon)
		{
			return ((BaseIcon) icon).getRollTargets();
		}
		return null;
     }

	/**
	 * <i>public static Object[] getSelectedIconsOnMap(Object map)</i><br>
	 * <i>@param</i>    	map   object containing the map to query (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Returns every icon in the specified map that is selected.  May return an empty array.
	 */
	public static Object[] getSelectedIconsOnMap(Object map)
	{
		if (map != null && map instanceof MapDisplay)
			return ((MapDisplay) map).getSelectedIconArray().toArray();
		return null;
	}

	/**
	 * <i>public static int getHpAdjustment(Object icon, String desc, int amt, String fieldName)</i><br>
	 * <i>@param</i>    	icon  object containing the icon to query (must not be <i>null</i>)<br><p>
	 * <i>@param</i>    	desc   description used for the lookup
	 * <i>@param</i>    	amt  raw value to adjust
	 * <i>@param</i>    	fieldName  name of the hp field<br>
	 * <i>Description:</i>	Returns the adjusted hp value for a raw value.  Returns the raw value if the
	 * adjustment cannot be made.
	 */
	public static int getHpAdjustment(Object icon, String desc, int amt, String fieldName)
	{
		if (icon != null && icon instanceof BaseIcon && desc != null && desc.length() != 0)
		{
			BaseIcon bi = (BaseIcon) icon;
	        if (isMaster() || Boolean.getBoolean("raltaRen.privilegedScript")
	                || (bi.showCondition() && bi.moveOK() && bi.isLocalControl()))
			{
				// The helper's adjustment is computed by the definition parser against this icon
				// and description.
				IconEffectHpMod im = new IconEffectHpMod("name", "token", amt);
				im.setHpField(fieldName);

				return csp.getHpAdjustment(bi, desc, im);
            }
		}
		return amt;
	}

	/**
	 * <i>public static int getTableColumn(String tableTag, String columnTag)</i><br>
	 * <i>@param</i>    	tableTag   Name of the table to use
	 * <i>@param</i>    	columnTag  Tag within a row of the table<br><p>
	 * <i>Description:</i>	Returns the index of the requested column within the table specified.
	 */
	public static int getTableColumn(String tableTag, String columnTag)
	{
		return csp.getTableColumn(tableTag, columnTag);
	}

	/**
     * <i>public static void setCharacterSheetDataDeferred(Object icon, String tableTag, Object[] data)</i><br>
	 * <i>@param</i>   icon       Object containing the icon whose character sheet data will be modified (must not be <i>null</i>)<br>
	 * <i>@param</i>   tableTag  Name of the table to use
	 * <i>@param</i>   data       Object array with the data to set the table to (must not be <i>null</i>)<br><p>
	 * <i>Description:</i>	Queues a whole-table update to be applied by postDeferredCharacterSheetUpdates().
	 */
	public static void setCharacterSheetDataDeferred(Object icon, String tableTag, Object[] data)
	{
		if (pendingList == null)
			pendingList = new ArrayList<PendingCSUpdate>();
		pendingList.add(new PendingCSUpdate(icon, tableTag, data));
	}

	/**
	 * <i>public static Object[] getIconEffectsForValue(Object o)</i><br>
     * <i>@param</i>   o      Object containing the icon to get the effects from (must not be <i>null</i>)<br><p>
     * <i>Description:</i>	Returns an array of the effects attached to this icon, for use with getIconEffectValue().
     * May return <i>null</i> if not a icon.
     */
	public static Object[] getIconEffectsForValue(Object o)
	{
		// Same permission rule as getIconEffects(). The result is meant for getIconEffectValue().
		if (o != null && o instanceof BaseIcon
				&& (isMaster() || 
                 ((BaseIcon) o).diceOK() || Boolean.getBoolean("raltaRen.privilegedScript")))
        {
			return ((BaseIcon) o).getIconEffectsForScript();
        }
        return null;
	}

	/**
	 * <i>public static Object getIconEffectValue(Object effect, String key)</i><br>
     * <i>@param</i>   effect      Object containing the effect to get the value from (must not be <i>null</i>)<br>
     * <i>@param</i>   key        String indicating the value to return.  Legal values are <tt>desc</tt>, <tt>duration</tt>,
	 * <tt>remaining</tt>, <tt>show</tt>, <tt>end</tt>, <tt>icon</tt>, <tt>active</tt>, <tt>remove</tt>, <tt>save</tt>
	 * and <tt>mods</tt>.<p>
     * <i>Description:</i>	Returns an <i>Object</i> representing the value indicated by the key in this effect.
     * May return <i>null</i> if not a icon effect or the key is unknown.
     */
	public static Object getIconEffectValue(Object effect, String key)
	{
		if (effect != null && effect instanceof IconEffect)
        {
			IconEffect ie = (IconEffect)effect;
			if ("desc".equalsIgnoreCase(key))
				return ie.getDesc();
			else if ("duration".equalsIgnoreCase(key))
				return ie.getDuration();
			else if ("remaining".equalsIgnoreCase(key))
				return ie.getRemaining();
			else if ("show".equalsIgnoreCase(key))
			{
				// DESC_ONLY and any other state are reported as "D".
				if (ie.getShow() == IconEffect.Show.YES)
					return "Y";
				else if (ie.getShow() == IconEffect.Show.NO)
					return "N";
				else
					return "D";
			}
			else if ("end".equalsIgnoreCase(key))
				return ie.getEndBehavior().toString();
			else if ("icon".equalsIgnoreCase(key))
				return ie.getStartOnId();
			else if ("active".equalsIgnoreCase(key))
				return ie.isActive();
			else if ("remove".equalsIgnoreCase(key))
				return ie.removeWhenExpired();
			else if ("save".equalsIgnoreCase(key))
				return ie.saveToEnd();
			else if ("mods".equalsIgnoreCase(key))
				return ie.getModsString(false);
        }
        return null;
	}

	/**
	 * <i>public static double measureTargetDistance(Object o1, Object o2)</i><br>
     * <i>@param</i>   o1            Source object to measure distance from
     * <i>@param</i>   o2            Second object to measure distance to<p>
     * <i>Description:</i>	Returns the target distance between the two icons.  Returns 0.0 if either object is not an icon.
     */
	public static double measureTargetDistance(Object o1, Object o2)
	{
		if (o1 != null && o2 != null && o1 instanceof BaseIcon && o2 instanceof BaseIcon)
		{
			BaseIcon bi1 = (BaseIcon)o1;
			BaseIcon bi2 = (BaseIcon)o2;
			return bi1.getTargetDistanceTo(bi2);
		}
		return 0.0;
	}

	/**
	 * <i>public static void visualEffect(Point2D p, double radius, String effect, String sound)</i><br>
     * <i>@param</i>		p    		point to target (must not be null)
     * <i>@param</i>		radius		area of effect radius from the point
     * <i>@param</i>		effect 		image file to use as the effect (optional, can be <i>null</i>)
     * <i>@param</i>		sound 		name of sound to play (optional, can be <i>null</i>)
	 * <i>Description:</i>	Places a visual effect at the location on the current map (if any).
	 */
	public static void visualEffect(Point2D p, double radius, String effect, String sound)
	{
		if (p == null)
			return;
        MapDisplay md = Mapper.getCurrentMap();
        // The effect is always sent on, and is placed on the map currently shown.
        if (md != null)
            md.getMap().createSpellEffect(md, p, radius, true, effect, sound, null);
	}

	/**
	 * <i>public static boolean isGridSnapEnabled(Object map)</i><br>
     * <i>@param</i>   map       Object representing the map display to query (must not be <i>null</i>).
     * <i>Description:</i>	Returns true if the map is set to use grid snapping.
	 */
	public static boolean isGridSnapEnabled(Object map)
	{
		// Maps without a background report snapping as off.
		if (map != null && map instanceof MapDisplay && ((MapDisplay) map).getMap() != null)
			return ((MapDisplay) map).getMap().snapOn();
		return false;
	}
	
	/**
	 * <i>public static void requestFocus(Component c)</i><br>
     * <i>@param</i>   c			Component to request focus for (ignored if <i>null</i>).
     * <i>Description:</i> Method used to request focus for the component.
	 */
	public static void requestFocus(Component c)
	{
		// Focus is requested through Focuser rather than directly on the component.
		if (c != null)
			Focuser.focus(c);
	}
}
