/*
 * Receives audio focus changes and logs each one together with its code.
 */
package com.teltario.soundrecorder.audio;

import android.media.AudioManager;
import android.os.Handler;

import com.teltario.soundrecorder.common.utils.AsusLog;

public class MyAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

	private Handler mServiceHandler = null;

	public MyAudioFocusChangeListener(Handler handler) {
		mServiceHandler = handler;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		AsusLog.i("recdev","focusChange: " + focusChange);
		// Every listed case, and any other code, only breaks out of the switch, so logging is the
		// listener's only effect.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			break;

		}
	}
}
