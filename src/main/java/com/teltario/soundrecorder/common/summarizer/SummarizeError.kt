/*
 * Turns a failed summarization into a message the user can read. Summarizer failures carry an
 * optional result code and text. The nested Billing cases each wrap the error of one billing step:
 * initialization, usability check, remaining-points query or point deduction. Callers keep the
 * error value and call toReadableString with a Context only when it is time to show it, so the
 * text is resolved from string resources at that moment.
 */
package com.teltario.soundrecorder.common.summarizer

import android.content.Context
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.billing.Billing.DeductPointsResult
import com.teltario.soundrecorder.common.billing.Billing.InitializationResult
import com.teltario.soundrecorder.common.billing.Billing.RemainingPointsResult
import com.teltario.soundrecorder.common.billing.Billing.UsableResult

/**
 * Sealed, so every direct subclass is declared in this package and module, and a when over these
 * cases can be exhaustive.
 */
sealed class SummarizeError {
    /**
     * Both fields default to null. With both null the result falls back to
     * summary_generation_error; with code ERROR_TEXT_TOO_LONG and message "x" it is the too-long
     * text, then ": x".
     */
    data class Summarizer(
        val resultCode: ISummarizer.ResultCode? = null,
        val message: String? = null
    ) : SummarizeError() {
        override fun toReadableString(context: Context): String {
            // A null code maps to null rather than to a string, so the message alone can be shown.
            // Any code not listed shares the system-busy text with ERROR_LLMSERVICE_DISCONNECTED.
            var text: String? = when (resultCode) {
                null -> null
                ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT -> context.getString(R.string.message_text_too_short)
                ISummarizer.ResultCode.ERROR_TEXT_TOO_LONG -> context.getString(R.string.summary_unavailable_message_text_too_long)
                ISummarizer.ResultCode.ERROR_LLMSERVICE_DISCONNECTED -> context.getString(R.string.system_busy_please_retry)
                ISummarizer.ResultCode.ERROR_RESTRICTED_CONTENT -> context.getString(R.string.sensitive_content)
                ISummarizer.ResultCode.ERROR_NETWORK_NOT_AVAILABLE -> context.getString(R.string.toast_check_network)
                // Service-unavailable reuses the network-check text, so the user sees no
                // difference between the two codes.
                ISummarizer.ResultCode.ERROR_SERVICE_NOT_AVAILABLE -> context.getString(R.string.toast_check_network)
                else -> context.getString(R.string.system_busy_please_retry)
            }
            // Append the message to the code's text; fall back to the message alone, then to a generic error
            text = if (text != null && message != null) "$text: $message"
            else text ?: message ?: context.getString(R.string.summary_generation_error)
            return text
        }
    }

    sealed class Billing : SummarizeError() {
        data class Initialize(val error: InitializationResult.Error) : Billing() {
            override fun toReadableString(context: Context): String {
                // The wrapped error and the context are ignored, so the result is always this
                // fixed English text.
                return "Cannot initialize billing service"
            }
        }

        data class CheckUsable(val error: UsableResult.Error) : Billing() {
            override fun toReadableString(context: Context): String {
                // No else branch is needed, because the when covers every UsableResult.Error
                // subtype. A new subtype stops this from compiling until it is mapped here.
                return when (error) {
                    is UsableResult.Error.BillingServiceNotBound ->
                        "Billing service not bound"
                    is UsableResult.Error.NoNetworkError ->
                        context.getString(R.string.toast_check_network)
                    is UsableResult.Error.Unknown ->
                        context.getString(R.string.summary_generation_error) + "(${error.message})"
                }
            }
        }

        data class GetRemainingPoints(val error: RemainingPointsResult.Error) : Billing() {
            override fun toReadableString(context: Context): String {
                // PendingDeductList is shown as a generic network error, and NoBills as a server
                // error.
                return when (error) {
                    is RemainingPointsResult.Error.BillingServiceNotBound ->
                        "Billing service not bound"
                    is RemainingPointsResult.Error.NoNetwork ->
                        context.getString(R.string.toast_check_network)
                    is RemainingPointsResult.Error.ServiceSuspended ->
                        context.getString(R.string.service_suspended_title)
                    is RemainingPointsResult.Error.PendingDeductList ->
                        context.getString(R.string.network_error)
                    is RemainingPointsResult.Error.NoBills ->
                        context.getString(R.string.toast_server_error)
                    is RemainingPointsResult.Error.Unknown ->
                        if (error.message.contains("remaining points")) {
                            // An Unknown error whose message contains "remaining points"
                            // (case-sensitive) is treated as an exhausted quota. The quota name
                            // string is passed as the format argument.
                            context.getString(
                                R.string.ai_cloud_service_quota_exceeded, context.getString(R.string.ai_cloud_service_quota)
                            )
                        } else {
                            context.getString(R.string.summary_generation_error) + "(${error.message})"
                        }
                }
            }
        }

        data class DeductPoints(val error: DeductPointsResult.Error) : Billing() {
            override fun toReadableString(context: Context): String {
                // ServerError maps to the same server-error text that NoBills uses for remaining
                // points.
                return when (error) {
                    is DeductPointsResult.Error.BillingServiceNotBound ->
                        "Billing service not bound"
                    is DeductPointsResult.Error.NoNetworkError ->
                        context.getString(R.string.toast_check_network)
                    is DeductPointsResult.Error.ServerError ->
                        context.getString(R.string.toast_server_error)
                    is DeductPointsResult.Error.Unknown ->
                        context.getString(R.string.summary_generation_error) + "(${error.message})"
                }
            }
        }
    }

    /**
     * Summarizer and every Billing case override this, so the empty default is reached only by a
     * subclass that does not.
     */
    open fun toReadableString(context: Context): String = ""
}
