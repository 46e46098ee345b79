/*
 * Formats durations as zero-padded HH:MM:SS strings, from milliseconds in formatDuration or from
 * whole seconds in formatDurationSeconds. getInstance lazily creates one shared instance, though
 * both formatters are static and need no instance.
 */
package com.teltario.soundrecorder.service;

import java.util.Formatter;
import java.util.Locale;

public final class TimeFormatter {

	private static TimeFormatter instance = null;

	protected TimeFormatter() {
		super();
	}

	public static String formatDuration(int time) {
		// Milliseconds are truncated to whole seconds: 3,725,999 ms gives 3725 s, hour 1, min 2,
		// sec 5, which prints 01:02:05.
		int totalSec = (int) (time / 1000.0);
		int hour = totalSec / 3600;
		int min = totalSec / 60 % 60;
		int sec = totalSec % 60;

		StringBuilder aStringBuilder = new StringBuilder();
		// The formatter uses the default locale, so the digits follow that locale's numbering.
		Formatter aFormatter = new Formatter(aStringBuilder, Locale.getDefault());

		aStringBuilder.setLength(0);
		String durationValue = null;
		// Durations of more than six hours are shown as zero
		if (hour > 6) {
			// hour counts whole hours, so 6 h 59 m 59 s still prints 06:59:59, and only 7 h or
			// more prints 00:00:00.
			durationValue = (aFormatter.format("%02d:%02d:%02d", 0, 0, 0).toString());
		} else {
			durationValue = (aFormatter.format("%02d:%02d:%02d", hour, min, sec).toString());
		}

		aFormatter.close();

		return durationValue;
	}

	/**
	 * Takes whole seconds: 59 gives 00:00:59 and 3600 gives 01:00:00.
	 */
	public static String formatDurationSeconds(long time) {
		long sec = time % 60;
		long min = time / 60 % 60;
		long hour = time / 3600;

		StringBuilder aStringBuilder = new StringBuilder();
		Formatter aFormatter = new Formatter(aStringBuilder, Locale.getDefault());

		aStringBuilder.setLength(0);
		String durationValue = null;
		// Durations of more than six hours are shown as zero
		if (hour > 6) {
			durationValue = (aFormatter.format("%02d:%02d:%02d", 0, 0, 0).toString());
		} else {
			// Minutes wrap at 60 while hours do not: 7199 s gives 01:59:59.
			durationValue = aFormatter.format("%02d:%02d:%02d", hour, min, sec).toString();
		}

		aFormatter.close();

		return durationValue;
	}

	/**
	 * Create a Instance
	 * 
	 * @return a TimeFormatter
	 */
	public static TimeFormatter getInstance() {
		if (instance == null) {
			instance = new TimeFormatter();
		}
		return instance;
	}

}
