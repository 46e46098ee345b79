/*
 * Events sent from the transcript screen: opening the summary, or tapping a transcript sentence.
 */
package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.repository.Sentence

sealed class TranscriptEvent {

    data object ViewSummary : TranscriptEvent()

    data class SentenceClick(val sentence: Sentence) : TranscriptEvent()
}
