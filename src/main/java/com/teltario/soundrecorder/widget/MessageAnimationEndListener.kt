/*
 * When the message animation finishes, applies MessageEndModifier to the widgets to hide the
 * temporary views and reset animated properties, then detaches every listener from the animator.
 * The shared RecordWidgetClassic.animator field is cleared only while it still refers to this
 * animator.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context

internal class MessageAnimationEndListener(
    private val context: Context,
    private val widgetIds: IntArray,
    private val valueAnimator: ValueAnimator,
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator) {
        // Reset the temporary views and animated properties to their defaults
        RecordWidgetClassic.partiallyUpdate(context, widgetIds,
            MessageEndModifier(temporaryVisibleViewIds, animateProperties)
        )

        // Both update and lifecycle listeners, this one included, are removed, so the animator
        // carries no callbacks into a later run.
        valueAnimator.removeAllUpdateListeners()
        valueAnimator.removeAllListeners()
        // This is an identity check, so a different animator already stored in the shared field is
        // kept.
        if (RecordWidgetClassic.animator == valueAnimator) {
            RecordWidgetClassic.animator = null
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    /**
     * Left empty because a cancelled ValueAnimator still calls onAnimationEnd, where cleanup runs.
     */
    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
