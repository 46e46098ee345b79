package com.teltario.soundrecorder.common.transcriptor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of ongoing transcripts to the ids of those not in the realtime stage.
 */
internal class RealtimeTranscriptIdFlow(
    private val source: Flow<Set<OngoingTranscript>>
) : Flow<Set<Long>> {
    /**
     * Each upstream set passes through a mapper that drops realtime-stage entries.
     */
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        source.collect(RealtimeTranscriptIdCollector(collector))
    }
}
