/*
 * Saves each progress report onto the summary held in the shared ref.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository

import kotlin.jvm.internal.Ref

class SummaryProgressUpdater(
    private val summary: Ref.ObjectRef<Summary>
) : suspend (Progress) -> Unit {

    override suspend fun invoke(progress: Progress) {
        // Storing the copy back in the ref lets the next update, and other holders of the ref,
        // build on the latest progress.
        summary.element = summary.element.copy(progress = progress)
        SummaryRepository.update(summary.element)
    }
}
