package com.raltaRen.Werks.script.pub;

import java.util.EventListener;

/**
 * Interface for event listeners.
 */
public interface ClientListener extends EventListener
{
  /**
   * This event happens when a client connects/disconnects
   * @param evt the event.
   */
  public void clientAction(ClientEvent evt);
}
