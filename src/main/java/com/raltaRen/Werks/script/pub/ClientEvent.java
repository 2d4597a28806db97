package com.raltaRen.Werks.script.pub;

import java.util.EventObject;

/**
 * This class is used to generate assorted events.
 */
public class ClientEvent extends EventObject
{
  /**
   * The constructor does not check the type, so any int is accepted, not only these four.
   */
  public final static int ClientAdded = 1;
  public final static int ClientRemoved = 2;
  public final static int ClientAway = 3;
  public final static int ClientBack = 4;

  /**
   * Both fields are transient, so a serialized and restored event loses the id and reads type 0.
   */
  private transient String id;
  private transient int type;

  /**
   * Create a new ClientEvent.
   * @param source the object that originated the event
   * @param id the ID of the affected client
   * @param type the type of event. Should be one of the defined Event types
   */
  public ClientEvent(Object source, String id, int type)
  {
    super(source);
    this.id = id;
    this.type = type;
  }

  /**
   * Get the ID of the affected client.
   * @return the ID
   */
  public String getClientID() { return id; }

  /**
   * Get the type of event.
   * @return the type of event.
   */
  public int getEventType() { return type; }

}
