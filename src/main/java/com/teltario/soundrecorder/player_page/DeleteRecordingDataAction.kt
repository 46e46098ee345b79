/*
 * Deletes the transcript, summary and speaker-id data stored for one recording id through the
 * repository objects, then shows a toast on the activity.
 */
package com.teltario.soundrecorder.player_page

import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.SpeakerIdRepository
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.TranscriptRepository
import kotlinx.coroutines.CoroutineScope

internal class DeleteRecordingDataAction(
    private val recId: Long,
    private val activity: PlayerActivity
) {
    suspend operator fun invoke(
        scope: CoroutineScope
    ) {
        val summaryRepo = SummaryRepository
        val speakerRepo = SpeakerIdRepository
        // The deletions run one after another in this order, so if one call throws, the later
        // deletions and the toast do not run.
        TranscriptRepository.deleteByRecordingId(recId)
        summaryRepo.deleteByRecordingId(recId)
        speakerRepo.deleteSpeakerIdsByRecordingId(recId)
        activity.toast("Transcript/Summary/SpeakerId deleted")
    }
}
