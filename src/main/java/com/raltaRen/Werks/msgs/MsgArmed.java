/*
 * Carries a change to one armed flag in a character sheet field, found by icon id, field tag and
 * row. On receipt, process hands its work to the dispatch thread. There it looks the field up in
 * the shared Mapper.csp parser, writes the flag into the icon's sheet data and rebuilds the icon's
 * dice list. On the master it then sends the same message onward with SendMsg.armed and plays the
 * armed or disarmed sound. Whenever the field exists, it fires a property change.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgArmed extends MsgBase {

  private String tag;

  private Long id;

  private Integer row;

  private Boolean armed;

  @Override
  protected void finalize() throws Throwable {
    tag = null;
    super.finalize();
  }

  public MsgArmed() {
  }

  /**
   * The int row and boolean armed are boxed into the Integer and Boolean fields, which writeObject
   * sends as objects.
   */
  public MsgArmed(Long id, String tag, int row, boolean armed) {
    this.id = id;
    this.tag = tag;
    this.row = row;
    this.armed = armed;
  }

  public String toString() {
    return ("Armed: " + this.tag + "-" + this.row + "-" + this.armed);
  }

  @Override
  public void process() {
    Runnable r = new Runnable() {
      // Runs on event-dispatching thread.
      public void run() {
        Field f = Mapper.csp.findField(tag);
        if (f != null) {
          BaseIcon bi = Mapper.findIcon(id);
          if (bi != null) {
            Mapper.csp.setValue(bi.charSheetData(), f, row, armed);
            bi.rebuildDiceList();
          }
          // Even when no icon matches the id, the master still relays the message; the sound call
          // then gets false as its first argument because bi is null.
          if (isMaster()) {
            SendMsg.armed(client, MsgArmed.this);
            if (armed) {
              TopLevel.getInstance().playSound(bi != null && bi.isVisible()
                  && bi.getBroadcast(), Mapper.csp.armedSound());
            } else {
              TopLevel.getInstance().playSound(bi != null && bi.isVisible()
                  && bi.getBroadcast(), Mapper.csp.disarmedSound());
            }
          }
          Mapper.getInstance().firePropertyChange("PropChanged");
        }
      }
    };

    Util.runOnDispatchThread(r);
  }

  private void readObject(ObjectInputStream ois)
      throws IOException, ClassNotFoundException {
    printClassName();
    // Fields are read in the same order writeObject writes them (id, tag, row, armed), after
    // MsgBase's own readObject has restored _id.
    this.id = (Long) ois.readObject();
    this.tag = (String) ois.readObject();
    this.row = (Integer) ois.readObject();
    this.armed = (Boolean) ois.readObject();
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    oos.writeObject(this.id);
    oos.writeObject(this.tag);
    oos.writeObject(this.row);
    oos.writeObject(this.armed);
  }

}
