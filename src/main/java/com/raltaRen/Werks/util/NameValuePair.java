package com.raltaRen.Werks.util;

import java.io.Serializable;

/**
 * One named argument of a script. Kept inside ScriptEx, which writes its arguments with
 * ObjectOutput, so the pair and its value must be serializable.
 */
public class NameValuePair implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private Object value;

  public NameValuePair()
  {
  }

  public NameValuePair(String name, Object value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Object getValue()
  {
    return value;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }
}
