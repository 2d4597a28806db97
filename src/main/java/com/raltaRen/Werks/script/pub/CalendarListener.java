package com.raltaRen.Werks.script.pub;

import java.util.EventListener;

/**
 * Interface for event listeners.
 */
public interface CalendarListener extends EventListener
{
  /**
   * This actual event call.
   * @param evt the event.
   */
  public void calendarAction(CalendarEvent evt);

}
