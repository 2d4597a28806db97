/*
 * Runs four refusal cases and one admission through a single LanClient against one Master. Each
 * case changes one Config setting and undoes it in finally, so a failed assertion leaves later
 * cases and later tests with the usual settings. A refusal answer is "refused " followed by the
 * Master's message from Mapper.res.
 */
package com.raltaRen.Werks.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;
import org.junit.Test;

public class LanHandshakeTest {

  // The handshake refuses a blocked address, a taken name, a closed game, a wrong password.
  @Test
  public void handshakeRefusesAndAdmits() throws Exception {
    TopLevel top = ProgramRun.master();
    Config c = Mapper.config;
    try (LanClient client = new LanClient()) {
      c.addBlockedAddress("127.0.0.1");
      try {
        assertEquals(client.debug(), "refused " + Mapper.res.getString("cCon10"), client.ask("connect Bob"));
      } finally {
        // An empty array clears the block list that addBlockedAddress filled.
        c.setBlockedAddresses(new Object[0]);
      }
      // The Master's name in upper case is refused, so the taken-name check ignores case.
      assertEquals("refused " + Mapper.res.getString("cCon8b"), client.ask("connect " + top.masterClient.getName().toUpperCase()));
      c.setClientsAllowed(false);
      try {
        assertEquals("refused " + Mapper.res.getString("cCon8"), client.ask("connect Bob"));
      } finally {
        c.setClientsAllowed(true);
      }
      c.setUsePassword(true);
      c.setPassword("sesame");
      try {
        // the Master sends no password and itself refuses a wrong one
        assertEquals("null, closed", client.ask("handshake Bob open"));
        assertEquals("refused " + Mapper.res.getString("cCon13"), client.ask("connect Bob open"));
        // A refused attempt must leave no node behind.
        assertTrue("a refused Client got a node", top.getClients().isEmpty());
        // Bob, refused three times before, is admitted with the right password, so refusals leave
        // the name free.
        assertEquals("connected", client.ask("connect Bob sesame"));
      } finally {
        c.setUsePassword(false);
        c.setPassword(null);
      }
    }
  }
}
