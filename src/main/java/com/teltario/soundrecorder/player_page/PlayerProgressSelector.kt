/*
 * Chooses the progress value: a known position comes first, a mismatched recording gives -1, and
 * in any other case the full duration is used.
 */
package com.teltario.soundrecorder.player_page

import com.teltario.soundrecorder.repository.Recording

internal class PlayerProgressSelector(
    private val recId: Long?
) {
    /**
     * -1 is the value that SentenceAtPositionSelector treats as no sentence.
     */
    suspend operator fun invoke(position: Int?, duration: Int, recording: Recording?): Int {
        val progress =
            if (position != null) {
                position
            } else if (recording?.id != recId) {
                -1
            } else {
                duration
            }
        return progress
    }
}
