/*
 * Callback pair that ScreenStateMonitor calls when the screen turns on or off.
 */
package com.teltario.soundrecorder.utils;

public interface ScreenListener {

	public abstract void onScreenOff();

	public abstract void onScreenOn();

}
