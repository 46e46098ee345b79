/*
 * Combines two modifiers into one that applies the first to the same RemoteViews, then the second.
 */
package com.teltario.soundrecorder.widget

import android.widget.RemoteViews

internal class AndThenModifier(
    private val thisAndThen: RemoteViewsModifier,
    private val anotherModifier: RemoteViewsModifier
) : RemoteViewsModifier {
    override fun invoke(views: RemoteViews) {
        thisAndThen(views)
        anotherModifier(views)
    }
}
