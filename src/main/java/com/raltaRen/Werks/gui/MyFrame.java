package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.util.MyProps;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class MyFrame extends JFrame {
    /** Holds the client properties of all frames. */
    private static final AbstractButton holder = new AbstractButton() {};

    /**
     * -1 means the version has not been parsed yet. It is read once, on the first call to
     * setVisibleAnimated.
     */
    private static double javaVersion = -1;

    /**
     * Destructor
     */
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Constructs a frame with a null title and assumes a platform-specific
     * default graphics configuration.
     */
    public MyFrame() {
    }

    /**
     * Constructs a frame with the given title and assumes a platform-specific
     * default graphics configuration.
     */
    public MyFrame(String title) {
        super(title);
    }

    /**
     * The holder is static, so a property set through one frame is read back from every other
     * frame.
     */
    public void putClientProperty(Object key, Object value) {
        holder.putClientProperty(key, value);
    }

    public Object getClientProperty(Object key) {
        return holder.getClientProperty(key);
    }

    /**
     * On Macintosh with Java newer than 1.5.0_12 and Apple properties
     * available, animate showing or hiding this frame.
     * <p>
     * Otherwise, just call <code>setVisible()</code>.
     *
     * @param   visible <code>true</code> is shown.
     */
    public void setVisibleAnimated(final boolean visible) {
        if (javaVersion == -1)
            javaVersion = Double.parseDouble(System.getProperty("raltaRen.javaVersion"));

        // 1.5012 is 1.5.0_12 written as a single decimal, so the property must use the same form.
        if (Boolean.getBoolean("isMac") && javaVersion > 1.5012 && MyProps.hasAppleProps()) {
            Animator animator = new Animator(1000, new TimingTarget() {
                public void timingEvent(float fraction) {
                    getRootPane().putClientProperty("Window.alpha", fraction);
                }

                public void begin() {
                    // The window is shown before the fade-in starts, so the rising alpha is
                    // visible.
                    if (visible)
                        MyFrame.super.setVisible(visible);
                }

                public void end() {
                    // The window is hidden only after the fade-out ends.
                    if (!visible)
                        MyFrame.super.setVisible(visible);
                }

                public void repeat() {
                }
            });

            if (visible) {
                animator.setStartFraction(0f);
                animator.setStartDirection(Animator.Direction.FORWARD);
            } else {
                animator.setStartFraction(1f);
                animator.setStartDirection(Animator.Direction.BACKWARD);
            }

            // The starting alpha is set before start, so the window does not show at its old alpha
            // before the first timing event.
            getRootPane().putClientProperty("Window.alpha", animator.getStartFraction());
            animator.start();
        } else
            super.setVisible(visible);
    }
}
