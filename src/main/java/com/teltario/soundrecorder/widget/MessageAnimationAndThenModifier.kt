/*
 * Sets the widget to the first frame of the message animation: it shows the temporary views, fills
 * the info title and image from the message, then writes each animated property's first keyframe
 * value to every listed view id through every listed setter.
 */
package com.teltario.soundrecorder.widget

import android.content.Context
import android.view.View.VISIBLE
import android.widget.RemoteViews
import com.teltario.soundrecorder.R

internal class MessageAnimationAndThenModifier(
    private val temporaryVisibleViewIds: Set<Int>,
    private val context: Context,
    private val message: WidgetMessage,
    private val animateProperties: List<RecordWidgetRog.AnimateProperty>
) : Function1<RemoteViews, Unit> {
    override fun invoke(remoteViews: RemoteViews) {
        // Make many view visible
        temporaryVisibleViewIds.forEach { remoteViews.setViewVisibility(it, VISIBLE) }

        // Update title and image
        remoteViews.setTextViewText(R.id.widget_info_title, context.getString(message.stringResId))
        remoteViews.setImageViewResource(R.id.widget_info_image, message.drawableResId)

        // Update all views to state when animation start
        animateProperties.forEach {
            // The keyFrames list must not be empty and its first value must be a Float, or this
            // line throws.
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
