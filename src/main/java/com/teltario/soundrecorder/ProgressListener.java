/*
 * Turns toggle changes into playback seeks: only user-made changes are applied, with progress read
 * as a value out of 100.
 */
package com.teltario.soundrecorder;

import com.teltario.soundrecorder.view.OnItemToggleListener;

final class ProgressListener implements OnItemToggleListener {
    private SoundRecorder recorder;

    ProgressListener(SoundRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onItemToggled(int progress, boolean fromUser) {
        if (fromUser && recorder.recorderEngine != null) {
            recorder.recorderEngine.seekToProgress(progress, 100);
        }
    }
}
