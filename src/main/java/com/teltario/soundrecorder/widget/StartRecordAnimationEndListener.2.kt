/*
 * Cleans up after the start-record animation. When the animator ends,
 * StartRecordAnimationPartialUpdate hides the temporary views and resets the properties to their
 * defaults. Then all update and lifecycle listeners are removed from the animator. The other
 * callbacks are empty.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context

class StartRecordAnimationEndListener(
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
            StartRecordAnimationPartialUpdate(
                temporaryVisibleViewIds,
                animateProperties
            )
        )

        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        // Only reset the shared field if it still holds this animator; a newer animation may have
        // replaced it.
        if (RecordWidgetRog.animator == animator)
            RecordWidgetRog.animator = null
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
