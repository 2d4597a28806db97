package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stateless marker object kept in a tab's content list to stand for its filter field
 */
public class FilterFieldDummy implements Externalizable
{
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
  }
}
