/*
 * Forwards each recorder state it is invoked with to the service's onRecordingStateChange.
 */
package com.teltario.soundrecorder

import com.teltario.soundrecorder.common.recorder.RecorderState

class OnCreateRecorderStateHandler(private val service: SoundRecorderService) {
    suspend operator fun invoke(state: RecorderState) {
        service.onRecordingStateChange(state)
    }
}
