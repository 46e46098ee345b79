/*
 * Collecting this flow collects the source through SecondsMappingCollector, so every emitted value
 * is divided by 1000.
 */
package com.teltario.soundrecorder

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SecondsMappingFlow(private val source: Flow<Long>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(SecondsMappingCollector(collector))
    }
}
