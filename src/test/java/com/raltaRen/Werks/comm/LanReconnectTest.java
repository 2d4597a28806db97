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
import org.junit.Test;

public class LanReconnectTest {

  // A dropped Client reconnects by itself and the Master gives it back its node.
  @Test
  public void droppedClientReconnectsToItsNode() throws Exception {
    TopLevel top = ProgramRun.master();
    try (LanClient client = new LanClient()) {
      assertEquals(client.debug(), "connected", client.ask("connect Carol"));
      ClientIcon carol = waitFor(() -> top.getClients().isEmpty() ? null : (ClientIcon) top.getClients().get(0));
      assertNotNull("no client node", carol);
      ClientWorker old = carol.client;
      old.getSyncSocket().close();

      assertNotNull("the Client did not come back:\n" + client.debug(),
          waitFor(() -> carol.client != old && carol.client.isValid() ? carol : null));
      assertEquals(1, top.countClients());
      assertSame(carol, top.findClientNode(carol.client));
      assertEquals("sent", client.ask("chat back again"));
      assertNotNull("chat after the reconnect did not reach the Master", waitFor(() -> {
        for (Object o : (Object[]) Mapper.chatPanel.getChatHistory())
          if (((ChatText) o).txt.equals("[Carol] back again")) return o;
        return null;
      }));
    }
  }
}
