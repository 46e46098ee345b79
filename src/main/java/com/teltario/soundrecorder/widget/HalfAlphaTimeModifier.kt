/*
 * Dims the recording time view to half opacity on the widget's RemoteViews.
 */
package com.teltario.soundrecorder.widget

import android.widget.RemoteViews
import com.teltario.soundrecorder.R

object HalfAlphaTimeModifier : (RemoteViews) -> Unit {
	override fun invoke(updateTime: RemoteViews) {
		updateTime.setFloat(R.id.widget_time, "setAlpha", 0.5f)
	}
}
