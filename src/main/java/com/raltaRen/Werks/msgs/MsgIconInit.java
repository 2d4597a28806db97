package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;

public class MsgIconInit extends MsgBase {
  InitWrapper init;

  protected void finalize() throws Throwable {
    init = null;
    super.finalize();
  }

  public MsgIconInit() {

  }

  public MsgIconInit(InitWrapper init) {
    this.init = init;
  }

  public String toString() {
    return "IconInit: " + init;
  }

  public void process() {
    if (isPlayer()) {
      // Queued on the dispatch thread behind MsgRoundPanel's install of the panel, so an entry
      // sent right after combat starts is not lost.
      Util.runOnDispatchThread(new Runnable() {
        public void run() {
          if (Mapper.roundPanel != null) {
            Mapper.roundPanel.setIconInit(init);
          }
        }
      });
    }
  }

  private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    printClassName();

    init = (InitWrapper) ois.readObject();
  }

  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(init);
  }
}
