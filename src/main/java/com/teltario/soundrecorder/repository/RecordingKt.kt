/*
 * Table name and ID alias used by the Recording entity.
 */
package com.teltario.soundrecorder.repository

const val RECORDING_TABLE = "recorderMap"

typealias RecordingId = Long
