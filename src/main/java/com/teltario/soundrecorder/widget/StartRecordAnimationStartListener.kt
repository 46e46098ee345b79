/*
 * When the start-record animation begins, sends one partial update to the widgets. The update
 * combines the caller's uiModifier with StartRecordStartModifier, which shows the temporary views
 * and sets each property to its first keyframe value. The remaining callbacks do nothing.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.content.Context
import android.widget.RemoteViews

internal class StartRecordAnimationStartListener(
    private val context: Context,
    private val widgetIds: IntArray,
    private val uiModifier: (RemoteViews) -> Unit,
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>
) : Animator.AnimatorListener {

    override fun onAnimationStart(p0: Animator) {
        RecordWidgetClassic.partiallyUpdate(context, widgetIds,
            RecordWidgetClassic.andThen(
                uiModifier,
                StartRecordStartModifier(temporaryVisibleViewIds, animateProperties)
            ))
    }

    /**
     * Empty because a cancelled ValueAnimator still calls onAnimationEnd on its listeners.
     */
    override fun onAnimationCancel(p0: Animator) {

    }

    override fun onAnimationRepeat(p0: Animator) {

    }

    override fun onAnimationEnd(p0: Animator) {

    }
}
