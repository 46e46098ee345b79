/*
 * When the tag animation starts, this turns off spannable time text and redraws the current time
 * at half opacity; TagAnimationEndListener undoes both.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.content.Context

class TagAnimationStartListener(
    private val context: Context,
) : Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator) {
		RecordWidgetRog.useSpannable = false
		RecordWidgetRog.updateTime(context, RecordWidgetRog.progressMillisecond, HalfAlphaTimeModifier)
	}

	override fun onAnimationEnd(animation: Animator) {
	}

	override fun onAnimationCancel(animation: Animator) {
	}

	override fun onAnimationRepeat(animation: Animator) {
	}
}
