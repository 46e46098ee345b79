/*
 * Each message pairs a title string resource with a drawable, which
 * MessageAnimationAndThenModifier puts into the info views.
 */
package com.teltario.soundrecorder.widget

import com.teltario.soundrecorder.R

enum class WidgetMessage(
    val stringResId: Int,
    val drawableResId: Int
) {
    SAVED(R.string.widget_saved_message, R.drawable.widget_saved),
    CANCELED(R.string.widget_deleted_message, R.drawable.widget_deleted)
}
