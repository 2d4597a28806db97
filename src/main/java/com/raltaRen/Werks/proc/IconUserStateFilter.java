package com.raltaRen.Werks.proc;

import java.awt.image.BufferedImage;

/**
 * Icon in the user state: the grey image tinted green, alpha kept.
 */
public class IconUserStateFilter
	{
	/**
	 * A null dst gets a new image of the source's size.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst)
		{
		if (dst == null)
			dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++)
				{
				int p = src.getRGB(x, y);
				int l = (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8;
				dst.setRGB(x, y, (p & 0xff000000) | ((l / 2) << 16) | (l << 8) | (l / 2));
				}
		return dst;
		}
	}
