/*
 * Applies the animator's current float value as both the horizontal and vertical scale of the
 * widget container, once for each animation frame.
 */
package com.teltario.soundrecorder.widget

import android.animation.ValueAnimator
import android.widget.RemoteViews
import com.teltario.soundrecorder.R

class TagScaleModifier(
    private val animator: ValueAnimator,
) : (RemoteViews) -> Unit {
	override fun invoke(partiallyUpdate: RemoteViews) {
		val value = animator.animatedValue as Float

		partiallyUpdate.setFloat(R.id.widget_container, "setScaleX", value)
		partiallyUpdate.setFloat(R.id.widget_container, "setScaleY", value)
	}
}
