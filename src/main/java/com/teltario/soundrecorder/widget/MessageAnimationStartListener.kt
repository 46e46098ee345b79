/*
 * When the message animation begins, sends one partial update to the widgets. The update combines
 * the caller's uiModifier with MessageShowAndThenModifier through RecordWidgetClassic.andThen.
 * That modifier shows the temporary views, fills in the message and seeds properties from their
 * first keyframe. The other callbacks do nothing.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.content.Context
import android.widget.RemoteViews

internal class MessageAnimationStartListener(
    private val context: Context,
    private val widgetIds: IntArray,
    private val uiModifier: (RemoteViews) -> Unit,
    private val temporaryVisibleViewIds: Set<Int>,
    private val message: WidgetMessage,
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>
) : Animator.AnimatorListener {

    override fun onAnimationStart(p0: Animator) {
        RecordWidgetClassic.partiallyUpdate(context, widgetIds,
            RecordWidgetClassic.andThen(
                uiModifier,
                MessageShowAndThenModifier(temporaryVisibleViewIds, context, message, animateProperties)
            )
        )
    }

    override fun onAnimationCancel(p0: Animator) {

    }

    override fun onAnimationRepeat(p0: Animator) {

    }

    override fun onAnimationEnd(p0: Animator) {

    }
}
