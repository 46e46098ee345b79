/*
 * Enumerates four playback states: preparing, playing, paused and finished.
 */
package com.teltario.soundrecorder.common.player

enum class PlayerState {
    Preparing,
    Playing,
    Paused,
    Finished
}
