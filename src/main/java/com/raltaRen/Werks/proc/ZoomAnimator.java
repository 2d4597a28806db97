/*
 * Animates a ZoomWindow toward a target zoom over a fixed 300 ms by handing it small integer zoom
 * steps, then tells it the end point once the run finishes. Each tick moves the window by a share
 * of the zoom still owed. updateTargetZoom adds to that amount and restarts the run.
 */
package com.raltaRen.Werks.proc;

import com.raltaRen.Werks.gui.ZoomWindow;

import java.awt.Point;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class ZoomAnimator implements TimingTarget
	{
	private static final int ZoomDuration = 300;

	private ZoomWindow zoomWindow;
	private Point endPoint;
	private Animator animator;
	private int zoomAmt;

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
		zoomWindow = null;
		endPoint = null;
		}

	public ZoomAnimator(ZoomWindow zoomWindow, int zoomAmt, Point endPoint)
		{
		this.zoomWindow = zoomWindow;
		this.zoomAmt = zoomAmt;
		this.endPoint = endPoint;
		// A zero amount creates no animator and finishes at once, so start does nothing
		// afterwards.
		if (zoomAmt != 0)
			{
			animator = new Animator(ZoomDuration, this);
			animator.setStartFraction(0f);
			animator.setStartDirection(Animator.Direction.FORWARD);
			}
		else end();
		}

	public void updateTargetZoom(int newTargetZoom)
		{
		if (animator != null)
			animator.cancel();
		else
			animator = new Animator(ZoomDuration, this);
		// Adds to whatever has not yet been applied instead of replacing it.
		zoomAmt += newTargetZoom;
		animator.setStartFraction(0f);
		animator.setStartDirection(Animator.Direction.FORWARD);
		animator.start();
		}

	public void start()
		{
		if (animator != null)
			animator.start();
		}

	public boolean isRunning()
		{
		return (animator != null && animator.isRunning());
		}

	@Override
	public void timingEvent(float fraction)
		{
		// Truncated share of the amount still owed: with 10 owed at fraction 0.3, 3 is applied and
		// 7 remains.
		int delta = (int)(zoomAmt * fraction);
		zoomWindow.updateAnimateZoom(delta);
		zoomAmt -= delta;
		}

	@Override
	public void begin() { }

	@Override
	public void end()
		{
		zoomWindow.finishAnimateZoom(endPoint);
		// Clearing the animator lets a later updateTargetZoom build a new one.
		animator = null;
		}

	@Override
	public void repeat() { }
	}
