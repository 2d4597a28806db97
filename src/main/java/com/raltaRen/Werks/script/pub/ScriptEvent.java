package com.raltaRen.Werks.script.pub;

import java.util.EventObject;

/**
 * This class is used to generate events between scripts: a script fires one with
 * KWScript.fireScriptEvent, and the source carries whatever the scripts pass.
 */
public class ScriptEvent extends EventObject
{
  /**
   * Create a new ScriptEvent.
   * @param source the object that originated the event
   */
  public ScriptEvent(Object source)
  {
    super(source);
  }

}
