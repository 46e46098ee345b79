/*
 * Turns each emitted set of ongoing summaries into the set of their summary ids, so duplicate ids
 * collapse into one.
 */
package com.teltario.soundrecorder.common.summarizer

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OngoingSummaryIdFlow(
    private val upstream: Flow<Set<OngoingSummary>>
) : Flow<Set<Long>> {

    override suspend fun collect(collector: FlowCollector<Set<Long>>) = upstream.collect { ongoingSummaries ->
        collector.emit(ongoingSummaries.map { it.summaryId }.toSet())
    }
}
