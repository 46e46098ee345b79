package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.common.summarizer.Progress
import com.teltario.soundrecorder.repository.Summary

/**
 * Exactly one state is shown at a time, so Processing and Processed each carry their own Summary.
 */
sealed class SummaryUiState {

    data object Unknown : SummaryUiState()

    data object Ready : SummaryUiState()

    /**
     * Summarization is processing
     *
     * @property summary summary being processed
     * @property progress current process of the summary
     */
    data class Processing(val summary: Summary, val progress: Progress) : SummaryUiState()

    /**
     * Summary did finish
     *
     * @property summary summary processed
     */
    data class Processed(val summary: Summary) : SummaryUiState()

    /** LLM is downloading */
    data class LlmDownloading(val progress: Float?) : SummaryUiState()

    /** LLM not downloaded */
    data object LlmNotDownloaded : SummaryUiState()

    /**
     * Language for summary is downloading
     *
     * @property language code of language downloading
     * @property progress progress of download
     */
    data class LanguageDownloading(val language: String, val progress: Float?) : SummaryUiState()

    /**
     * Language for summary is not downloaded
     * @property language code of language missing
     */
    data class LanguageNotDownloaded(val language: String) : SummaryUiState()
}
