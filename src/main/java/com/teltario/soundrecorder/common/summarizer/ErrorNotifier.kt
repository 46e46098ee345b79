/*
 * Reports each summarization error to the user twice: as a toast from the service and as a failed
 * notification for the summary in the bundle.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.summarizer.SummarizerService.ErrorBundle
import com.teltario.soundrecorder.common.utils.toast

import kotlinx.coroutines.flow.FlowCollector

class ErrorNotifier(
    private val service: SummarizerService,
    private val context: SummarizerService
) : FlowCollector<ErrorBundle> {

    override suspend fun emit(value: ErrorBundle) {
        service.toast(
            value.error.toReadableString(context)
        )
        // The readable message is built again here, so the toast and the notification show the
        // same text.
        service.summarizerNotification.showFailedNotification(
            value.summary,
            value.error.toReadableString(context)
        )
    }
}
