package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.SummaryRepository

/**
 * The service was disconnected from the LLM service.
 * No further tasks can be performed.
 */
internal suspend fun SummarizerService.handleServiceDisconnected() {
    // Summaries whose id no longer resolves in the repository are dropped here and get no error
    // emitted.
    val summaries = _ongoingSummaries.value.mapNotNull { SummaryRepository.queryById(it.summaryId) }
    summarizerJobs.values.forEach { it.cancel() }
    summarizerJobs.clear()

    summaries.forEach {
        _errorBundleFlow.emit(SummarizerService.ErrorBundle(
            SummarizeError.Summarizer(ISummarizer.ResultCode.ERROR_LLMSERVICE_DISCONNECTED),
            it,
        ))
    }
}
