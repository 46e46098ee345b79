/*
 * Builds a Recording from the pair's file path only; the Long is ignored.
 */
package com.teltario.soundrecorder.repository

import java.io.File

internal object PairToRecording : (Pair<out File, Long>) -> Recording {
    override fun invoke(file: Pair<out File, Long>) = Recording(path = file.first.path)
}
