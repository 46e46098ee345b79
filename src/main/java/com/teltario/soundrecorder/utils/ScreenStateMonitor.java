/*
 * Registers a ScreenReceiver for screen on and off broadcasts. It then reports the current state
 * at once through the listener, reading it through a reflective call to PowerManager.isScreenOn.
 * stopListening unregisters the receiver, so it must follow startListening, since unregistering an
 * unregistered receiver throws IllegalArgumentException.
 */
package com.teltario.soundrecorder.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.lang.reflect.Method;

public final class ScreenStateMonitor {

	public ScreenStateMonitor(Context context) {
		this.mContext = context;
		receiver = new ScreenReceiver(this, (byte) 0);
		try {
			// If the method is absent, the field stays null and every screen check reports off.
			isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");
		} catch (NoSuchMethodException e) {
		}
	}

	private Context mContext;
	private ScreenReceiver receiver;
	ScreenListener listener;
	private static Method isScreenOnMethod;

	/**
	 * Any failure, including a null method or an invocation error, returns false.
	 */
	private static boolean isScreenOn(PowerManager pm) {
		boolean flag = false;
		try {
			Method method = isScreenOnMethod;
			boolean isScreenOn = false;
			Object obj[] = new Object[0];
			isScreenOn = ((Boolean) method.invoke(pm, obj)).booleanValue();
			flag = isScreenOn;
		} catch (Exception exception) {
			return flag;
		}
		return flag;
	}

	public void startListening(ScreenListener screenlistener) {
		listener = screenlistener;
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.intent.action.SCREEN_ON");
		intentfilter.addAction("android.intent.action.SCREEN_OFF");
		// Registers before the initial report, so a change that follows the check is still
		// delivered.
		mContext.registerReceiver(receiver, intentfilter);

		// "power" is the PowerManager service name; off is reported whenever the screen check
		// returns false.
		if (isScreenOn((PowerManager) mContext.getSystemService("power"))) {
			if (listener != null)
				listener.onScreenOn();
		} else if (listener != null)
			listener.onScreenOff();
	}

	public void stopListening() {
		mContext.unregisterReceiver(receiver);
	}

}
