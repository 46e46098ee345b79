/*
 * Reconciles tracked transcripts with a new id set, dismissing notifications for dropped ids,
 * showing them for added ones, and stopping or starting the service accordingly.
 */
package com.teltario.soundrecorder.common.transcriptor

import android.content.Intent
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import kotlinx.coroutines.delay

internal suspend fun updateOngoingTranscripts(
    currentTranscripts: MutableSet<Transcript>,
    service: TranscriptorService,
    ids: Set<Long>
) {
    // Captured before any change, since it decides whether the service is being started.
    val firstTask = currentTranscripts.isEmpty()

    val removedTranscripts = currentTranscripts
        .filterNot { transcript ->
            ids.contains(transcript.id)
        }

    removedTranscripts.forEach { transcript ->
        service.transcriptorNotification.dismissOngoingNotification(transcript)
    }

    currentTranscripts.removeAll(removedTranscripts.toSet())

    // Ids whose transcript cannot be queried are skipped, so they get no notification.
    val addedTranscripts = ids
        .filter { id -> currentTranscripts.none { transcript -> transcript.id == id } }
        .mapNotNull { id ->
            TranscriptRepository.queryTranscriptById(id)
        }

    addedTranscripts.forEach { transcript ->
        service.transcriptorNotification.showOngoingNotification(transcript, null)
    }

    currentTranscripts.addAll(addedTranscripts)

    // Example: tracked {1} with ids {} stops after five seconds; tracked {} with ids {4} starts
    // the service.
    if (!firstTask && ids.isEmpty()) {
        delay(5000)
        service.stopSelf()
    } else if (firstTask && ids.isNotEmpty()) {
        service.startService(Intent(service, TranscriptorService::class.java))
    }
}
