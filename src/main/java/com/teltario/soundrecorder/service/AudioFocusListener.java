/*
 * Reacts to audio focus changes for the one RecorderService reached through its static instance,
 * and only logs when no instance exists. A transient loss sends 8018 while the service is in state
 * 2001 or 2004, and also calls the helper with the manager-paused action if playback is running. A
 * permanent loss in state 2001 pauses recording and shows a toast naming the file, but only when
 * pausing is supported. A permanent loss in any other state only calls the helper while playing.
 */
package com.teltario.soundrecorder.service;

import android.widget.Toast;

import com.teltario.soundrecorder.utils.common.AppLog;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.ToastUtil;

final class AudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {

	@Override
	public final void onAudioFocusChange(int state) {
		if (RecorderService.instance == null) {
			AppLog.info("casey", "service null");
		} else {
			switch (state) {
			case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (RecorderService.instance.getState() == 2001
						|| RecorderService.instance.getState() == 2004) {
					// ServiceHandler maps 8018 to realStop on the service.
					RecorderService.instance.sendMessage(8018, 0, 0);
				}
				if (RecorderService.instance.isPlaying()) {
					android.support.v4.app.d.a(RecorderService.instance, "com.teltario.soundrecorder.UPDATE_MANAGER_PAUSED", "");
				}
				break;
			case android.media.AudioManager.AUDIOFOCUS_LOSS:
				if (RecorderService.instance.getState() == 2001) {
					if (AsusCommon.isPauseSupported()) {
						// ServiceHandler maps 8003 to RecordController.pauseRecording. The toast
						// uses the file title of the current record name.
						RecorderService.instance.sendMessage(8003, 0, 0);
						String durationName = AsusCommon.toDisplayName(AsusCommon.getFileTitle(RecorderService.getRecordName()));
						ToastUtil.showToast(RecorderService.instance, RecorderService.instance.getString(2131362058,
								durationName + " "), Toast.LENGTH_SHORT);
					}
				} else {
					if (RecorderService.instance.isPlaying()) {
						android.support.v4.app.d.a(RecorderService.instance, "com.teltario.soundrecorder.UPDATE_MANAGER_PAUSED", "");
					}
				}
				break;
			}
		}
	}
}
