/*
 * Suspends until the recording's transcript query yields a non-empty list, then returns that
 * list's first transcript.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository

import kotlinx.coroutines.flow.first

internal suspend fun firstTranscript(rec: Recording): Transcript {
    // first() stops collecting after one value, so later updates are not seen.
    return TranscriptRepository
        .queryTranscriptFlowByRecordingId(rec.id)
        .let(::FirstTranscriptFlow)
        .first()
}
