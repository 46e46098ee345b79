/*
 * Keeps a caller-owned set of summaries in step with the latest ongoing ids, and starts or stops
 * the TranslatorService when that set moves between empty and non-empty.
 */
package com.teltario.soundrecorder.common.translator

import android.content.Intent
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import kotlinx.coroutines.delay

class TranslationSyncAction(
    private val currentTranslations: MutableSet<Summary>,
    private val service: TranslatorService,
) {
    suspend operator fun invoke(ongoingSummaryIds: Set<Long>) {
        // Captured before any change, because the start and stop checks compare the old state with
        // the new ids.
        val wasEmpty = currentTranslations.isEmpty()

        // remove done translation
        currentTranslations.removeAll(
            currentTranslations.filter { ongoingSummaryIds.contains(it.id).not() }.toSet()
        )

        // query ongoing translation and put in the set
        val newTranslations = mutableListOf<Summary>()
        // Only ids that have no tracked summary are queried; an id whose query returns null is
        // skipped, and it is queried again on the next call.
        ongoingSummaryIds.filter { ongoingId ->
            currentTranslations.none { it.id == ongoingId }
        }.forEach {
            SummaryRepository.queryById(it)?.let { newTranslation ->
                newTranslations.add(newTranslation)
            }
        }
        currentTranslations.addAll(newTranslations)

        // Example: tracked {3} with ids {} stops after the delay, tracked {} with ids {3} starts,
        // and tracked {3} with ids {3, 4} does neither.
        val shouldStopService = wasEmpty.not() && ongoingSummaryIds.isEmpty()
        val shouldStartService = wasEmpty && ongoingSummaryIds.isEmpty().not()
        if (shouldStopService) {
            // wait a moment before stopping in case new translations arrive
            delay(5000L)
            service.stopSelf()
        } else if (shouldStartService) {
            service.startService(Intent(service, TranslatorService::class.java))
        }
    }
}
