/*
 * Pauses an ongoing general recording when music playback becomes active. Each playback callback
 * launches a coroutine in the service scope that waits, reads the music state, and acts only when
 * that state differs from the cached one.
 */
package com.teltario.soundrecorder

import android.media.AudioManager
import android.media.AudioPlaybackConfiguration

import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SoundRecorderServicePlaybackCallback(private val service: SoundRecorderService) :
    AudioManager.AudioPlaybackCallback() {
    /**
     * Last observed music state; null until the first check, so the first reading always counts as
     * a change.
     */
    private var cachedMusicActive: Boolean? = null
    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
        service.serviceScope.launch {
            // Each callback launches its own delayed check, so rapid changes can queue several
            // checks.
            delay(500)
            val isMusicActive = service.audioManager.isMusicActive
            if (isMusicActive == cachedMusicActive) return@launch
            cachedMusicActive = isMusicActive
            AsusLog.d(
                TAG,
                "onPlaybackConfigChanged(): isMusicActive = $isMusicActive"
            )
            // Only a transition to active music during a general recording pauses it and shows a
            // toast with the file name.
            if (isMusicActive && (service.recorderState.value is RecorderState.Recording) && service.isGeneralRecording()) {
                AsusLog.d(
                    TAG,
                    "onPlaybackConfigChanged(): pause general recording."
                )
                service.showResumeDialogAfterCallFinish = true
                service.pauseRecordingInternal()
                val text = service.getString(
                    R.string.recordingpause,
                    "${service.getSetting(Settings.FileName).get()} "
                )
                service.toast(text)
            }
        }
    }

    companion object {
        private const val TAG = "SoundRecorderService"
    }
}
