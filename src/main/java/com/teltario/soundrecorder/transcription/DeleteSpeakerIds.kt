/*
 * Clears speaker identification for one recording: it deletes the stored speaker IDs, nulls each
 * given sentence's voice ID, stamps the transcript's modified time and then shows a toast.
 */
package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.SpeakerIdRepository
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository

internal suspend fun deleteSpeakerIds(
    recording: Recording,
    sentences: List<Sentence>,
    transcript: Transcript,
    fragment: TranscriptFileFragment
) {
    SpeakerIdRepository.deleteSpeakerIdsByRecordingId(recording.id)
    // Only the sentences passed in are cleared, and any sentence missing from the list keeps its
    // voice ID.
    TranscriptRepository.update(sentences.map { it.copy(voiceId = null) })
    // The new lastModified value marks the transcript as changed, and its other fields come from
    // the passed copy.
    TranscriptRepository.update(transcript.copy(lastModified = System.currentTimeMillis()))
    fragment.toast("Speaker IDs deleted")
}
