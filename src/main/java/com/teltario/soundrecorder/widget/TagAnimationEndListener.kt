/*
 * Restores the widget time display when a tag animation finishes: it turns spannable text back on,
 * redraws the current progress at full opacity, and removes all listeners, itself included, from
 * the animator.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context

class TagAnimationEndListener(
    private val context: Context,
    private val valueAnimator: ValueAnimator
): Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = Unit
    override fun onAnimationEnd(animation: Animator) {
        val recorderWidget = RecordWidgetClassic
        recorderWidget.useSpannable = true
        recorderWidget.updateTime(context, recorderWidget.progressMillisecond, TagTimeFull)
        valueAnimator.removeAllListeners()
        // The shared animator reference is cleared only if it still points to this animation, so a
        // newer animator started in the meantime is kept.
        if (recorderWidget.animator == valueAnimator) {
            recorderWidget.animator = null
        }
    }

    override fun onAnimationCancel(animation: Animator) = Unit
    override fun onAnimationRepeat(animation: Animator) = Unit

}
