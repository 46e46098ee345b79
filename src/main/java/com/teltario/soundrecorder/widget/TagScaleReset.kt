/*
 * Returns the widget container to its natural size by setting both scale factors to 1, undoing
 * TagScaleUpdate.
 */
package com.teltario.soundrecorder.widget

import android.widget.RemoteViews
import com.teltario.soundrecorder.R

internal object TagScaleReset : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        views.setFloat(R.id.widget_container, "setScaleX", 1f)
        views.setFloat(R.id.widget_container, "setScaleY", 1f)
    }
}
