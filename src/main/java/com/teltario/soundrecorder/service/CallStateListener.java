/*
 * Copies the phone call state into RecorderService, then pauses, stops or resumes recording and
 * playback around calls. Each change is stored with setCallState before the instance check, so it
 * is kept even when no service runs. Ringing only warns or pauses playback. Going off-hook pauses
 * an active recording, or stops it without pause support. Returning to idle undoes whatever the
 * earlier states flagged. The static recordingPaused and hasAudioFocus flags carry that memory
 * between callbacks, so they only take effect when idle follows the state that set them.
 */
package com.teltario.soundrecorder.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.teltario.soundrecorder.utils.common.AppLog;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.ToastUtil;

final class CallStateListener extends PhoneStateListener {

	/**
	 * Set when a call is answered. It is cleared on the first idle that finds the service in state
	 * 2000, which sends 8020; ServiceHandler maps that to RecordController.hideCtaDialog.
	 */
	private boolean ctaDialogShown = false;

	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		RecorderService.setCallState(state);
		super.onCallStateChanged(state, incomingNumber);
		if (RecorderService.instance == null)
			return;

		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING: // incoming call

			if (RecorderService.instance.getState() == 2001) {
				if (!RecorderService.isRecording() && AsusCommon.isPauseSupported()) {
					ToastUtil.showToast(RecorderService.instance, RecorderService.instance.getString(2131362063),
							Toast.LENGTH_SHORT);
				}
			}

			if (RecorderService.instance.isPlaying()) {
				RecorderService.instance.pausePlayback();
				RecorderService.instance.savePlayerState(PlayerState.player_pause.toString());
				RecorderService.instance.onStateChanged(2005);
				// Marks playback as paused by the call, so the next idle sends 8950 with 2002;
				// ServiceHandler passes arg1 to onStateChanged.
				RecorderService.hasAudioFocus = true;
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK: // during a call
			ctaDialogShown = true;
			AppLog.info("casey", "接听" + String.valueOf(RecorderService.instance.getState()));
			if (RecorderService.instance.getState() == 2001) {
				if (!RecorderService.isRecording()) {
					if (AsusCommon.isPauseSupported()) {
						RecorderService.recordingPaused = true;
						String durationName = AsusCommon.toDisplayName(AsusCommon.getFileTitle(RecorderService.getRecordName()));
						RecorderService.instance.sendMessage(8003, 0, 0);
						ToastUtil.showToast(RecorderService.instance, RecorderService.instance.getString(2131362058,
								durationName + " "), Toast.LENGTH_SHORT);
					} else {
						RecorderService.instance.sendMessage(8002, 0, 0);
					}
				}
			}

			if (RecorderService.instance.isPlaying()) {
				RecorderService.instance.pausePlayback();
				RecorderService.instance.savePlayerState(PlayerState.player_pause.toString());
				RecorderService.instance.onStateChanged(2005);
				RecorderService.hasAudioFocus = true;
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE: // phone idle

			// Sends 8102, the resume dialog, only if off-hook paused the recording, then clears
			// the flag so a later idle does not show the dialog again.
			if (RecorderService.recordingPaused) {
				RecorderService.instance.sendMessage(8102, 0, 0);
				RecorderService.recordingPaused = false;
			}
			if (RecorderService.hasAudioFocus) {
				RecorderService.instance.sendMessage(8950, 2002, 0);
				RecorderService.hasAudioFocus = false;
			}
			// The playbackPending flag is set elsewhere; here it triggers state 2000 through 8950
			// and is then reset.
			if (RecorderService.playbackPending) {
				RecorderService.instance.sendMessage(8950, 2000, 0);
				RecorderService.setPlaybackPending(false);
			}

			if (RecorderService.instance.getState() == 2001
					|| RecorderService.instance.getState() == 2004) {
				if (RecorderService.isRecording()) {
					RecorderService.instance.sendMessage(8002, 0, 0);
				}
			}

			if (RecorderService.instance.getState() == 2000 && ctaDialogShown) {
				AppLog.info("morgan", "Hide CTA dialog if it still exists");
				ctaDialogShown = false;
				RecorderService.instance.sendMessage(8020, 0, 0);
			}
			break;
		}
		super.onCallStateChanged(state, incomingNumber);
	}
}
