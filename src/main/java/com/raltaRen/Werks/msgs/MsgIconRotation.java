/*
 * Carries a new rotation for an icon by id. process() looks the icon up and applies the rotation
 * on either side; on the Master it then passes the same rotation on through SendMsg with the
 * originating client. An id with no matching icon stops both the update and the relay.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgIconRotation extends MsgBase {
  Long id;
  Integer rotation;

  public MsgIconRotation() {

  }

  public MsgIconRotation(long id, int rotation) {
    this.id = id;
    this.rotation = rotation;
  }

  public String toString() {
    return "IconRotation: id=" + id + " rotation=" + rotation;
  }

  public void process() {
    BaseIcon bi = Mapper.findIcon(id);
    if (bi != null) {
      bi.setRotation(rotation, false);

      if (isMaster()) {
        SendMsg.iconRotation(client, bi, rotation);
      }
    }
  }

  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    id = (Long) ois.readObject();
    rotation = (Integer) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
    oos.writeObject(rotation);
  }
}
