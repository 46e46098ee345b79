/*
 * Collector adapter that passes only each transcript's language downstream. It drops null
 * transcripts and transcripts without a language.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.repository.Transcript

import kotlinx.coroutines.flow.FlowCollector

class MapNotNullCollector(private val collector: FlowCollector<String>) : FlowCollector<Transcript?> {
    override suspend fun emit(value: Transcript?) {
        value?.language?.let { collector.emit(it) }
    }
}
