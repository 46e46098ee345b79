/*
 * Forwards only the error from each bundle to the shared summarization error event flow in the
 * state repository, and leaves out its summary.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.summarizer.SummarizerService.ErrorBundle
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository

import kotlinx.coroutines.flow.FlowCollector

object SummarizationErrorCollector : FlowCollector<ErrorBundle> {

    override suspend fun emit(value: ErrorBundle) {
        StateRepository.getMutableEventFlow(Events.SummarizationErrorFlow).emit(value.error)
    }
}
