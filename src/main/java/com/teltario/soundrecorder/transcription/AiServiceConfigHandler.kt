/*
 * Routes the user's AI service choice for summarizing a transcript to an online or on-device path.
 * SummarizeCheckAction builds it with a word count and sentences it has already computed. The
 * online path refuses transcripts over 15000 words. The offline path first needs the local model
 * to be ready and then the transcript language to be available. Only then does it ask the view
 * model to summarize and open the summary screen. If the language is missing, it hands off to
 * LanguageDownloadHandler, which later finishes through SummarizeWhenReadyHandler.
 */
package com.teltario.soundrecorder.transcription

import androidx.appcompat.app.AlertDialog

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.summarizer.SummarizerService
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript

class AiServiceConfigHandler(
    private val wordCount: Int,
    private val fragment: TranscriptFileFragment,
    private val sentences: List<Sentence>,
    private val rec: Recording,
    private val transcript: Transcript
) : (AiServiceConfig) -> Unit {

    override fun invoke(config: AiServiceConfig) {
        if (config.isOnline) {
            // A count of exactly 15000 still passes; in the refused case the dialog only informs,
            // and nothing is summarized or logged.
            if (wordCount > 15000) {
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle(R.string.cannot_generate_summary)
                    .setMessage(
                        R.string.summary_unavailable_message_text_too_long
                    )
                    .setPositiveButton(
                        android.R.string.ok
                    ) { _, _ -> }
                    .show()
            } else {
                // Sets format 2 before starting the summary and opening the screen, and both of
                // those calls are passed the same format.
                fragment.summaryViewModel.setSummaryFormat(2)
                fragment.summaryViewModel.summarize(true, 2)
                fragment.launchSummaryActivity(2)
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_SUMMARIZE)
                    .putDouble(
                        Fb.Label.TOKEN_SIZE,
                        SummarizerService.evalTokenLength(sentences)
                    )
                    .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
                    .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
                    .send()
            }
        } else {
            // Set before any branch, so the format is already 1 even when only a model or language
            // download starts.
            fragment.summaryViewModel.setSummaryFormat(1)
            if (!fragment.summaryViewModel.llmState.value.isReady) {
                // Only the download starts here; nothing in this handler resumes the summary once
                // the model becomes ready.
                fragment.summaryViewModel.downloadLlm()
            } else if (fragment.summaryViewModel.mlKitLanguages.value.isLanguageAvailable(
                    transcript.language
                )) {
                fragment.summaryViewModel.summarize(
                    false,
                    1
                )
                fragment.launchSummaryActivity(1)
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_SUMMARIZE)
                    .putDouble(
                        Fb.Label.TOKEN_SIZE,
                        SummarizerService.evalTokenLength(sentences)
                    )
                    .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
                    .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
                    .send()
            } else {
                // The handler passed here starts the language download and a watcher that
                // summarizes once the language becomes available.
                fragment.showLanguageDownloadDialog(
                    LanguageDownloadHandler(fragment, transcript, sentences, rec)
                )
            }
        }
    }
}
