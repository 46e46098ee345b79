/*
 * Receives screen on and off broadcasts and calls the matching method on its monitor's listener;
 * all other actions are ignored.
 */
package com.teltario.soundrecorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenReceiver extends BroadcastReceiver {

	private ScreenReceiver(ScreenStateMonitor monitor) {
		this.action = null;
		this.monitor = monitor;
	}

	ScreenReceiver(ScreenStateMonitor monitor, byte byte0) {
		this(monitor);
	}

	private String action;
	private ScreenStateMonitor monitor;

	@Override
	public void onReceive(Context context, Intent intent) {
		action = intent.getAction();
		// The listener is read when each event arrives, so the one set by the latest
		// startListening is used. The constant-first equals handles a null action.
		if ("android.intent.action.SCREEN_ON".equals(action))
			this.monitor.listener.onScreenOn();
		else if ("android.intent.action.SCREEN_OFF".equals(action))
			this.monitor.listener.onScreenOff();
	}

}
