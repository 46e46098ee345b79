/*
 * Room entity for speaker_table: each row labels one time span of a recording with a speaker, and
 * unlike Sentence it declares no foreign key. Two sentinel speaker strings mark rows that are not
 * speakers at all, and the companion factories build these with fixed time bounds.
 */
package com.teltario.soundrecorder.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = SPEAKER_SEQUENCE_TABLE)
data class SpeakerId(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    val id: Long = 0L,
    @ColumnInfo(name = RECORDING_ID)
    val recordingId: Long,

    /** speaker index of the [recordingId]  */
    val speaker: String,

    @ColumnInfo(name = START)
    val startTime: Int,
    @ColumnInfo(name = END)
    val endTime: Int


) {

    val isProgressHolder: Boolean get() = speaker == PROGRESS_HOLDER
    val isFinishedHolder: Boolean get() = speaker == FINISHED_HOLDER
    /**
     * Any other string counts as a speaker, including an empty one.
     */
    val isSpeaker: Boolean get() = !isProgressHolder && !isFinishedHolder

    companion object {
        const val PROGRESS_HOLDER = "PrOgReSsHoLdEr"
        const val FINISHED_HOLDER = "FiNiShEdHoLdEr"

        fun createProgressHolder(recordingId: Long): SpeakerId = SpeakerId(
            speaker = PROGRESS_HOLDER,
            startTime = 0,
            endTime = Int.MAX_VALUE,
            recordingId = recordingId
        )

        /**
         * Start and end both sit at Int.MAX_VALUE, so this row has zero length and no real span
         * can start later; the progress holder instead spans 0 to Int.MAX_VALUE.
         */
        fun createFinishedHolder(recordingId: Long): SpeakerId = SpeakerId(
            speaker = FINISHED_HOLDER,
            startTime = Int.MAX_VALUE,
            endTime = Int.MAX_VALUE,
            recordingId = recordingId
        )
    }

}
