/*
 * Tests a widget-id-to-state map entry and returns true only when its key is in the given id
 * array.
 */
package com.teltario.soundrecorder.widget

import com.teltario.soundrecorder.common.recorder.RecorderState

internal class DeletedWidgetFilter(private val appWidgetIds: IntArray) :
    (Map.Entry<Int, RecorderState?>) -> Boolean {

    override fun invoke(entry: Map.Entry<Int, RecorderState?>): Boolean {
        // This is a linear scan of the array, and the state value, even null, is ignored.
        return appWidgetIds.contains(entry.key)
    }
}
