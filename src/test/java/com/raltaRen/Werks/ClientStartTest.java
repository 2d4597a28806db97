/*
 * Starts the program through main on a thread of its own, with no arguments, so the option dialog
 * shows instead of being skipped. It polls the window list on the event thread until that dialog
 * shows, then on the event thread checks the definition list and clicks PC and then Start. A
 * second poll waits for the Client's window and checks that Mapper reports it as the frame.
 */
package com.raltaRen.Werks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.dialogs.OptionDialog;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import org.junit.Test;

public class ClientStartTest {

  // A player starts the program, the option dialog offers the shipped definition, and picking PC
  // and Start opens the Client's window.
  @Test
  public void pickingPcInTheOptionDialogOpensTheClientsWindow() throws Exception {
    ProgramRun.freshHome();
    // Without "-FS", as ProgramRun.start passes, the option dialog is not skipped; daemon, so this
    // thread cannot keep the JVM alive after the test.
    Thread main = new Thread(() -> raltaRenWerks.main(new String[0]), "main");
    main.setDaemon(true);
    main.start();

    OptionDialog dialog = null;
    // The sleep runs after each pass, so a 60 s limit allows about 300 polls of 200 ms.
    for (long end = System.currentTimeMillis() + 60000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(200))
      dialog = ProgramRun.onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof OptionDialog && w.isShowing()) return (OptionDialog) w;
        return null;
      });
    assertNotNull("the option dialog did not show", dialog);

    // The lambda needs an effectively final copy, since dialog is reassigned in the loop.
    OptionDialog od = dialog;
    ProgramRun.onEdt(() -> {
      JComboBox<?> defs = find(od.getContentPane(), JComboBox.class, null);
      assertEquals(1, defs.getItemCount());
      assertEquals("3rd Edition", defs.getItemAt(0).toString());
      // Matched by exact location, so moving these buttons in the dialog's layout makes find
      // return null here.
      find(od.getContentPane(), AbstractButton.class, new Point(6, 373)).doClick(); // PC
      assertFalse(od.isMaster());
      find(od.getContentPane(), AbstractButton.class, new Point(512, 351)).doClick(); // Start
      return null;
    });

    ClientTop client = null;
    for (long end = System.currentTimeMillis() + 60000; client == null && System.currentTimeMillis() < end; Thread.sleep(200))
      client = ProgramRun.onEdt(() -> ClientTop.getInstance() != null && ClientTop.getInstance().isShowing() ? ClientTop.getInstance() : null);
    assertNotNull("the Client's window did not show", client);
    assertSame(client, Mapper.getFrame());
  }

  // The dialog's widgets have no text: they are known by where the dialog puts them.
  private static <T extends Component> T find(Container c, Class<T> type, Point at) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k) && (at == null || at.equals(k.getLocation()))) return type.cast(k);
      if (k instanceof Container) {
        T t = find((Container) k, type, at);
        if (t != null) return t;
      }
    }
    return null;
  }
}
