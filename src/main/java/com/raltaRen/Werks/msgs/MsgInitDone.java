/*
 * Tells the Master that an icon's turn is done: if a round panel exists and the icon found in the
 * tree is the panel's current icon, the Master advances initiative; a done message for any other
 * icon, or on a player side, is ignored.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgInitDone extends MsgBase {
  Long id;

  public MsgInitDone() {

  }

  public MsgInitDone(long id) {
    this.id = id;
  }

  public String toString() {
    return "InitDone: id=" + id;
  }

  public void process() {
    if (isMaster()) {
      TopLevel tl = TopLevel.getInstance();
      if (Mapper.roundPanel != null) {
        BaseIcon bi = tl.findIconInTree(id);
        if (bi != null) {
          if (Mapper.roundPanel.getCurrentIcon() == bi) {
            Mapper.roundPanel.bumpInit(true);
          }
        }
      }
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
