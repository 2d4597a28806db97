/*
 * Every constructor and updateUI call checkLinux, so the icon choice follows the current flags
 * each time the look-and-feel is refreshed.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * Uses the custom radio images on Linux when raltaRen.j15 and raltaRen.newRenderMode are set, or on
 * Windows when the xp style is off. Otherwise the look-and-feel icons are used.
 */
public class KRadioButton extends JRadioButton
{

    public KRadioButton()
    {
        super();
        checkLinux();
    }

    public KRadioButton(Icon icon)
    {
        super(icon);
        checkLinux();
    }

    public KRadioButton(String s)
    {
        super(s, false);
        checkLinux();
    }

    public KRadioButton(String s, boolean b)
    {
        super(s, b);
        checkLinux();
    }

    /**
     * When neither custom case applies, both icons are cleared so the look-and-feel icons come
     * back after a flag change.
     */
    private void checkLinux()
    {
        if (Boolean.getBoolean("raltaRen.isLinux") && Boolean.getBoolean("raltaRen.j15") &&
                Boolean.getBoolean("raltaRen.newRenderMode"))
        {
            setIcon(ImageCache.getIcon("RadioButtonN", "radio_n.png"));
            setSelectedIcon(ImageCache.getIcon("RadioButtonS", "radio_s.png"));
        }
        else
        if ( Mapper.isWindows && !Mapper.config.xpStyle() )
        {
            setIcon(ImageCache.getIcon("RadioButtonN", "radio_n.png"));
            setSelectedIcon(ImageCache.getIcon("RadioButtonS", "radio_s.png"));
        }
        else
        {
            setIcon(null);
            setSelectedIcon(null);
        }
    }


    public void updateUI()
    {
        // The icons are chosen before super.updateUI installs the UI.
        checkLinux();
        super.updateUI();
    }
}
