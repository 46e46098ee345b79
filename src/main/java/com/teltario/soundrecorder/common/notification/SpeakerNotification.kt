/*
 * Supplies the shared task notification with the text and intents for identifying speakers in one
 * Recording. The notification id and display name come straight from that recording. Tapping the
 * notification and its cancel action both open PlayerActivity for the recording's id, passing the
 * base class's tag as the source. Only the cancel intent adds the flag that asks the player to
 * stop speaker diarization.
 */
package com.teltario.soundrecorder.common.notification

import android.app.Service
import android.content.Intent

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.player_page.PlayerActivity
import com.teltario.soundrecorder.repository.Recording

private const val TAG = "SpeakerNotification"

class SpeakerNotification(val service: Service) :
    TaskNotification<Recording>(TAG, R.string.identify_speakers, "asus_soundrecorder_speaker_diarization", "asus_soundrecorder_speaker_diarization_done", service) {

    override fun getId(t: Recording): Long {
        return t.id
    }

    override suspend fun getDisplayName(t: Recording): String? {
        return t.title
    }

    override fun createLaunchIntent(t: Recording): Intent? {
        return PlayerActivity.createIntent(
            service,
            t.id,
            source = tag
        )
    }

    /**
     * Cancellation goes through the player screen rather than stopping the task here, so
     * PlayerActivity must handle the cancelSpeakerDiarization flag.
     */
    override fun createCancelIntent(t: Recording): Intent? {
        return PlayerActivity.createIntent(
            service,
            t.id,
            cancelSpeakerDiarization = true,
            source = tag
        )
    }

    override fun createOngoingTitle(t: Recording): String {
        return service.getString(R.string.notification_speaker_identifying)
    }

    override suspend fun createDoneTitle(t: Recording): String {
        return "\"${getDisplayName(t)}\" ${service.getString(R.string.notification_speaker_identify_done)}"
    }

    override fun createFailedTitle(t: Recording): String {
        return "Speaker diarization failed"
    }
}
