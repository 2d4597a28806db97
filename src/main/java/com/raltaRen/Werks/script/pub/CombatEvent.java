package com.raltaRen.Werks.script.pub;

import java.util.EventObject;

/**
 * This class is used to generate combat events, such as a new
 * round or initiative value.
 */
public class CombatEvent extends EventObject
{
  /**
   * All six values are distinct powers of two, so they can be OR'ed together. For example,
   * RoundChanged | InitChanged = 12; test a flag with (getType() & RoundChanged) != 0.
   */
  public final static int CombatStarted = 1;
  public final static int CombatEnded = 2;
  public final static int RoundChanged = 4;
  public final static int InitChanged = 8;

  public final static int AcceptingInit = 16;
  public final static int InitSet = 32;

  private transient int init;
  private transient int round;
  private transient int type;

  /**
   * Create a new CombatEvent.
   * @param source the object that originated the event
   * @param type the type of event. Should be one of the defines CombatStarted, CombatEnded or a combination of RoundChanged and InitChanged
   * @param round the current round (if RoundChanged) else not set
   * @param init the current initiative value (if InitChanged) else not set
   */
  public CombatEvent(Object source, int type, int round, int init)
  {
    super(source);
    // round and init are stored whatever the type. Only the bits set in type say which of them is
    // meaningful.
    this.round = round;
    this.init = init;
    this.type = type;
  }

  /**
   * Get the type of event.
   * @return the type.
   */
  public int getType() { return type; }

  /**
   * Get the current round.  Only valid if RoundChanged.
   * @return the round
   */
  public int getRound() { return round; }

  /**
   * Get the current initiative value.  Only valid if InitChanged
   * @return the initiative value
   */
  public int getInitiative() { return init; }
}
