/*
 * Lists the states a transcriptor can report as a sealed hierarchy, so a when over it needs no
 * else branch. Two states are data-free objects, while the others carry a flag, a progress value
 * or the recording under processing.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript

sealed class TranscriptorState {
    data object Unknown : TranscriptorState()
    data object NotDownloaded : TranscriptorState()
    data class Ready(val updatable: Boolean) : TranscriptorState()
    data class Downloading(val progress: Float) : TranscriptorState()
    data class Processing(
        val recording: Recording,
        val transcript: Transcript,
        val sentences: List<Sentence>,
        val isVoiceDetected: Boolean
    ) : TranscriptorState()
}
