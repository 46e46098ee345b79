/*
 * Chains two RemoteViews modifiers into one, running the first and then the second on the same
 * views.
 */
package com.teltario.soundrecorder.widget

import android.widget.RemoteViews

class AndThenModifier(
    private val thisAndThen: (RemoteViews) -> Unit,
    private val anotherModifier: (RemoteViews) -> Unit,
) : (RemoteViews) -> Unit {
	override fun invoke(views: RemoteViews) {
		thisAndThen(views)
		anotherModifier(views)
	}
}
