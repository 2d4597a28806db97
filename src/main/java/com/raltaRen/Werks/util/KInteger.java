/*
 * Lenient int parsing for typed-in text.
 */
package com.raltaRen.Werks.util;

public class KInteger
{
   /**
    * Falls back to removing commas and leading plus signs, then parses a double and truncates it
    * toward zero: "1,234.9" gives 1234 and "-2.7" gives -2.
    */
   public static int parseInt(String s)
   {
      if ((s == null) || (s.length() == 0))
         throw new NumberFormatException("Empty string to parse");

      try { return Integer.parseInt(s); }
      catch (NumberFormatException e)
      {
         if (s != null)
         {
            s = s.replaceAll(",", "");

            while (s.startsWith("+"))
               s = s.substring(1);

            double d = Double.parseDouble(s);

            return (int) d;
         }

         throw new NumberFormatException(e.getMessage());
      }
   }
}
