/*
 * Per-frame modifier that reads the animator's current value for each property by its name. It
 * copies that value onto all of the property's view ids and setter names.
 */
package com.teltario.soundrecorder.widget

import android.animation.ValueAnimator
import android.widget.RemoteViews

internal class StartRecordUpdateModifier(
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>,
    private val valueAnimator: ValueAnimator
) : (RemoteViews) -> Unit {

    override fun invoke(view: RemoteViews) {
        animateProperties.forEach { property ->
            val value = valueAnimator.getAnimatedValue(property.name) as Float
            property.ids.forEach { id ->
                property.methods.forEach { method ->
                    view.setFloat(id, method, value)
                }
            }
        }
    }
}
