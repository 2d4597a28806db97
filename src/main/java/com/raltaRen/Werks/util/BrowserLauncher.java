package com.raltaRen.Werks.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import javax.swing.JOptionPane;

public class BrowserLauncher
{
  /**
   * Opens url in the desktop's browser. A "file://" url is followed by a plain file path, which
   * may hold spaces or backslashes, so it is turned into a URI through File. A failure is shown
   * to the user, since the callers use this as their last way to open the page.
   */
  public static void openURL(String url)
  {
    try
    {
      URI uri = url.startsWith("file://") ? new File(url.substring(7)).toURI() : new URI(url);
      Desktop.getDesktop().browse(uri);
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(null, "Could not open " + url + " in a web browser:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
}
