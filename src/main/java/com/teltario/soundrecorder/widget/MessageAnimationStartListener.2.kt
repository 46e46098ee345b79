/*
 * Listener for the message animation, and only its start callback does any work. When the animator
 * starts, it sends one partial update to the given widgets. That update combines the caller's
 * uiModifier with MessageAnimationAndThenModifier, so the message title, image and first keyframe
 * values go out together with the caller's changes.
 */
package com.teltario.soundrecorder.widget

import android.animation.Animator
import android.content.Context
import android.widget.RemoteViews
import com.teltario.soundrecorder.widget.RecordWidgetRog.Companion.andThen

/*
    Listener used for the animation showing
    a message with its title and image.
 */
class MessageAnimationStartListener(
    private val context: Context,
    private val widgetIds: IntArray,
    private val uiModifier: (RemoteViews) -> Unit,
    private val temporaryVisibleViewIds: Set<Int>,
    private val message: WidgetMessage,
    private val animateProperties: List<RecordWidgetRog.AnimateProperty>
) : Animator.AnimatorListener {
    /**
     * Both modifiers are joined into a single function, so the widgets get one partial update here
     * rather than two.
     */
    override fun onAnimationStart(animation: Animator) {
        // Set the state when start animation
        RecordWidgetRog.partiallyUpdate(
            context,
            widgetIds,
            uiModifier.andThen(
                MessageAnimationAndThenModifier(
                    temporaryVisibleViewIds,
                    context,
                    message,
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
