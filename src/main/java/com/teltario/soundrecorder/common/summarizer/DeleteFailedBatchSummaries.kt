/*
 * Cleans up after a batch summarization fails by logging a warning and removing the original and
 * translated summaries from SummaryRepository.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository

/**
 * Logs under summarizeWithTimestampsInBatch, then deletes summary before summaryTranslated.
 */
internal suspend fun deleteFailedBatchSummaries(
    summary: Summary,
    summaryTranslated: Summary
) {
    AsusLog.w("SummarizerService", "summarizeWithTimestampsInBatch(): failed to summarize, delete.")
    SummaryRepository.delete(summary)
    // This delete is reached only if the previous suspend call returns normally.
    SummaryRepository.delete(summaryTranslated)
}
