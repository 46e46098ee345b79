/*
 * Deletes the transcript held in the reference from the repository, then emits the given error on
 * the service's transcript error flow.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository

import java.util.concurrent.atomic.AtomicReference

internal suspend fun TranscriptorService.deleteTranscriptAndEmitError(
    transcriptRef: AtomicReference<Transcript?>,
    error: TranscriptError
) {
    TranscriptRepository.delete(transcriptRef.get()!!)
    _transcriptError.emit(error)
}
