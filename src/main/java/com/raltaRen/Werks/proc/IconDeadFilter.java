package com.raltaRen.Werks.proc;

import java.awt.image.BufferedImage;
import java.util.function.IntUnaryOperator;

/**
 * Dead icon: grey at half brightness, alpha kept.
 */
public class IconDeadFilter
	{
	/**
	 * A null dst gets a new image of the source's size.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst)
		{
		return tint(src, dst, p -> {
			// Luminance weights 77/150/29 out of 256; the extra shift halves it.
			int l = (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 9;
			return (p & 0xff000000) | (l << 16) | (l << 8) | l;
			});
		}

	/**
	 * Maps each pixel of src through f into dst, the loop the icon state filters share. A null dst
	 * gets a new image of the source's size.
	 */
	static BufferedImage tint(BufferedImage src, BufferedImage dst, IntUnaryOperator f)
		{
		if (dst == null)
			dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++)
				dst.setRGB(x, y, f.applyAsInt(src.getRGB(x, y)));
		return dst;
		}
	}
