package com.raltaRen.Werks.script.pub;

import java.util.EventListener;

/**
 * Interface for event listeners.
 */
public interface MapListener extends EventListener
{
  /**
   * This actual event call.
   * @param evt the event.
   */
  public void mapAction(MapEvent evt);
}
