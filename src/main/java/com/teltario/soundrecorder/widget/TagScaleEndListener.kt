/*
 * At the end of the scale animation, resets the container scale to 1 on the given widget ids and
 * removes all update and lifecycle listeners from the animator, so later runs do not call them.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context

class TagScaleEndListener(
    private val context: Context,
    private val ids: IntArray,
    private val valueAnimator: ValueAnimator
) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        RecordWidgetClassic.partiallyUpdate(context, ids, TagScaleReset)
        valueAnimator.removeAllUpdateListeners()
        valueAnimator.removeAllListeners()
    }

    override fun onAnimationCancel(animation: Animator) = Unit
    override fun onAnimationRepeat(animation: Animator) = Unit
    override fun onAnimationStart(animation: Animator) = Unit
}
