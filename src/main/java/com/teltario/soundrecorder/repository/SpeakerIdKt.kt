@file:JvmName("SpeakerIdKt")

package com.teltario.soundrecorder.repository

/**
 * Stored table name; changing it changes the database schema.
 */
const val SPEAKER_SEQUENCE_TABLE = "speaker_table"
