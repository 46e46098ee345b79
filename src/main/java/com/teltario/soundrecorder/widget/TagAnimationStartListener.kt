/*
 * When a tag animation starts, turns off spannable time text and redraws the current progress
 * dimmed through TagTimeDimmed; TagAnimationEndListener undoes both.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.content.Context

class TagAnimationStartListener(
    private val context: Context
): Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        val recorderWidget = RecordWidgetClassic
        recorderWidget.useSpannable = false
        recorderWidget.updateTime(context, recorderWidget.progressMillisecond, TagTimeDimmed)
    }

    override fun onAnimationEnd(animation: Animator) = Unit
    override fun onAnimationCancel(animation: Animator) = Unit
    override fun onAnimationRepeat(animation: Animator) = Unit

}
