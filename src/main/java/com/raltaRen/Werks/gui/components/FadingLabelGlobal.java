/*
 * Shows a fading copy of a wrapped component over the frame, used to fade it in or out. start()
 * adds this panel to the popup layer of the frame's layered pane and runs a 500 ms Animator with
 * this object as its timing target. Each timingEvent stores the fraction as alpha and repaints,
 * and paintComponent draws the wrapped component through an alpha composite. When the animation
 * ends, end() removes the panel, tells the listener and drops its references, so the panel is
 * meant for one run.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.impl.AnimationListener;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class FadingLabelGlobal extends JPanel implements ChangeListener, TimingTarget {
	
	private float alpha = 1.0f;
	
	private AnimationListener listener;
	
	private boolean going_on;
	
	private Component c;
	private Animator animator;
	
	protected void finalize() throws Throwable {
		
		this.dispose();
		super.finalize();}
		
	public void dispose(){
		
		listener = null;
		c = null;
		animator = null;
		
	}

	public FadingLabelGlobal(JComponent c, boolean going_on, AnimationListener listener) {
		setOpaque(false);
		this.c = c;		
		// A MyToolBar is not added as a child and stays in its current parent; it is still painted
		// through the stored reference in paintComponent.
		if(!(c instanceof MyToolBar)) {
					setLayout(new BorderLayout());
					add(c, BorderLayout.CENTER);
					}
		this.listener = listener;
		this.going_on = going_on;
		setLocation(c.getLocation());
		setBounds(c.getBounds());

	}
	
	public void start() {
		
			Mapper.getFrame().getLayeredPane().add(this,
					JLayeredPane.POPUP_LAYER);

		animator = new Animator(500, this);
		// Forward from 0 fades in; backward from 1 fades out, so alpha runs 1 down to 0.
		if(going_on){
		animator.setStartFraction(0.0f);
		animator.setStartDirection(Animator.Direction.FORWARD);}
		else{
			animator.setStartFraction(1.0f);
			animator.setStartDirection(Animator.Direction.BACKWARD);		
			}
		animator.start();

	}
	
	public void abort(){
	    if(animator.isRunning())
	    	animator.stop();
	    
	  }

	/**
	 * Any change event cuts the fade short by stopping the animator.
	 */
	public void stateChanged(ChangeEvent e) {
		abort();

	}

	/**
	 * Left empty so the child added in the constructor is not drawn at full opacity; it is drawn
	 * only by paintComponent with the fading alpha.
	 */
	protected void paintChildren(Graphics g) {
		
		}
	@Override
	protected void paintComponent(Graphics g) {
		
		Graphics2D g2 = (Graphics2D) g;
		Composite saveAC = g2.getComposite();
		boolean dbEnabled = true;
		RepaintManager rm = null;

		// On Windows, double buffering is switched off while the wrapped component paints and its
		// previous setting is restored afterwards.
		if (Mapper.isWindows) {
			rm = RepaintManager.currentManager(c);
			dbEnabled = rm.isDoubleBufferingEnabled();
			rm.setDoubleBufferingEnabled(false);
		}
		// SRC_ATOP with alpha 0.4 draws the component at 40% strength, only over pixels already
		// present.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
				alpha));
		c.paint(g);
		if (Mapper.isWindows) {
			rm.setDoubleBufferingEnabled(dbEnabled);
		}
		g2.setComposite(saveAC);

	}

	public void begin() {
		


	}

	public void end() {
		
		try {
			// Any exception while removing the panel is ignored so the listener is still notified.
			Mapper.getFrame().getLayeredPane().remove(this);
			Mapper.getFrame().getLayeredPane().repaint(getBounds());
		} catch (Exception e) {
		}

		if (listener != null)
			listener.animationFinished();
		
		dispose();

	}

	public void repeat() {
		

	}

	public void timingEvent(float fraction) {
		
		alpha = fraction;
		repaint();

	}
}
