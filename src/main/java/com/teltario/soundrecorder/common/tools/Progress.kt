/*
 * Holds elapsed and total time in milliseconds and derives seconds, minutes, remaining time and a
 * completion fraction by truncating integer division.
 */
package com.teltario.soundrecorder.common.tools

import java.io.Serializable

/**
 * An integer data class for tracking the time progress of an operation.
 */
data class Progress(
    val currentMillis: Int,
    val totalMillis: Int,
): Serializable {
    /**
     * Returns 0 instead of dividing by zero; 1500 of 6000 ms gives 0.25.
     */
    val factor: Float
        get() = if (totalMillis == 0) 0f else currentMillis.toFloat() / totalMillis

    val currentSeconds: Int
        get() = currentMillis / 1000

    val totalSeconds: Int
        get() = totalMillis / 1000

    val currentMinutes: Int
        get() = currentSeconds / 60

    val totalMinutes: Int
        get() = totalSeconds / 60

    val remainingMillis: Int
        get() = totalMillis - currentMillis

    val remainingSeconds: Int
        get() = remainingMillis / 1000

    val remainingMinutes: Int
        get() = remainingSeconds / 60

    /**
     * Sums both fields, so (1000, 4000) + (500, 2000) gives (1500, 6000).
     */
    operator fun plus(other: Progress): Progress =
        Progress(currentMillis + other.currentMillis, totalMillis + other.totalMillis)
}
