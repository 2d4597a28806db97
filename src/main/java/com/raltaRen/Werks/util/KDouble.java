/*
 * Parses and formats doubles for text that may carry thousands commas or a leading plus sign.
 */
package com.raltaRen.Werks.util;

public class KDouble
{
   /**
    * Any d or D is rejected first, because Double.parseDouble accepts type suffixes such as
    * "1.5d". On failure, commas and leading plus signs are removed and parsing is retried, so
    * "+1,250.5" gives 1250.5.
    */
   public static double parseDouble(String s) throws NumberFormatException
   {
      if ((s != null) && ((s.indexOf('d') != -1) || (s.indexOf('D') != -1)))
         throw new NumberFormatException("Invalid double");

      try { return Double.parseDouble(s); }
      catch (NumberFormatException e)
      {
         if (s != null)
         {
            s = s.replaceAll(",", "");

            while (s.startsWith("+"))
               s = s.substring(1);

            return Double.parseDouble(s);
         }

         throw new NumberFormatException(e.getMessage());
      }
   }

   /**
    * Whole numbers print without a fraction, and non-negative values get a plus sign: 3.0 gives
    * +3, 2.5 gives +2.5, -4.0 gives -4, 0.0 gives +0.
    */
   public static String toString(double d)
   {
      if (d < 0.0)
      {
         if (Math.IEEEremainder(d, Math.floor(d)) != 0.0)
            return Double.toString(d);
         else
            return Integer.toString((int)d);
      }
      else
      {
         if ((d != 0.0) && (Math.IEEEremainder(d, Math.floor(d)) != 0.0))
            return "+" + Double.toString(d);
         else
            return "+" + Integer.toString((int)d);
      }
   }

   /**
    * The same formatting as toString, without the plus sign.
    */
   public static String toBasicString(double d)
   {
      if (d < 0.0)
      {
         if (Math.IEEEremainder(d, Math.floor(d)) != 0.0)
            return Double.toString(d);
         else
            return Integer.toString((int)d);
      }
      else
      {
         if ((d != 0.0) && (Math.IEEEremainder(d, Math.floor(d)) != 0.0))
            return Double.toString(d);
         else
            return Integer.toString((int)d);
      }
   }
}
