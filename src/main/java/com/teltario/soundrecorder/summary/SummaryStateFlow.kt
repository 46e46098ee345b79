/*
 * Combines five flows into one stream of StatePack values, emitting again whenever any source
 * emits once all have emitted at least once. The position in the array fixes each value's meaning:
 * ongoing summaries, pending target language, summary, translated summary, then ML Kit languages.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.common.summarizer.OngoingSummary
import com.teltario.soundrecorder.common.translator.MlKitLanguages
import com.teltario.soundrecorder.repository.Summary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class SummaryStateFlow(private val flows: Array<Flow<Any?>>) : Flow<StatePack> {
    /**
     * The flow is cold, so each collector starts its own combine and subscribes to every source
     * again.
     */
    override suspend fun collect(collector: FlowCollector<StatePack>) {
        combine(*flows) {
            // The casts depend on array order, so a value of the wrong type at an index throws
            // ClassCastException here.
            val ongoingSummaries = it[0] as Set<OngoingSummary>
            val pendingTargetLanguage = it[1] as String?
            val summary = it[2] as Summary?
            val translatedSummary = it[3] as Summary?
            val mlKitLanguages = it[4] as MlKitLanguages

            StatePack(
                ongoingSummaries,
                pendingTargetLanguage,
                summary,
                translatedSummary,
                mlKitLanguages
            )
        }.collect(collector)
    }
}
