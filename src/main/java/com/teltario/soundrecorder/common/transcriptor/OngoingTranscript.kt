/*
 * Immutable record tying a transcript and recording to their transcription stage.
 */
package com.teltario.soundrecorder.common.transcriptor

data class OngoingTranscript(val transcriptId: Long, val recordingId: Long, val stage: TranscribeStage)
