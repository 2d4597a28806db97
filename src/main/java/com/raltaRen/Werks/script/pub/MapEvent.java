package com.raltaRen.Werks.script.pub;

import java.util.EventObject;

/**
 * This class is used to generate map events.
 */
public class MapEvent extends EventObject
{
  /**
   * These types run 1 to 9 in sequence, unlike the bit flags in CombatEvent, so they cannot be
   * combined; compare them with ==.
   */
  public final static int IconMoved = 1;
  public final static int IconMadeVisible = 2;
  public final static int IconMadeInvisible = 3;

  /** Icon is being held. */
  public final static int IconHeld = 4;
  /** Icon is no longer being held. */
  public final static int IconUnheld = 5;

  public final static int IconUserState = 6;
  public final static int IconUnUserState = 7;
  public final static int IconTargetAdded = 8;
  public final static int IconTargetRemoved = 9;

  /**
   * icon is an Object, so listeners must cast it. Like type it is transient and is lost on
   * serialization.
   */
  private transient Object icon;
  private transient int type;


  /**
   * Create a new MapEvent.
   * @param source the object that originated the event
   * @param type the type of event.  Should be one of the defined types.
   * @param icon the icon event occured on.
   */
  public MapEvent(Object source, int type, Object icon)
  {
    super(source);
    this.type = type;
    this.icon = icon;
  }

  /**
   * Get the event type.
   * @return the event type
   */
  public int getType() { return type; }

  /**
   * Get the affected icon.
   * @return the icon affected
   */
  public Object getIcon() { return icon; }

}
