/*
 * Room entity for sentence_table: each row is one recognized text span with its start and end
 * times in milliseconds, linked through transcript_id to a Transcript row. The foreign key
 * cascades, so deleting a Transcript deletes its sentences. The index on transcript_id is the one
 * Room expects for a foreign-key child column. toString is meant for logs, and joinTimeToText
 * builds the block that toText in SentenceKt joins.
 */
package com.teltario.soundrecorder.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.Companion.CASCADE
import androidx.room.Index
import androidx.room.PrimaryKey
import com.teltario.soundrecorder.common.utils.Utils
import java.io.Serializable

/**
 * 短语
 */
@Entity(
    tableName = SENTENCE_TABLE,
    indices = [Index("transcript_id")],
    foreignKeys = [
        ForeignKey(
            entity = Transcript::class,
            parentColumns = [ID],
            childColumns = ["transcript_id"],
            onDelete = CASCADE
        )
    ]
)
data class Sentence(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    val id: Long = 0L,

    /** 认识到的文字 */
    val text: String,

    /** 开始时间点（毫秒），相对录音文件 */
    @ColumnInfo(name = "start")
    val startTimestamp: Int, // 1000
    @ColumnInfo(name = "end")
    val endTimestamp: Int, // 2000ms

    /**
     * 语言编码, 为null:未显示设置 / 未自动识别
     */
    val languageCode: String? = null,

    /** null: 单人录音  / 非null: 多人录音*/
    val voiceId: String? = null,

    /** 是否属于 [startTimestamp] 和 [endTimestamp] (因为可以跨录音文件)，以及
     * 对应哪份 [com.teltario.soundrecorder.repository.Transcript] */
    @ColumnInfo(name = "transcript_id")
    val transcriptId: Long = -1L

) : Serializable {
    override fun toString(): String {
        return "Sentence(${Utils.abbr(text)}, " +
                " timeRange=[$startTimestamp, $endTimestamp]," +
                " languageCode=$languageCode," +
                " voiceId=$voiceId)"
    }

    // For single-speaker sentences voiceId is null, so no speaker label is written before
    // the time range.
    fun joinTimeToText(): String {
        val startTime = Utils.formatDuration(startTimestamp)
        val endTime = Utils.formatDuration(endTimestamp)
        val speaker = voiceId?.let { "$it  " } ?: ""
        // With voiceId "A", the result is "A  (" + formatted start + " - " + formatted end + ")",
        // a newline, then text; both times go through Utils.formatDuration.
        return "$speaker(${startTime} - ${endTime})\n$text"
    }

}
