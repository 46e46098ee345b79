/*
 * Presents a flow of transcript lists as a cold flow of single transcripts, re-collecting upstream
 * through a new FirstTranscriptCollector on every collect.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.Transcript

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FirstTranscriptFlow(
    private val upstream: Flow<List<Transcript>>
) : Flow<Transcript> {
    override suspend fun collect(collector: FlowCollector<Transcript>) {
        upstream.collect(FirstTranscriptCollector(collector))
    }
}
