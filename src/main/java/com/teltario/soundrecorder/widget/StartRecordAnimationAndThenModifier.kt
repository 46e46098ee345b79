/*
 * Sets the widget to the first frame of the start-record animation. It shows the temporary views
 * and writes each property's first keyframe value, as a Float, to every listed id and setter
 * method. Unlike the message version, it changes no text or image.
 */
package com.teltario.soundrecorder.widget

import android.view.View.VISIBLE
import android.widget.RemoteViews

internal class StartRecordAnimationAndThenModifier(
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetRog.AnimateProperty>
) : Function1<RemoteViews, Unit> {
    override fun invoke(remoteViews: RemoteViews) {
        // Make many view visible
        temporaryVisibleViewIds.forEach { remoteViews.setViewVisibility(it, VISIBLE) }

        // Update all views to state when animation start
        animateProperties.forEach {
            // This throws if keyFrames is empty or its first value is not a Float.
            val value = it.keyFrames.first().value as Float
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
