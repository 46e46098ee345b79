/*
 * Stores a summary of a recording as a Room row and splits its text into segments according to its
 * format code. Flags kept as JSON in remarksJson are parsed lazily and decide which timestamp
 * parser runs, while top-level helpers convert between clock strings and milliseconds.
 */
package com.teltario.soundrecorder.repository

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.teltario.soundrecorder.common.tools.Progress
import com.google.gson.Gson
import java.io.Serializable

@Entity(tableName = SUMMARY_TABLE)
data class Summary (
    @PrimaryKey(autoGenerate = true) val id: SummaryId = 0,
    val text: String,
    val format: Int,
    val language: String = "unspecified",
    val startTime: Int = -1,
    val endTime: Int = -1,
    val recordingId: RecordingId,
    val progress: Progress? = null,
    val orderId: String? = null,
    val remarksJson: String? = null
) {
    data class Remarks(
        val online: Boolean = false,
        val inBatch: Boolean = false
    ) : Serializable {
        fun toJson(): String {
            return gson.toJson(this)
        }
    }

    /**
     * Room must skip the lazy delegate, so the JSON is parsed once per instance on first read; a
     * null remarksJson gives null remarks, and both flags below then read false.
     */
    @delegate:Ignore
    val remarks: Remarks? by lazy {
        return@lazy if (remarksJson != null) gson.fromJson(remarksJson, Remarks::class.java) else null
    }

    fun toSummarySegments(): List<SummarySegment>? {
        when (format) {
            FORMAT_TIMESTAMP -> {
                // Batch text marks each line with a bracketed time, so "[00:01:02.5] Intro"
                // becomes timestamp 62500 with text "Intro"; otherwise each line goes through
                // SummarySegment.fromSavableText and the lines it rejects are dropped.
                if (isSummarizedInBatch()) {
                    // Drop blank lines and lines without a parsable [timestamp]
                    return text.split("\n").filter { !it.isBlank() }.mapNotNull { s ->
                        val durationStr = "\\[[\\d:.]+]".toRegex().find(s)?.value ?: return@mapNotNull null
                        val duration = parseDuration(durationStr.removePrefix("[").removeSuffix("]"))
                            ?: return@mapNotNull null
                        SummarySegment(
                            timestamp = duration,
                            text = s.trim().removePrefix(durationStr).trim()
                        )
                    }
                } else {
                    return text.split("\n").mapNotNull { SummarySegment.fromSavableText(it) }
                }
            }
            FORMAT_ITEMS -> {
                // Each line becomes an untimed segment (timestamp -1) with its leading spaces,
                // dashes and bullets removed, and blank lines are kept.
                return text.split("\n").map { s ->
                    SummarySegment(
                        timestamp = -1,
                        text = s.trimStart(' ', '-', '—', '●')
                    )
                }
            }
            else -> return null
        }
    }


    /**
     * Returns a readable text for display without replacing the actual text
     */
    fun toReadableText(): String {
        if (format == FORMAT_TIMESTAMP) {
            return toSummarySegments()?.joinToString("\n") { it.toReadableText() } ?: text
        }
        return text
    }

    fun isSummarizedOnline() = remarks?.online ?: false
    fun isSummarizedInBatch() = remarks?.inBatch ?: false

    companion object {
        const val FORMAT_PLAIN_TEXT = 0
        const val FORMAT_TIMESTAMP = 1
        const val FORMAT_ITEMS = 2

        private val gson = Gson()
    }
}

const val SUMMARY_TABLE = "summary_table"

typealias SummaryId = Long

fun Collection<SummarySegment>.toSavableText(): String {
    return this.joinToString("\n") { it.toSavableText() }
}

/**
 * Reads hh:mm:ss.fff into milliseconds by joining the seconds and fraction digits and padding them
 * to five digits, so "00:01:02.5" gives 02500, plus 60000 for the minute, which makes 62500; fewer
 * than three parts or a non-number gives null.
 */
fun parseDuration(duration: String): Int? {
    val segments = if (duration.contains(":")) {
        duration.split(":")
    } else {
        duration.split(".")
    }
    if (segments.size < 3) {
        return null
    }
    val hh = segments[0].toIntOrNull() ?: return null
    val mm = segments[1].toIntOrNull() ?: return null
    val msss = segments[2].replace(".", "").padEnd(5, '0').toIntOrNull() ?: return null
    return ((hh * 3600 + mm * 60) * 1000) + msss
}

/**
 * Prints milliseconds as zero-padded hh:mm:ss.mmm, so 3723004 gives 01:02:03.004.
 */
fun formatDurationToMillis(millis: Int): String {
    val hh = millis / 3600000
    val mm = (millis % 3600000) / 60000
    val ss = (millis % 60000) / 1000
    val ms = millis % 1000
    return String.format("%02d:%02d:%02d.%03d", hh, mm, ss, ms)
}
