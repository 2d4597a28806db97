package com.raltaRen.Werks.proc;

import java.awt.image.BufferedImage;

/**
 * Held (incapacitated) icon: the grey image tinted blue, alpha kept.
 */
public class IconHeldFilter
	{
	/**
	 * A null dst gets a new image of the source's size.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst)
		{
		return IconDeadFilter.tint(src, dst, p -> {
			int l = (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8;
			return (p & 0xff000000) | ((l / 2) << 16) | ((l / 2) << 8) | l;
			});
		}
	}
