/*
 * Sets widget_time to the given spannable, then runs the optional extra modifier on the same
 * RemoteViews.
 */
package com.teltario.soundrecorder.widget

import android.text.Spannable
import android.widget.RemoteViews
import com.teltario.soundrecorder.R

internal class UpdateTimeModifier(
    private val spannable: Spannable,
    private val extraModifier: ((RemoteViews) -> Unit)?
) : (RemoteViews) -> Unit {

    override fun invoke(view: RemoteViews) {
        view.setTextViewText(R.id.widget_time, spannable)
        // Runs after the time text is set, so it can change widget_time too. A null modifier is
        // skipped.
        extraModifier?.invoke(view)
    }
}
