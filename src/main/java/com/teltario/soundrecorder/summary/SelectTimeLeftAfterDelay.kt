/*
 * Waits one second, then selects the time-left text if it is visible, since a marquee TextView
 * scrolls only while selected.
 */
package com.teltario.soundrecorder.summary

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun selectTimeLeftAfterDelay(activity: SummaryActivity) {
    delay(1000)
    if (activity.binding.tvTimeLeft.visibility == View.VISIBLE) {
        activity.binding.tvTimeLeft.isSelected = true
    }
}
