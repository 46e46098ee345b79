/*
 * Supplies the shared task notification with the text and intents for one Summary task. The
 * notification id is the summary's own id, but the display name is looked up from the repository
 * by the summary's recordingId. Launch, cancel and failure intents all open SummaryActivity for
 * that recording and keep the summary's format. Cancel adds a flag, and failure forwards the error
 * message.
 */
package com.teltario.soundrecorder.common.notification

import android.app.Service
import android.content.Intent

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.summary.SummaryActivity

private const val TAG = "SummaryNotification"

class SummaryNotification(val service: Service) :
    TaskNotification<Summary>(TAG, R.string.summary, "asus_soundrecorder_summary", "asus_soundrecorder_summary_done", service) {

    override fun getId(t: Summary): Long {
        return t.id
    }

    /**
     * Suspends on the repository query. It yields null when no recording matches recordingId or
     * the recording has no title.
     */
    override suspend fun getDisplayName(t: Summary): String? {
        return RecordingRepository.queryById(t.recordingId)?.title
    }

    override fun createLaunchIntent(t: Summary): Intent {
        return SummaryActivity.createIntent(service, t.recordingId, format = t.format)
    }

    override fun createCancelIntent(t: Summary): Intent {
        return SummaryActivity.createIntent(service, t.recordingId, cancel = true, format = t.format)
    }

    /**
     * Only this class overrides the failure intent in this document, so the failure message
     * reaches the summary screen.
     */
    override fun createFailedIntent(t: Summary, errorMsg: String?): Intent {
        return SummaryActivity.createIntent(service, t.recordingId, format = t.format, summarizationError = errorMsg)
    }

    override fun createOngoingTitle(t: Summary): String {
        return service.getString(R.string.notification_summarizing)
    }

    override suspend fun createDoneTitle(t: Summary): String {
        // Falls back to the plain summary label when no name is found, so the done title never
        // quotes a missing name.
        val name = getDisplayName(t) ?: return service.getString(R.string.summary)
        return service.getString(R.string.notification_summary_done, "\"$name\"")
    }

    override fun createFailedTitle(t: Summary): String {
        return service.getString(R.string.cannot_summarize)
    }
}
