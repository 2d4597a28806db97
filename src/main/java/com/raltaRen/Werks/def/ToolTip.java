/*
 * Holds tooltip text, a type code from the T_ constants, a Field reference and two display flags,
 * and writes them by hand through Externalizable.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ToolTip implements Externalizable 
{
   private static final long serialVersionUID = 44312110L;

   protected void finalize() throws Throwable
   {
      str = null;
      field = null;
   }
   
   public static final int T_Format = 1;
   public static final int T_Text = 2;
   public static final int T_Field = 3;
   public static final int T_Formula = 4;

   String str;
   int type;
   Field field;
   boolean show_in_partial;
   boolean show_if_cond;
   
   /**
    * Reads in exactly the order writeExternal writes. A ClassNotFoundException is swallowed, so
    * the fields after the failing read keep their prior values.
    */
   public void readExternal(ObjectInput ois) throws IOException 
   {
      try
      {
      str = (String)ois.readObject();
      type = ois.readInt();
      field = (Field)ois.readObject();
      show_in_partial = ois.readBoolean();
      show_if_cond = ois.readBoolean();
      }
      catch (ClassNotFoundException e){}
   }

   /**
    * The field order here must match readExternal: str, type, field, then both booleans.
    */
   public void writeExternal(ObjectOutput oos) throws IOException
   {
      oos.writeObject(str);
      oos.writeInt(type);
      oos.writeObject(field);
      oos.writeBoolean(show_in_partial);
      oos.writeBoolean(show_if_cond);
   }
}
