/*
 * Watches the recording's summaries and returns the first one that matchFormatAndLanguage accepts
 * with "unspecified" and 2.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

internal suspend fun findUnspecifiedSummary(recording: Recording): Summary {
    // Null lists and lists without a match are skipped, so first() keeps suspending until an
    // emission holds one.
    return SummaryRepository.queryFlowByRecordingId(recording.id)
        .mapNotNull { summaries ->
            summaries?.firstOrNull {
                TranslatorService.matchFormatAndLanguage(it, "unspecified", 2)
            }
        }
        .first()
}
