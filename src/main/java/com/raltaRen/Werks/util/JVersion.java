/*
 * Turns the java.version system property into a comparable double.
 */
package com.raltaRen.Werks.util;

public class JVersion
{
   public static double getJavaVersion()
   {
      String jver = System.getProperty("java.version");

      String jmajor = "";
      String jminor = "";
      String jrev = "";
      String jsubrev = "";

      int lidx = 0;
      int idx = jver.indexOf('.', lidx);
      if (idx == -1)
         return Double.parseDouble(jver.replaceAll("[^0-9].*$", ""));
      jmajor = jver.substring(lidx, idx);

      lidx = idx + 1;
      idx = jver.indexOf('.', lidx);
      jminor = jver.substring(lidx, idx);

      lidx = idx + 1;
      idx = jver.indexOf('_', lidx);
      if (idx != -1)
      {
         jrev = jver.substring(lidx, idx);

         lidx = idx + 1;
         idx = jver.indexOf('-', lidx);
         if (idx != -1)
            jsubrev = jver.substring(lidx, idx);
         else
            jsubrev = jver.substring(lidx);
      }
      else
      {
         idx = jver.indexOf('-', lidx);
         if (idx != -1)
            jrev = jver.substring(lidx, idx);
         else
            jrev = jver.substring(lidx);
      }

      // The fields after the first dot are concatenated: 1.8.0_292 gives 1.80292 and 11.0.2 gives
      // 11.02.
      return Double.parseDouble(jmajor + "." + jminor + jrev + jsubrev);
   }
}
