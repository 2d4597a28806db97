/*
 * Pairs a token string with its value and writes both as objects through Externalizable.
 * Deserialization uses the public no-argument constructor before readExternal fills the two
 * fields.
 */
package com.raltaRen.Werks.def;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UnknownToken implements Externalizable
{
   private final static long serialVersionUID = -10750276L;
   private String token;
   private String value;

   protected void finalize() throws Throwable
   {
      token = null;
      value = null;
   }
   
   public UnknownToken() {
   }

   public UnknownToken(String t, String v) {
      token = t;
      value = v;
   }

   public String getToken() {
      return token;
   }

   public void setToken(String token) {
      this.token = token;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public void writeExternal(ObjectOutput objectOutput) throws IOException
   {
      objectOutput.writeObject(token);
      objectOutput.writeObject(value);
   }

   /**
    * Reads token and then value, the same order writeExternal uses. A failed class lookup
    * propagates to the caller as ClassNotFoundException.
    */
   public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
   {
      token = (String)objectInput.readObject();
      value = (String)objectInput.readObject();
   }
}
