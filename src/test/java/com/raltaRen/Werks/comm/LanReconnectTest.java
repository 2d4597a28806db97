/*
 * Tests a dropped connection in two ways against one Master started for the class: a Client that
 * reconnects on its own and gets its old node back, and a pending request that ends when its
 * connection drops. The drop is made on the Master's side by closing the worker's sync socket. The
 * first test counts the Master's clients, so the method order is fixed by name.
 */
package com.raltaRen.Werks.comm;

import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.util.Mapper;
import java.util.concurrent.FutureTask;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * "droppedCl..." sorts before "droppedCo...", so Carol's test runs before Dave adds a second node
 * and countClients can expect exactly 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // Carol's test counts the Master's clients
public class LanReconnectTest {

  private static TopLevel top;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
  }

  // A dropped Client reconnects by itself and the Master gives it back its node.
  @Test
  public void droppedClientReconnectsToItsNode() throws Exception {
    try (LanClient client = new LanClient()) {
      assertEquals(client.debug(), "connected", client.ask("connect Carol"));
      ClientIcon carol = waitFor(() -> top.getClients().isEmpty() ? null : (ClientIcon) top.getClients().get(0));
      assertNotNull("no client node", carol);
      // The old worker is kept to tell the reconnected worker apart from it.
      ClientWorker old = carol.client;
      // Closing the Master's end of the sync socket drops the connection without the Client
      // asking.
      old.getSyncSocket().close();

      assertNotNull("the Client did not come back:\n" + client.debug(),
          waitFor(() -> carol.client != old && carol.client.isValid() ? carol : null));
      assertEquals(1, top.countClients());
      // The new worker maps back to the same node, so the reconnect made no second node.
      assertSame(carol, top.findClientNode(carol.client));
      assertEquals("sent", client.ask("chat back again"));
      assertNotNull("chat after the reconnect did not reach the Master", waitFor(() -> {
        for (Object o : (Object[]) Mapper.chatPanel.getChatHistory())
          if (((ChatText) o).txt.equals("[Carol] back again")) return o;
        return null;
      }));
    }
  }

  // A request that waits for the Master's answer returns without one when the connection drops.
  @Test
  public void droppedConnectionEndsAWaitingRequest() throws Exception {
    try (LanClient client = new LanClient()) {
      assertEquals(client.debug(), "connected", client.ask("connect Dave"));
      // The node is found by name rather than by taking the first entry, since Carol's node may
      // still be listed.
      ClientIcon dave = waitFor(() -> {
        for (Object bi : top.getClients())
          if ("Dave".equals(((ClientIcon) bi).client.getName())) return (ClientIcon) bi;
        return null;
      });
      assertNotNull("no client node for Dave", dave);
      Mapper.getInstance().startSaving(); // the Master reads the request but does not answer yet
      try {
        // ask blocks until the Master answers, so it runs in its own thread; the 2 s sleep lets
        // the request reach the Master before the socket closes.
        FutureTask<String> answer = new FutureTask<>(() -> client.ask("locker 1"));
        new Thread(answer).start();
        Thread.sleep(2000);
        dave.client.getSyncSocket().close();
        // "locker null" shows the request returned with no answer after the drop.
        assertEquals("locker null", answer.get());
      } finally {
        // In finally, so the Master does not stay held for later tests.
        Mapper.getInstance().finishSaving();
      }
    }
  }
}
