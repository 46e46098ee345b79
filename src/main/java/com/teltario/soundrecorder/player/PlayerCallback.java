/*
 * Reports a player state change together with the file path it concerns.
 */
package com.teltario.soundrecorder.player;

public interface PlayerCallback {
    void onPlayerStateChanged(PlayerState state, String filePath);
}
