/*
 * Collects recording results from a flow, passing each emitted result, in order, to the service's
 * onSaveResult.
 */
package com.teltario.soundrecorder

import com.teltario.soundrecorder.common.recorder.RecordingResult

import kotlinx.coroutines.flow.FlowCollector

class OnCreateSaveResultCollector(private val service: SoundRecorderService) : FlowCollector<RecordingResult> {
    override suspend fun emit(value: RecordingResult) {
        service.onSaveResult(value)
    }
}
