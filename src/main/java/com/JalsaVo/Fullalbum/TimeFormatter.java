package com.JalsaVo.Fullalbum;

import java.util.Locale;

/**
 * Formats a playback position or duration for the player's time texts.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** The time as m:ss, or h:mm:ss from an hour on. */
	static String format(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
