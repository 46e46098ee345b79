/*
 * Bundles summary-related state into one value with read-only fields.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.common.summarizer.OngoingSummary
import com.teltario.soundrecorder.common.translator.MlKitLanguages
import com.teltario.soundrecorder.repository.Summary

/**
 * Every field has a default, so StatePack() means no summaries, no translation language and
 * default language data.
 */
data class StatePack (
    val ongoingSummaries: Set<OngoingSummary> = emptySet(),
    val translateLanguage: String? = null,
    val originalSummary: Summary? = null,
    val translatedSummary: Summary? = null,
    val mlKitLanguages: MlKitLanguages = MlKitLanguages()
)
