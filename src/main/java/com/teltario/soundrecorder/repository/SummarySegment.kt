/*
 * Models one summary entry, a title or a timestamped paragraph, and converts it to a one-line
 * stored form with a TITLE_ prefix for titles, back again, and to a display form showing the
 * formatted timestamp.
 */
package com.teltario.soundrecorder.repository

import com.teltario.soundrecorder.common.utils.Utils

data class SummarySegment(val timestamp: Int, val text: String, val isTitle: Boolean = false) {
    fun toSavableText(): String {
        return if (isTitle) {
            "TITLE_${timestamp} ${text}"
        } else {
            "${timestamp} ${text}"
        }
    }

    fun toReadableText(): String {
        return if (isTitle) {
            "\n${text}"
        } else {
            "(${Utils.formatDuration(timestamp)})\n${text}"
        }
    }

    companion object {
        // Parses the "[TITLE_]<timestamp> <text>" form written by toSavableText
        fun fromSavableText(text: String): SummarySegment? {
            // Limit 2 keeps spaces inside the text, so "45 hello world" gives timestamp 45 and
            // text "hello world"; a line without any space yields null.
            val segments = text.split(" ", limit = 2)
            if (segments.size != 2) {
                return null
            }
            return if (segments[0].startsWith("TITLE_")) {
                SummarySegment(
                    segments[0].removePrefix("TITLE_").toIntOrNull() ?: return null,
                    segments[1],
                    isTitle = true
                )
            } else {
                SummarySegment(segments[0].toIntOrNull() ?: return null, segments[1], isTitle = false)
            }
        }
    }
}
