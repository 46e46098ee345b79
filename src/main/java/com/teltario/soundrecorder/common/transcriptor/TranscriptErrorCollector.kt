/*
 * Turns each transcript error into a logged warning and, for every kind except cancellation, a
 * toast shown through the service. Known kinds map to string resources, server and key errors
 * append the raw message in parentheses, and remaining billing errors and unlisted kinds show
 * their own text.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.toast
import kotlinx.coroutines.flow.FlowCollector

internal class TranscriptErrorCollector(
    private val service: TranscriptorService
) : FlowCollector<TranscriptError> {

    override suspend fun emit(value: TranscriptError) {
        AsusLog.w("TranscriptorService", "error: $value")

        // Branch order matters: the specific Billing subtypes must come before the general Billing
        // branch, which would otherwise catch them first.
        when (value) {
            is TranscriptError.Cancelled -> Unit
            is TranscriptError.NoNetwork -> {
                service.toast(R.string.toast_check_network)
            }
            is TranscriptError.ServiceNoLongerAvailable -> {
                service.toast(R.string.service_no_longer_available)
            }
            is TranscriptError.Timeout -> {
                service.toast(R.string.toast_check_network)
            }
            is TranscriptError.Server -> {
                // A server error whose message mentions an aborted connection is reported as a
                // network problem rather than as a server fault.
                if (value.message.contains("Software caused connection abort")) {
                    service.toast(R.string.toast_check_network)
                } else {
                    service.toast(service.getString(R.string.toast_server_error) + "(${value.message})"
                    )
                }
            }
            is TranscriptError.MissingKeys -> {
                service.toast(service.getString(R.string.toast_key_error) + "(${value.message})"
                )
            }
            is TranscriptError.Billing.ServiceSuspended -> {
                service.toast(R.string.service_suspended_title)
            }
            is TranscriptError.Billing.PendingDeductList -> {
                service.toast(R.string.network_error)
            }
            is TranscriptError.Billing -> {
                service.toast("Billing error: $value")
            }
            else -> {
                service.toast(value.toString())
            }
        }
    }
}
