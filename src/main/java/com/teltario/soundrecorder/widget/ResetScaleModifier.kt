/*
 * Returns the widget container to its normal size by setting both scale factors back to 1.
 */
package com.teltario.soundrecorder.widget

import android.widget.RemoteViews
import com.teltario.soundrecorder.R

object ResetScaleModifier : (RemoteViews) -> Unit {
	override fun invoke(partiallyUpdate: RemoteViews) {
		partiallyUpdate.setFloat(R.id.widget_container, "setScaleX", 1f)
		partiallyUpdate.setFloat(R.id.widget_container, "setScaleY", 1f)
	}
}
