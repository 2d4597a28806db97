/*
 * Every constructor funnels into the three-argument one, which installs the themed icons and the
 * client-option colour. updateUI reapplies them on each look-and-feel refresh, or resets to the
 * default icons and colour when the render mode is off.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A checkbox that uses themed images when raltaRen.newRenderMode is set and the platform is neither
 * Mac nor Linux. Client options get the PlayerOptionColor theme colour, yellow by default.
 */
public class KCheckBox extends JCheckBox
{

	/**
	 * Set only by the constructor. It decides whether the PlayerOptionColor theme colour is
	 * applied.
	 */
	private boolean	client_option;

	public KCheckBox(boolean	selected)
	{
		this(null,selected);
	}

	public KCheckBox(String text)
	{
		this(text,false);
	}

	public KCheckBox()
	{
		this(null,false);
	}

	public KCheckBox(String text, boolean selected)
	{
		this(text,selected,false);
	}

	public KCheckBox(String text, boolean selected, boolean client_option)
	{
		// The JCheckBox constructor already calls updateUI while client_option is still false, so
		// the colour has to be applied again below once the field is set.
		super(text,selected);
		this.client_option = client_option;

		// On Mac or Linux the look-and-feel icons are left untouched.
		if (!(Boolean.getBoolean("raltaRen.isMac") || Boolean.getBoolean("raltaRen.isLinux")))
		{
			if (Boolean.getBoolean("raltaRen.newRenderMode"))
			{
				setIcon(ImageCache.getIcon("ts0n.gif"));
				setRolloverIcon(ImageCache.getIcon("ts0nh.gif"));
				setPressedIcon(ImageCache.getIcon("ts2s.gif"));
				setSelectedIcon(ImageCache.getIcon("ts2n.gif"));
				setRolloverSelectedIcon(ImageCache.getIcon("ts2nh.gif"));
			}
		}

		if (Boolean.getBoolean("raltaRen.newRenderMode") && client_option)
			setForeground(ImageCache.getThemeColour("PlayerOptionColor",Color.yellow));
	}

	public void updateUI()
	{
		// The icons are set before super.updateUI. With the render mode off, all five icons are
		// cleared and the Checkbox.foreground colour is restored.
		if (!(Boolean.getBoolean("raltaRen.isMac") || Boolean.getBoolean("raltaRen.isLinux")))
		{
			if (Boolean.getBoolean("raltaRen.newRenderMode"))
			{
				setIcon(ImageCache.getIcon("ts0n.gif"));
				setRolloverIcon(ImageCache.getIcon("ts0nh.gif"));
				setPressedIcon(ImageCache.getIcon("ts2s.gif"));
				setSelectedIcon(ImageCache.getIcon("ts2n.gif"));
				setRolloverSelectedIcon(ImageCache.getIcon("ts2nh.gif"));
				if (client_option)
					setForeground(ImageCache.getThemeColour("PlayerOptionColor",Color.yellow));
			}
			else
			{
				setIcon(null);
				setPressedIcon(null);
				setSelectedIcon(null);
				setRolloverIcon(null);
				setRolloverSelectedIcon(null);
				setForeground(UIManager.getColor("Checkbox.foreground"));
			}
		}
		super.updateUI();
	}
}
