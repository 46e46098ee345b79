/*
 * Sets up the first frame of the start-record animation. The temporary views become VISIBLE, and
 * each animated property's first keyframe value is applied to every listed view id through every
 * listed setter name.
 */
package com.teltario.soundrecorder.widget

import android.view.View
import android.widget.RemoteViews

internal class StartRecordStartModifier(
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>
) : (RemoteViews) -> Unit {

    override fun invoke(view: RemoteViews) {
        temporaryVisibleViewIds.forEach { viewId ->
            view.setViewVisibility(viewId, View.VISIBLE)
        }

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
