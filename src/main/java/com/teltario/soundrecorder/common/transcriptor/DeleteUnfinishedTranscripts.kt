/*
 * Removes transcripts the repository reports as still processing, logging a warning for each one
 * before deleting it.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.TranscriptRepository

suspend fun deleteUnfinishedTranscripts() {
    // An empty result makes the loop a no-op.
    val transcripts = TranscriptRepository.queryProcessingTranscripts()
    for (transcript in transcripts) {
        AsusLog.w("TranscriptorService", "onCreate(): delete unfinished transcript: $transcript")
        TranscriptRepository.delete(transcript)
    }
}
