/*
 * Republishes each translation error onto the shared TranslationErrorFlow event flow in
 * StateRepository, dropping the bundle's summary and passing on only its error.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import kotlinx.coroutines.flow.FlowCollector

object TranslationErrorCollector : FlowCollector<TranslatorService.ErrorBundle> {
    override suspend fun emit(value: TranslatorService.ErrorBundle) {
        StateRepository.getMutableEventFlow(Events.TranslationErrorFlow).emit(value.error)
    }
}
