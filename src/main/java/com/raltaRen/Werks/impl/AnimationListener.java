/*
 * Callback interface with one method, invoked when an animation finishes.
 */
package com.raltaRen.Werks.impl;

public interface AnimationListener {
	public void animationFinished();
}
