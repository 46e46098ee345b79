/*
 * Sets the record button's enabled flag and opacity and the title text from one boolean: enabled
 * gives full opacity and the app name, disabled gives 0.3 alpha and a disabled description.
 */
package com.teltario.soundrecorder.widget

import android.content.Context
import android.widget.RemoteViews
import com.teltario.soundrecorder.R

internal class EnableWidgetModifier(
    private val enabled: Boolean,
    private val context: Context,
) : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        val recordButtonAlpha = if (enabled) 1f else 0.3f
        val titleTextResource =
            if (enabled) R.string.title_app_name else R.string.widget_disabled_description
        // setBoolean and setFloat name View setters that are called when the RemoteViews is
        // applied, so the strings must match public methods.
        views.setBoolean(R.id.widget_btn_record, "setEnabled", enabled)
        views.setFloat(R.id.widget_btn_record, "setAlpha", recordButtonAlpha)
        views.setTextViewText(R.id.widget_title, context.getString(titleTextResource))
    }
}
