/*
 * Clean-up for a failed online summarization: it logs a warning under the SummarizerService tag,
 * then deletes the summary and afterwards its translated counterpart.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository

internal suspend fun deleteFailedSummaries(
    summary: Summary,
    translatedSummary: Summary
) {
    AsusLog.w("SummarizerService", "summarizeWithTimestamps(): failed to summarize online, delete.")
    SummaryRepository.delete(summary)
    SummaryRepository.delete(translatedSummary)
}
