package com.teltario.soundrecorder.transcription

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Represents the function to sync the Summary Format.
 *
 * Waits up to 500 ms for the summaries with an unspecified language:
 * 1. a summary with format 1 exists -> nothing to sync
 * 2. a summary with format 2 exists -> set the summary format to 2
 */
internal suspend fun TranscriptFileFragment.syncSummaryFormat() {
    // Empty lists are dropped, so first() waits for a non-empty one. If none arrives within 500
    // ms, nothing is synced.
    val summaryList = withTimeoutOrNull(500L) {
        summaryViewModel.summaries
            // need to wait until the summary is created
            .mapNotNull { list ->
                list.filter { it.language == "unspecified" }.ifEmpty { null }
            }.first()
    } ?: return

    // a summary with format 1 exists, no need to sync
    if (summaryList.any { it.format == 1 }) {
        return
    }

    // a summary with format 2 exists -> re-sync format
    if (summaryList.any { it.format == 2 }) {
        // Format 1 wins, so if both formats exist the format is left unchanged.
        summaryViewModel.setSummaryFormat(2)
        return
    }
}
