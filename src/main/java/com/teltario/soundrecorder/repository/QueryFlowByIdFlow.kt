/*
 * Presents a list flow as the one recording with the given id; each collection collects the
 * upstream flow again through QueryFlowByIdCollector.
 */
package com.teltario.soundrecorder.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class QueryFlowByIdFlow(
    private val flow: Flow<List<Recording>>,
    private val id: Long
) : Flow<Recording?> {
    override suspend fun collect(collector: FlowCollector<Recording?>) {
        flow.collect(QueryFlowByIdCollector(collector, id))
    }
}
