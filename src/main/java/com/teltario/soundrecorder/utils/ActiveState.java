/*
 * Holds one process-wide flag that starts false and is read or set through static methods.
 */
package com.teltario.soundrecorder.utils;

public final class ActiveState {

	private static boolean active = false;

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean active) {
		ActiveState.active = active;
	}

}
