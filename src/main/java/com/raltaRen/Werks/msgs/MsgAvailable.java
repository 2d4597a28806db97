/*
 * Carries a change to one availability flag in a character sheet field, located by icon id, field
 * tag and row. process moves to the dispatch thread, finds the field in Mapper.csp, stores the
 * flag in the icon's sheet data and rebuilds its dice list. The master then relays the message
 * with SendMsg.available, and no sound is played. A property change naming the icon fires whenever
 * the field exists.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgAvailable extends MsgBase {

  private String tag;

  private Long id;

  private Integer row;

  private Boolean available;

  @Override
  protected void finalize() throws Throwable {
    tag = null;
    super.finalize();
  }

  public MsgAvailable() {
  }

  public MsgAvailable(Long id, String tag, int row, boolean available) {
    this.id = id;
    this.tag = tag;
    this.row = row;
    this.available = available;
  }

  public String toString() {
    return ("Available: " + this.tag + "-" + this.row + "-" + this.available);
  }

  @Override
  public void process() {
    Runnable r = new Runnable() {
      // Runs on event-dispatching thread.
      public void run() {
        Field f = Mapper.csp.findField(tag);
        // If the tag matches no field, nothing happens at all, not even the relay or the property
        // change.
        if (f != null) {
          BaseIcon bi = Mapper.findIcon(id);
          if (bi != null) {
            Mapper.csp.setValue(bi.charSheetData(), f, row, available);
            bi.rebuildDiceList();
          }
          if (isMaster()) {
            SendMsg.available(client, MsgAvailable.this);
          }
          // bi is null here when the icon id is unknown, and it is passed on as it is.
          Mapper.getInstance().firePropertyChange(bi, "PropChanged");
        }
      }
    };

    Util.runOnDispatchThread(r);
  }

  private void readObject(ObjectInputStream ois)
      throws IOException, ClassNotFoundException {
    printClassName();
    // Read order mirrors writeObject: id, tag, row, available.
    this.id = (Long) ois.readObject();
    this.tag = (String) ois.readObject();
    this.row = (Integer) ois.readObject();
    this.available = (Boolean) ois.readObject();
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    oos.writeObject(this.id);
    oos.writeObject(this.tag);
    oos.writeObject(this.row);
    oos.writeObject(this.available);
  }

}
