/*
 * Ends a recording: a canceled one has its file deleted and yields null, and otherwise the
 * controller saves the file and returns its Recording.
 */
package com.teltario.soundrecorder.common.recorder

import com.teltario.soundrecorder.repository.Recording

internal class RecordingFinisher(
    private val isCanceled: Boolean,
    private val controller: RecordController
) {

    suspend operator fun invoke(): Recording? {
        if (isCanceled) {
            controller.deleteFile()
            return null
        }

        return controller.saveFile()
    }

}
