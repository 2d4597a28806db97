/*
 * Describes a file filter, made of a name, an optional initial directory and a list of extensions,
 * and serializes it itself through Externalizable.
 */
package com.raltaRen.Werks.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class FileFilter implements Externalizable
{

  private static final long serialVersionUID = 290155832L;
  public String   name;
  public String   initDir;
  public ArrayList   extensionList = new ArrayList();

  @Override
  protected void finalize() throws Throwable {
    name = null;
    initDir = null;
    if (extensionList != null) {
      extensionList.clear();
      extensionList = null;
    }
  }

  /**
   * Reads the name, then decides by the second object's type: a list means no directory was
   * written, and anything else, null included, is taken as initDir and is followed by the list.
   */
  public void readExternal(ObjectInput ois) throws IOException
  {
    try
    {
      name = (String)ois.readObject();
      Object obj = ois.readObject();
      if (obj instanceof ArrayList)
        extensionList = (ArrayList)obj;
      else
      {
        initDir = (String)obj;
        extensionList = (ArrayList)ois.readObject();
      }
    }
    catch (ClassNotFoundException ex)
    {
    }
  }

  public void writeExternal(ObjectOutput oos) throws IOException
  {
    oos.writeObject(name);
    // Always writes three objects. A null initDir is read back as null, which is not an ArrayList,
    // so readExternal takes its three-object branch.
    oos.writeObject(initDir);
    oos.writeObject(extensionList);
  }


}
