package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.common.tools.Progress

/**
 * Returns the target progress, or the fallback progress if the target is null.
 */
internal suspend fun TranscriptFileFragment.progressFallback(target: Progress?, fallback: Progress?): Progress? {
    // Null only when both target and fallback are null.
    return target ?: fallback
}
