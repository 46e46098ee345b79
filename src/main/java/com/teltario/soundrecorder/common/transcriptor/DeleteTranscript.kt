/*
 * Deletes a transcript by passing it to TranscriptRepository.delete and suspending until that call
 * returns.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository

internal suspend fun deleteTranscript(transcript: Transcript) {
    TranscriptRepository.delete(transcript)
}
