/*
 * Events for the player view: delete recordings by id, rename one recording, or show an error
 * message.
 */
package com.teltario.soundrecorder.player_page

import com.teltario.soundrecorder.repository.Recording

sealed class PlayerViewEvent {
    data class Delete(val ids: List<Long>) : PlayerViewEvent()

    data class Rename(val recording: Recording) : PlayerViewEvent()

    data class ErrorMessage(val message: String) : PlayerViewEvent()
}
