package com.raltaRen.Werks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.util.Mapper;
import org.junit.Test;

public class MasterStartTest {

  // The fast start opens the Master's window with the shipped definition loaded, in evaluation
  // mode since no licence key exists.
  @Test
  public void fastStartOpensTheMastersWindow() throws Exception {
    TopLevel top = ProgramRun.master();
    assertSame(top, Mapper.getFrame());
    assertTrue("definition: " + Mapper.csp.getErrorString(), Mapper.csp.isValid());
    assertEquals("3rd Edition", Mapper.csp.getID());
    assertTrue(Mapper.isDemo());
  }
}
