/*
 * Emits, for each summary list from the source, the first summary that matches "unspecified" with
 * 1; a list with no match emits nothing.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.repository.Summary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnspecifiedSummaryFlow(private val source: Flow<List<Summary>>) : Flow<Summary> {
    override suspend fun collect(collector: FlowCollector<Summary>) {
        source.collect(object : FlowCollector<List<Summary>> {
            override suspend fun emit(value: List<Summary>) {
                // If several summaries match, only the earliest in list order is emitted.
                value.firstOrNull { TranslatorService.matchFormatAndLanguage(it, "unspecified", 1) }?.let {
                    collector.emit(it)
                }
            }
        })
    }
}
