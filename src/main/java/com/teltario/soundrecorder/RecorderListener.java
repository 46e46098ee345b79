/*
 * Callback RecorderEngine uses to report error codes and state transitions.
 */
package com.teltario.soundrecorder;

public interface RecorderListener {
    void onError(int error);
    void onStateChanged(int state);
}
