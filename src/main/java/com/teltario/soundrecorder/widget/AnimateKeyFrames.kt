/*
 * Builds an animator keyframe array from a flat list of alternating time and value entries,
 * turning each time in seconds into a fraction of the total duration.
 */
package com.teltario.soundrecorder.widget

import android.animation.Keyframe

class AnimateKeyFrames(
    private val secondValuePairs: List<Float>,
    private val durationSecond: Float,
) : () -> Array<Keyframe> {
	override fun invoke(): Array<Keyframe> {
		var keyframes = secondValuePairs
			.chunked(2)
			.map {
				// Example: the entries 0.5, 2 with a 2-second duration give a keyframe at fraction
				// 0.25 holding 2.
				Keyframe.ofFloat(it[0] / durationSecond, it[1])
			}
		// Pad the keyframes so they cover the whole 0..1 fraction range
		if (keyframes.first().fraction > 0f)
			// The added start keyframe repeats the first value, so the property holds steady until
			// the first listed time.
			keyframes = listOf(Keyframe.ofFloat(0f, keyframes.first().value as Float)) + keyframes
		if (keyframes.last().fraction < 1f)
			keyframes = keyframes + listOf(Keyframe.ofFloat(1f, keyframes.last().value as Float))
		return keyframes.toTypedArray()
	}
}
