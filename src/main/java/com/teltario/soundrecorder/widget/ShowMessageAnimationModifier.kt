/*
 * Copies the animator's current value for each named property onto every listed view through every
 * listed float setter, so one RemoteViews update reflects one animation frame.
 */
package com.teltario.soundrecorder.widget

import android.animation.ValueAnimator
import android.widget.RemoteViews

internal class ShowMessageAnimationModifier(
    private val animateProperties: List<RecordWidgetClassic.AnimateProperty>,
    private val valueAnimator: ValueAnimator
) : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        animateProperties.forEach { animateProperty ->
            val progress = valueAnimator.getAnimatedValue(animateProperty.name) as Float
            animateProperty.ids.forEach { id ->
                animateProperty.methods.forEach { method ->
                    views.setFloat(id, method, progress)
                }
            }
        }
    }
}
