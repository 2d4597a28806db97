/*
 * Animates a BaseIcon's size over one second, easing in and out, while shifting its location to
 * keep it centred. Each running animation is kept in a static list so find can return the one for
 * a given icon; end removes it and refreshes the icon's tip text. Every timing step sets the size
 * quietly, moves and repaints the icon, and fires an IconSize property change through Mapper.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * Animate a MapIcon size change.
 */
public class SizeAnim implements TimingTarget {
    private double orig_size;
    private double new_size;
    private double current;

    private MapDisplay md;

    private BaseIcon bi;

    /**
     * Shared by all instances; an entry is added only when an animation really starts and is
     * removed in end or finalize.
     */
    private static ArrayList<SizeAnim> animList = new ArrayList<SizeAnim>();

    /**
     * Destructor
     */
    protected void finalize() throws Throwable {
        animList.remove(this);
        bi = null;
        md = null;
    }

    /**
     * Create MapIcon size animation.<br>
     *
     * @param orig_size Size value to start from.
     * @param new_size Size value to change to.
     */
    public SizeAnim(BaseIcon bi, double orig_size, double new_size) {
        if (orig_size == new_size)
            return;

        md = bi.getParentMap();

        if (md == null || !md.isLoaded()
                || bi.charSheetData() == null)
            return;

        animList.add(this);

        this.bi = bi;

        // When an earlier animation left the icon's size away from its unmodified size, both
        // endpoints are shifted to remove that offset. E.g. unmodified 10, current 12, change 12
        // to 14: orig becomes 8 and new becomes 12.
        if (bi.getUnmodifiedIconSize() != bi.getIconSize()) {
            /*
             * We want the size at the "top" of the animation,
             * _not_ the modified size.
             * Remove the effect of previous animations.
             */
            this.orig_size = bi.getUnmodifiedIconSize() - (new_size - orig_size);
            this.new_size = new_size - (bi.getIconSize() - bi.getUnmodifiedIconSize());
        } else {
            this.orig_size = orig_size;
            this.new_size = new_size;
        }

        current = this.orig_size;

        bi.setSizeQuiet(this.orig_size);

        /*
         * Animation Stuff here
         */
        Animator animator = new Animator(1000, this);

        animator.setStartFraction(0.0f);
        animator.setStartDirection(Animator.Direction.FORWARD);
        animator.setAcceleration(0.5f);
        animator.setDeceleration(0.5f);

        animator.start();
    }


    public static SizeAnim find(BaseIcon icon) {
        for (SizeAnim sa : animList) {
            if (sa.bi == icon)
                return sa;
        }

        return null;
    }

    public void timingEvent(float fraction) {
        // pp moves from the old top-left to the centre and then to the new top-left: size 10 to 12
        // at (0,0) ends at (-1,-1).
        Point2D pp = bi.getMapLocation();
        double size = current/2.0;
        pp.setLocation(pp.getX() + size, pp.getY() + size);

        current = orig_size + ((new_size - orig_size) * fraction);

        size = current/2.0;
        pp.setLocation(pp.getX() - size, pp.getY() - size);

        bi.setSizeQuiet(current);
        bi.setLocation(bi.getScreenLocation());
        bi.repaintFull();

        Mapper.getInstance().firePropertyChange(bi, "IconSize");
    }

    public void begin() {
    }

    public void end() {
        animList.remove(this);
        bi.setTipText();
    }

    public void repeat() {
    }
}
