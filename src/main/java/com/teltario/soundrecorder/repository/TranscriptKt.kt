/*
 * Holds the table name that the Transcript entity's @Entity annotation uses.
 */
@file:JvmName("TranscriptKt")

package com.teltario.soundrecorder.repository

const val TRANSCRIPT_TABLE = "transcript_table"
