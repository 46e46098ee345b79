/*
 * Predicate over widget-state map entries that is true only when the entry's widget id is in
 * appWidgetIds.
 */
package com.teltario.soundrecorder.widget

import com.teltario.soundrecorder.common.recorder.RecorderState

internal class OnDeletedFilter(
    private val appWidgetIds: IntArray
) : Function1<Map.Entry<Int, RecorderState?>, Boolean> {
    override fun invoke(entry: Map.Entry<Int, RecorderState?>): Boolean = entry.key in appWidgetIds
}
