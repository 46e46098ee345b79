/*
 * Blocks summarizing when the transcript is too short. It loads the transcript's sentences, sums
 * the per-sentence word counts and refuses anything under 150 words with a dialog. Longer
 * transcripts go to AI service selection. The config chosen there is handled by
 * AiServiceConfigHandler with the same count and sentences, so the online limit reuses this sum.
 */
package com.teltario.soundrecorder.transcription

import androidx.appcompat.app.AlertDialog

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.summarizer.SummarizerService
import com.teltario.soundrecorder.common.ui.AiServiceSelectionDialog
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository

class SummarizeCheckAction(
    private val transcript: Transcript,
    private val fragment: TranscriptFileFragment,
    private val rec: Recording,
) {

    suspend fun run() {
        val sentences =
            TranscriptRepository.querySentencesByTranscriptId(transcript.id)
        var wordCount = 0
        sentences.forEach { wordCount += SummarizerService.evalWordCount(it) }
        // A count of 149 is refused and 150 passes; a transcript with no sentences sums to 0 and
        // is refused.
        if (wordCount < 150) {
            AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.cannot_generate_summary)
                .setMessage(
                    R.string.message_cannot_generate_summary_reason_too_short
                )
                .setPositiveButton(
                    android.R.string.ok
                ) { _, _ -> }
                .show()
        } else {
            AiServiceSelectionDialog.showAiServiceDialogIfNeedToSummarize(
                fragment,
                AiServiceConfigHandler(wordCount, fragment, sentences, rec, transcript)
            )
        }
    }
}
