/*
 * Stores a Progress as the text "current/total" and parses it back, mapping null to null in both
 * directions.
 */
package com.teltario.soundrecorder.repository

import androidx.room.TypeConverter
import com.teltario.soundrecorder.common.tools.Progress

class ProgressConverter {
    @TypeConverter
    fun fromProgress(progress: Progress?): String? {
        return progress?.let { "${it.currentMillis}/${it.totalMillis}" }
    }

    @TypeConverter
    fun toProgress(progress: String?): Progress? {
        if(progress == null) return null

        return try {
            progress.split("/")
                .map { it.toInt() }
                .let { (currentMillis, totalMillis) ->
                    Progress(currentMillis, totalMillis)
                }
        } catch (e: Exception) {
            Progress(0, 0)
        }
    }
}
