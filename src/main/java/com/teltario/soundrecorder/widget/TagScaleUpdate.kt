/*
 * Applies the animator's current value as a uniform X and Y scale of the widget container; the
 * animator must produce Float values, or the cast throws.
 */
package com.teltario.soundrecorder.widget

import android.animation.ValueAnimator
import android.widget.RemoteViews
import com.teltario.soundrecorder.R

private class TagScaleUpdate(private val valueAnimator: ValueAnimator) : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        val scale = valueAnimator.animatedValue as Float
        views.setFloat(R.id.widget_container, "setScaleX", scale)
        views.setFloat(R.id.widget_container, "setScaleY", scale)
    }
}
