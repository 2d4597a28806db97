package com.raltaRen.Werks.comm;

import static org.junit.Assert.assertEquals;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.WebStandIn;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.util.Mapper;
import org.junit.Test;

public class PublicGameTest {

  // A Master with public game on posts its game to the stand-in of the web servers; a Client finds
  // it in the public list with its description, '#' and '%' as typed, and player count and
  // connects from that row. (In evaluation mode the LAN announcement's row reads "DEMO - " before
  // the description, so the row showing the bare description is the public list's.)
  @Test
  public void clientConnectsFromThePublicList() throws Exception {
    try (WebStandIn web = new WebStandIn(Version.getBuildNumber())) {
      ProgramRun.master();
      ProgramRun.onEdt(() -> {
        // what Preferences' OK sets with "Public game" ticked and a game description typed
        Mapper.config.setPublicGame(true);
        Mapper.config.setGameDesc("Crypt #2: 100% fun");
        return null;
      });
      try (LanClient client = new LanClient(web.jvmArgs())) {
        assertEquals(web.log() + client.debug(), "connected from Crypt #2: 100% fun, 0 of 0",
            client.ask("public Alice Crypt #2: 100% fun"));
      }
    }
  }
}
