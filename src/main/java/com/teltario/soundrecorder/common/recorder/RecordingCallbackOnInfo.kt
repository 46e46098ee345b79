/*
 * Stops the controller's recording through stopInternal(true) when invoked.
 */
package com.teltario.soundrecorder.common.recorder

internal class RecordingCallbackOnInfo(
    private val controller: RecordController
) {

    suspend operator fun invoke() {
        controller.stopInternal(true)
    }

}
