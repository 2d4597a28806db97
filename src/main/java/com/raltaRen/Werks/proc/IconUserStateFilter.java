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
		return IconDeadFilter.tint(src, dst, p -> {
			int l = (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8;
			return (p & 0xff000000) | ((l / 2) << 16) | (l << 8) | (l / 2);
			});
		}
	}
