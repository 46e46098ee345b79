/*
 * Listener for the start-record animation, and only onAnimationStart does any work. At the start
 * it pushes one partial update to the given widgets. That update combines the caller's uiModifier
 * with StartRecordAnimationAndThenModifier, so the temporary views and first keyframe values are
 * applied together with the caller's changes.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.content.Context
import android.widget.RemoteViews
import com.teltario.soundrecorder.widget.RecordWidgetRog.Companion.andThen

/*
    Listener used for the start record animation.
 */
class StartRecordAnimationStartListener(
    private val context: Context,
    private val widgetIds: IntArray,
    private val uiModifier: (RemoteViews) -> Unit,
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetRog.AnimateProperty>
) : Animator.AnimatorListener {
    /**
     * The combined modifier is sent as a single partial update, not as two separate ones.
     */
    override fun onAnimationStart(animation: Animator) {
        // Set the state when start animation
        RecordWidgetRog.partiallyUpdate(
            context,
            widgetIds,
            uiModifier.andThen(
                StartRecordAnimationAndThenModifier(
                    temporaryVisibleViewIds,
                    animateProperties
                )
            )
        )
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
