/*
 * Turns failures from translation work into text that a user can read. A sealed hierarchy splits
 * them into billing errors and translator errors. Each billing error wraps the error result of one
 * billing call: remaining points, initialization, usability check or point deduction. A translator
 * error carries an optional summarizer result code and message. Callers hold a TranslateError and
 * call toReadableString with a Context, which resolves string resources at that moment.
 */
package com.teltario.soundrecorder.common.translator

import android.content.Context
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.billing.Billing.DeductPointsResult
import com.teltario.soundrecorder.common.billing.Billing.InitializationResult
import com.teltario.soundrecorder.common.billing.Billing.RemainingPointsResult
import com.teltario.soundrecorder.common.billing.Billing.UsableResult
import com.teltario.soundrecorder.common.summarizer.ISummarizer
import com.teltario.soundrecorder.common.summarizer.ISummarizer.ResultCode.ERROR_LLMSERVICE_DISCONNECTED
import com.teltario.soundrecorder.common.summarizer.ISummarizer.ResultCode.ERROR_NETWORK_NOT_AVAILABLE
import com.teltario.soundrecorder.common.summarizer.ISummarizer.ResultCode.ERROR_RESTRICTED_CONTENT
import com.teltario.soundrecorder.common.summarizer.ISummarizer.ResultCode.ERROR_SERVICE_NOT_AVAILABLE
import com.teltario.soundrecorder.common.summarizer.ISummarizer.ResultCode.ERROR_TEXT_TOO_LONG
import com.teltario.soundrecorder.common.summarizer.ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT

sealed class TranslateError {
    /**
     * The base returns an empty string, but every subclass shown overrides it.
     */
    open fun toReadableString(context: Context): String = ""
    sealed class Billing: TranslateError() {
        /**
         * The when covers every wrapped subtype, so a new subtype stops compilation until it is
         * mapped. NoBills gets the server error text and PendingDeductList the network error text.
         */
        data class GetRemainingPoints(val error: RemainingPointsResult.Error): Billing() {
            override fun toReadableString(context: Context) = when(error) {
                is RemainingPointsResult.Error.BillingServiceNotBound -> "Billing service not bound"
                is RemainingPointsResult.Error.NoNetwork -> context.getString(R.string.toast_check_network)
                is RemainingPointsResult.Error.NoBills -> context.getString(R.string.toast_server_error)
                is RemainingPointsResult.Error.ServiceSuspended -> context.getString(R.string.service_suspended_title)
                is RemainingPointsResult.Error.PendingDeductList -> context.getString(R.string.network_error)
                is RemainingPointsResult.Error.Unknown -> {
                    // An Unknown message containing "remaining points" is read as quota
                    // exhaustion, and the quota string is passed as the format argument. Any other
                    // message goes in parentheses after the generic error, so "timeout" gives
                    // "<generation error text>(timeout)".
                    if (error.message.contains("remaining points")) {
                        context.getString(R.string.ai_cloud_service_quota_exceeded, context.getString(R.string.ai_cloud_service_quota))
                    } else {
                        "${context.getString(R.string.translation_generation_error)}(${error.message})"
                    }
                }
            }
        }
        data class Initialize(val error: InitializationResult.Error): Billing() {
            /**
             * The wrapped error's details are ignored, and the fixed English text is the same for
             * every initialization failure.
             */
            override fun toReadableString(context: Context) = "Cannot initialize billing service"
        }
        data class CheckUsable(val error: UsableResult.Error): Billing() {
            /**
             * Only network failures get a localized resource; the other branches return fixed
             * English text or append the raw message.
             */
            override fun toReadableString(context: Context) = when(error) {
                is UsableResult.Error.BillingServiceNotBound -> "Billing service not bound"
                is UsableResult.Error.NoNetworkError -> context.getString(R.string.toast_check_network)
                is UsableResult.Error.Unknown -> "${context.getString(R.string.translation_generation_error)}(${error.message})"
            }
        }
        data class DeductPoints(val error: DeductPointsResult.Error): Billing() {
            /**
             * ServerError shares the server error resource used for NoBills above.
             */
            override fun toReadableString(context: Context) = when(error) {
                is DeductPointsResult.Error.BillingServiceNotBound -> "Billing service not bound"
                is DeductPointsResult.Error.NoNetworkError -> context.getString(R.string.toast_check_network)
                is DeductPointsResult.Error.ServerError -> context.getString(R.string.toast_server_error)
                is DeductPointsResult.Error.Unknown -> "${context.getString(R.string.translation_generation_error)}(${error.message})"
            }
        }
    }

    /**
     * Both fields default to null, so Translator() with no arguments is valid and yields the
     * generic generation error text.
     */
    data class Translator(
        val resultCode: ISummarizer.ResultCode? = null,
        val message: String? = null
    ) : TranslateError() {
        override fun toReadableString(context: Context): String {
            // A null code gives null, so the message alone decides the result; any code not listed
            // falls to the system-busy text.
            var readableString: String? = when(resultCode) {
                null -> null
                ERROR_TEXT_TOO_SHORT -> context.getString(R.string.message_text_too_short)
                ERROR_TEXT_TOO_LONG -> context.getString(R.string.summary_unavailable_message_text_too_long)
                ERROR_LLMSERVICE_DISCONNECTED -> context.getString(R.string.system_busy_please_retry)
                ERROR_RESTRICTED_CONTENT -> context.getString(R.string.sensitive_content)
                ERROR_NETWORK_NOT_AVAILABLE -> context.getString(R.string.toast_check_network)
                // Network loss and service unavailability show the same network check text.
                ERROR_SERVICE_NOT_AVAILABLE -> context.getString(R.string.toast_check_network)
                else -> context.getString(R.string.system_busy_please_retry)
            }
            // With both a code and a message the result is "text: message", e.g.
            // ERROR_TEXT_TOO_SHORT with "abc" gives "<too short text>: abc". A code alone gives
            // its text, a message alone gives the message, and neither gives the generic
            // generation error.
            readableString = if (readableString != null && message != null) "$readableString: $message"
            else readableString ?: (message ?: context.getString(R.string.translation_generation_error))
            return readableString
        }

    }

}
