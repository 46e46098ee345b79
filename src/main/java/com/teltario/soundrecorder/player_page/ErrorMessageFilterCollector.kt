/*
 * Passes only error-message events from a stream of player view events on to the wrapped
 * collector, and drops every other event type without notice.
 */
package com.teltario.soundrecorder.player_page

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorMessageFilterCollector(
    private val collector: FlowCollector<PlayerViewEvent.ErrorMessage>
): FlowCollector<PlayerViewEvent> {
    override suspend fun emit(value: PlayerViewEvent) {
        (value as? PlayerViewEvent.ErrorMessage)
            ?.let { collector.emit(it) }
    }
}
