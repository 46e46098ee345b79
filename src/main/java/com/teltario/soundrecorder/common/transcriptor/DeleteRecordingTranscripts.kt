/*
 * Deletes a recording's transcripts through the repository, returning that call's result.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.repository.TranscriptRepository

suspend fun deleteRecordingTranscripts(recordingId: Long) =
    TranscriptRepository.deleteByRecordingId(recordingId)
