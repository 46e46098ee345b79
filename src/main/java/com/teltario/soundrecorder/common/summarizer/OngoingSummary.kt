/*
 * Immutable pair of a summaryId and a recordingId, compared by both values.
 */
package com.teltario.soundrecorder.common.summarizer

data class OngoingSummary(val summaryId: Long, val recordingId: Long)
