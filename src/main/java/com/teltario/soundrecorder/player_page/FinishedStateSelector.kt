/*
 * Replaces the player state with Finished whenever the recording's id differs from recId, and
 * otherwise passes the state through unchanged.
 */
package com.teltario.soundrecorder.player_page

import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.repository.Recording

internal class FinishedStateSelector(
    private val recId: Long?
) {
    suspend operator fun invoke(
        state: PlayerState,
        recording: Recording?
    ): PlayerState {
        // A null recording with recId 7 gives Finished.
        val isForceFinished = recording?.id != recId
        return if (isForceFinished) {
            PlayerState.Finished
        } else {
            state
        }
    }
}
