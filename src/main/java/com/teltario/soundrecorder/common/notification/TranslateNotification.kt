/*
 * Configures a TaskNotification for Summary translation tasks, using fixed channel ids and fixed
 * titles. Tapping a notification opens SummaryActivity for the summary's recording and format, and
 * on failure the error message is passed to it as well. The summary id is the notification id, and
 * the display name is looked up from the recording's title.
 */
package com.teltario.soundrecorder.common.notification

import android.app.Service
import android.content.Intent
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.summary.SummaryActivity

class TranslateNotification(val service: Service) : TaskNotification<Summary>(
    tag = "TranslateNotification",
    channelNameStrId = R.string.summary_translation,
    channelOngoing = "asus_soundrecorder_translate",
    channelDone = "asus_soundrecorder_translate_done",
    service
) {
    override fun createLaunchIntent(t: Summary): Intent = SummaryActivity.createIntent(
        service, t.recordingId, format = t.format
    )

    /**
     * Same target as the launch intent, plus translationError, so SummaryActivity can show why the
     * translation failed.
     */
    override fun createFailedIntent(t: Summary, errorMsg: String?): Intent =
        SummaryActivity.createIntent(
            service, t.recordingId, format = t.format,
            translationError = errorMsg
        )

    override fun createOngoingTitle(t: Summary): String  {
        return "Translating"
    }

    override suspend fun createDoneTitle(t: Summary): String {
        return "Translation done"
    }

    override fun createFailedTitle(t: Summary): String {
        return service.getString(R.string.translation_generation_error)
    }

    override fun getId(t: Summary): Long = t.id

    /**
     * Suspends for the repository lookup and yields null when no recording matches recordingId.
     */
    override suspend fun getDisplayName(t: Summary): String? =
        RecordingRepository.queryById(t.recordingId)?.title
}
