/*
 * Adapts the task notifications to transcription jobs. Tapping an ongoing or done notification
 * opens the player on the transcript tab of the transcript's recording, and the cancel action
 * opens the same screen with a cancellation request. Display names come from the recording's
 * title, looked up by recording id, and the transcript's own id keys the notification ids. No
 * failed intent is supplied, so the failed notification has no tap action.
 */
package com.teltario.soundrecorder.common.notification

import android.app.Service
import android.content.Intent
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.player_page.PlayerActivity
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Transcript

class TranscriptNotification(
    val service: Service
) : TaskNotification<Transcript>(
    "TranscriptNotification",
    R.string.transcribe,
    "asus_soundrecorder_transcription",
    "asus_soundrecorder_transcript_done",
    service
) {

    override fun createLaunchIntent(t: Transcript): Intent? {
        return PlayerActivity.createIntent(
            service,
            recordingId = t.recordingId,
            transcriptTab = true,
            source = tag
        )
    }

    override fun createCancelIntent(t: Transcript): Intent? {
        // The target is the same as the launch intent's plus cancelTranscription, so the cancel
        // button hands the request to the player screen.
        return PlayerActivity.createIntent(
            service,
            recordingId = t.recordingId,
            transcriptTab = true,
            cancelTranscription = true,
            source = tag
        )
    }

    override fun createOngoingTitle(t: Transcript): String {
        return service.getString(R.string.notification_transcribing)
    }

    override suspend fun createDoneTitle(t: Transcript): String {
        return service.getString(
            R.string.notification_transcript_done,
            "\"${getDisplayName(t)}\""
        )
    }

    override fun createFailedTitle(t: Transcript): String {
        return "Transcription failed"
    }

    override fun getId(t: Transcript): Long {
        return t.id
    }

    override suspend fun getDisplayName(t: Transcript): String? {
        // When no recording matches the id, the display name is null.
        val recording = RecordingRepository.queryById(t.recordingId)
        return recording?.title
    }
}
