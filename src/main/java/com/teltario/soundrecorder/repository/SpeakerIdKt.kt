@file:JvmName("SpeakerIdKt")

package com.teltario.soundrecorder.repository

/**
 * Stored table name; changing it changes the database schema.
 */
const val SPEAKER_SEQUENCE_TABLE = "speaker_table"

/** Column names of [SPEAKER_SEQUENCE_TABLE] as its migration creates them; [ID] also names sentence_table's key. */
const val ID = "id"
const val RECORDING_ID = "recordingId"
const val START = "startTime"
const val END = "endTime"
