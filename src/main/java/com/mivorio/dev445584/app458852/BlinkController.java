/*
 * Repeats the given tick on the main looper every 500 ms, with the first tick one period after
 * start(). start() removes pending posts first, so calling it repeatedly never runs two chains,
 * and stop() ends the chain.
 */
package com.mivorio.dev445584.app458852;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
public class BlinkController {

	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable repeat;

	BlinkController(final Runnable tick) {
		repeat = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, PERIOD_MS);
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
