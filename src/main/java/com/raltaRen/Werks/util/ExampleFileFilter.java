package com.raltaRen.Werks.util;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

/**
 * File chooser filter that accepts directories and files whose extension, compared without
 * regard to case, is one of those given (without the leading dot).
 */
public class ExampleFileFilter extends javax.swing.filechooser.FileFilter
{
  private HashSet<String> extensions = new HashSet<String>();
  private String description;

  public ExampleFileFilter(String[] exts, String description)
  {
    for (String e : exts)
      extensions.add(e.toLowerCase(Locale.ROOT));
    this.description = description;
  }

  public boolean accept(File f)
  {
    if (f.isDirectory())
      return true;
    String name = f.getName();
    int i = name.lastIndexOf('.');
    return i > 0 && extensions.contains(name.substring(i + 1).toLowerCase(Locale.ROOT));
  }

  public String getDescription()
  {
    return description;
  }
}
