/*
 * Returns the recording time text to full opacity; TagAnimationEndListener applies it when tagging
 * finishes.
 */
package com.teltario.soundrecorder.widget

import android.widget.RemoteViews
import com.teltario.soundrecorder.R

internal object TagTimeFull : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        views.setFloat(R.id.widget_time, "setAlpha", 1f)
    }
}
