/*
 * Logs a warning tagged for the single timestamp translation path, then deletes the given summary
 * through SummaryRepository, so it must run inside a coroutine.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository

internal suspend fun discardFailedTimestampSummary(translatedSummary: Summary) {
    AsusLog.w("TranslatorService", "translateWithTimestamps(): failed to translate, delete the summary.")
    SummaryRepository.delete(translatedSummary)
}
