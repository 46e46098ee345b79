/*
 * Divides each value by 1000 before forwarding; integer division turns 2500 into 2.
 */
package com.teltario.soundrecorder

import kotlinx.coroutines.flow.FlowCollector

class SecondsMappingCollector(private val collector: FlowCollector<Long>) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        collector.emit(value / 1000)
    }
}
