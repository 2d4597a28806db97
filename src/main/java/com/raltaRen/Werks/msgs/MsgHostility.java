/*
 * Tells a player's view that an icon's hostility changed: on a player side process() finds the
 * icon by id in the ClientTop and sets its hostility; on the Master it does nothing, and an
 * unknown id is ignored.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;

import java.io.IOException;

public class MsgHostility extends MsgBase {
  Long id;
  Integer hostile;

  public MsgHostility() {

  }

  public MsgHostility(long id, int hostile) {
    this.id = id;
    this.hostile = hostile;
  }

  public String toString() {
    return "Hostility: id=" + id + " hostile=" + hostile;
  }

  public void process() {
    if (isPlayer()) {
      ClientTop ct = ClientTop.getInstance();

      BaseIcon bi = ct.findIcon(id);
      if (bi != null) {
        bi.setHostile(hostile);
      }
    }
  }

  /**
   * Fields are read in the order writeObject writes them, id then hostile.
   */
  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    id = (Long) ois.readObject();
    hostile = (Integer) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
    oos.writeObject(hostile);
  }
}
