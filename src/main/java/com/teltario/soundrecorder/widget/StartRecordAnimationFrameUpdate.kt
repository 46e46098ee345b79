/*
 * Per-frame modifier for the start-record animation. For each property, it reads the animator's
 * current value by name and writes it to every listed view id through every listed setter.
 */
package com.teltario.soundrecorder.widget

import android.animation.ValueAnimator
import android.widget.RemoteViews

internal class StartRecordAnimationFrameUpdate(
    private val animateProperties: List<RecordWidgetRog.AnimateProperty>,
    private val animator: ValueAnimator
) : Function1<RemoteViews, Unit> {
    override fun invoke(remoteViews: RemoteViews) {
        animateProperties.forEach {
            // The name must match one of the animator's Float-valued holders; otherwise the value
            // is null or not a Float, and the cast throws.
            val value = animator.getAnimatedValue(it.name) as Float
            it.ids.forEach { id ->
                it.methods.forEach { method ->
                    remoteViews.setFloat(
                        id,
                        method,
                        value
                    )
                }
            }
        }
    }
}
