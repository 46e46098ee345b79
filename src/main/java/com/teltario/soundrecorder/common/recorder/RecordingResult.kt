/*
 * Describes how a recording session ended: saved, failed with an error code, or cancelled. Every
 * outcome keeps the RecordParams it was started with.
 */
package com.teltario.soundrecorder.common.recorder

import com.teltario.soundrecorder.repository.Recording

sealed class RecordingResult {

    /**
     * The exhaustive when over the sealed subclasses lets callers read the params without matching
     * on the subtype, and any new subclass must add a branch here.
     */
    val recordParams: RecordParams
        get() {
            return when (this) {
                is Error -> params
                is Saved -> params
                is Cancelled -> params
            }
        }

    data class Saved(val params: RecordParams, val recording: Recording, val isTimesUp: Boolean = false) : RecordingResult()
    data class Error(
        val params: RecordParams,
        val recording: Recording?,
        val errorCode: RecorderErrorCode
    ) : RecordingResult()

    data class Cancelled(val params: RecordParams) : RecordingResult()

}
