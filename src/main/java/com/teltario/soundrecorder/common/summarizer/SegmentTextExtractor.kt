/*
 * Exposes a summary segment's text as a plain function value.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.SummarySegment

object SegmentTextExtractor : (SummarySegment) -> CharSequence {

    override fun invoke(segment: SummarySegment) = segment.text
}
