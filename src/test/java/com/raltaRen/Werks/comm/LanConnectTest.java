/*
 * Checks one Client's whole session against an in-process Master: a separate LanClient is driven
 * by text commands through ask, and each step is then confirmed on the Master's side. Every
 * waitFor gets a supplier that returns null until the expected Master state appears, and the
 * assertNotNull around it names what was missing. The ClientIcon found after connecting is reused
 * for the chat, ping and close checks.
 */
package com.raltaRen.Werks.comm;

import static com.raltaRen.Werks.ProgramRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;
import org.junit.Test;

public class LanConnectTest {

  // A Client finds the Master on the LAN, joins its tree, chats both ways, answers pings, leaves.
  @Test
  public void clientFindsMasterConnectsAndChats() throws Exception {
    TopLevel top = ProgramRun.master();
    // Try-with-resources closes the LanClient even when an assertion fails.
    try (LanClient client = new LanClient()) {
      // Passing client.debug() as the message makes a failed connect show the Client's own output.
      assertEquals(client.debug(), "connected", client.ask("connect Alice"));
      // The node appears asynchronously; every entry of getClients is cast to ClientIcon and
      // matched by the client's name.
      ClientIcon alice = waitFor(() -> {
        for (BaseIcon bi : top.getClients())
          if ("Alice".equals(((ClientIcon) bi).client.getName())) return (ClientIcon) bi;
        return null;
      });
      assertNotNull("no client node for Alice", alice);
      // A non-null parent means the node sits in the Master's tree; it is read on the event
      // thread.
      assertTrue(ProgramRun.onEdt(() -> alice.getParent() != null));
      assertEquals("127.0.0.1", alice.client.getHostName());

      assertEquals("sent", client.ask("chat hello from Alice"));
      // The Master's history shows a Client's line prefixed with its name in brackets.
      assertNotNull("Alice's chat line did not reach the Master", waitFor(() -> {
        for (Object o : (Object[]) Mapper.chatPanel.getChatHistory())
          if (((ChatText) o).txt.equals("[Alice] hello from Alice")) return o;
        return null;
      }));
      ProgramRun.onEdt(() -> {
        // what the Master's chat field's Enter sends
        ChatMsg msg = new ChatMsg();
        msg.setMasterMsg("welcome, Alice");
        msg.setPlayerMsg("welcome, Alice");
        msg.setToMaster(true);
        msg.setToPlayers(true);
        msg.send();
        return null;
      });
      // The Client must hear the line prefixed with the Master's own client name.
      assertEquals("heard", client.ask("heard [" + top.masterClient.getName() + "] welcome, Alice"));
      // A negative ping time is treated as no ping answered yet.
      assertNotNull("no ping came back", waitFor(() -> alice.client.getPingTime() >= 0 ? alice : null));
      assertTrue(alice.client.getText(), alice.client.getText().matches("\\[\\d+ms\\] Alice@127\\.0\\.0\\.1"));

      assertEquals("closed", client.ask("close"));
      // After close the Master must both empty its client list and detach the node.
      assertNotNull("the Master kept the node", waitFor(() -> top.getClients().isEmpty() && alice.getParent() == null ? alice : null));
    }
  }
}
