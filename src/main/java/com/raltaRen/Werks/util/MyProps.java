package com.raltaRen.Werks.util;

public class MyProps
{
/** The computed path to the parent working directory */
static private String workingDir = null; 
/** The computed name of the preferences directory */
static private String prefsDir = null; 
/** The computed name of the preferences file */
static private String prefsFile = null;

static private String licFile = null;

/** The computed name of the debug file */
static private String debugFile = null;
private static String osVersion = null;
private static boolean appleProps = false;

  public static boolean hasAppleProps()
  {
  	// osVersion also serves as the "already computed" flag, so the answer is worked out once and
  	// cached.
  	if ( osVersion == null )
  	{
  	  osVersion = System.getProperty("os.version");
	  // Only versions starting with "10." can set appleProps; any other value leaves it false.
	  if ( osVersion.startsWith("10.") )
	  {
		int v = -1;
		try
		{
		  // Reads the digits after "10." as the minor number. For example, "10.6.8"
		  // gives 6, which is true. A non-digit there leaves v at -1, which gives false.
		  v = Integer.parseInt(osVersion.substring(3).replaceAll("[^0-9].*$", ""));
		}
	    catch (NumberFormatException nfe)
	    { }
	    appleProps = (v >= 5);
	  } // macOS 10.5 (Leopard) or higher
	}
  	return appleProps;
  } 
  
  /** Gets the full dir path for the preferences
   *  @return A String holding the full pathname of the directory where raltaRen looks for the preferences.
   */ 
  public static String getPrefsDir()
  {
    // The directory is computed on the first call only. os.name is matched by case-insensitive
    // substring, and Windows is checked before Mac.
    if ( prefsDir == null )
    {
      boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
      boolean isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
      if ( isWindows )
        prefsDir = System.getProperty("user.home")+"/Application Data/raltaRen.inc";
      else
      if ( isMac )
        prefsDir = System.getProperty("user.home")+"/Library/raltaRen.inc";
      else
        prefsDir = System.getProperty("user.home")+"/.raltaRen.inc";
    }
    return prefsDir;
  }
  
  /** Gets the full path to the parent working directory.
   *   @return A String holding the parent working directory.
   */
  public static String getWorkingDir()
  {
    if ( workingDir == null )
    {
      // A raltaRen.workingDir property overrides the default, which is user.dir plus "/lib", e.g.
      // "/opt/app" becomes "/opt/app/lib".
      workingDir = System.getProperty("raltaRen.workingDir",
        System.getProperty("user.dir")+"/lib");
    }
    return workingDir;
  }

  public static String getDebugFile()
  {
    // The default is a bare file name. A raltaRen.debugFile property read on the first call
    // overrides it, and later property changes are not seen.
    if ( debugFile == null )
      debugFile = System.getProperty("raltaRen.debugFile", "debug.txt");
    return debugFile;
  }

  public static String getPrefsFile()
  {
    if ( prefsFile == null )
      prefsFile = System.getProperty("raltaRen.prefsFile", "kw.prefs");
    return prefsFile;
  }
  public static String getLicFile() {
    if ( licFile == null )
      licFile = System.getProperty("raltaRen.licenseFile", "kw.lic");
    return licFile;
  }
}
