/*
 * Reduces diarizer state, progress and transcript into one speaker-ID UI state by checking
 * conditions in a fixed order where the first match wins.
 */
package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.common.speaker.SpeakerDiarizerState
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.transcription.TranscriptFileFragment.SpeakerIdState

internal fun speakerIdStateOf(
    state: SpeakerDiarizerState,
    progress: Progress?,
    transcript: Transcript?,
    finished: Boolean,
    succeeded: Boolean
): SpeakerIdState {
    // A missing transcript, or one whose own progress is still set, yields Unknown before any
    // other check.
    if (transcript == null || transcript.progress != null)
        return SpeakerIdState.Unknown

    if (finished)
        return SpeakerIdState.Finished(succeeded)

    if (progress != null)
        return SpeakerIdState.Processing(progress.factor)

    // The diarizer working on another recording makes this one Busy, while work on this same
    // recording without progress falls through to Ready.
    if (state is SpeakerDiarizerState.Processing && state.recording.id != transcript.recordingId)
        return SpeakerIdState.Busy

    return SpeakerIdState.Ready
}
