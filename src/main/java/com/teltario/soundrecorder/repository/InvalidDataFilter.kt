/*
 * Flags a recording with a non-positive duration or a missing file, or, when checking is on, a
 * duration unlike the one read from the file.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.utils.readAudioDurationMs

internal class InvalidDataFilter(private val needDurationCheck: Boolean) : (Recording) -> Boolean {
    override fun invoke(data: Recording) = data.duration <= 0 || !data.file.exists()
            || (needDurationCheck && data.duration != data.path.readAudioDurationMs())
}
