/*
 * Acts as a (SummarySegment) -> CharSequence function, with formatDurationToMillis producing the
 * bracketed part and the segment text following unchanged after one space.
 */
package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.repository.SummarySegment
import com.teltario.soundrecorder.repository.formatDurationToMillis

// Formats a segment as "[timestamp] text".
internal object TimestampLineFormatter : (SummarySegment) -> CharSequence {
    override fun invoke(segment: SummarySegment): CharSequence =
        "[${formatDurationToMillis(segment.timestamp)}] ${segment.text}"
}
