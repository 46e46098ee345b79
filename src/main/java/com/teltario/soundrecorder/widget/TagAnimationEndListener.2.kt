/*
 * When the tag animation ends, this turns spannable time text back on, redraws the time at full
 * opacity and detaches its listeners.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context

class TagAnimationEndListener(
    private val context: Context,
    private val thisApply: ValueAnimator,
) : Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator) {
	}

	override fun onAnimationEnd(animation: Animator) {
		RecordWidgetRog.useSpannable = true
		RecordWidgetRog.updateTime(context, RecordWidgetRog.progressMillisecond, FullAlphaTimeModifier)
		thisApply.removeAllListeners()
		// The shared animator is cleared only if it still refers to this one, so a newer animation
		// started meanwhile is kept.
		if (RecordWidgetRog.animator == thisApply) {
			RecordWidgetRog.animator = null
		}
	}

	override fun onAnimationCancel(animation: Animator) {
	}

	override fun onAnimationRepeat(animation: Animator) {
	}
}
