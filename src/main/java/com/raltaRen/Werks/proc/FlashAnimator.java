/*
 * Drives a fading coloured flash over a BaseIcon and, for some image types, starts an HPanim
 * overlay image on it. The Animator runs backward from fraction 1, so timingEvent gets falling
 * fractions that become a clamped opacity, and the icon reads it back through getFlashOpacity when
 * it repaints. When the run ends, the animator detaches itself from the icon and clears its
 * references. If asked to, a constructor also passes the flash on through SendMsg.
 */
package com.raltaRen.Werks.proc;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.HPanim;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.ImageCache;

import java.awt.Color;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class FlashAnimator implements TimingTarget
	{
	/**
	 * Selects which overlay image start shows; None and any unlisted value show only the colour
	 * flash.
	 */
	public static enum ImageType { None, Hit, Miss, Spell, LevelUp, CriticalHit }

	/**
	 * Upper bound for flashOpacity, so the icon is never fully covered.
	 */
	static final float MaxOpacity = 0.8f;

	private BaseIcon bi;
	private Animator animator;
	private Color colour;
	private float flashOpacity;
	private ImageType imageType;

	@Override
	protected void finalize() throws Throwable
		{
		dispose();
		super.finalize();
		}

	public void dispose()
		{
		if (animator != null)
			{
			animator.cancel();
			animator = null;
			}
		bi = null;
		colour = null;
		}

	@SuppressWarnings("SameParameterValue")
	public FlashAnimator(BaseIcon bi, int duration, int delay, Color colour, boolean send, String typeStr)
		{
		// Delegates with send false so the message goes out only after imageType is resolved from
		// the string below.
		this(bi, duration, delay, colour, false, ImageType.None);
		// A null typeStr, or one matching none of CriticalHit, Hit, Miss or Spell, leaves the type
		// None.
		if (typeStr != null)
			{
			if (typeStr.equals(ImageType.CriticalHit.toString()))
				imageType = ImageType.CriticalHit;
			else if (typeStr.equals(ImageType.Hit.toString()))
				imageType = ImageType.Hit;
			else if (typeStr.equals(ImageType.Miss.toString()))
				imageType = ImageType.Miss;
			else if (typeStr.equals(ImageType.Spell.toString()))
				imageType = ImageType.Spell;
			}
		// The visibility check means a flash on a hidden icon stays local.
		if (send && bi.isVisible())
			SendMsg.flashIcon(bi, colour, delay, imageType);
		}

	/*
		If client is the holder of the icon requesting the flash which needs
		to be distributed, pass 'true' for the 'send' parameter.
	*/
	@SuppressWarnings("SameParameterValue")
	public FlashAnimator(BaseIcon bi, int duration, int delay, Color colour, boolean send, ImageType type)
		{
		this.bi = bi;
		this.colour = colour;
		imageType = type;
		// This object is the timing target, so the Animator calls back into begin, timingEvent and
		// end.
		animator = new Animator(duration, this);
		if (delay > 0)
			animator.setStartDelay(delay);
		// Starting at fraction 1 and running backward makes the fractions fall toward 0, giving a
		// fade-out.
		animator.setStartFraction(1f);
		animator.setStartDirection(Animator.Direction.BACKWARD);
		if (send && bi.isVisible())
			SendMsg.flashIcon(bi, colour, delay, type);
		}

	public void start()
		{
		if (animator != null)
			animator.start();
		// The overlay is started even when the animator has been disposed; the start delay applies
		// only to the flash.
		switch (imageType)
			{
			case Hit:
				new HPanim(bi, true, ImageCache.getIcon("HitImage", "hit.png"));
				break;
			case Miss:
				new HPanim(bi, false, ImageCache.getIcon("MissImage", "miss.png"));
				break;
			case Spell:
				new HPanim(bi, false, ImageCache.getIcon("SpellImage", "spell.png"));
				break;
			case LevelUp:
				new HPanim(bi, true, ImageCache.getIcon("LevelUpImage", "level-up.png"));
				break;
			case CriticalHit:
				new HPanim(bi, true, ImageCache.getIcon("CriticalHitImage", "critical-hit.png"));
				break;
			}
		}

	public boolean isRunning()
		{
		return animator != null && animator.isRunning();
		}

	public Color getColour()
		{
		return colour;
		}

	public ImageType getImageType()
		{
		return imageType;
		}

	public float getFlashOpacity()
		{
		return flashOpacity;
		}

	@Override
	public void timingEvent(float fraction)
		{
		// Clamps to 0 to MaxOpacity: fraction 0.9 gives 0.8, 0.5 gives 0.5.
		flashOpacity = Math.max(0.0f, Math.min(MaxOpacity, fraction));
		if (bi != null)
			bi.repaint();
		}

	@Override
	public void begin() { flashOpacity = MaxOpacity; }

	@Override
	public void end()
		{
		// dispose clears bi, so a second call to end does nothing.
		if (bi != null)
			{
			bi.removeFlashAnimator();
			bi.repaint();
			dispose();
			}
		}

	@Override
	public void repeat() { }
	}
