/*
 * Orders ongoing transcripts by ascending transcript id; transcripts sharing an id compare as
 * equal.
 */
package com.teltario.soundrecorder.common.transcriptor

internal class OngoingTranscriptIdComparator : Comparator<OngoingTranscript> {
    override fun compare(first: OngoingTranscript, second: OngoingTranscript): Int {
        return compareValues(first.transcriptId, second.transcriptId)
    }
}
