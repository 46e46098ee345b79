/*
 * Logs a warning and then deletes the given summary through SummaryRepository when invoked, so a
 * failed translation keeps no summary.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository

class FailedTranslationCleanup(private val translatedSummary: Summary) {
    suspend operator fun invoke() {
        AsusLog.w("TranslatorService", "translateToItems(): failed to translate, delete the summary.")
        SummaryRepository.delete(translatedSummary)
    }
}
