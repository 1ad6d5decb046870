package com.telsarix.com;

import android.os.Handler;

/**
 * Runs a blink step at a fixed delay until it is stopped. The owner starts it by posting task
 * on handler with delay and setting running, and stops it by removing task and clearing running.
 */
final class BlinkTimer {

	/* the handler the task is posted on */
	final Handler handler = new Handler();

	/* milliseconds between two blink steps */
	final long delay = 500L;

	/* true while the task is posted */
	boolean running;

	/* runs one blink step, then posts itself again while running */
	final Runnable task;

	/**
	 * @param step The blink step to run each time.
	 */
	BlinkTimer(final Runnable step) {
		this.task = new Runnable() {

			@Override
			public void run() {
				step.run();
				if (running) {
					handler.postDelayed(this, delay);
				}
			}
		};
	}
}
