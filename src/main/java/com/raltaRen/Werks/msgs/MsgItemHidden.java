/*
 * Hides or shows an icon on a player side, found by id; on the Master process() does nothing and
 * an unknown id is skipped.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgItemHidden extends MsgBase {
  Long id;
  Boolean hidden;

  public MsgItemHidden() {

  }

  public MsgItemHidden(long id, boolean hidden) {
    this.id = id;
    this.hidden = hidden;
  }

  public String toString() {
    return "ItemHidden: id=" + id + " hidden=" + hidden;
  }

  public void process() {
    if (isPlayer()) {
      BaseIcon bi = Mapper.findIcon(id);
      if (bi != null) {
        bi.setHidden(hidden);
      }
    }
  }

  /**
   * Same field order as writeObject, id then the hidden flag.
   */
  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    id = (Long) ois.readObject();
    hidden = (Boolean) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
    oos.writeObject(hidden);
  }
}
