/*
 * Holds one tab's settings and content and carries them through Java externalization together with
 * the tab's icon file. writeExternal and readExternal must keep the same order: three strings, the
 * boolean, the five lists, and then the icon file's bytes, but only when icon is non-null.
 * getFilterField and setFilterField treat the first FilterFieldDummy in contentList as the tab's
 * single filter marker.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.FileUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Tab definition
 */
public class ExpressionTab implements Externalizable
{
  private static final long serialVersionUID = 9571911L;

  String name;
  String icon;
  String tooltip;
  boolean use_name_in_tab = false;
  ArrayList contentList = new ArrayList();
  ArrayList hitList;
  ArrayList dmgList;
  ArrayList dmgReduceList;
  ArrayList hitReduceList;

  protected void finalize() throws Throwable
  {
    name = null;
    icon = null;
    tooltip = null;
    if (contentList != null) {
      contentList.clear();
      contentList = null;
    }
    if (hitList != null) {
      hitList.clear();
      hitList = null;
    }
    if (dmgList != null) {
      dmgList.clear();
      dmgList = null;
    }
    if (dmgReduceList != null) {
      dmgReduceList.clear();
      dmgReduceList = null;
    }
    if (hitReduceList != null) {
      hitReduceList.clear();
      hitReduceList = null;
    }
  }

  /**
   * Returns the first FilterFieldDummy found in contentList, or null when the list is null or
   * holds none.
   */
  public FilterFieldDummy getFilterField()
  {
    if (contentList != null) {
      for (Object o : contentList) {
        if (o instanceof FilterFieldDummy) {
          return (FilterFieldDummy) o;
        }
      }
    }
    return null;
  }

  /**
   * Removes the first existing marker and then appends ff at the end, so the marker always moves
   * to the last position.
   */
  public void setFilterField(FilterFieldDummy ff)
  {
    FilterFieldDummy f = getFilterField();
    if (f != null)
      contentList.remove(f);
    contentList.add(ff);
  }

  public void readExternal(ObjectInput ois) throws IOException
  {
    try {
      name = (String) ois.readObject();
      icon = (String) ois.readObject();
      tooltip = (String) ois.readObject();
      use_name_in_tab = ois.readBoolean();
      contentList = (ArrayList) ois.readObject();
      hitList = (ArrayList) ois.readObject();
      dmgList = (ArrayList) ois.readObject();
      dmgReduceList = (ArrayList) ois.readObject();
      hitReduceList = (ArrayList) ois.readObject();
      // The icon file follows the lists in the stream. After it is received, icon is switched to
      // the cached local path when the client cache knows one; otherwise the received name is
      // kept.
      if (icon != null) {
        FileUtil.receiveFile(ois, icon);
        String s = ClientTop.getInstance().getFileFromCache(icon);
        if (s != null)
          icon = s;
      }
    }
    catch (ClassNotFoundException e) {}
  }

  public void writeExternal(ObjectOutput oos) throws IOException {
    oos.writeObject(name);
    oos.writeObject(icon);
    oos.writeObject(tooltip);
    oos.writeBoolean(use_name_in_tab);
    oos.writeObject(contentList);
    oos.writeObject(hitList);
    oos.writeObject(dmgList);
    oos.writeObject(dmgReduceList);
    oos.writeObject(hitReduceList);

    if (icon != null)
      FileUtil.sendFile(FileUtil.addContent(icon), false, oos);
  }
}
