/*
 * Writes the spannable into the widget time view, then runs the extra modifier on the same
 * RemoteViews when one was given.
 */
package com.teltario.soundrecorder.widget

import android.text.Spannable
import android.widget.RemoteViews
import com.teltario.soundrecorder.R

internal class UpdateTimeModifier(
    private val spannable: Spannable,
    private val extraModifier: ((RemoteViews) -> Unit)?
) : Function1<RemoteViews, Unit> {
    override fun invoke(remoteViews: RemoteViews) {
        remoteViews.setTextViewText(R.id.widget_time, spannable)
        extraModifier?.invoke(remoteViews)
    }
}
