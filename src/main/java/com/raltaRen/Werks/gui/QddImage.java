/*
 * Draws an image of a dice dialog on a map display and animates it sliding or scaling in, or out,
 * over half a second. When an inbound animation ends, it puts the real dialog in its place. The
 * constructor works out start and end points from the map's visible rectangle, the dialog icon and
 * the configured dialog location, and adds this label to the map. start() runs an Animator that
 * drives timingEvent and then end(), which removes the label. During the animation the label also
 * listens for the map's scroll changes.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * Animate a Quick Damage Dialog popping in and out.
 */
public class QddImage extends JLabel implements ChangeListener, TimingTarget {
    private MapDisplay md;
    private DiceDialog diceDialog;
    private BufferedImage img;
    /** In or out? */
    private boolean inbound = true;
    /**
     * Follows the animation fraction from 0 to 1; paintComponent caps the alpha it uses at 0.5.
     */
    private float transp = 1.0f;
    /**
     * Used only when animQDD is off, to draw the image scaled about the label's centre.
     */
    private double scale = 1.0;
    private Point lp;   //location point
    private Point start;
    private Point end;
    private Point current;
    private Animator animator;

    /**
     * Destructor
     */
    protected void finalize() throws Throwable {
        animator = null;
        img = null;
        diceDialog = null;
        md = null;
        lp = null;
        start = null;
        end = null;
        current = null;
    }

    /**
     * Creates a new QddImage object.
     *
     * @param dialog This is a DiceDialog.
     * @param image Image for the inbound or outbound dice dialog.
     * @param inboundValue <code>true</code> if inbound, otherwise outbound.
     */
    public QddImage(Object dialog, BufferedImage image, boolean inboundValue) {
        // Without an image, md stays null, so start() only calls begin and end on its target and
        // returns.
        if (image == null)
            return;

        setOpaque(false);
        img = image;
        inbound = inboundValue;
        Point cp = null;

        diceDialog = (DiceDialog) dialog;
        cp = diceDialog.getIcon().getCentre();

        Rectangle bi_bounds = diceDialog.getIcon().getBounds();

        md = diceDialog.getMap();
        // Without a map, nothing is added, and start() behaves as it does with no image.
        if (md == null)
            return;

        Dimension d = new Dimension(img.getWidth(), img.getHeight());
        setSize(d);

        Rectangle r = md.getViewRect();
        md.add(this, 0);
        lp = Mapper.config.getDDlocation();
        md.addScrollChangeListener(this);

        // Scale starts at 0, so a paint before the first timing event draws the image at zero
        // size.
        scale = 0.0;
        // With animQDD off and the icon in view, the image starts centred on the icon and grows
        // there. Otherwise it starts just below the view, centred horizontally: an 800x600 view at
        // (0,0) with a 200x100 image gives (300, 600).
        if (!Mapper.config.animQDD() && r.intersects(bi_bounds))        // start pos as scale
            start = new Point(cp.x - d.width / 2, cp.y - d.height / 2);
        else                                                            // start pos as movement
            start = new Point(r.x + (r.width - d.width) / 2, r.y + r.height);

        // Without a saved location, the end point is bottom-centred in the view, (300, 500) with
        // the same numbers; otherwise lp is an offset from the view's top-left corner.
        if (lp == null)
            end = new Point(r.x + (r.width - d.width) / 2, r.y + r.height
                            - d.height);
        else
            end = new Point(r.x + lp.x, r.y + lp.y);

        current = new Point(start);

        // Outbound is placed at end because its animation runs backward from fraction 1.
        if (inbound)
            setLocation(start);
        else
            setLocation(end);
    }

    /**
     * Start Animation.
     */
    public void start() {
        start(null);
    }

