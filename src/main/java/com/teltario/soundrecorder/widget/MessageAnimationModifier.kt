/*
 * Copies the animator's current named float values onto widget views. For each property, every
 * listed view id gets every listed setter called with that value, so each named animated value
 * must be a Float.
 */
package com.teltario.soundrecorder.widget

import android.animation.ValueAnimator
import android.widget.RemoteViews

class MessageAnimationModifier(
    private val animateProperties: List<RecordWidgetRog.AnimateProperty>,
    private val animator: ValueAnimator,
) : (RemoteViews) -> Unit {
	override fun invoke(partiallyUpdate: RemoteViews) {
		for (property in animateProperties) {
			val value = animator.getAnimatedValue(property.name) as Float
			for (id in property.ids) {
				for (method in property.methods) {
					partiallyUpdate.setFloat(id, method, value)
				}
			}
		}
	}
}
