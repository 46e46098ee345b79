/*
 * Undoes the message display: every temporary view is set to GONE, and each animated property's
 * defaultValue is written back.
 */
package com.teltario.soundrecorder.widget

import android.view.View
import android.widget.RemoteViews

internal class MessageEndModifier(
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>
) : (RemoteViews) -> Unit {

    override fun invoke(view: RemoteViews) {
        temporaryVisibleViewIds.forEach { viewId ->
            view.setViewVisibility(viewId, View.GONE)
        }

        // The loops are nested, so a property with 2 ids and 2 method names issues 4 setFloat
        // calls, all with defaultValue.
        animateProperties.forEach { property ->
            property.ids.forEach { id ->
                property.methods.forEach { method ->
                    view.setFloat(id, method, property.defaultValue)
                }
            }
        }
    }
}
