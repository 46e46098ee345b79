/*
 * Lists the ways a transcription can fail as a closed set, so a when over TranscriptError can
 * cover every case; some cases carry a message and billing failures sit under their own sealed
 * branch.
 */
package com.teltario.soundrecorder.common.transcriptor

sealed class TranscriptError {
    data class Unknown(val message: String) : TranscriptError() { }
    data object Timeout : TranscriptError()
    data class MissingKeys(val message: String) : TranscriptError() { }
    data object NoNetwork : TranscriptError()
    data object Cancelled : TranscriptError()
    data object ServiceNoLongerAvailable : TranscriptError()

    sealed class Billing : TranscriptError() {
        data object PendingDeductList : Billing()
        data object NoBillsError : Billing()
        data object NoEnoughBillPoints : Billing()
        data object ServiceSuspended : Billing()//服务终止
        data object NotUsable : Billing()
        /**
         * A separate type from the top-level Unknown, so matching TranscriptError.Unknown does not
         * catch billing failures.
         */
        data class Unknown(val message: String) : Billing()

    }

    data class Server(val message: String) : TranscriptError()
}
