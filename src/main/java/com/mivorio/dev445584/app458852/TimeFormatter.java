/*
 * Negative times show as "0:00"; 125999 ms gives "2:05", and the minutes never wrap.
 */
package com.mivorio.dev445584.app458852;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public class TimeFormatter {

	static String format(int ms) {
		int seconds = Math.max(0, ms) / 1000;
		return String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}
