/*
 * Restores the widget after the start-record animation. It hides each temporary view and writes
 * each animated property's defaultValue to every listed view id through every listed setter
 * method.
 */
package com.teltario.soundrecorder.widget

import android.view.View.GONE
import android.widget.RemoteViews

internal class StartRecordAnimationPartialUpdate(
    private val temporaryVisibleViewIds: Set<Int>,
    private val animateProperties: List<RecordWidgetRog.AnimateProperty>
) : Function1<RemoteViews, Unit> {
    override fun invoke(remoteViews: RemoteViews) {
        // Make many view hide
        temporaryVisibleViewIds.forEach { remoteViews.setViewVisibility(it, GONE) }

        // Update all views to it's default value
        animateProperties.forEach {
            it.ids.forEach { id ->
                it.methods.forEach { method ->
                    remoteViews.setFloat(
                        id,
                        method,
                        it.defaultValue
                    )
                }
            }
        }
    }
}
