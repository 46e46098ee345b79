/*
 * States a speaker diarization job can report: Unknown, Ready, or Processing one recording with a
 * list of speaker segments and a progress value.
 */
package com.teltario.soundrecorder.common.speaker

import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.SpeakerId

sealed class SpeakerDiarizerState {
    data object Unknown : SpeakerDiarizerState()
    data object Ready : SpeakerDiarizerState()
    data class Processing(
        val recording: Recording,
        val speakerIds: List<SpeakerId>,
        val progress: Progress
    ) : SpeakerDiarizerState()
}
