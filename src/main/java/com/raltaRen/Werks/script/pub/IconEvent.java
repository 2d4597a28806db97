package com.raltaRen.Werks.script.pub;

import java.util.EventObject;

/**
 * This class is used to generate user interaction events.
 */
public class IconEvent extends EventObject
{
  /**
   * This is the only defined type. The constructor does not check type, and idx and delta are
   * stored without any range check.
   */
  public final static int HPAdjust = 1;

  private transient int idx;
  private transient int delta;
  private transient int type;

  /**
   * Create a new IconEvent.
   * @param source the object that originated the event
   * @param type the type of event. Should be one of the defines
   * @param idx the index of the hp block affected.
   * @param delta the change in hp.
   */
  public IconEvent(Object source, int type, int idx, int delta)
  {
    super(source);
    this.idx = idx;
    this.delta = delta;
    this.type = type;
  }

  /**
   * Get the type of event.
   * @return the type.
   */
  public int getType() { return type; }

  /**
   * get the adjustment amount.
   * @return the adjustment
   */
  public int getAdjustment() { return delta; }

  /**
   * Get the index of the corresponding HP block.
   * @return the hp index
   */
  public int getHPIndex() { return idx; }
  
}
