package com.raltaRen.Werks.util;

import java.awt.Color;

/**
 * Colours as text are six hex digits, RRGGBB, as used in HTML. toHex writes them without the
 * leading "#" and toColour reads them with or without it. Alpha is not part of the text form.
 */
public class ColourUtil
{
  /** Returns null for a null colour. */
  public static String toHex(Color c)
  {
    if (c == null)
      return null;
    return String.format("%06X", c.getRGB() & 0xFFFFFF);
  }

  /** Returns null for null or for text that is not six hex digits after an optional "#". */
  public static Color toColour(String s)
  {
    if (s == null || !(s = s.trim().replaceFirst("^#", "")).matches("[0-9a-fA-F]{6}"))
      return null;
    return new Color(Integer.parseInt(s, 16));
  }

  /**
   * f is the weight of c1: 1 gives c1, 0 gives c2. f is held to 0..1, since a health ratio above
   * the maximum would otherwise give channels past 255.
   */
  public static Color blend(Color c1, Color c2, float f)
  {
    f = Math.max(0, Math.min(1, f));
    float g = 1 - f;
    return new Color(Math.round(c1.getRed() * f + c2.getRed() * g),
                     Math.round(c1.getGreen() * f + c2.getGreen() * g),
                     Math.round(c1.getBlue() * f + c2.getBlue() * g),
                     Math.round(c1.getAlpha() * f + c2.getAlpha() * g));
  }

  /** Returns a plain Color, so a look and feel colour passed in does not stay a UIResource. */
  public static Color brighter(Color c)
  {
    return c.brighter();
  }

  /** Perceived brightness, 0 to 255, of a packed RGB pixel such as BufferedImage.getRGB gives. */
  public static int brightness(int rgb)
  {
    Color c = new Color(rgb);
    return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
  }
}
