package com.raltaRen.Werks.util;

import com.raltaRen.Werks.proc.GaussianFilter;

import java.awt.image.BufferedImage;

/**
 * Gaussian blur with a whole-pixel radius; see proc.GaussianFilter.
 */
public class GaussianBlurFilter
{
	private GaussianFilter filter;

	public GaussianBlurFilter(int radius)
	{
		filter = new GaussianFilter(radius);
	}

	/**
	 * A null dst gets a new image of the source's size.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst)
	{
		return filter.filter(src, dst);
	}
}
