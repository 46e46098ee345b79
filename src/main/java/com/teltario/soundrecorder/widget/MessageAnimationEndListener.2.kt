/*
 * Cleans up after the message animation. When the animator ends, one partial update hides the
 * temporary views and resets the animated properties. Then every update and lifecycle listener is
 * stripped from the animator. The start, cancel and repeat callbacks do nothing.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context

class MessageAnimationEndListener(
    private val context: Context,
    private val widgetIds: IntArray,
    private val animator: ValueAnimator,
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetRog.AnimateProperty>
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Restore all views when animation is done
        RecordWidgetRog.partiallyUpdate(
            context,
            widgetIds,
            MessageAnimationPartialUpdate(
                temporaryVisibleViewIds,
                animateProperties
            )
        )

        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        // Clear the shared field only while it still points at this animator, so a newer animation
        // stored there meanwhile is kept.
        if (RecordWidgetRog.animator == animator)
            RecordWidgetRog.animator = null
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
