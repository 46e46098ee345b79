/*
 * When the start-record animation ends, applies StartRecordEndModifier to the widgets to hide the
 * temporary views and restore property defaults. It then strips every listener from the animator.
 * RecordWidgetClassic.animator is cleared only while it still refers to this animator.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context

internal class StartRecordAnimationEndListener(
    private val context: Context,
    private val widgetIds: IntArray,
    private val valueAnimator: ValueAnimator,
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator) {
        RecordWidgetClassic.partiallyUpdate(context, widgetIds,
            StartRecordEndModifier(temporaryVisibleViewIds, animateProperties))

        // Update and lifecycle listeners, this one included, are all removed, so none fire on a
        // later run of this animator.
        valueAnimator.removeAllUpdateListeners()
        valueAnimator.removeAllListeners()
        // An animator that has replaced this one in the shared field is left in place.
        if (RecordWidgetClassic.animator == valueAnimator) {
            RecordWidgetClassic.animator = null
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
