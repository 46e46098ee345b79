/*
 * Dims the recording time text to half opacity while a tag animation runs.
 */
package com.teltario.soundrecorder.widget

import android.widget.RemoteViews
import com.teltario.soundrecorder.R

internal object TagTimeDimmed : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        views.setFloat(R.id.widget_time, "setAlpha", .5f)
    }
}
