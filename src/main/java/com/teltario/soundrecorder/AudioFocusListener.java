/*
 * Reacts to audio focus changes for a SoundRecorder: on permanent focus loss it picks one of two
 * SoundRecorder helpers by the engine's current mState, 1 or 2.
 */
package com.teltario.soundrecorder;

import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    private SoundRecorder recorder;

    AudioFocusListener(SoundRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (recorder.recorderEngine != null) {
            int state = recorder.recorderEngine.mState;
            switch (focusChange) {
                // Only permanent loss is handled; transient losses and focus gain fall through the
                // switch and change nothing.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (state == 1) // recording
                        SoundRecorder.access$3100(recorder);
                    else if (state == 2) // playing
                        SoundRecorder.access$3300(recorder);
                    break;
            }
        }
    }
}
