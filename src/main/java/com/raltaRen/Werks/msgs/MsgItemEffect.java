/*
 * Sets an icon's effects by id on whichever side receives it. On the Master it also announces the
 * change as an emote chat line to the Master and the players, built from the edfx1 text, the
 * icon's current name and the edfx2 text, then passes the effects on through SendMsg with the
 * originating client and the reload flag. An unknown id skips all of this.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgItemEffect extends MsgBase {
  Long id;
  IconEffect[] effects;
  Boolean reload;

  protected void finalize() throws Throwable {
    effects = null;
    super.finalize();
  }

  public MsgItemEffect() {

  }

  public MsgItemEffect(long id, IconEffect[] effects, boolean reload) {
    this.id = id;
    this.effects = effects;
    this.reload = reload;
  }

  public String toString() {
    return "ItemEffect: id=" + id + " reload=" + reload;
  }

  public void process() {
    BaseIcon bi = Mapper.findIcon(id);
    if (bi != null) {
      bi.setEffects(effects, reload);

      if (isMaster()) {
        ChatMsg msg = new ChatMsg();
        msg.setIgnoreChatter(true);
        msg.setCw(client);
        msg.setIcon(bi);
        msg.setMasterMsg("/em " + Mapper.res.getString("edfx1") +
            bi.currentName() + Mapper.res.getString("edfx2"));
        msg.setToMaster(true);
        msg.setToPlayers(true);
        msg.send();

        SendMsg.itemEffect(client, bi, reload);
      }
    }
  }

  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    id = (Long) ois.readObject();
    // The whole array travels as one object, so its length and element order arrive as they were
    // written.
    effects = (IconEffect[]) ois.readObject();
    reload = (Boolean) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(id);
    oos.writeObject(effects);
    oos.writeObject(reload);
  }
}
