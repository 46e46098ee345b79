/*
 * Sets the record button's enabled flag and opacity, and the widget title text, according to
 * whether the widget is enabled.
 */
package com.teltario.soundrecorder.widget

import android.content.Context
import android.widget.RemoteViews
import com.teltario.soundrecorder.R

class EnableWidgetModifier(
    private val enabled: Boolean,
    private val context: Context,
) : (RemoteViews) -> Unit {
	override fun invoke(partiallyUpdate: RemoteViews) {
		// A disabled widget shows the button at 30% opacity and shows a disabled description in
		// place of the app name.
		val alpha = if (enabled) 1f else 0.3f
		val titleRes = if (enabled) {
			R.string.title_app_name
		} else {
			R.string.widget_disabled_description
		}

		partiallyUpdate.setBoolean(R.id.widget_btn_record, "setEnabled", enabled)
		partiallyUpdate.setFloat(R.id.widget_btn_record, "setAlpha", alpha)
		partiallyUpdate.setTextViewText(R.id.widget_title, context.getString(titleRes))
	}
}
