package com.JalsaVo.Fullalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady interval between start() and stop(); the screens
 * blink the current time with it while playback is paused.
 */
final class Blinker {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	Blinker(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
