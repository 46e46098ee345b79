/*
 * Defines singleton keys, one per event stream, whose type argument fixes what the stream carries;
 * StateRepository uses each object as a map key for a shared flow that it creates on first
 * request.
 */
package com.teltario.soundrecorder.repository.state

import com.teltario.soundrecorder.common.recorder.RecordingResult
import com.teltario.soundrecorder.common.summarizer.SummarizeError
import com.teltario.soundrecorder.common.transcriptor.TranscriptError
import com.teltario.soundrecorder.common.translator.TranslateError

/**
 * Utility class to store information regarding various streams/flows possible.
 * [T] -> type for the flow
 */
sealed class Events<T> {

    data object RecorderServiceResult : Events<RecordingResult>()
    data object TranscriptErrorFlow: Events<TranscriptError>()
    /**
     * Carries a plain String, not a dedicated error type like the other error streams.
     */
    data object SpeakerDiarizationErrorFlow: Events<String>()
    data object TranslationErrorFlow: Events<TranslateError>()
    data object SummarizationErrorFlow: Events<SummarizeError>()
}
