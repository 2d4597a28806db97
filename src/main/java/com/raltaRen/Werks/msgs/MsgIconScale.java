/*
 * Sets an icon's scale on a player side, found by id; the Master ignores it and an unknown id is
 * skipped.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgIconScale extends MsgBase {
  Long id;
  Integer scale;

  protected void finalize() throws Throwable {
    super.finalize();
  }

  public MsgIconScale() {

  }

  public MsgIconScale(long id, int scale) {
    this.id = id;
    this.scale = scale;
  }

  public String toString() {
    return "IconSize: id=" + id + " scale=" + scale;
  }

  public void process() {
    if (isPlayer()) {
      BaseIcon bi = Mapper.findIcon(id);
      if (bi != null) {
        bi.setScale(scale);
      }
    }
  }

  /**
   * Reads id then scale, the order writeObject uses, so a change to one needs the same change in
   * the other.
   */
  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    id = (Long) ois.readObject();
    scale = (Integer) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
    oos.writeObject(scale);
  }
}
