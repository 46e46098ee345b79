/*
 * Turns a flat list of alternating time-in-seconds and value entries into Android keyframes,
 * dividing each time by the total duration to get a fraction.
 */
package com.teltario.soundrecorder.widget

import android.animation.Keyframe

internal class AnimatePropertyKeyFrames(
    private val secondValuePairs: List<Float>,
    private val durationSecond: Float
) : () -> Array<Keyframe> {

    override fun invoke(): Array<Keyframe> = secondValuePairs.chunked(2)
        .map { pair -> Keyframe.ofFloat(pair[0] / durationSecond, pair[1]) }.let {
            // Pads with copies of the first and last values at fractions 0 and 1, so [1, 5, 2, 9]
            // over 4 s gives 0→5, 0.25→5, 0.5→9, 1→9.
            if (it.first().fraction > 0) listOf(Keyframe.ofFloat(0f, it.first().value as Float)) + it else it
        }.let {
            if (it.last().fraction < 1) it + listOf(Keyframe.ofFloat(1f, it.last().value as Float)) else it
        }.toTypedArray()
}
