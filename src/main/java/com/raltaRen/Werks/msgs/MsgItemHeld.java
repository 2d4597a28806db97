/*
 * Marks an icon as held or not on a player side, found by id; the Master ignores it and an unknown
 * id changes nothing.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgItemHeld extends MsgBase {
  Long id;
  Boolean held;

  public MsgItemHeld() {

  }

  public MsgItemHeld(long id, boolean held) {
    this.id = id;
    this.held = held;
  }

  public String toString() {
    return "ItemHeld: id=" + id + " held=" + held;
  }

  public void process() {
    if (isPlayer()) {
      BaseIcon bi = Mapper.findIcon(id);
      if (bi != null) {
        bi.setHeld(held);
      }
    }
  }

  /**
   * The order must match writeObject: id first, then held.
   */
  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    id = (Long) ois.readObject();
    held = (Boolean) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
    oos.writeObject(held);
  }
}
