/*
 * Steps a BaseIcon's integer scale from an old value to a new one over one second, easing out at
 * the end. The constructor starts its own Animator. It returns without animating when the values
 * are equal, the icon's map is missing or not loaded, or the icon has no character sheet data.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.icons.BaseIcon;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * Animate a scaling change.
 */
public class ScaleAnim implements TimingTarget {
    private int orig_scale;
    private int new_scale;
    private int delta;
    private int last;

    private MapDisplay md;

    private BaseIcon bi;

    /**
     * Destructor
     */
    protected void finalize() throws Throwable {
        bi = null;
        md = null;
    }

    /**
     * Create MapIcon scaling animation.<br>
     *
     * @param orig_scale Scaling value to start from.
     * @param new_scale Scaling value to change to.
     */
    public ScaleAnim(BaseIcon bi, int orig_scale, int new_scale) {
        if (orig_scale == new_scale)
            return;

        md = bi.getParentMap();

        if (md == null || !md.isLoaded()
                || bi.charSheetData() == null)
            return;

        this.bi = bi;
        this.orig_scale = orig_scale;
        this.new_scale = new_scale;

        delta = new_scale - orig_scale;
        last = orig_scale;

        /*
         * Animation Stuff here
         */
        Animator animator = new Animator(1000, this);

        animator.setStartFraction(0.0f);
        animator.setStartDirection(Animator.Direction.FORWARD);
        animator.setDeceleration(0.5f);

        animator.start();
    }

    public void timingEvent(float fraction) {
        // A truncated linear step: from 100 to 150, fraction 0.5 gives 125. setScale is skipped
        // while the value repeats.
        int current = orig_scale + (int) (delta * fraction);
        if (current != last) {
            last = current;
            bi.setScale(current);
        }
    }

    public void begin() {
    }

    public void end() {
    }

    public void repeat() {
    }
}
