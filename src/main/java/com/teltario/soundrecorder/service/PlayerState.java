/*
 * Playback states, stored by name in shared preferences by RecorderService.
 */
package com.teltario.soundrecorder.service;

public enum PlayerState {
    player_undefiner,
    player_start,
    player_pause,
    player_finish
}
