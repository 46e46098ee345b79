/*
 * Keeps the ongoing-summary notifications matched to the latest set of ongoing ids, and starts or
 * stops the service as that set fills or empties. Each call diffs the ids against
 * currentSummaries, which it changes in place, so calls must arrive in order. For example, with
 * current {1,2} and ids {2,3}, summary 1 is dismissed and 3 is queried and shown.
 */
package com.teltario.soundrecorder.common.summarizer

import android.content.Intent

import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository

import kotlinx.coroutines.delay

class OngoingSummariesSync(
    private val currentSummaries: MutableSet<Summary>,
    private val service: SummarizerService
) : suspend (Set<Long>) -> Unit {

    override suspend fun invoke(ongoingIds: Set<Long>) {
        // This is read before the diff, so the start and stop choice below compares the old set
        // with the new ids.
        val noSummaries = currentSummaries.isEmpty()

        val disappeared = currentSummaries.filterNot { ongoingIds.contains(it.id) }
        disappeared.forEach { service.summarizerNotification.dismissOngoingNotification(it) }
        currentSummaries.removeAll(disappeared.toSet())

        val missingIds = ongoingIds.filterNot { id ->
            currentSummaries.any { it.id == id }
        }
        // Ids the repository returns nothing for are dropped, so they stay missing and are queried
        // again on the next call.
        val missing = missingIds.mapNotNull { SummaryRepository.queryById(it) }
        missing.forEach { service.summarizerNotification.showOngoingNotification(it, null) }
        currentSummaries.addAll(missing)

        // Stop a moment after the last ongoing summary is gone; start again when new ones appear.
        when {
            !noSummaries && ongoingIds.isEmpty() -> {
                delay(5000)
                service.stopSelf()
            }
            noSummaries && ongoingIds.isNotEmpty() -> {
                service.startService(Intent(service, SummarizerService::class.java))
            }
        }
    }
}
