/*
 * Deletes a recording's summaries in two tiers. If any stored summary has format 2, only those are
 * removed; otherwise every summary of the recording is deleted. A toast reports which case ran.
 */
package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.SummaryRepository

class DeleteSummariesAction(
    private val rec: Recording,
    private val fragment: TranscriptFileFragment
) {

    suspend fun run() {
        val summaries = SummaryRepository.queryByRecordingId(rec.id)
        val briefSummaries = summaries.filter { it.format == 2 }
        // An empty query result also lands here, and the whole-recording delete then runs on
        // nothing.
        if (briefSummaries.isEmpty()) {
            // delete all summaries
            SummaryRepository.deleteByRecordingId(rec.id)
            fragment.toast("All summaries deleted")
        } else {
            // delete summaries in filter
            briefSummaries.forEach { summary ->
                SummaryRepository.delete(summary)
            }
            fragment.toast("Brief summaries deleted")
        }
    }
}
