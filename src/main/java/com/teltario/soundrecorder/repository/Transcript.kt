package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.tools.Progress
import java.io.Serializable

/**
 * Implements Serializable, so every non-null field value, Progress included, must also be
 * serializable.
 */
data class Transcript(
    val id: Long = 0,
    val language: String,
    val recordingId: Long,
    val lastModified: Long = -1,
    val progress: Progress? = null,
    val xfyunOrderId: String? = null
) : Serializable
