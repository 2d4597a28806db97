package com.raltaRen.Werks.util;

import java.io.Serializable;

/**
 * Both items share the type K. Serializing a Pair works only if the stored values are themselves
 * serializable.
 */
public class Pair<K> implements Serializable
{
  K o1, o2;

  protected void finalize()
    throws Throwable
  {
    o1 = o2 = null;
  }

  /** Constructor */
  public Pair(K o1, K o2)
  {
    this.o1 = o1;
    this.o2 = o2;
  }

  /** Returns a String object representing this Pair's value. */
  public String toString()
  {
    // Only the first item is shown. A null first item gives "null" whatever the second holds.
    if ( o1 != null )
      return o1.toString();
    return "null";
  }

  /** Gets the first item in pair
   *  @return the object
   */
  public K getFirst()
  {
    return o1;
  }

  /** Gets the second item in pair
   *  @return the object
   */
  public K getSecond()
  {
    return o2;
  }

  /** Sets the first item in pair */
  public void setFirst(K o1)
  {
    this.o1 = o1;
  }

  /** Sets the second item in pair */
  public void setSecond(K o2)
  {
    this.o2 = o2;
  }
}
