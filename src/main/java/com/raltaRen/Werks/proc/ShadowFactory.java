package com.raltaRen.Werks.proc;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Makes a blurred, single-colour silhouette of an image: each pixel takes the colour with the
 * source's alpha times opacity, blurred by size pixels. The result has the source's size.
 */
public class ShadowFactory
	{
	private int size;
	private float opacity;
	private Color colour;

	/**
	 * Drop shadow: 5 pixels, half opaque, black.
	 */
	public ShadowFactory()
		{
		this(5, 0.5f, Color.black);
		}

	public ShadowFactory(int size, float opacity, Color colour)
		{
		this.size = size;
		this.opacity = opacity;
		this.colour = colour;
		}

	public BufferedImage createShadow(BufferedImage image)
		{
		BufferedImage shadow = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		int rgb = colour.getRGB() & 0xffffff;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				shadow.setRGB(x, y, ((int)((image.getRGB(x, y) >>> 24) * opacity) << 24) | rgb);
		return new GaussianFilter(size).filter(shadow, null);
		}
	}
