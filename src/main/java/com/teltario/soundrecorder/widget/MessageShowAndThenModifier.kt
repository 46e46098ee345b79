/*
 * Prepares the widgets for a message. It makes the temporary views VISIBLE and sets the info title
 * from the message's string resource and the info image from its drawable resource. It then seeds
 * every animated property with the value of its first keyframe on each listed view id and setter
 * name.
 */
package com.teltario.soundrecorder.widget

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.teltario.soundrecorder.R

internal class MessageShowAndThenModifier(
    private val temporaryVisibleViewIds: Set<Int>,
    private val context: Context,
    private val message: WidgetMessage,
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>
) : (RemoteViews) -> Unit {

    override fun invoke(view: RemoteViews) {
        temporaryVisibleViewIds.forEach { viewId ->
            view.setViewVisibility(viewId, View.VISIBLE)
        }

        // The string is resolved here with the given context, so the RemoteViews carries finished
        // text.
        view.setTextViewText(R.id.widget_info_title, context.getString(message.stringResId))
        view.setImageViewResource(R.id.widget_info_image, message.drawableResId)

        animateProperties.forEach { property ->
            // use first keyFrames value as the starting state
            val propertyValue = property.keyFrames.first().value as Float
            property.ids.forEach { id ->
                property.methods.forEach { method ->
                    view.setFloat(id, method, propertyValue)
                }
            }
        }
    }
}
