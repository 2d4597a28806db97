package com.raltaRen.Werks.util;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/**
 * Shows the icon registered for a file's extension. Files with no registered icon, and
 * directories, keep the look and feel's icon.
 */
public class ExampleFileView extends FileView
{
  private HashMap<String, Icon> icons = new HashMap<String, Icon>();

  public void putIcon(String extension, Icon icon)
  {
    icons.put(extension.toLowerCase(Locale.ROOT), icon);
  }

  public Icon getIcon(File f)
  {
    String name = f.getName();
    int i = name.lastIndexOf('.');
    if (f.isDirectory() || i <= 0)
      return null;
    return icons.get(name.substring(i + 1).toLowerCase(Locale.ROOT));
  }
}
