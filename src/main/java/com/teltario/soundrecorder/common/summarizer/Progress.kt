/*
 * Pairs a current position with a total, both in milliseconds, and derives a ratio plus truncated
 * second and minute values.
 */
package com.teltario.soundrecorder.common.summarizer

data class Progress(val currentMillis: Int, val totalMillis: Int) {
    /**
     * A zero total gives 0f; 30000 out of 60000 gives 0.5.
     */
    val factor get() = if (totalMillis == 0) 0f else currentMillis.toFloat() / totalMillis

    /**
     * Integer division truncates: 59999 ms gives 59 s, which gives 0 min.
     */
    val currentSeconds get() = currentMillis / 1000
    val totalSeconds get() = totalMillis / 1000

    val currentMinutes get() = currentSeconds / 60
    val totalMinutes get() = totalSeconds / 60

    val remainingMillis get() = totalMillis - currentMillis
    val remainingSeconds get() = remainingMillis / 1000

    val remainingMinutes get() = remainingSeconds / 60

    operator fun plus(other: Progress): Progress {
        return Progress(
            currentMillis + other.currentMillis,
            totalMillis + other.totalMillis,
        )
    }
}
