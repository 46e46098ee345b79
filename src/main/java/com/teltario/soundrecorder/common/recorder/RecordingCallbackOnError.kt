/*
 * Stops the controller's recording when invoked, passing on the stored error code.
 */
package com.teltario.soundrecorder.common.recorder

internal class RecordingCallbackOnError(
    private val controller: RecordController,
    private val recorderErrorCode: RecorderErrorCode
) {

    suspend operator fun invoke() {
        controller.stopInternal(errorCode = recorderErrorCode)
    }

}
