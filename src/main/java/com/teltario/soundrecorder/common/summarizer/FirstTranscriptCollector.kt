package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.Transcript

import kotlinx.coroutines.flow.FlowCollector

// Forwards the first transcript of each emitted list; empty lists are skipped.
internal class FirstTranscriptCollector(
    private val collector: FlowCollector<Transcript>
) : FlowCollector<List<Transcript>> {
    /**
     * Emits at most one transcript per list, so one upstream list yields zero or one.
     */
    override suspend fun emit(value: List<Transcript>) {
        value.firstOrNull()?.let { collector.emit(it) }
    }
}
