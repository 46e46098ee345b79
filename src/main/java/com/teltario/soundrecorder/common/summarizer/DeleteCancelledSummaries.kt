/*
 * Clean-up step for a cancelled summarize run: it writes a warning under the SummarizerService tag
 * and removes both summary records from SummaryRepository.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository

/**
 * Logs a warning, then deletes summary before translatedSummary.
 */
internal suspend fun deleteCancelledSummaries(
    summary: Summary,
    translatedSummary: Summary
) {
    AsusLog.w("SummarizerService", "summarizeWithTimestamps(): cancelled, delete.")
    SummaryRepository.delete(summary)
    // This runs only after the first delete returns, so an exception from that delete leaves the
    // translated summary stored.
    SummaryRepository.delete(translatedSummary)
}
