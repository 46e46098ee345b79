package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository

/**
 * The work SpeakerIdDeleteLauncher starts: reads the transcript's sentences and clears their
 * speaker ids together with the recording's stored ones.
 */
internal class SpeakerIdDeleteBlock(
    private val transcript: Transcript,
    private val fragment: TranscriptFileFragment,
    private val recording: Recording
) : suspend () -> Unit {

    override suspend fun invoke() {
        val sentences = TranscriptRepository.querySentencesByTranscriptId(transcript.id)
        deleteSpeakerIds(recording, sentences, transcript, fragment)
    }
}
