/*
 * Resizes an icon on a player side, found by id, and animates the change; the Master ignores it.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.SizeAnim;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgIconSize extends MsgBase {
  Long id;
  Double size;

  protected void finalize() throws Throwable {
    super.finalize();
  }

  public MsgIconSize() {

  }

  public MsgIconSize(long id, double size) {
    this.id = id;
    this.size = size;
  }

  public String toString() {
    return "IconSize: id=" + id + " size=" + size;
  }

  public void process() {
    if (isPlayer()) {
      BaseIcon bi = Mapper.findIcon(id);
      if (bi != null) {
        // The old size is kept to tell, after setSize, whether the icon really changed: for
        // example 1.0 to 2.0 marks the bounds as not set and starts a SizeAnim from 1.0 to 2.0
        // unless one already runs for this icon, while an unchanged size just recomputes the
        // bounds at once.
        double old_size = bi.getIconSize();
        bi.setSize(size);
        if (bi.getIconSize() != old_size) {
          bi.bounds_set = false;
          if (SizeAnim.find(bi) == null) {
            new SizeAnim(bi, old_size, bi.getIconSize());
          }
        } else {
          bi.setBounds();
        }
      }
    }
  }

  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    id = (Long) ois.readObject();
    size = (Double) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
    oos.writeObject(size);
  }
}
