/*
 * Presents a player view event flow as a flow of error messages only, because each collection runs
 * the upstream through the filtering collector.
 */
package com.teltario.soundrecorder.player_page

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorMessageFlow(
    private val upstream: Flow<PlayerViewEvent>
): Flow<PlayerViewEvent.ErrorMessage> {
    override suspend fun collect(collector: FlowCollector<PlayerViewEvent.ErrorMessage>) {
        upstream.collect(ErrorMessageFilterCollector(collector))
    }
}
