/*
 * Loops a blink step by having the posted runnable repost itself; the loop exists only in that
 * pending post and the running flag, both set by the caller.
 */
package com.prinenix.socialone;

import android.os.Handler;

/**
 * BlinkController
 * 
 * Runs a blink step every interval while running. The caller starts it by posting runnable on
 * handler and setting running, and stops it by removing runnable and clearing running.
 */
public final class BlinkController {
	
	/**
	 * Bound to the Looper of the thread that builds the controller, so blink steps run on that
	 * thread.
	 */
	final Handler handler = new Handler();
	
	final Runnable runnable;
	
	boolean running = false;
	
	// Milliseconds between two blink steps.
	long interval = 500;
	
	public BlinkController(final Runnable blinkStep) {
		runnable = new Runnable() {
			public void run() {
				blinkStep.run();
				
				// Repost only while running, so clearing the flag ends the loop.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
