/*
 * Picks the summary panel state among summaries sharing the given summary's language. A format 1
 * entry beats format 2, and the chosen one is Done once its progress is null, Processing while an
 * ongoing job matches its recording, otherwise Ready. No match in either format gives Ready.
 */
package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.summarizer.OngoingSummary
import com.teltario.soundrecorder.common.translator.MlKitLanguages
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.transcription.TranscriptFileFragment.SummaryFragState

internal fun summaryFragStateOf(
    set: Set<OngoingSummary>,
    summary: Summary?,
    list: List<Summary>,
    state: ModelState,
    languages: MlKitLanguages
): SummaryFragState {
    // Ongoing jobs match by recording ID only, so a job for any language of this recording counts.
    val ongoing = set.any { it.recordingId == summary?.recordingId }
    // With a null summary, only list entries whose language is null are kept.
    val sameLanguage = list.filter { it.language == summary?.language }
    // A format 1 summary takes precedence over a format 2 one
    val primary = sameLanguage.firstOrNull { it.format == 1 }
    if (primary != null) {
        return summaryStateOf(primary, ongoing, state, languages)
    }
    val fallback = sameLanguage.firstOrNull { it.format == 2 }
    if (fallback != null) {
        return summaryStateOf(fallback, ongoing, state, languages)
    }
    // Formats other than 1 and 2 are ignored, so a list holding only those also ends here.
    return SummaryFragState.Ready(state, languages)
}

private fun summaryStateOf(
    summary: Summary,
    processing: Boolean,
    state: ModelState,
    languages: MlKitLanguages
): SummaryFragState {
    if (summary.progress == null)
        return SummaryFragState.Done(summary)

    if (processing)
        return SummaryFragState.Processing(summary)

    // A summary that still has progress but no matching ongoing job is treated like having no
    // summary.
    return SummaryFragState.Ready(state, languages)
}
