/*
 * Waits for a scale animation to end, then resets the widget container's scale through
 * RecordWidgetRog.partiallyUpdate and removes all update and lifecycle listeners from the
 * animator.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context

class ScaleAnimationEndListener(
    private val context: Context,
    private val ids: IntArray,
    private val thisApply: ValueAnimator,
) : Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator) = Unit

	override fun onAnimationEnd(animation: Animator) {
		RecordWidgetRog.partiallyUpdate(context, ids, ResetScaleModifier)
		thisApply.removeAllUpdateListeners()
		thisApply.removeAllListeners()
	}

	override fun onAnimationCancel(animation: Animator) = Unit

	override fun onAnimationRepeat(animation: Animator) = Unit
}
