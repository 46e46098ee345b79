/*
 * Collects the language availability state, set up by LanguageDownloadHandler through
 * collectLatestOnStarted. Each emission is checked for the transcript's language, and emissions
 * without it are ignored. The first emission with it starts an on-device format 1 summary, opens
 * the summary screen, logs a summarize event and then cancels its own collecting job.
 */
package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.summarizer.SummarizerService
import com.teltario.soundrecorder.common.translator.MlKitLanguages
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript

class SummarizeWhenReadyHandler(
    private val transcript: Transcript,
    private val fragment: TranscriptFileFragment,
    private val sentences: List<Sentence>,
    private val rec: Recording
) : suspend (MlKitLanguages) -> Unit {

    override suspend fun invoke(pair: MlKitLanguages) {
        if (pair.isLanguageAvailable(transcript.language)) {
            AsusLog.d(
                "TranscriptFileFragment",
                "SummaryUiState.Ready: restart pending summary task."
            )
            // The format isn't set here; AiServiceConfigHandler already set it to 1 before the
            // download began.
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
            // Cancelling last stops later emissions from starting a second summary once the work
            // above has run.
            fragment.summarizeWhenReadyJob?.cancel()
        }
    }
}
