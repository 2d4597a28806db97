/*
 * Removes a picked icon from a player's view by id; process() acts only on a player side, and the
 * constructor keeps just the icon's id, which is all that is sent.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.icons.BaseIcon;

import java.io.IOException;

public class MsgIconPicked extends MsgBase {
  Long id;

  protected void finalize() throws Throwable {
    super.finalize();
  }

  public MsgIconPicked() {

  }

  public MsgIconPicked(BaseIcon bi) {
    this.id = bi.getId();
  }

  public String toString() {
    return "IconPicked: " + id;
  }

  public void process() {
    if (isPlayer()) {
      ClientTop.getInstance().removePickedIcon(id);
    }
  }

  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();
    id = (Long) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
  }
}
