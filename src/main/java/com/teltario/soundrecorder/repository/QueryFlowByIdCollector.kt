/*
 * For each emitted list, passes on the first recording with the given id, or null if none matches.
 */
package com.teltario.soundrecorder.repository

import kotlinx.coroutines.flow.FlowCollector

internal class QueryFlowByIdCollector(
    private val collector: FlowCollector<Recording?>,
    private val id: Long
) : FlowCollector<List<Recording>> {
    override suspend fun emit(value: List<Recording>) {
        collector.emit(value.firstOrNull { it.id == id })
    }
}
