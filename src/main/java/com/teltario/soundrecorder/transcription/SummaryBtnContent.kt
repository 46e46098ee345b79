/*
 * Pairs a summary button's label with an optional progress value.
 */
package com.teltario.soundrecorder.transcription

data class SummaryBtnContent(
    val text: String,
    val progress: Float?
)
