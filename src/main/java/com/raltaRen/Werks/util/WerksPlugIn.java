package com.raltaRen.Werks.util;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JFrame;

/** Provides a convenient class to access methods in the main Werks class
  *  via plugins.
  */
public class WerksPlugIn
{
  /**
   * Calls into the host application go through reflection, so this class compiles without a
   * reference to either host class.
   */
  private static Object instance = null;
  private static Method addMapPanelMethod = null;
  private static Method configureMapPanelMethod = null;
  private static Method masterChatMethod = null;
  private static Method showDmRollsMethod = null;
  private static Method removeMapPanelMethod = null;
  private static Method sendChatMethod = null;
  private static Method playSoundMethod = null;
  private static Method parseExprMethod = null;
  private static Method parseExprMethod2 = null;
  private static Method getDateMethod = null;
  private static boolean initialized = false;
  private static boolean isClient = false;

  private static Class clientClass = null;
  private static Class serverClass = null;

  /**
   * Runs once at class load. ClientTop is tried first; a non-null instance from its static
   * getInstance selects client mode, otherwise TopLevel is used in server mode.
   */
  static
  {
  	try
  	{
  	  clientClass = Class.forName("com.raltaRen.Werks.gui.ClientTop");
  	}
  	catch (ClassNotFoundException cnfe)
  	{
  	}
  	try
  	{
  	  serverClass = Class.forName("com.raltaRen.Werks.gui.TopLevel");
  	}
   	catch (ClassNotFoundException cnfe)
  	{
  	}

  	// If neither class exists, initialized stays false and every public method throws.
  	if ( clientClass != null || serverClass != null )
  	{
  		try
  		{
  			if ( clientClass != null )
  				instance = clientClass.getMethod("getInstance", (Class[])null).invoke(null, (Object[])null);
  		}
  		catch ( Exception e )
  		{ 
  			System.out.println("1.Could not load expected classes: "+e); 
  		}
  		// The server branch is also taken when ClientTop exists but yields no instance. In that
  		// case serverClass may be null, and each lookup below then lands in its catch, leaving
  		// that method null.
  		if ( instance == null )
  		{
  			try
  			{
  				instance = serverClass.getMethod("getInstance", (Class[])null).invoke(null, (Object[])null);
  	  		}
  			catch ( Exception e )
  			{ 
  				System.out.println("2.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				// Each server lookup has its own try, so one missing method does not block the
  				// rest. The number in the message tells which one failed. Server signatures differ
  				// from the client's: forwardChatMsg takes an extra toMaster flag, and playSound
  				// has no toClients flag.
  				sendChatMethod = serverClass.getMethod("forwardChatMsg", boolean.class, Color.class,
  						String.class, boolean.class, boolean.class);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("3.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				playSoundMethod = serverClass.getMethod("playSound", boolean.class, String.class);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("4.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				masterChatMethod = serverClass.getMethod("masterChatMsg", boolean.class, Color.class,
  						String.class, boolean.class);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("5.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				showDmRollsMethod = serverClass.getMethod("showDmRolls", (Class[])null);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("6.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				addMapPanelMethod = serverClass.getMethod("addMapPanel", String.class,
  						Icon.class, Component.class, String.class);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("7.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				removeMapPanelMethod = serverClass.getMethod("removeMapPanel", Component.class);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("8.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				configureMapPanelMethod = serverClass.getMethod("configureMapPanel", String.class,
  						Icon.class, Component.class, String.class);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("9.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				parseExprMethod = serverClass.getMethod("parseExpr", String.class, Object[].class);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("10.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				parseExprMethod2 = serverClass.getMethod("parseExpr", boolean.class, String.class, 
  						Object[].class);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("11.Could not load expected classes: "+e); 
  			}
  			try
  			{
  				getDateMethod = serverClass.getMethod("getDate", (Class[])null);
  			}
  			catch ( Exception e )
  			{ 
  				System.out.println("12.Could not load expected classes: "+e); 
  			}
  			isClient = false;
  		}
  		else
  		{
  			isClient = true;
  			// Client lookups share one try, so the first failure leaves all later methods null.
  			// masterChatMethod and showDmRollsMethod are never resolved in client mode.
  			try
  			{
  				sendChatMethod = clientClass.getMethod("sendChatMsg", boolean.class, Color.class,
  						String.class, boolean.class);
  				playSoundMethod = clientClass.getMethod("playSound", boolean.class, boolean.class,
  						String.class);
  				addMapPanelMethod = clientClass.getMethod("addMapPanel", String.class,
						Icon.class, Component.class, String.class);
  				removeMapPanelMethod = clientClass.getMethod("removeMapPanel", Component.class);
  				configureMapPanelMethod = clientClass.getMethod("configureMapPanel", String.class,
						Icon.class, Component.class, String.class);
  				parseExprMethod = clientClass.getMethod("parseExpr", String.class, Object[].class);
  				parseExprMethod2 = clientClass.getMethod("parseExpr", boolean.class, String.class, 
						Object[].class);
  				getDateMethod = clientClass.getMethod("getDate", (Class[])null);
  			}
  			catch ( Exception e )
  			{
  				System.out.println("Could not load expected classes: "+e);
  			}
  		}
  		// This only means a host class was found; individual methods and instance may still be
  		// null.
  		initialized = true;
  	}
  }

  /** Determines if the application is running in Client mode
   *  @return true if client
   */ 
  public static boolean isClient()
    throws Exception
  {
  	if ( !initialized )
  	{
  		throw new Exception("Plug-in class not initialized");
  	}
  	return isClient;
  }
	  
  /** Determines if d/m rolls are to be shown
   *  @return true if they are
   */ 
  public static boolean showDmRolls()
    throws Exception
  {
  	if ( !initialized )
  	{
  		throw new Exception("Plug-in class not initialized");
  	}
  	// An unresolved method or instance reads as "don't show".
  	if ( instance == null || showDmRollsMethod == null )
  		return false;
  	  	  
  	return (Boolean)showDmRollsMethod.invoke(instance, (Object[])null);
  }
  
  /** Gets a JFrame which our highest level window inherits
   *  Use this to set a Parent on JOptionPane objects.
   *  @return a JFrame instance
   */
  public static JFrame getAppFrame()
    throws Exception
  {
  	if ( !initialized )
  	{
  		throw new Exception("Plug-in class not initialized");
  	}
	// Throws ClassCastException if the host instance is not a JFrame.
	if ( instance != null )
		return (JFrame)instance;
	return null;
  }
  
  /** Function that will add a MapPanel
   */
  public static void addMapPanel(String title, Icon icon, Component component, String tip)
    throws Exception
  {
  	if ( !initialized )
  	{
  		throw new Exception("Plug-in class not initialized");
  	}
	// The panel methods do nothing when the host method or instance is unresolved.
	if ( instance != null && addMapPanelMethod != null )
		addMapPanelMethod.invoke(instance, title, icon, component, tip);
  }

  /** Function that will remove a MapPanel
   */
  public static void removeMapPanel(Component component)
    throws Exception
  {
  	if ( !initialized )
  	{
  		throw new Exception("Plug-in class not initialized");
  	}
	if ( instance != null && removeMapPanelMethod != null )
		removeMapPanelMethod.invoke(instance, component);
  }

  /** Function that will configure a MapPanel
   */
  public static void configureMapPanel(String title, Icon icon, Component component, String tip)
    throws Exception
  {
  	if ( !initialized )
  	{
  		throw new Exception("Plug-in class not initialized");
  	}
	if ( instance != null && configureMapPanelMethod != null )
		configureMapPanelMethod.invoke(instance, title, icon, component, tip);
  }

	/** Plays a sound clip.
	 * 
	 * @param toAll - true if the sound is being send to all connections, 
	 *        false for one client.
	 * @param toClients - true if to clients, as opposed to the server
	 *        (only used in client mode)
	 * @param s - The sound file to load.
	 */
	public static void playSound(boolean toAll, boolean toClients, String s)
	    throws Exception
	{
	  	if ( !initialized )
	  	{
	  		throw new Exception("Plug-in class not initialized");
	  	}
		// playSoundMethod must have been resolved, otherwise a NullPointerException results.
		// Server mode drops toClients. Exceptions thrown by the host method arrive wrapped in
		// InvocationTargetException.
		if ( isClient )
			playSoundMethod.invoke(instance, toAll, toClients, s);
		else
			playSoundMethod.invoke(instance, toAll, s);
	}
		
	/** Sends a message to the Chat Window.
	 * @param special - Whether to use special GM colours
	 * @param c - The Color used for the message
	 * @param msg - The text to send.
	 * @param toAll - true is to all connections, false for one client
	 * @param toMaster - Whether the message goes to the master chat window
	 *        (only used when not in client mode)
	 * 
	 */
	public static void sendChatMessage(boolean special, Color c,
		String msg, boolean toAll, boolean toMaster) 
	    throws Exception
	{
	  	if ( !initialized )
	  	{
	  		throw new Exception("Plug-in class not initialized");
	  	}
		// Client mode drops toMaster, matching the four-argument sendChatMsg.
		if ( isClient )
			sendChatMethod.invoke(instance, 
					special, c, msg, toAll);
		else
			sendChatMethod.invoke(instance, 
						special, c, msg, toAll, toMaster);
	}

	/** Adds a message to the master's chat window
	 */
	public static void masterChatMessage(boolean special, Color c, String msg, boolean toAll)
	    throws Exception
	  {
	  	if ( !initialized )
	  	{
	  		throw new Exception("Plug-in class not initialized");
	  	}
		// masterChatMethod is resolved only in server mode, so in client mode this call fails with
		// a NullPointerException.
		masterChatMethod.invoke(instance, special, c, msg, toAll); 
	  }

	/** Passes the expression to the main application's parseExpr method.
    * @param expr The String containing the expression
    * @param obj An optional source Object, to aid in resolving
    *        certain variables
	 */
	public static void parseExpr(String expr, Object[] obj)
		throws Exception
	{
		if ( !initialized )
		{
			throw new Exception("Plug-in class not initialized");
		}
		parseExprMethod.invoke(instance, expr, obj);
	}
		
	/** Passes the expression to the main application's parseExpr method.
    * @param play_sound Whether any sounds referenced are to be played.
    * @param expr The String containing the expression
    * @param obj An optional source Object, to aid in resolving
    *        certain variables
	 */
	public static void parseExpr(boolean play_sound, String expr, Object[] obj)
		throws Exception
	{
		if ( !initialized )
		{
			throw new Exception("Plug-in class not initialized");
		}
		parseExprMethod2.invoke(instance, play_sound, expr, obj);
	}
	
	/** Gets the date String from the main application.
	 *  @return a String containing the date.
	 */
	public static String getDate()
		throws Exception
	{
		if ( !initialized )
		{
			throw new Exception("Plug-in class not initialized");
		}
		return (String)getDateMethod.invoke(instance, (Object[])null);
	}
}
