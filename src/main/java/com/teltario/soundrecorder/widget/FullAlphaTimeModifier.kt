/*
 * Restores the recording time view to full opacity on the widget's RemoteViews.
 */
package com.teltario.soundrecorder.widget

import android.widget.RemoteViews
import com.teltario.soundrecorder.R

object FullAlphaTimeModifier : (RemoteViews) -> Unit {
	override fun invoke(updateTime: RemoteViews) {
		updateTime.setFloat(R.id.widget_time, "setAlpha", 1f)
	}
}
