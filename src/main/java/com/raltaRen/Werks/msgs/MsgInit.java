/*
 * Carries initiative data in one of two shapes: a whole InitWrapper, or one icon's id, initiative
 * number and nudge.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.IOException;

public class MsgInit extends MsgBase {
  InitWrapper init;
  Long id;
  Integer init_num;
  RoundPanel.Nudge nudge;

  protected void finalize() throws Throwable {
    init = null;
    super.finalize();
  }

  public MsgInit() {

  }

  public MsgInit(InitWrapper init) {
    this.init = init;
  }

  public MsgInit(long id, int init_num, RoundPanel.Nudge nudge) {
    this.id = id;
    this.init_num = init_num;
    this.nudge = nudge;
  }

  public String toString() {
    return "Init: " + init;
  }

  /**
   * A player with a round panel takes the whole InitWrapper; every other case uses the per-icon
   * fields, so a player without a panel falls through here and, with the panel still null, changes
   * nothing.
   */
  public void process() {
    if (isPlayer() && Mapper.roundPanel != null) {
      Mapper.roundPanel.setInit(init);
    } else {
      BaseIcon bi = Mapper.findIcon(id);
      if (bi != null && Mapper.roundPanel != null) {
        Mapper.roundPanel.setIconInit(bi, init_num, nudge);
      }
    }
  }

  /**
   * All four fields are always written and read, the unused shape travelling as nulls.
   */
  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    init = (InitWrapper) ois.readObject();
    id = (Long) ois.readObject();
    init_num = (Integer) ois.readObject();
    nudge = (RoundPanel.Nudge) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(init);
    oos.writeObject(id);
    oos.writeObject(init_num);
    oos.writeObject(nudge);
  }
}
