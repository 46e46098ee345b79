/*
 * Multiplies a seconds count by 1000 and passes it to RecordWidget.updateTime.
 */
package com.teltario.soundrecorder

import com.teltario.soundrecorder.widget.RecordWidget

class OnCreateTimeUpdater {
    suspend operator fun invoke(seconds: Long) {
        RecordWidget.updateTime(seconds * 1000L, null)
    }
}
