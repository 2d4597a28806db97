/*
 * Fades a component in or out over the current map by painting it through a transparent label
 * whose alpha follows a timing-framework Animator. start places the label in front on the map
 * display, listens for scroll changes, and runs the animator forward from 0 or backward from 1.
 * Each timingEvent stores the fraction as alpha and repaints. A scroll change or the animator's
 * end calls abort, which removes the label, repaints its area and notifies the listener; end also
 * clears references through dispose.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.ChatBalloon;
import com.raltaRen.Werks.gui.MTWindow;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.panels.MiniRoundPanel;
import com.raltaRen.Werks.impl.AnimationListener;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class FadingLabel extends JLabel implements ChangeListener, TimingTarget {
	private MapDisplay md;
	private float alpha = 1.0f;
	private AnimationListener listener;
	private boolean going_on;
	private Component c;
	private Animator animator;
	
	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
	
	public void dispose() {
		md = null;
		listener = null;
		c = null;
		animator = null;
	}
	
	public FadingLabel(JComponent c, boolean going_on, AnimationListener listener) {
		setOpaque(false);
		// Only these component types become a child filling the label; paintChildren does nothing,
		// so children are never drawn the normal way and paintComponent paints c itself.
		if ((c instanceof IconQuickStat) || (c instanceof MTWindow) || (c instanceof MiniRoundPanel) || (c instanceof ChatBalloon)) { 
			setLayout(new BorderLayout());
			add(c, BorderLayout.CENTER);
		}
		this.c = c;
		this.listener = listener;
		this.going_on = going_on;
		// Takes c's bounds so the overlay covers exactly the faded component's area.
		setLocation(c.getLocation());
		setBounds(c.getBounds());
	}
	
	public void start() {
		start(500);
	}
	
	/**
	 * With no current map the fade is skipped: end notifies the listener at once and clears
	 * references.
	 */
	public void start(int duration) {
		md = Mapper.getCurrentMap();
		if (md == null) {
			end();
			return;
		}
		
		// Index 0 places the label in front of the map display's other children.
		md.add(this, 0);
		animator = new Animator(duration, this);
		if (going_on) {
			animator.setStartFraction(0.0f);
			animator.setStartDirection(Animator.Direction.FORWARD);
		} else {
			animator.setStartFraction(1.0f);
			animator.setStartDirection(Animator.Direction.BACKWARD);
		}
		md.addScrollChangeListener(this);
		
		animator.start();
		
	}
	
	public void abort() {
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}
		if (md != null) {
			try {
				md.remove(this);
				md.removeScrollChangeListener(this);
				md.getMap().repaint(getBounds());
			} catch (Exception e) {}
		}
		if (listener != null) listener.animationFinished();
	}
	
	public void stateChanged(ChangeEvent e) {
		abort();
	}

	@Override
	protected void paintChildren(Graphics g) {
		// don't do anything
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Composite saveAC = g2.getComposite();
		boolean dbEnabled = true;
		RepaintManager rm = null;
		// double buffering is switched off while painting on windows
		if (Mapper.isWindows) {
			rm = RepaintManager.currentManager(c);
			dbEnabled = rm.isDoubleBufferingEnabled();
			rm.setDoubleBufferingEnabled(false);
		}
		// SRC_ATOP with alpha scales c's pixels by the fade fraction; the previous composite and
		// double-buffering setting are restored afterwards.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
		c.paint(g);
		g2.setComposite(saveAC);
		if (Mapper.isWindows) {
			rm.setDoubleBufferingEnabled(dbEnabled);
		}
	}

	/**
	 * The fraction runs from 0 to 1 when fading in and from 1 to 0 when fading out, so alpha
	 * follows it directly.
	 */
	public void timingEvent(float fraction) {
		alpha = fraction;
		repaint();
	}

	public void begin() {
		
	}
	
	public void end() {
		abort();
		dispose();
	}
	
	public void repeat() {
		
	}
	
	/**
	 * Returns null for a null component or when image creation fails, and a zero height falls back
	 * to the preferred size. Opaque components are drawn with paint, others with print.
	 */
	public static BufferedImage createImageFromComponent(JComponent comp, boolean set_bounds) {
		BufferedImage retImage=null;
		if (comp == null) return retImage;
		
		try {

			Dimension s = comp.getSize();
			if (s.height == 0) s = comp.getPreferredSize();
			retImage = Util.createCompatibleImage(s.width, s.height,Transparency.TRANSLUCENT);
			if (retImage != null) {
				Graphics2D og = retImage.createGraphics();

				if (set_bounds) {
					og.setClip(comp.getBounds());
				}
				if (comp.isOpaque()) {
					comp.paint(og);
				} else {
					comp.print(og);
				}
				og.dispose();
			}
		} catch ( Throwable e ) {
			// failing to create the image is not an error
		}

		return retImage;
	}
}
