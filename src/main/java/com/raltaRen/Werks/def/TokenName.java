/*
 * Holds a display name, a token string and an optional tooltip, plus three flags for the kind of
 * value the token carries; toString returns only the name.
 */
package com.raltaRen.Werks.def;

public class TokenName
{
   protected void finalize() throws Throwable 
    {
        name = null;
        token = null;
        tooltip = null;
        super.finalize();
    }
   
   String name, token, tooltip;
   boolean string_value, double_value, bool_value;

   public TokenName(String name, String token) 
   {
      this(name, token, false);
   }
   
   /**
    * The two-argument constructor delegates here with string_value false; the double and bool
    * flags start false and change only through their setters, and the tooltip stays null until
    * setTooltip.
    */
   public TokenName(String name, String token, boolean string_value) 
   {
      this.name = name;
      this.token = token;
      this.string_value = string_value;
   }

   public void setDoubleValue(boolean b) 
   {
      double_value = b;
   }
   
   public boolean isDoubleValue() 
   {
      return double_value;
   }
   
   public void setBoolValue(boolean b)
   {
      bool_value = b;
   }
   
   public boolean isBoolValue()
   {
      return bool_value;
   }
   
   public String getTooltip() {
      return tooltip;
   }

   public void setTooltip(String tooltip) {
      this.tooltip = tooltip;
   }

   public String toString() {
      return name;
   }

}
