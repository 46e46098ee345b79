/*
 * Maps each emitted set of ongoing summaries to the set of their summary ids, collecting the
 * source afresh for every collector.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.common.summarizer.OngoingSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OngoingSummaryIdsFlow(
    private val source: Flow<Set<OngoingSummary>>
) : Flow<Set<Long>> {

    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        source.collect(object : FlowCollector<Set<OngoingSummary>> {
            override suspend fun emit(value: Set<OngoingSummary>) {
                // Building a set collapses duplicate ids, so two entries with id 7 emit {7}.
                collector.emit(value.map { it.summaryId }.toSet())
            }
        })
    }
}
