/*
 * Runnable whose every run calls refreshUi on the SoundRecorder it was built with.
 */
package com.teltario.soundrecorder;

final class UpdateRunnable implements Runnable {
    private SoundRecorder recorder;

    UpdateRunnable(SoundRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        recorder.refreshUi();
    }
}
