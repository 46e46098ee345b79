/*
 * Presents a flow of optional transcripts as a flow of language strings. Each collect subscribes
 * to the wrapped flow and filters it through MapNotNullCollector.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.repository.Transcript

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapNotNullFlow(private val flow: Flow<Transcript?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(MapNotNullCollector(collector))
    }
}
