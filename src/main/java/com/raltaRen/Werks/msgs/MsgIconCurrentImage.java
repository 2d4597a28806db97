/*
 * Spreads a change of an icon's current image. The constructor captures the icon's id and image
 * when the message is made; process() applies them to the local icon with that id, refreshes the
 * round panel if one exists, and on the Master passes the change on through SendMsg along with the
 * client it came from. A message for an unknown id does nothing, not even the relay.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgIconCurrentImage extends MsgBase {
  Long id;
  Integer cur_image;

  protected void finalize() throws Throwable {
    super.finalize();
  }

  public MsgIconCurrentImage() {

  }

  public MsgIconCurrentImage(BaseIcon bi) {
    this.id = bi.getId();
    this.cur_image = bi.getCurrentImage();
  }

  public String toString() {
    return "IconCurrentImage: id=" + id + " cur_image=" + cur_image;
  }

  public void process() {
    BaseIcon bi = Mapper.findIcon(id);

    if (bi != null) {
      bi.setCurrentImage(cur_image, false);

      if (Mapper.roundPanel != null) {
        Mapper.roundPanel.setRound(true);
      }

      if (isMaster()) {
        SendMsg.iconCurrentImage(client, bi);
      }
    }
  }

  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    id = (Long) ois.readObject();
    cur_image = (Integer) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
    oos.writeObject(cur_image);
  }
}
