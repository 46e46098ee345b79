/*
 * Reports each translation error to the user in two ways: as a toast, and as a failed-translation
 * notification for the bundle's summary, both with the same readable error text.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.common.utils.toast
import kotlinx.coroutines.flow.FlowCollector

class TranslationErrorNotifier(
    private val service: TranslatorService,
    private val context: TranslatorService,
) : FlowCollector<TranslatorService.ErrorBundle> {
    override suspend fun emit(value: TranslatorService.ErrorBundle) {
        service.toast(value.error.toReadableString(context))
        service.translateNotification.showFailedNotification(
            value.summary, value.error.toReadableString(context)
        )
    }
}
