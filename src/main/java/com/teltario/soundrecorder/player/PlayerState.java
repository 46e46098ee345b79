/*
 * Playback states PlayerController reports to its registered callbacks.
 */
package com.teltario.soundrecorder.player;

public enum PlayerState {
    UNKNOWN, READY, PLAYING, PAUSED, FINISHED;

}
