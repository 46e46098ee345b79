/*
 * Cleans up after a failed summarization from a transcript by logging a warning and deleting the
 * summary and its translated summary.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class TranscriptSummarizeFailureCleanup(
    private val summary: Ref.ObjectRef<Summary>,
    private val summaryTranslated: Ref.ObjectRef<Summary>
) : suspend (CoroutineScope) -> Unit {

    /**
     * Both refs are read only when this runs, so the deletes use whatever summaries the refs hold
     * at failure time.
     */
    override suspend fun invoke(it: CoroutineScope) {
        AsusLog.w(TAG, "summarizeItemsFromTranscript(): failed to summarize, delete.")
        SummaryRepository.delete(summary.element)
        SummaryRepository.delete(summaryTranslated.element)
    }

    companion object {
        private const val TAG = "SummarizerService"
    }
}
