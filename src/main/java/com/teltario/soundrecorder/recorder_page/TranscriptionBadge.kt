/*
 * Shows a badge on tab 1 once sentences grow while another page shows; caller-owned refs keep the
 * notified flag and last count between calls.
 */
package com.teltario.soundrecorder.recorder_page

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.repository.Sentence
import kotlin.jvm.internal.Ref

internal fun RecorderActivity.updateTranscriptionBadge(
    list: List<Sentence>,
    transcriptionBadgeNotified: Ref.BooleanRef,
    sentencesSize: Ref.IntRef
) {
    if (!transcriptionBadgeNotified.element) {
        // E.g. stored count 3, list of 5, pager on page 0: the badge is shown once.
        if (binding.pager.currentItem != 1 && sentencesSize.element < list.size) {
            transcriptionBadgeNotified.element = true
            val badge = binding.tlTranscription.getTabAt(1)?.orCreateBadge?.apply {
                backgroundColor = getColor(R.color.colorPrimary)
            }
            badge?.setVisible(true)
        }
    }
    // important, remember the count for next check
    sentencesSize.element = list.size
}
