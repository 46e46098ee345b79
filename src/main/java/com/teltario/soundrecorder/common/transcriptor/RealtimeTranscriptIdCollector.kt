/*
 * Feeds a downstream id-set collector from sets of ongoing transcripts, dropping the
 * realtime-stage ones.
 */
package com.teltario.soundrecorder.common.transcriptor

import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeTranscriptIdCollector(
    private val downstream: FlowCollector<Set<Long>>
) : FlowCollector<Set<OngoingTranscript>> {
    /**
     * Each emission forwards exactly one set, even when empty; duplicate ids collapse.
     */
    override suspend fun emit(value: Set<OngoingTranscript>) {
        downstream.emit(
            value = value
                .filter { it.stage !is TranscribeStage.Realtime }
                .map { it.transcriptId }
                .toSet()
        )
    }
}
