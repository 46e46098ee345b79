/*
 * Room entity for one row of TRANSCRIPT_TABLE, tying a transcript in a given language to a
 * recording by recordingId; an id of 0 lets Room generate the key.
 */
package com.teltario.soundrecorder.repository

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.teltario.soundrecorder.common.tools.Progress
import java.io.Serializable

@Entity(tableName = TRANSCRIPT_TABLE)
data class Transcript(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val language: String,
    val recordingId: Long,
    val lastModified: Long = -1,
    val progress: Progress? = null,
    val xfyunOrderId: String? = null
) : Serializable
