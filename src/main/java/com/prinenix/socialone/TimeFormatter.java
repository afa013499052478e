/*
 * Turns a play time in milliseconds into a minutes:seconds label.
 */
package com.prinenix.socialone;

import java.util.Locale;

/**
 * TimeFormatter
 * 
 * Formats play times for display.
 */
public final class TimeFormatter {
	
	private TimeFormatter() {
	}
	
	/*
	 * Formats milliseconds as minutes and seconds, for example 65000 as "1:05".
	 */
	public static String format(final int ms) {
		// Integer division drops partial seconds, so 2999 ms shows as "0:02".
		final int seconds = ms / 1000;
		
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
