package com.raltaRen.Werks.def;

import static org.junit.Assert.assertEquals;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffectRingMod;
import java.awt.Color;
import org.junit.Test;

public class ColourTextTest {

  // An effect's ring colour, written into its mods text (as a script's getEffect "mods" gives it)
  // and set back as mods (as setEffect does, read by CSParser), is the same colour.
  @Test
  public void ringColourReadsBackFromModsText() throws Exception {
    ProgramRun.master();
    Color c = new Color(0xF0, 0x0A, 0x7B);
    IconEffect ie = new IconEffect("Glow", 3, 3, 2, true, false, false, "");
    ie.getMods().add(new IconEffectRingMod("Ring", "RING", 2.0, c));
    String text = ie.getModsString(false);
    IconEffect back = new IconEffect("Glow", 3, 3, 2, true, false, false, "");
    back.setMods(text);
    assertEquals(text, c, ((IconEffectRingMod) back.getMods().get(0)).getColour());
  }
}
