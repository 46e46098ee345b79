/*
 * Starts downloading the transcript's language. It then collects the language state through
 * SummarizeWhenReadyHandler, which summarizes as soon as that language is reported as available.
 */
package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript

class LanguageDownloadHandler(
    private val fragment: TranscriptFileFragment,
    private val transcript: Transcript,
    private val sentences: List<Sentence>,
    private val rec: Recording
) : () -> Unit {

    override fun invoke() {
        fragment.summaryViewModel.downloadLanguage(transcript.language)
        // Cancelling the previous job first keeps at most one watcher alive, so repeated downloads
        // can't start duplicate summaries.
        fragment.summarizeWhenReadyJob?.cancel()
        fragment.summarizeWhenReadyJob = fragment.collectLatestOnStarted(
            fragment.summaryViewModel.mlKitLanguages,
            SummarizeWhenReadyHandler(transcript, fragment, sentences, rec)
        )
    }
}
