package com.raltaRen.Werks.proc;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Gaussian blur of a whole image, done as a horizontal and a vertical pass. The kernel reaches
 * radius pixels each way (sigma = radius / 3). Pixels past the image edge count as transparent, so
 * edges fade out.
 */
public class GaussianFilter
	{
	private int r;
	private float[] kernel;

	public GaussianFilter(float radius)
		{
		r = (int)Math.ceil(radius);
		kernel = new float[r * 2 + 1];
		float sigma = radius / 3;
		float sum = 0;
		for (int i = -r; i <= r; i++)
			sum += kernel[i + r] = (float)Math.exp(-(i * i) / (2 * sigma * sigma));
		for (int i = 0; i < kernel.length; i++)
			kernel[i] /= sum;
		}

	/**
	 * A null dst gets a new image of the source's size. dst must not be src.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst)
		{
		int w = src.getWidth(), h = src.getHeight();
		// The source is framed by r transparent pixels, so every pixel kept has its whole kernel
		// inside the image; the frame is cut off again below.
		BufferedImage pad = new BufferedImage(w + 2 * r, h + 2 * r, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g2 = pad.createGraphics();
		g2.drawImage(src, r, r, null);
		g2.dispose();
		pad = new ConvolveOp(new Kernel(kernel.length, 1, kernel), ConvolveOp.EDGE_NO_OP, null).filter(pad, null);
		pad = new ConvolveOp(new Kernel(1, kernel.length, kernel), ConvolveOp.EDGE_NO_OP, null).filter(pad, null);
		if (dst == null)
			dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
		g2 = dst.createGraphics();
		g2.setComposite(AlphaComposite.Src);
		g2.drawImage(pad, -r, -r, null);
		g2.dispose();
		return dst;
		}
	}
