/*
 * When a MediaPlayer finishes playing, this listener cancels the app's notifications through
 * RecorderNotification and broadcasts the UPDATE_MANAGER_PLAYER_SEEKBAR action.
 */
package com.teltario.soundrecorder.service;

import android.content.Intent;
import android.media.MediaPlayer;
import com.teltario.soundrecorder.utils.RecorderNotification;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	private RecorderService service = null;

	PlaybackCompletionListener(RecorderService service) {
		this.service = service;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {

		RecorderNotification.cancelAllNotifications(service);
		Intent i = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_PLAYER_SEEKBAR");
		// The broadcast goes out through the application context, and the finished MediaPlayer
		// itself is left untouched here.
		service.getApplicationContext().sendBroadcast(i);
	}
}
