package com.telsarix.com;

/**
 * Formats playback times for the player's time texts.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from an hour on. Negative times read 0:00.
	 * 
	 * @param milliseconds The time.
	 * @return The formatted time, for example "1:05" for 65000.
	 */
	static String format(final int milliseconds) {
		final int totalSeconds = Math.max(0, milliseconds) / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
	}
}
