/*
 * Adds each decoded chunk size to a shared counter and republishes the Processing state with the
 * new progress, as long as the coroutine scope is active.
 */
package com.teltario.soundrecorder.common.speaker

import com.teltario.soundrecorder.common.tools.Progress
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ProgressUpdater(
    private val scope: CoroutineScope,
    private val totalShortsRead: Ref.IntRef,
    private val service: SpeakerService,
    private val totalShorts: Int,
) : (Int) -> Unit {
    override fun invoke(read: Int) {
        val job = scope.coroutineContext[Job]
        // Only count progress while the enclosing job is alive
        if (job?.isActive != true) return

        totalShortsRead.element += read
        val state = service._speakerDiarizerState.value
        // In other states the counter still grows but nothing is published; for example, with 1000
        // total shorts, two reads of 200 give Progress(400, 1000).
        if (state is SpeakerDiarizerState.Processing) {
            service._speakerDiarizerState.value = state.copy(progress = Progress(totalShortsRead.element, totalShorts))
        }
    }
}