    /**
     * Start Animation.<p>
     * If passed a non-null <code>TimingTarget target</code>, it is added to
     * the animation; if there is no map, <code>target.begin()</code>
     * immediately followed by <code>target.end()</code> is invoked instead.
     *
     * @see #abort()
     * @param target If non-null, notified of the animation.
     */
    public void start(TimingTarget target) {
        if (md == null) {
            if (target != null) {
                target.begin();
                target.end();
            }

            return;
        }

        // Outbound runs from fraction 1 down to 0, so timingEvent moves it from end back to start.
        // Acceleration and deceleration each take half of the 500 ms.
        animator = new Animator(500, this);

        if (inbound) {
            animator.setStartFraction(0.0f);
            animator.setStartDirection(Animator.Direction.FORWARD);
        } else {
            animator.setStartFraction(1.0f);
            animator.setStartDirection(Animator.Direction.BACKWARD);
        }

        animator.setAcceleration(0.5f);
        animator.setDeceleration(0.5f);

        // The extra target receives the same begin, timingEvent and end calls, so a caller can act
        // when the animation finishes.
        if (target != null)
            animator.addTarget(target);

        animator.start();
    }

    /**
     * Abort Animation, if it is running.
     */
    public void abort() {
        if (animator != null && animator.isRunning())
            animator.stop();
    }

    /**
     * Reapplies the last computed position after the map scrolls.
     */
    public void stateChanged(ChangeEvent e) {
        setLocation(current.x, current.y);
    }

    /**
     * Called automatically.
     */
    protected void paintChildren(Graphics g) {
    }

    /**
     * Called automatically.
     */
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        Composite saveAC = g2.getComposite();
        // The alpha is clamped to the range 0 to 0.5, so a fraction of 0.3 draws at 0.3 and 0.9
        // draws at 0.5.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
                            Math.max(0.0f, Math.min(0.5f, transp))));

        if (Mapper.config.animQDD()) {  // move start pos
            g2.drawImage(img, null, 0, 0);
        } else {                        // scale at start pos
            Dimension s = getSize();

            // The scaled image is centred in the label: a 200x100 label at scale 0.5 draws 100x50
            // at offset (50, 25).
            int sw = (int) (s.getWidth() * scale);
            int sh = (int) (s.getHeight() * scale);
            int xo = (s.width - sw) / 2;
            int yo = (s.height - sh) / 2;
            g2.drawImage(img, xo, yo, sw, sh, null);
        }

        g2.setComposite(saveAC);
    }

    /**
     * Called automatically.
     */
    public void timingEvent(float fraction) {
        transp = fraction;

        scale = fraction;

        // Linear interpolation between start and end; with start (300,600) and end (300,500),
        // fraction 0.5 gives (300,550).
        current.x = (int) (start.x + ((end.x - start.x) * fraction));
        current.y = (int) (start.y + ((end.y - start.y) * fraction));

        Rectangle r1 = getBounds();
        setLocation(current);
        Rectangle r2 = getBounds();

        // Repaints the union of the old and new bounds so the previous position is cleared too.
        if (!r1.equals(r2))
            repaint(r1.union(r2));
    }

    /**
     * Called automatically.
     */
    public void begin() {
    }

    /**
     * Called automatically.<br>When animation completes, if this is inbound,
     * show the dice dialog.
     */
    public void end() {
        try {
            md.remove(this);
            md.removeScrollChangeListener(this);

            // For inbound, the scroll listener passes to the dialog, which is placed at end. It
            // takes its current size, or its preferred size if it has not been laid out, shrunk to
            // fit the visible view.
            if (inbound) {
                md.addScrollChangeListener(diceDialog);
                Dimension s = diceDialog.getSize();
                Rectangle r = md.getViewRect();
                if (s.height == 0)
                    s = diceDialog.getPreferredSize();
                if (r != null && r.height > 0) {
                    s.width = Math.min(r.width, s.width);
                    s.height = Math.min(r.height, s.height);
                }

                diceDialog.setBounds(end.x, end.y, s.width, s.height);
                if (lp != null)
                    diceDialog.setLocationPoint();

                md.add(diceDialog, 0);
                md.getMap().repaint(diceDialog.getBounds());
                diceDialog.doshow(true);
            } else
                md.getMap().repaint(getBounds());

            // Runs after both inbound and outbound endings and clears the dialog's saved location
            // when DiceDialog reports one pending deletion.
            if (DiceDialog.locationPendingDelete())
                diceDialog.clearLocationPoint();
        } catch (Exception ignore) {
        }
    }

    public void repeat() {
    }
}
